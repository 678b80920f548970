/*
 * Shows a screen that lists audio tracks, with a bar of playback controls: play, pause, previous,
 * next, a seek bar, and shuffle and repeat toggles. Playback runs in AudioService and download
 * state lives in AudioCacheService; onStart binds to both and onStop unbinds them. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio448249_PlaylistManager,
 * whose results come back as local broadcasts. Playback changes reach the screen through
 * AudioServiceReceiver and through a once-a-second progress poll. Shuffle and repeat modes are
 * saved in shared preferences and copied into both the local playlist and the service's playlist.
 */
package com.ixdaren.acc;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio448249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen, and read only by isParentReachable.
	 */
	private static ActivityHelper helper = new ActivityHelper();

	/**
	 * Background colour taken from the toolbar swatch and painted onto the music_controls bar. It
	 * is only set when onToolbarSwatchReady gets a colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text passed to setTrackTitle. Other code compares it with the no_track string
	 * to decide whether a real title is on screen, and it is saved and restored across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from the return value of bindService in onStart and again in onServiceConnected. onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * At most one CacheSyncTask is tracked. Each new run cancels the previous one first, so two
	 * tasks never update cache states at the same time.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Root view of track info dialog 2. It is kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private android.view.View trackInfoView;
	/**
	 * The track* fields below hold the contents of track info dialog 2. showTrackInfo fills them,
	 * onPrepareDialog reads them, and they are saved and restored so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose metadata is being fetched while progress dialog 3 is open. It is saved as a
	 * Parcelable, so after recreation onPrepareDialog for dialog 3 starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask infoTask;
	/**
	 * URI of a live stream whose status fetch failed with an error code other than 1. isNewHtml
	 * then returns false for it, so later info requests skip the network and show empty metadata.
	 * It is volatile so a write from a callback thread is visible to other threads.
	 */
	volatile String lastBadHtml;

	private boolean playlistIsExpandable;
	/**
	 * When true, the first track starts once both the playlist and the bound service exist. It is
	 * cleared after that attempt, in onServiceConnected or refreshPlaylistView.
	 */
	private boolean playlistLoadPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner when it sees this flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true only for expandable playlists, and
	 * is saved and restored with instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;

	private CacheCallback playlistLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 means the resource id of the app name is not known yet. onCreate resolves it once, and
	 * the share actions use it as fallback text.
	 */
	int appNameResId = -1;
	/**
	 * These two fields remember which sound action (1 ringtone, 2 notification, 3 alarm) and which
	 * track are waiting on a permission. -1 in either means nothing is pending; they are reset on
	 * cancel, on denial and after the action runs.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only. applyThemeColors replaces both colours from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = 0xDfffffff;
	private int accentTintColor = 0xDfffffff;

	/**
	 * serviceBound becomes true only when the connection arrives. serviceStartRequested becomes
	 * true as soon as bindService is called. onStop unbinds if either is set, so a bind still in
	 * flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The current phase of the blink; the blinker flips it on each tick.
	 */
	private boolean titleVisible = false;

	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once
	 * and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Takes the service instance from the binder's serviceReference. This works only
			// because AudioService returns a ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service is paused on this playlist, the current-time label starts blinking so
			// the paused state is visible as soon as the screen reconnects.
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}
			// Reconciles the two playlists. If the service has none, it gets ours. If it holds the
			// same playlist, this screen adopts the service's instance so the current index and
			// order match what is playing, and the adapter is pointed at it. If it holds another
			// playlist, that one stays untouched.
			if(playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if(p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(p))
				{
					playlist = p;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(p);
					}
				}
				// An auto-play track from the intent wins over a pending load. Either way both
				// flags are cleared, so only one track starts per connection.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if(playlistLoadPending)
				{
					playTrackAt(0);
					playlistLoadPending = false;
				}
			}
			// The icons are redrawn from the saved preferences, not from the service, so they
			// always show the saved choice.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here. The audioService reference stays until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is told which cache files to use before the sync task reads any
			// item state from it.
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio448249_cache.dat");
			// Any earlier sync run is cancelled so a task started by refreshPlaylistView and one
			// started here do not both write states.
			if(cacheTask != null)
			{
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio448249.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Clears the loader reference together with the bound flag.
			playlistLoader = null;
		}
	};

	/**
	 * Drives the paused indication. On each tick it shows or hides the current-time label and then
	 * flips titleVisible, so the label goes visible, invisible, visible and so on. stopBlinking
	 * stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * icon, saves the mode and optionally shows a toast. Choosing SEQUENTIAL only sets the mode
	 * field; no reordering happens in this method.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if(audioService != null)
		{
			p = audioService.getPlaylist();
		}
		// The service's copy is shuffled only when hasSameOrder says its order differs from the
		// local playlist. With no local playlist it is always shuffled.
		if(p != null)
		{
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null)
				{
					if(!p.hasSameOrder(playlist))
					{
						p.shuffle();
					}
				}
				else
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// The enum name is saved under PLAYLIST_MODE and read back with valueOf in
		// loadShuffleMode. Renaming an enum constant would make valueOf throw
		// IllegalArgumentException for values saved earlier.
		SharedPreferences prefs = getAppPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null and change the mode silently. The shuffle button passes a
		// message, so only button taps show a toast.
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service receives the mode through setRepeatMode.
	 * The mode is saved under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. ttl is the maximum
	 * accepted age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the second one makes the receiver expand the playlist
	 * from resources instead.
	 */
	private void requestPlaylistLoad(long ttl)
	{
		Intent loadIntent = new Intent("com.ixdaren.acc.Audio448249.PlaylistManager.action.LOAD", null, this, Audio448249_PlaylistManager.class);
		loadIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448249_playlist.json");
		loadIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
		startService(loadIntent);
	}

	/**
	 * Callback end of a metadata fetch. It clears the pending state at once, then posts the dialog
	 * work to the handler so the dialogs change on the thread that created the handler, which is
	 * the UI thread that builds the activity.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		infoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, so the two are
					// never on screen together.
					removeDialog(3);
					StringBuilder sb = new StringBuilder();
					String nl = System.getProperty("line.separator");
					// For a non-live item, or when there is no metadata, the title is the item's
					// own title and sb stays empty, so the stream section gets an empty string and
					// onPrepareDialog hides it.
					if(info == null || info == StreamMetadata.empty() || !item.type.isLiveStream())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// For a live stream with a current song, the title reads as station title,
						// a blank line, then the song. For example "Radio X", a blank line, then
						// "Song Y".
						if(info.getTitle().length() > 0)
						{
							sb.append(item.title);
							sb.append(nl);
							sb.append(nl);
							sb.append(info.getTitle());
							trackInfoTitle = sb.toString();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A fresh builder collects the stream statistics: online or offline
						// status, current and unique listeners, peak, maximum and bitrate, one per
						// line.
						sb = new StringBuilder();
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
					}
					trackInfoShoutcast = sb.toString();
					// Artist, album and year come from the track's tags; without tags their rows stay hidden.
					trackInfoArtist = info != null ? info.artist : "";
					trackInfoAlbum = info != null ? info.album : "";
					trackInfoYear = info != null ? info.year : "";
					trackInfoDescription = item.description;
					// The scroll offset is reset so a newly shown dialog opens at the top.
					// onCreate restores a saved offset only after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the listening_to share text for an item. The title is followed by a bracket holding
	 * artist, album and year, leaving out empty ones. For example title "Song", artist "A", year
	 * "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". A remote item also gets
	 * a space and its URI.
	 */
	private String describeItem(AudioItem item)
	{
		String name = "";
		if(item != null)
		{
			String itemTitle = item.title;
			if(itemTitle != null && itemTitle.length() > 0)
			{
				String itemName = itemTitle;
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean showArtist = itemArtist != null && itemArtist.length() > 0;
				boolean showAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean showYear = itemYear != null && itemYear.length() > 0;
				if(showArtist || showAlbum || showYear)
				{
					itemName += " (";
					if(showArtist)
					{
						itemName += itemArtist;
						if(showAlbum)
						{
							itemName += ", " + itemAlbum;
						}
						if(showYear)
						{
							itemName += ", " + itemYear;
						}
					}
					else if(showAlbum)
					{
						itemName += itemAlbum;
						if(showYear)
						{
							itemName += ", " + itemYear;
						}
					}
					else if(showYear)
					{
						itemName += itemYear;
					}
					itemName += ")";
				}
				name = itemName;
				if(item.isRemote())
				{
					if(itemName.length() > 0)
					{
						itemName += " ";
					}
					itemName += item.uri;
					name = itemName;
				}
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					itemTitle = item.uri;
					name = itemTitle;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Runs a sound action for a track: code 1 sets a ringtone, 2 a notification sound, 3 an alarm
	 * sound. When storage write permission is missing, the code is stored and used as the
	 * permission request code, so onRequestPermissionsResult can map the result back to the sound
	 * type and to pendingTrackPosition.
	 */
	private void requestSoundSetting(final int what, int track)
	{
		pendingRequestCode = what;
		pendingTrackPosition = track;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the explanation dialog comes first. Only its
			// positive button goes on to request the permission; any other button or a cancel
			// clears the pending action.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == DialogInterface.BUTTON_POSITIVE)
						{
							// Reads pendingRequestCode when the user taps, not the `what`
							// argument. Both hold the same value unless another request changed
							// the field meanwhile.
							ActivityCompat.requestPermissions(Audio448249.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						}
						else
						{
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				};
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg, listener, onCancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, what);
			return;
		}
		// The permission is already granted, so the action runs now and the pending fields are
		// cleared. A code other than 1, 2 or 3 does nothing but still clears them.
		switch(what)
		{
			case 1:
			{
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour. SEQUENTIAL and any
	 * other mode show the plain shuffle drawable in the dimmer accent tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			int iconColor = accentTintColor;
			switch(mode)
			{
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = accentTintColor;
					break;
				case SHUFFLE:
					iconColor = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconColor = accentTintColor;
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat drawable in the accent tint. ONE_TRACK shows the repeat-one
	 * drawable and ALL_TRACKS the plain one, both in the primary tint set by the filter call after
	 * the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			int iconColor = accentTintColor;
			switch(mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = accentTintColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconColor = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = primaryColor;
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconColor = accentTintColor;
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true for any non-null URI that differs from the last failed one. While lastBadHtml
	 * is null, every non-null URI counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				// The Toast is created on first use with empty text; each call after that only
				// swaps the text.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and then cached. onStop does not clear this cache, unlike the
	 * title view and the seek bar.
	 */
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Explains the need for the system "modify settings" permission, then opens that settings
	 * screen for this package with request code 50. onActivityResult checks canWriteSettings again
	 * for that code and resumes requestSoundSetting with the saved action and track.
	 */
	private void requestWriteSettingsPermission(int action, int track)
	{
		pendingRequestCode = action;
		pendingTrackPosition = track;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_POSITIVE:
					{
						Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.ixdaren.acc"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		};
		String msg = getString(R.string.write_settings_permission_request);
		showPermissionDialog(msg, listener, onCancelListener);
	}

	/**
	 * Sets the two tint colours and paints the controls with them. An argument of -1 means the
	 * primary colour comes from the toolbar theme's primary text colour; if that theme attribute
	 * does not resolve, the previous primaryColor is kept. The accent is the theme's secondary
	 * text colour derived from the primary, or the primary itself when there is no theme.
	 */
	private void applyThemeColors(int color)
	{
		int newPrimary = color;
		if(newPrimary == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				int themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
				newPrimary = themeColor;
				primaryColor = themeColor;
			}
		}
		else
		{
			primaryColor = newPrimary;
		}
		accentTintColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0)
		{
			accentTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
		}
		// Play, pause, previous, next, the title and both time labels get the primary colour. Only
		// the shuffle and repeat indicators get the accent, and later icon updates may tint them
		// again.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks each condition in turn: storage mounted, a playlist present, a valid item, not a live
	 * stream, and a phone radio when the sound is a ringtone. It then hands the item, its folder
	 * and the sound type to SetRingtoneService. Every failed check shows a long toast and stops.
	 */
	private void setAsSound(int track, int type)
	{
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState))
		{
			AudioItem item = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(track))
				{
					item = playlist.getItem(track);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * A fixed shared preferences name that holds the shuffle and repeat modes. The list position
	 * and track state go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences("com.ixdaren.acc.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode mode = null;
		if(prefs != null)
		{
			// Enum valueOf throws for a stored name it does not know and never returns null. So
			// the fallback chain below is used only when no preferences object comes back.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode mode = null;
		if(prefs != null)
		{
			// Same lookup as loadRepeatMode, with SEQUENTIAL as the default when nothing was
			// saved.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Selects a track locally and asks the service to play it. The local index is updated even
	 * when the method returns early because the adapter has no item there or no service is known.
	 * The play intent is sent with startService so playback continues after unbinding.
	 */
	private void playTrackAt(int track)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if(selectedItem == null || audioService == null)
		{
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);
		Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startIntent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", track);
		startService(startIntent);
		// Clearing the cached title view makes the next setTrackTitle look the view up again.
		trackTitleView = null;
		// If the service is not bound yet, the same intent is used to bind, and onServiceConnected
		// refreshes the controls. Otherwise they are refreshed at once.
		if(!serviceBound)
		{
			serviceStartRequested = true;
			bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * True only when both references exist and the service's playlist counts as the same playlist
	 * as ours.
	 */
	private boolean isPlayingPlaylist()
	{
		if(audioService != null && playlist != null)
		{
			if(playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playback is running and it
	 * is this playlist that plays.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingFromThisPlaylist = playing && isPlayingPlaylist();
		playButton = playButton == null ? (ImageButton) findViewById(R.id.play) : playButton;
		if(playButton != null)
		{
			playButton.setVisibility(playingFromThisPlaylist ? View.GONE : View.VISIBLE);
		}
		pauseButton = pauseButton == null ? (ImageButton) findViewById(R.id.pause) : pauseButton;
		if(pauseButton != null)
		{
			pauseButton.setVisibility(playingFromThisPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Rebuilds the controls from the service state. It looks up the seek bar on every call because
	 * onStop clears it. Without a service playing this playlist the controls reset to 0:00 and
	 * no_track, and the list is redrawn.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when none is shown yet or it still reads
					// no_track, so a more specific text already on screen is kept.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String timeText = "";
					// A position of -1 means unknown and is shown as 0:00 with progress 0. Other
					// values go through TimeFormatter in the same units as the seek bar maximum.
					if(pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					pos = audioService.getDuration();
					timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
					setTotalTimeText(timeText);
					// While playing, the once-a-second poll is scheduled on the seek bar's message
					// queue.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek the service, and only when this playlist is
						// the one playing. Otherwise just the label follows the thumb.
						if(fromUser && audioService != null)
						{
							if(isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		// Steps: call prepareSwap; if the service's playlist is not the playlist field (which
		// callers have already set to the loaded one) and not the same playlist, stop without
		// handing anything over. Otherwise carry the playing item's position into the loaded copy,
		// copy the playback state, and give the loaded copy to the service.
		if(audioService != null && loadedPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if(current != null)
			{
				Playlist.prepareSwap();
				if(!current.isEqualTo(playlist))
				{
					if(!current.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					// The stored current index is trusted only if it still points at the item the
					// service is playing. Otherwise the item is searched for in the new list,
					// first as an item and then by URI. Example: playing item at index 3 of the
					// old list, now at 5 in the loaded one; indexOf returns 5.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found (-1) or out of range leaves the loaded playlist's current
					// index as it was.
					if(loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Copied so the list rows show the same playing, paused or stopped state as the
				// service.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Background pass that brings each item's cache record in line with the files on disk and,
	 * when the service plays this playlist, with the live playback state. The activity field must
	 * be set before execute. It returns whether anything changed, and onPostExecute then redraws
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio448249 activity;
		
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean syncAudioList = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// Items count as current only when the service is playing this playlist.
					// Otherwise AudioItem.empty() is compared, so no item matches.
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on every item, so cancel(true) from onStop or a
					// new run ends it between items.
					for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if(ai == null)
						{
							continue;
						}
						String uri = ai.uri;
						boolean isCurrent = ai.isSameAs(playingItem);
						// Only items the cache service already tracks have their records
						// corrected; untracked items are skipped here.
						if(activity.audioCacheService.isTracked(uri))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(uri);
							if(ci.downloaded)
							{
								// This is false whenever caching is disabled. A downloaded item then
								// loses its download flag even if its file is still on disk.
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.key != null && ci.key.length() > 0 && new File(activity.audioCacheService.getCachePath(ci.key)).exists();
								if(!fileExists)
								{
									activity.audioCacheService.setDownloadFlag(uri, false);
									syncAudioList = true;
								}
							}
							else if(ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.key != null && ci.key.length() > 0 && new File(activity.audioCacheService.getCachePath(ci.key)).exists();
								if(fileExists)
								{
									activity.audioCacheService.setDownloadFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								syncAudioList = true;
							}
							CacheItem.CacheState state = ci.state;
							// Queued items start downloading only when auto-download is on and the
							// item is cacheable and not a live stream.
							if(queueEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if(ai.isCacheable() && !ai.type.isLiveStream())
								{
									activity.audioCacheService.download(ai.uri);
								}
							}
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if(!isPlaylist || !isCurrent)
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									syncAudioList = true;
								}
							}
						}
						// The current item gets STREAMING, PLAYING or PAUSED from the service.
						// This counts as a change on every pass, so the list is redrawn whenever
						// something plays or is paused.
						if(isPlaylist && isCurrent)
						{
							if(activity.audioService.isPlaying())
							{
								activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								syncAudioList = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								syncAudioList = true;
							}
						}
					}
				}
				else
				{
					// With no service connected, only the download flags are corrected against the
					// disk. Playback states are left as they are.
					for(int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); ++i)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if(ai == null)
						{
							continue;
						}
						String uri = ai.uri;
						if(activity.audioCacheService.isTracked(uri))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(uri);
							if(ci.downloaded)
							{
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.key != null && ci.key.length() > 0 && new File(activity.audioCacheService.getCachePath(ci.key)).exists();
								if(!fileExists)
								{
									activity.audioCacheService.setDownloadFlag(uri, false);
									syncAudioList = true;
								}
							}
							else if(ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.key != null && ci.key.length() > 0 && new File(activity.audioCacheService.getCachePath(ci.key)).exists();
								if(fileExists)
								{
									activity.audioCacheService.setDownloadFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								syncAudioList = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// Always returns a non-null Boolean, so the unboxing in onPostExecute cannot meet
			// null.
			return new Boolean(syncAudioList);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean syncAudioList = (Boolean)result;
			// Nothing is redrawn when the task was cancelled or nothing changed.
			if(!isCancelled() && syncAudioList.booleanValue())
			{
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					return;
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448249_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// A background of -1 means there is no swatch colour, and the controls bar keeps its
		// colour. The title colour is always passed on, where -1 again means "derive from the
		// theme".
		if(backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding one.
		if(playlistIsExpandable && !Audio448249_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both bindings and all three receivers are released. Their fields are reset so onStart
		// can bind and register again, and the cached views are dropped so they are looked up
		// again later.
		if(serviceBound || serviceStartRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds without starting, so the service is created for the binding. Only a later play
		// intent sent with startService keeps it alive after unbind.
		if(!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.ixdaren.acc.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered with LocalBroadcastManager, so they only receive broadcasts
		// sent from inside this app's process.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixdaren.acc.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixdaren.acc.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixdaren.acc.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixdaren.acc.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixdaren.acc.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixdaren.acc.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Draws the controls from whatever service reference is present now. onServiceConnected
		// draws them again once the binding completes.
		updatePlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys written here must match the keys onCreate reads back, including "LastBad7Html".
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read from the open dialog so the description can scroll back
		// to it after recreation.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share entry is forced into the toolbar with its icon;
		// otherwise it is removed from the menu.
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for expandable playlists. Its reference is stored so the
		// spinner can be attached later, and a spinner requested earlier starts now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				// Runs each time the menu opens, so the checked entries follow the saved modes.
				// Any mode other than SEQUENTIAL checks "shuffle on".
				int menuItemId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = shuffleMenu.findItem(menuItemId);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuItemId);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the list position and then rebuilds the playlist from resources
			// through the manager. The spinner keeps running until PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING broadcast arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The repeat entries act only when a playlist exists. Otherwise they report unhandled
			// and the base class gets them.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text comes from the service's now-playing text, plus the URI for remote items,
			// when the service is prepared. Otherwise it comes from describeItem on the local
			// current item, and otherwise it is listening_to with the app name.
			case R.id.share:
			{
				String shareText = "";
				if(audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
						{
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				String result = shareText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, result);
				startActivity(intent);
				handled = true;
				break;
			}
			// The shuffle entries change the mode but report unhandled, so the base class still
			// sees the selection.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and track state are saved each time the screen goes into the
		// background.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists check the manager's status again after a restart. EXPANDED
		// starts a new expansion; SAVED reloads the JSON file if it is at most 86,400,000 ms, that
		// is 24 hours, old. Any other status does nothing.
		if(playlistIsExpandable)
		{
			PlaylistStatus status;
			AdManager.refresh();
			status = Audio448249_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play hands the local playlist to the service and sends its current index, or
					// 0 without a playlist, so the service switches to this list even if another
					// was playing.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// When this playlist is playing, previous and next go to the service. Otherwise
				// they only move the local selection and redraw the list, without starting
				// playback.
				if(isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
					return;
				}
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// turns it off.
				Playlist.ShuffleMode mode = loadShuffleMode();
				switch(mode)
				{
					case SEQUENTIAL:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					default:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						return;
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
				// shows its own toast.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needed no runtime grant, so the check passes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the system settings screen opened by requestWriteSettingsPermission. On
		// success the saved action runs through requestSoundSetting, which may still ask for
		// storage permission.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackPosition != -1)
				{
					requestSoundSetting(pendingRequestCode, pendingTrackPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void expandPlaylist()
	{
		// Gives the manager an empty playlist shell with the same id, modes and owner class that
		// onCreate uses. It then asks the manager to fill it from the four resource arrays and
		// save the result as JSON. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
		Intent playlistIntent = new Intent("com.ixdaren.acc.Audio448249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448249_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio448249/playlist_874003_739462_448249";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The manager reads the playlist from this static slot, so it must be set before
		// startService sends the intent.
		Audio448249_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448249_track_files);
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448249_track_titles);
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448249_track_descriptions);
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448249_track_types);
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448249_playlist.json");
		playlistIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Builds the adapter the first time and afterwards only swaps in the current playlist. It then
	 * restarts the cache sync and scrolls back to the row saved by savePlaybackState, or to row 0.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448249);
			recyclerView.setAdapter(playlistAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = Audio448249.this;
		cacheTask.execute();
		SharedPreferences prefs = null;
		prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Pending starts wait until both the playlist and the service exist. A track is started
		// only when the service is stopped, or paused on a different playlist. autoPlayTrack is
		// consumed either way.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(playlistLoadPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Returns without touching playlistLoadPending when neither an auto-play track nor
				// a pending load exists.
				return;
			}
			playlistLoadPending = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		// The metadata fetch is cancelled so its callback cannot run after the screen is gone.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Each entry uses its group id for the action and the track position as its item id, which
	 * onContextItemSelected reads back. Groups: 6 info, 1 ringtone (needs a phone radio), 2
	 * notification, 3 alarm, 4 share, 11 and 12 download, 13 cancel download, 14 play, 16 pause,
	 * 17 stop, 18 reset, 19 delete download.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if(audioCacheService != null)
			{
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			// Pause and stop are offered only on the row of the track the service is playing from
			// this playlist.
			if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			if(audioService != null)
			{
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
			}
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no track position, so it goes to the base class.
		if(index == -1) {
			return super.onContextItemSelected(item);
		} else {
			int groupId = item.getGroupId();
			// Showing progress dialog 3 triggers onPrepareDialog, which starts the metadata fetch
			// for pendingTrackInfoItem.
			if(groupId == 6) {
				if(this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(index);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}

				return true;
			} else {
				Intent intent = null;
				boolean changed = false;
				switch(groupId) {
					// The sound actions first need the system settings permission. When it is held
					// they go straight to requestSoundSetting; otherwise that permission is
					// requested first. A disabled feature falls through to the final return true.
					case 1:
						if(this.ringtoneEnabled) {
							if(this.canWriteSettings()) {
								this.requestSoundSetting(1, index);
								return true;
							}

							this.requestWriteSettingsPermission(1, index);
							return true;
						}
						break;
					case 2:
						if(this.notificationEnabled) {
							if(this.canWriteSettings()) {
								this.requestSoundSetting(2, index);
								return true;
							}

							this.requestWriteSettingsPermission(2, index);
							return true;
						}
						break;
					case 3:
						if(this.alarmEnabled) {
							if(this.canWriteSettings()) {
								this.requestSoundSetting(3, index);
								return true;
							}

							this.requestWriteSettingsPermission(3, index);
							return true;
						}
						break;
					case 4:
						if(this.shareEnabled) {
							if(this.playlist != null) {
								AudioItem selectedItem = this.playlist.getItem(index);
								if(selectedItem != null) {
									String shareText = this.describeItem(selectedItem);
									if(shareText.length() == 0) {
										shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					default:
						Intent serviceIntent;
						switch(groupId) {
							case 11:
								if(this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										// Separate IdGenerator request codes keep the two
										// PendingIntents from being mixed up. The platform reuses
										// a PendingIntent whose request code and intent match an
										// existing one.
										int req = IdGenerator.next();
										Playlist playlist = this.playlist;
										String title = audioItem.title;
										Intent playIntent = new Intent("com.ixdaren.acc.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", index);
										playIntent.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
										if(playlist != null) {
											playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", playlist.id);
										}

										playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_MANAGER_PREFIX", Audio448249_PlaylistManager.getActionPrefix());
										if(title != null && !title.isEmpty()) {
											playIntent.putExtra("com.ixdaren.acc.extra.TITLE", title);
										}

										// The play intent carries a PendingIntent that reloads the
										// playlist JSON, together with the playlist id, manager
										// prefix and title, so playback can begin after the
										// download without this screen.
										serviceIntent = Audio448249_PlaylistManager.createLoadIntent(this, "Audio448249_playlist.json");
										playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), serviceIntent, 0));
										PendingIntent playPendingIntent = PendingIntent.getService(this, req, playIntent, 0);
										if(playPendingIntent == null) {
											Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
											return true;
										}

										// If the cache service is bound, it is told directly to
										// download and then fire the play intent. Otherwise a
										// DOWNLOAD intent with the same data is started.
										if(this.audioCacheService != null) {
											this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
										} else {
											Intent downloadIntent = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT", playPendingIntent);
											this.startService(downloadIntent);
										}
										// After a download is queued, the code falls through to
										// the shared analytics calls and returns true.
										break;
									}
								}
								return true;
							case 12:
								if(this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										if(this.audioCacheService != null) {
											this.audioCacheService.download(audioItem.uri);
											return true;
										}
										serviceIntent = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY", false);
										this.startService(serviceIntent);
										return true;
									}
								}
								return true;
							case 13:
								if(this.playlist != null && this.audioCacheService != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if(audioItem != null) {
										this.audioCacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								return true;
							case 14:
							case 15:
								this.playTrackAt(index);
								break;
							case 16:
								if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
									this.audioService.retryCount = 0;
									this.audioService.setAutoPlay(false);
									serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
									this.startService(serviceIntent);
									return true;
								}
								return true;
							case 17:
								if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
									this.audioService.retryCount = 0;
									this.audioService.setAutoPlay(false);
									serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									this.startService(serviceIntent);
									return true;
								}
								return true;
							case 18:
								// Reset rewinds the current track of the playing playlist and
								// clears its saved progress. For any other row only the saved
								// progress is cleared, and that needs the cache service. The list
								// is redrawn only if something changed.
								if(this.audioService != null && this.playlist != null) {
									if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
										this.audioService.retryCount = 0;
										this.audioService.setAutoPlay(false);
										this.audioService.seekTo(0);
										if(this.audioCacheService != null) {
											this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
										}
										changed = true;
									} else if(this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
										changed = true;
									}

									if(changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if(adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								return true;
							case 19:
								if(this.playlist != null) {
									AudioItem audioItem = this.playlist.getItem(index);
									if(audioItem != null) {
										if(this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(audioItem.uri);
											return true;
										}
										serviceIntent = new Intent("com.ixdaren.acc.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
										this.startService(serviceIntent);
										return true;
									}
								}
								return true;
							default:
								return super.onContextItemSelected(item);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
				}

				return true;
			}
		}
	}

	/**
	 * Makes the label visible again, so a stop during an invisible blink phase does not leave it
	 * hidden.
	 */
	private void stopBlinking()
	{
		if(blinker == null || currentTimeView == null)
		{
			return;
		}
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// The inflated view is stored so onPrepareDialog can fill it and the scroll offset can
			// be saved. OK and cancel both mark the dialog as closed.
			case 2:
				Dialog trackInfoDialog = null;
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				return trackInfoDialog;
			// Cancelling the progress dialog aborts the running fetch and clears the pending item,
			// so no info dialog follows.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		boolean visible;
		View descriptionLine;
		TextView descriptionText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		View yearHeading;
		View yearLine;
		TextView yearText;
		View albumHeading;
		View albumLine;
		TextView albumText;
		View artistHeading;
		View artistLine;
		TextView artistText;
		String title;
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Each section (artist, album, year, stream status, description) is hidden with its
			// heading and divider when its text is empty, and shown with the text otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
				{
					title = getString(R.string.track_has_no_title);
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title = trackInfoTitle;
					}
					titleTextView.setText(title);
				}
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if(visible)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if(visible)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				visible = trackInfoYear != null && trackInfoYear.length() > 0;
				if(visible)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if(visible)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if(visible)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is restored in a post so it runs after layout, when the
							// description's height is known.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
							// The description path returns here; the code below runs only when the
							// description is hidden.
							return;
						}
						return;
					}
					return;
				}
				if(descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if(descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if(descriptionText != null)
				{
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 being prepared is what starts the fetch, including again after recreation,
			// when pendingTrackInfoItem was restored from saved state.
			if(pendingTrackInfoItem != null)
			{
				final AudioItem item = pendingTrackInfoItem;
				if(item.type.isLiveStream())
				{
					// A live stream that failed before is not fetched again and shows empty
					// metadata at once. A failure with a code other than 1 marks the URI as failed
					// for later requests.
					if(isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						final MetadataCallback callback = new MetadataCallback()
						{
							@Override
							public void onError(String url, int error)
							{
								if(error != 1)
								{
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, StreamMetadata.empty());
							}

							@Override
							public void onMetadataReady(StreamMetadata result)
							{
								showTrackInfo(item, result);
							}
						};
						StreamStatusTask statusTask = new StreamStatusTask(callback);
						infoTask = statusTask;
						statusTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
				}
				else
				{
					pendingTrackInfoItem = item;
					final MetadataCallback callback = new MetadataCallback()
					{
						@Override
						public void onError(String url, int error)
						{
							AudioItem shown = item;
							// For a non-live item, error code 1 still shows the dialog, with the
							// title followed by the track_id3_not_found text. Other errors show
							// the plain item.
							if(error == 1)
							{
								shown = new AudioItem();
								shown.title = item.title + " " + getString(R.string.track_id3_not_found);
								shown.description = item.description;
								shown.uri = item.uri;
							}
							showTrackInfo(shown, null);
						}

						@Override
						public void onMetadataReady(StreamMetadata result)
						{
							showTrackInfo(item, result);
						}
					};
					if(item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						try
						{
							AssetFileDescriptor afd = null;
							String name = item.uri;
							// Assets are opened by URI, prefixed with the playlist folder when
							// there is one. For example folder "audio" and URI "a.mp3" open
							// "audio/a.mp3".
							String folder = playlist.folder;
							if(folder != null && !"".equals(folder))
							{
								name = folder + "/" + name;
							}
							afd = getAssets().openFd(name);
							assetTask.execute(new AssetFileDescriptor[]{afd});
							return;
						}
						catch(IOException ioe)
						{
							// If the asset cannot be opened, the fetch is dropped and an error
							// alert replaces the progress dialog.
							ioe.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio448249.this);
										builder.setMessage(item.title + " " + getString(R.string.track_exception));
										Dialog dialog = builder.create();
										if(dialog != null)
										{
											dialog.show();
										}
										removeDialog(3);
									}
								});
								return;
							}
							return;
						}
					}
					// Items that are neither live streams nor assets have their tags read from
					// their URI.
					StreamMetadataTask streamTask = new StreamMetadataTask(callback);
					infoTask = streamTask;
					streamTask.execute(new String[]{item.uri});
				}
			}
			else if(handler != null)
			{
				// Without a pending item there is nothing to fetch, so an error alert replaces the
				// progress dialog.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio448249.this);
						builder.setMessage(getString(R.string.error_could_not_get_selected_item));
						Dialog dialog = builder.create();
						if(dialog != null)
						{
							dialog.show();
						}
						removeDialog(3);
					}
				});
			}
		}
	}

	private void startRefreshAnimation()
	{
		// If the menu item exists the spinner is attached now. Otherwise the request is remembered
		// for onCreateOptionsMenu.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This local variable shadows the field. It also becomes true when a fetch was pending,
		// and then the playlist reload below asks for a maximum age of 0.
		boolean showingTrackInfo = false;
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers the receivers through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio448249_activity_title);
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null)
		{
			// inflate audio controls
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			controlsStub.setInflatedId(View.NO_ID);
			if(controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		// buttons
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// The saved state is restored before the playlist source is chosen, because the expandable
		// flag and the dialog state decide what follows.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			// The AutoPlayTrack extra is kept until both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistLoadPending = false;
		// When the manager is idle, an expandable playlist is loaded from JSON, and the refresh
		// item is enabled. A plain playlist is built from the resource arrays and shown at once.
		// The same id string is used in expandPlaylist.
		if(!Audio448249_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio448249_track_types, R.array.Audio448249_track_files);
			if(playlistIsExpandable)
			{
				needRefreshAction = true;
				// A maximum age of 0 when the dialog was showing, otherwise 86,400,000 ms, that is
				// 24 hours.
				requestPlaylistLoad(showingTrackInfo ? 0 : 86400000);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio448249/playlist_874003_739462_448249";
				builder = builder.fromResources(this, R.array.Audio448249_track_files, R.array.Audio448249_track_titles, R.array.Audio448249_track_descriptions, R.array.Audio448249_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, its broadcast will deliver the playlist. Only a fresh
			// start recomputes the expandable flag; after recreation the restored value is kept.
			// The spinner resumes if an expansion is running.
			if(savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio448249_track_types, R.array.Audio448249_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if(Audio448249_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Lets the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// Sets the first tints from the toolbar theme, before any swatch colour arrives.
		applyThemeColors(-1);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.ixdaren.acc.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixdaren.acc.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED both install the playlist with the
	 * saved modes, sync it with the service and redraw the list. Only LOADED saves it back and
	 * refreshes the controls, because the expand request already saves after expanding. NOT_LOADED
	 * falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isSamePlaylist;
			if("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the previous local one. It is true when the service has no
				// playlist or the same one.
				isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio448249_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The loaded file may carry other modes, so the saved preferences override
					// them.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if(isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					// If the service is paused on this playlist, the time label starts blinking,
					// as it does when the service connects.
					if(audioService != null && isPlayingPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio448249_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if(isSamePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		@SuppressWarnings("incomplete-switch")
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's playback never changes these controls.
			if(!isPlayingPlaylist())
			{
				return;
			}
			if("com.ixdaren.acc.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixdaren.acc.extra.STATE");
				intent.getIntExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState. valueOf throws for null or
				// an unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					// Playing rebuilds the whole playback UI, which also restarts the
					// once-a-second poll. Paused starts the blink. Stopped rewinds the display and
					// blanks the title unless it reads no_track. Preparing shows the now-playing
					// text and the pause button.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				// The list is redrawn after every state change so each row shows the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.ixdaren.acc.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.ixdaren.acc.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ixdaren.acc.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text is shown as blank whenever a
				// real title was showing.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if("com.ixdaren.acc.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.ixdaren.acc.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixdaren.acc.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Polls the service once a second and moves the seek bar and time label. It reschedules itself
	 * only while the service is playing. It stops once the seek bar is null, which onStop causes.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null)
			{
				return;
			}
			if(seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				String timeText = "";
				if(position != -1)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(position);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				if(audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
					return;
				}
				return;
			}
		}
	};

	/**
	 * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.ixdaren.acc.Audio448249.PlaylistManager.action.SAVE", null, this, Audio448249_PlaylistManager.class);
		saveIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448249_playlist.json");
		Audio448249_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int stringId = 0;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even if the view cannot be found, because other code decides
		// whether to overwrite the title from this field.
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports false.
		if(mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}
		return false;
	}

	private void savePlaybackState()
	{
		int firstPos = 0;
		if(layoutManager != null)
		{
			// The first fully visible row is saved, with -1 (no such row) stored as 0. Nothing is
			// saved when there is no layout manager.
			firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPos == -1)
			{
				firstPos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstPos);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by the `which` argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound code (1 to 3) that requestSoundSetting used. The track
		// comes from pendingTrackPosition. A denial just clears both pending fields.
		int requestedPosition = pendingTrackPosition;
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
}
