package com.ixdaren.acc;

final class Audio448265$17 implements DataCallback {
    final Audio448265 outer;
    final AudioItem track;

    Audio448265$17(Audio448265 audio448265Activity, AudioItem audioItem) {
        this.outer = audio448265Activity;
        this.track = audioItem;
    }

    @Override
    public final void onDataReceived(PlaylistMetadata md) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio448265.dismissTrackDialog(this.outer);
        this.outer.trackInfoTitle = this.track.title;
        // Null metadata blanks these fields, so a previous track's artist, album and year never
        // appear.
        if (md != null) {
            this.outer.trackInfoArtist = md.artist;
            this.outer.trackInfoAlbum = md.album;
            this.outer.trackInfoYear = md.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.track.description;
        this.outer.prepareTrackDialog();
        this.outer.showingTrackInfo = true;
        // The metadata thread starts before the dialog is shown.
        Audio448265.StartThread_getTrackMetaData(this.outer);
        this.outer.showDialog(2);
    }
}
