package com.ixdaren.acc;

final class Audio448249$18
  implements Runnable
{
  final Audio448249 owner;
  final AudioItem item;

  Audio448249$18(Audio448249 paramAudio448249, AudioItem paramAudioItem)
  {
    this.owner = paramAudio448249;
    this.item = paramAudioItem;
  }

  /**
   * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
   * are all blanked.
   */
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio448249.access$5300(this.owner);
    Audio448249.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio448249.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
