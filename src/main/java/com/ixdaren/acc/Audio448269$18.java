package com.ixdaren.acc;

final class Audio448269$18
	implements Runnable
{
	final Audio448269 this$0;
	final AudioItem item;

	Audio448269$18(
		Audio448269 audio448269,
		AudioItem audioitem)
	{
		super();
		this$0 = audio448269;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows track info with only the item's title and description. Artist, album, year and
		// shoutcast are set empty.
		this$0.removeDialog(3);
		Audio448269.clearTrackInfo(this$0);
		Audio448269.refreshTrackInfoDialog(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio448269.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
