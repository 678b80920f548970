package com.ixdaren.acc;

final class Audio448241$17
  implements TrackInfoListener
{
  final Audio448241 owner;
  final AudioItem item;

  Audio448241$17(Audio448241 paramAudio448241, AudioItem paramAudioItem)
  {
    this.owner = paramAudio448241;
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
    Audio448241.access$5300(this.owner);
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
    Audio448241.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio448241.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
