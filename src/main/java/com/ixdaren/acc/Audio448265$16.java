package com.ixdaren.acc;

/**
 * Receives the metadata check result for one track.
 */
final class Audio448265$16 implements CacheCheckTask.ResultCallback {
    final Audio448265 outer;
    final AudioItem track;

    Audio448265$16(Audio448265 audio448265Activity, AudioItem audioItem) {
        this.outer = audio448265Activity;
        this.track = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        Audio448265.Async_onGetTrackMetaDataResult(this.outer, this.track, result);
    }

    // Only the codes -3 and -1 keep the response.
    @Override
    public final void onError(String url, int responseCode) {
        if (responseCode == -3
                || responseCode == -1) {
            // Stores the URL. Other codes leave lastBadHtml unchanged.
            this.outer.lastBadHtml = url;
        }
    }
}
