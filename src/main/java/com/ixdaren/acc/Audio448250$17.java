package com.ixdaren.acc;

final class Audio448250$17
  implements DataCallback
{
  final Audio448250 this$0;
  final AudioItem item;
  
  Audio448250$17(Audio448250 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onDataLoaded(PlaylistMetadata metadata)
  {
    this$0.removeDialog(3);
    Audio448250.access$5300(this$0);
    this$0.trackTitle = item.title;
    // Without metadata the fields are blanked, so values from the previous track are not shown.
    if (metadata != null) {
      this$0.trackArtist = metadata.artist;
      this$0.trackAlbum = metadata.album;
      this$0.trackYear = metadata.year;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    // The shoutcast field is always cleared here.
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio448250.access$5100(this$0);
    // The flag is set before dialog 2 is shown.
    this$0.showingTrackInfo = true;
    Audio448250.access$5500(this$0);
    this$0.showDialog(2);
  }
}
