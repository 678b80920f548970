/*
 * Runs on a background thread, pointing a MediaMetadataRetriever at an asset track and handing it
 * to the inherited readTags to build the result.
 */
package com.ixdaren.acc;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset track. A track that cannot be read gives error -2, one without tags 1.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to the asset's own region of the packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            error = -2;
            return null;
        }
        finally {
            // A failure while releasing or closing is swallowed, so the result or null chosen
            // above is still returned.
            try {
                retriever.release();
                afd.close();
            }
            catch (Exception e) {
            }
        }
    }
}
