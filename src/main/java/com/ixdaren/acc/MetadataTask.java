/*
 * Subclasses supply doInBackground for their parameter type P and use readTags to turn a prepared
 * retriever into StreamMetadata; this base class only routes the outcome. A null result counts as
 * failure, so a subclass that returns null has to set url and error first, or onError receives
 * whatever they held, null and 0 by default.
 */
package com.ixdaren.acc;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background. doInBackground returns null after setting url and
 * error; onPostExecute hands the result or the error to the callback.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    private final MetadataCallback callback;
    protected String url;
    protected int error;

    protected MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * Title, artist, album and year from a retriever whose data source is set. Returns null, with
     * error 1, when the track has none of them.
     */
    protected StreamMetadata readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // It is an error only when all four keys are missing; a single present tag is enough.
        if (title == null && artist == null && album == null && year == null) {
            error = 1;
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        // Missing tags become empty strings, so the callback never sees null fields.
        metadata.title = title != null ? title : "";
        metadata.artist = artist != null ? artist : "";
        metadata.album = album != null ? album : "";
        metadata.year = year != null ? year : "";
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (result != null) {
            callback.onMetadataReady(result);
        }
        else {
            callback.onError(url, error);
        }
    }
}
