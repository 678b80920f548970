package com.ixdaren.acc;

final class Audio448250$16
  implements CacheCheckTask.ResultCallback
{
  final Audio448250 this$0;
  final AudioItem item;
  
  Audio448250$16(Audio448250 audio, AudioItem item)
  {
    this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    Audio448250.access$3300(this$0, item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -1 and -3 record the URL. Other codes are ignored.
    if ((code == -1) || (code == -3)) {
      this$0.lastFailedUrl = url;
    }
  }
}
