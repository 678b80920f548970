package com.ixdaren.acc;

final class Audio448265$18 implements Runnable {
    final Audio448265 outer;
    final AudioItem track;

    Audio448265$18(Audio448265 audio448265Activity, AudioItem audioItem) {
        this.outer = audio448265Activity;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        // Same flow as the metadata callback, but with no metadata.
        this.outer.removeDialog(3);
        Audio448265.dismissTrackDialog(this.outer);
        Audio448265.StartThread_getTrackMetaData(this.outer);
        this.outer.trackInfoTitle = this.track.title;
        // Blanked so the dialog shows no values left from an earlier track.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.prepareTrackDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
