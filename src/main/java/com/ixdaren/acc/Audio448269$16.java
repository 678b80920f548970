package com.ixdaren.acc;

final class Audio448269$16
	implements CacheCheckTask.ResultCallback
{
	final Audio448269 this$0;
	final AudioItem item;

	Audio448269$16(
		Audio448269 audio448269,
		AudioItem audioitem)
	{
		super();
		this$0 = audio448269;
		item = audioitem;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		Audio448269.fillTrackInfo(this$0, item, streammetadata);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		// Only failure codes -3 and -1 keep the returned text in lastBadHtml, and all other codes
		// are ignored.
		if(i!=-3 && i!=-1)
			return;
		this$0.lastBadHtml = s;
	}
}
