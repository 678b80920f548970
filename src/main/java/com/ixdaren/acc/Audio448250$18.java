package com.ixdaren.acc;

final class Audio448250$18
  implements Runnable
{
  final Audio448250 this$0;
  final AudioItem item;
  
  Audio448250$18(Audio448250 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio448250.access$5300(this$0);
    Audio448250.access$5500(this$0);
    // These are the same fields as the null-metadata path in Audio448250$17.
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Audio448250.access$5100(this$0);
    // The flag is set before dialog 2 is shown.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
