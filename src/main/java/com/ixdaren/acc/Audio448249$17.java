package com.ixdaren.acc;

final class Audio448249$17
  implements TrackInfoListener
{
  final Audio448249 owner;
  final AudioItem item;

  Audio448249$17(Audio448249 paramAudio448249, AudioItem paramAudioItem)
  {
    this.owner = paramAudio448249;
    this.item = paramAudioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. A null TrackInfo blanks artist, album and year,
   * so values from an earlier track never remain.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Audio448249.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Cleared whether or not track info arrived.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio448249.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio448249.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
