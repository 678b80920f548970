/*
 * A MediaMetadataRetriever is pointed at the first URL and handed to the inherited readTags, whose
 * result is returned. A failure to set the source returns null, with the reason left in the
 * inherited error field.
 */
package com.ixdaren.acc;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Tags of a remote (not live) file, read from its URL. A file that cannot be read gives error
 * -2, one without tags 1.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    public StreamMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Only the first argument is used, and it is kept in the inherited url field.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            error = -2;
            return null;
        }
        finally {
            try {
                // release is guarded so that a failure while releasing cannot replace the value
                // already being returned.
                retriever.release();
            }
            catch (Exception e) {
            }
        }
    }
}
