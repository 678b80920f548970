package com.ixdaren.acc;

final class Audio448269$17
	implements DataCallback
{
	final Audio448269 this$0;
	final AudioItem item;

	Audio448269$17(
		Audio448269 audio448269,
		AudioItem audioitem)
	{
		super();
		this$0 = audio448269;
		item = audioitem;
	}

	@Override
	public final void onDataLoaded(PlaylistMetadata playlistmetadata)
	{
		// Removes dialog 3 before filling the track info. Artist, album and year come from the
		// metadata, or are empty strings when it is null.
		this$0.removeDialog(3);
		Audio448269.clearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if(playlistmetadata!=null)
		{
			this$0.trackInfoArtist = playlistmetadata.artist;
			this$0.trackInfoAlbum = playlistmetadata.album;
			this$0.trackInfoYear = playlistmetadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast info is always cleared on this path.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio448269.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio448269.refreshTrackInfoDialog(this$0);
		// The views are updated and the dialog refreshed before dialog 2 is shown.
		this$0.showDialog(2);
	}
}
