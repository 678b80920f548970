package com.ixdaren.acc;

/**
 * Keeps the owner and item so a loaded track list is handed back to the owner with the item it was
 * requested for.
 */
final class Audio448249$16
  implements Callback.Listener
{
  final Audio448249 owner;
  final AudioItem item;

  Audio448249$16(Audio448249 paramAudio448249, AudioItem paramAudioItem)
  {
    this.owner = paramAudio448249;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackListLoaded(TrackList paramTrackList)
  {
    Audio448249.access$3300(this.owner, this.item, paramTrackList);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // only error codes -1 and -3 keep the returned html
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastBadHtml = paramString;
  }
}
