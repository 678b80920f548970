/*
 * Shows an audio playlist, plays it through a bound AudioService, downloads tracks through a bound
 * AudioCacheService, and has Audio448265_PlaylistManager load, expand and save the playlist in the
 * background. Manager results return as local broadcasts to PlaylistManagerReceiver, which swaps
 * in the new playlist and reconciles it with the service's playlist. Controls and menus send
 * action intents to AudioService, and AudioServiceReceiver mirrors its state into the seek bar,
 * times, title and play/pause buttons. The playlist, both service references and the shuffle and
 * repeat modes kept in shared preferences are shared by all parts. onStart binds and registers
 * what onStop later saves, unbinds and unregisters.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Audio448265 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextListener {

	// Constants
	public static final String AUTOPLAY_TRACK = "AutoPlayTrack"; // Integer

	/**
	 * Keys under which onSaveInstanceState stores the track-info dialog text and onCreate reads it
	 * back, so the dialog content survives recreation.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle"; // String
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum"; // String
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist"; // String
	private static final String TRACK_INFO_YEAR = "TrackInfoYear"; // String
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast"; // String
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription"; // String
	/**
	 * Scroll offset of the track-info description, captured only while that dialog is showing.
	 */
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY"; // int
	/**
	 * Holds the AudioItem whose metadata was still being fetched at save time; its presence after
	 * restore tells onCreate a fetch was interrupted.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo"; // AudioItem
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo"; // boolean
	/**
	 * Key for lastBadHtml, the URI of the last live stream whose metadata could not be read.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html"; // String
	
	/**
	 * Keys for the refresh-animation, refresh-menu, expandable-playlist and title-text state saved
	 * across recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady"; // boolean
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction"; // boolean
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"; // boolean
	private static final String STATUS_TEXT = "StatusText"; // String

	/**
	 * Name of the shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE entries; it is
	 * separate from the per-activity preferences that savePlaybackState writes.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES = "com.ixdaren.acc.AudioActivity";
	/**
	 * File name the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILE = "Audio448265_playlist.json";

	// Static variables
	private static boolean sIsEnabled = true;
	/**
	 * Static, so every instance of this activity uses the same helper object.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	// Explicit variables
	int appNameResId = -1;
	/**
	 * The trackInfo fields hold what the track-info dialog (id 2) shows; showTrackInfo fills them
	 * and onPrepareDialog reads them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set while a metadata fetch for the track-info dialog is running; showTrackInfo or a
	 * cancelled progress dialog clears it.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so cancelling the progress dialog or destroying the activity
	 * can stop it.
	 */
	MetadataTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to the others; isNewBadHtml compares against
	 * it to skip refetching a stream that already failed.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until the track-info dialog is dismissed or cancelled; while set,
	 * onCreate passes a zero max age to the playlist load.
	 */
	boolean showingTrackInfo;

	// Private variables
	private int toolbarColor;
	/**
	 * The track list; its adapter is created once in refreshList and afterwards only given new
	 * playlists.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and cleared in onStop or on disconnect, so
	 * unbindService follows only a successful bind.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The running cache reconciliation; each new run cancels the previous one first.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Tints for the control icons; applyToolbarTheme replaces these defaults from the theme or an
	 * accent swatch.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;
	private TextView trackTitleView;
	private CacheCallback pendingCacheLoad;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Last text put in the title view, saved across recreation; several checks compare it with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBound turns true in onServiceConnected; serviceStartRequested turns true when
	 * bindService is called, so onStart does not bind a second time while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * True when the playlist can be expanded; decides whether the refresh menu item is kept.
	 */
	private boolean needRefresh;
	/**
	 * Marks a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressActive;
	/**
	 * Null when the menu has no refresh item, which makes starting and stopping the animation
	 * change only progressActive.
	 */
	private MenuItem refreshMenuItem;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Which visibility the blink timer applies next; flipped on each tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;
	private boolean playlistExpandable;
	/**
	 * Track index from the AUTOPLAY_TRACK intent extra, -1 for none; it is played once the service
	 * is bound and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private boolean pendingAutoPlay;
	/**
	 * Both stay -1 while no sound-setting request is pending. While one is, pendingRequestCode
	 * holds the menu kind (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex holds the
	 * track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Blinks the current-time label while playback is paused; each tick flips the label's
	 * visibility and blinkState, and stopBlinking leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (null != timeCurrentView) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	private SeekBar seekBar;
	/**
	 * Refreshes the seek bar and current-time label from the service and reposts itself every 1000
	 * ms while the service is playing; once playback stops it is not reposted.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (null != audioService && null != seekBar) {
				int pos = audioService.getCurrentPosition();
				// A position of -1 means the service has none to report, so the label shows 0:00.
				if (-1 != pos) {
					seekBar.setProgress(pos);
					setTimeCurrentText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeCurrentText("0:00");
				}
				// Not reposting here ends the loop; updateControls posts it again when playback
				// resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Receives the playlist manager's broadcasts: a loaded or expanded playlist replaces the
	 * current one, a failed load triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced: true when the service holds no playlist or
				// the same playlist as the old one, so the service is handed the new playlist only
				// if it was following this screen.
				boolean wasPlaying = (null != audioService && (null == audioService
						.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist savedPlaylist = Audio448265_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the screen as it was.
				if (null != savedPlaylist) {
					playlist = savedPlaylist;
					// The stored modes override whatever the loaded file carried, so the user's
					// last choice wins.
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// Runs before refreshList so the index the service is playing is carried into
					// the new playlist before the rows are drawn.
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// Only the loaded path saves here; an expansion is started with
					// SAVE_AFTER_EXPANDING set, so the manager saves that result itself.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					// A paused track of this playlist resumes blinking after the swap.
					if (null != audioService
							&& Audio448265.this.isPlayingCurrentPlaylist()) {
						if (AudioService.PlaybackState.Paused == audioService
								.getState()) {
							if (null != blinkTimer) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved file could be used, the playlist is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = (null != audioService && (null == audioService
						.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
				Playlist savedPlaylist = Audio448265_PlaylistManager.getCurrentPlaylist();
				if (null != savedPlaylist) {
					playlist = savedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs for a null result too, so the spinner started by expandPlaylist does not
				// stay on.
				stopRefreshAnimation();
			} else if ("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS");
				if (null != status) {
					// PlaylistStatus.valueOf throws if the extra names no constant.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Mirrors AudioService broadcasts into the controls; each one is ignored unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.ixdaren.acc.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.ixdaren.acc.extra.STATE");
				intent.getIntExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (null != audioService) {
						// Preparing already shows the pause button and resets the seek bar and
						// time to zero, before any position is known.
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setTimeCurrentText("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (null != blinkTimer) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					// onStop nulls seekBar, so it is looked up again before being reset.
					if (null == seekBar) {
						seekBar = (SeekBar) Audio448265.this
								.findViewById(R.id.seekbar);
					}
					if (null != seekBar) {
						seekBar.setProgress(0);
					}
					setTimeCurrentText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared only when it holds track text; the no_track message
					// stays.
					if (null != statusText &&
					   !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Redraws the rows so the per-track state marks follow the new state.
				RecyclerView.Adapter adapter = playlistView
						.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixdaren.acc.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int currentPosition = intent
							.getIntExtra(
									"com.ixdaren.acc.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(currentPosition);
					setTimeCurrentText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.ixdaren.acc.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is shown as the no_track message.
				if (null == stateString || stateString.length() == 0) {
					stateString = getString(R.string.no_track);
				} else {
					// check for the case of stopped!
					if (null != audioService
							&& AudioService.PlaybackState.Stopped == audioService
									.getState()) {
						if (null != statusText &&
						   !statusText.equals(getString(R.string.no_track))) {
							// a stopped player keeps its cleared title
							stateString = "";
						}
					}
				}
				setTrackTitle(stateString);
			} else if ("com.ixdaren.acc.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixdaren.acc.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ixdaren.acc.extra.ERROR_MESSAGE");
				// A missing message leaves the current title untouched.
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixdaren.acc.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixdaren.acc.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	// Access methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio448265_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes the theme name used to decide whether the parent screen can be reached.
		return sharedHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Static methods
	private static String getAnalyticsEventName() {
		// Lower-casing "Audio" and appending "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}

	// Overrides/implementations
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
		// write-settings screen.
		case 50:
			// The result code is not used; the permission is checked again directly.
			if (canWriteSettings()) {
				// With access granted and a sound request still pending, it moves on to the
				// storage-permission step with the same menu kind and track.
				if (-1 != pendingRequestCode && -1 != pendingTrackIndex) {
					requestStorageAndSetSound(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				// Still denied: the pending request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (null != view) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play button
				if (null != audioService) {
					// The service is handed this screen's playlist and its retry count reset
					// before playing, so Play switches the service to this list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(),
							null, Audio448265.this, audioService.getClass());
					// Without a playlist the service is asked for track 0.
					int trackIndex = null != playlist ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra(
							"com.ixdaren.acc.extra.TRACK_INDEX", trackIndex);
					audioIntent
							.putExtra(
									"com.ixdaren.acc.extra.PLAYER_TYPE",
									0);
					startService(audioIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause button
				if (null != audioService) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
							Audio448265.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				// Stop button
				if (null != audioService) {
					Intent audioIntent = new Intent(audioService.getStopAction(),
							null, Audio448265.this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// Previous button
				if (isPlayingCurrentPlaylist()) {
					// While the service plays this list, previous and next go through the service;
					// otherwise only the local current index moves and the rows are redrawn, so
					// nothing starts playing.
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
							Audio448265.this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (null != playlist) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Next button
				if (isPlayingCurrentPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null,
							Audio448265.this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (null != playlist) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView
								.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle button
				if (Playlist.ShuffleMode.SEQUENTIAL == getSavedShuffleMode()) {
					// shuffling is off, so we will turn it on
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					// shuffling is on, so we will turn it off
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat button
				Playlist.RepeatMode mode = getSavedRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new
				// mode and toasting it.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu item id is the track position and the group id picks the action, which is how
		// onContextItemSelected recovers both.
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// menu groups: 6 track info, 1 ringtone, 2 notification sound,
			// 3 alarm sound, 4 share
			if (null != item) {
				menu.setHeaderTitle(item.title);
				// Track info needs the item, so it is offered only when the position has one.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a telephony radio as well as being enabled.
			if (ringtoneMenuEnabled && hasCellularRadio()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
			// Downloads are offered only for cacheable tracks that are not live streams.
			if (null != item && item.isCacheable() && !item.type.isLiveStream()) {
				menu.add(11, position, 0,
						R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0,
						R.string.audio_context_menu_download);
			}
			// Cancelling goes straight to the bound cache service, so the entry appears only while
			// it is bound.
			if (null != cacheService) {
				menu.add(13, position, 0,
						R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, 0,
					R.string.audio_context_menu_play);
			// Pause and stop apply only to the track the service is currently on in this same
			// playlist.
			if (null != audioService && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				menu.add(16, position, 0,
						R.string.audio_context_menu_pause);
				menu.add(17, position, 0,
						R.string.audio_context_menu_stop);
			}
			// Reset seeks through the service, so it needs the service reference.
			if (null != audioService) {
				menu.add(18, position, 0,
						R.string.audio_context_menu_reset);
			}
			menu.add(19, position, 0,
					R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu.
		int id = item.getItemId();
		// An id of -1 carries no track, so the item goes to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1:
			// set as ringtone
			if (ringtoneMenuEnabled) {
				// Write-settings access is needed first; without it the user is sent to grant it
				// and the sound request resumes in onActivityResult.
				if (canWriteSettings()) {
					requestStorageAndSetSound(1, id);
				} else {
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
		case 2:
			// set as notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(2, id);
				} else {
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
		case 3:
			// set as alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(3, id);
				} else {
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
		case 4:
			// share
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(id);
					if (null != audioItem) {
						// describeTrack wraps the track text in the listening_to string.
						String text = describeTrack(audioItem);
						if (text.length() == 0) {
							String releaseName = AppInfo.getAppName(this,
									appNameResId);
							text = getString(R.string.listening_to,
									releaseName);
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (null != shareIntent) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			// track info
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(id);
				if (null != audioItem) {
					audioItem.type.isLiveStream();
					// Stored for onPrepareDialog, which starts the metadata fetch when dialog 3 is
					// shown.
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11:
			// cache and play
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(id);
				if (null != audioItem && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					// The request codes come from IdGenerator.next(); the system reuses an
					// existing PendingIntent for an equal intent with the same request code.
					int notificationId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					// The play intent is only sent when the cache service fires it after the
					// download; it carries the track, the playlist id and the manager prefix.
					Intent audioIntent = new Intent(
							"com.ixdaren.acc.audio.action.PLAY",
							null, Audio448265.this,
							AudioService.class);
					audioIntent
							.putExtra(
									"com.ixdaren.acc.extra.TRACK_INDEX",
									id);
					audioIntent
							.putExtra(
									"com.ixdaren.acc.extra.PLAYER_TYPE",
									0);
					if (null != currentPlaylist) {
						audioIntent
								.putExtra(
										"com.ixdaren.acc.extra.PLAYLIST_ID",
										currentPlaylist.id);
					}
					audioIntent
							.putExtra(
									"com.ixdaren.acc.extra.PLAYLIST_MANAGER_PREFIX",
									Audio448265_PlaylistManager.getActionPrefix());
					if (null != title && !title.isEmpty()) {
						audioIntent.putExtra("com.ixdaren.acc.extra.TITLE",
								title);
					}
					// A PendingIntent for a manager load of this screen's playlist file is
					// attached to the play intent as PLAYLIST_LOAD_INTENT.
					Intent playlistIntent = Audio448265_PlaylistManager
							.createLoadIntent(this, Audio448265.PLAYLIST_FILE);
					PendingIntent playlistPendingIntent = PendingIntent
							.getService(
									this,
									IdGenerator
											.next(),
									playlistIntent,
									0);
					audioIntent
							.putExtra(
									"com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT",
									playlistPendingIntent);
					PendingIntent audioPendingIntent = PendingIntent
							.getService(
									this,
									notificationId,
									audioIntent,
									0);
					// PendingIntent.getService can return null; then no download starts and a
					// toast reports it.
					if (null != audioPendingIntent) {
						// A bound cache service gets the call directly; otherwise a DOWNLOAD
						// intent with autoplay set starts the cache service with the same
						// PendingIntent.
						if (null != cacheService) {
							cacheService
									.startDownload(audioItem.uri,
											false,
											true,
											audioPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.ixdaren.acc.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.ixdaren.acc.extra.FROM_URI",
											audioItem.uri);
							downloadIntent
									.putExtra(
											"com.ixdaren.acc.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.ixdaren.acc.extra.AUTOPLAY_INTENT",
											audioPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		case 12:
			// queue for caching
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(id);
				if (null != audioItem && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					// Same direct-or-intent choice as above, with autoplay false and no play
					// intent.
					if (null == cacheService) {
						Intent downloadIntent = new Intent(
								"com.ixdaren.acc.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent
								.putExtra(
										"com.ixdaren.acc.extra.FROM_URI",
										audioItem.uri);
						downloadIntent
								.putExtra(
										"com.ixdaren.acc.extra.AUTOPLAY",
										false);
						startService(downloadIntent);
					} else {
						cacheService.download(audioItem.uri);
					}
				}
			}
			break;
		case 13:
			// cancel download
			if (null != playlist && null != cacheService) {
				// Cancelling works only while the cache service is bound; there is no intent fallback
				// here.
				AudioItem audioItem = playlist.getItem(id);
				if (null != audioItem) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both play the track.
		case 14:
		case 15:
			// play
			playTrack(id);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// pause
			if (null != audioService && null != playlist) {
				// Pause and stop act only if the track is still the service's current one in this
				// playlist, checked again when the item is chosen.
				boolean isPlayingThisTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist()) && playlist
						.isCurrentIndex(id));
				if (isPlayingThisTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(
							audioService.getPauseAction(), null,
							Audio448265.this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;
		case 17:
			// stop
			if (null != audioService && null != playlist) {
				boolean isPlayingThisTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist()) && playlist
						.isCurrentIndex(id));
				if (isPlayingThisTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent audioIntent = new Intent(
							audioService.getStopAction(), null,
							Audio448265.this, audioService.getClass());
					startService(audioIntent);
				}
			}
			break;
		case 18:
			// rewind
			if (null != audioService && null != playlist) {
				boolean handled = false;
				boolean isPlayingThisTrack = (playlist
						.isSamePlaylist(audioService.getPlaylist()) && playlist
						.isCurrentIndex(id));
				// On the current track the player seeks to 0 and the cached progress is reset; on
				// any other track only the cached progress can be reset, which needs the cache
				// service.
				if (isPlayingThisTrack) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (null != cacheService) {
						cacheService.setProgress(
								playlist.getUri(id),
								0);
					}
					handled = true;
				} else {
					if (null != cacheService) {
						cacheService.setProgress(
								playlist.getUri(id),
								0);
						handled = true;
					}
				}
				// Rows are redrawn only when something was reset.
				if (handled) {
					RecyclerView.Adapter adapter = playlistView
							.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// delete cached file
			if (null != playlist) {
				AudioItem audioItem = playlist.getItem(id);
				if (null != audioItem) {
					// Deletion goes through a DELETE intent when the cache service is not bound.
					if (null == cacheService) {
						Intent cacheIntent = new Intent(
								"com.ixdaren.acc.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.ixdaren.acc.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
		default:
			// Unknown groups are passed on so the superclass can handle its own items.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio448265_activity_title);
		// The controls are inflated into a ViewStub. setInflatedId(View.NO_ID) makes the
		// inflated layout keep its own root id.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// A missing stub is skipped and the controls are then looked up by id as usual.
		if (null != musicControlsStub) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (null == musicControlsView) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons only need listeners.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the list skip re-measuring itself when adapter contents change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// -1 marks appNameResId as unset, so it is filled only once per instance.
		if (-1 == appNameResId) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		// Becomes true when a metadata fetch was in flight at save time.
		boolean gettingTrackInfo = false;
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			// Only non-null when onSaveInstanceState stored an unfinished fetch.
			if (null != trackInfoItem) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the title text without waiting for the service.
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			// A true value makes onCreateOptionsMenu start the refresh animation once the menu
			// exists.
			progressActive = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (null != intent) {
			// -1 when the extra is absent, meaning no track is auto-played.
			autoPlayTrack = intent.getIntExtra(Audio448265.AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// While the manager is busy its result arrives by broadcast, so no new load starts and the
		// playlist stays null until then.
		boolean loadingOrExpanding = Audio448265_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			// Expandable playlists go through the manager; others are built in place from the four
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio448265_track_types,
					R.array.Audio448265_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is one day; with the track-info dialog shown or its fetch pending
				// the max age becomes 0 instead.
				long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ? 0
						: 86400000L;
				loadPlaylistFromFile(maxAgeMillisecs);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Audio448265/playlist_874003_739462_448265";
				builder = builder.fromResources(this,
						R.array.Audio448265_track_files,
						R.array.Audio448265_track_titles,
						R.array.Audio448265_track_descriptions,
						R.array.Audio448265_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass()
						.getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the saved flags already hold these values.
			if (null == savedInstanceState) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio448265_track_types,
						R.array.Audio448265_track_files);
			}
			// Shows the spinner for an expansion already running.
			if (Audio448265_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then change the music stream on this screen.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		// -1 means no accent swatch, so the tints come from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean showingOptionsMenu = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is kept in the action bar with its icon, or removed when disabled.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is set; keeping its reference lets the
		// animation be attached later.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed.
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass gets the already inflated menu, and its result is returned.
		showingOptionsMenu = super
				.onCreateOptionsMenu(inflater, menu, false);
		return showingOptionsMenu;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops a running metadata fetch when the activity ends.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first so refreshList can scroll back to it when the
			// expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			processed = true;
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;
			break;
		case R.id.share:

			String text = "";
			// A prepared service supplies the text: listening_to with its title unless that is
			// empty or no_track, then the URI for remote items. Example: title "Song" on a remote
			// item gives the listening_to text for "Song", a space, then the URI.
			if (null != audioService && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (null != currentItem && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (null != playlist && -1 != playlist.getCurrentIndex()) {
				// Without a prepared service the local current track is described instead.
				text = describeTrack(playlist.getCurrentItem());
			}
			// With nothing to describe, the app name is shared in the listening_to text.
			if (text.length() == 0) {
				String releaseName = AppInfo.getAppName(this, appNameResId);
				text = getString(R.string.listening_to, releaseName);
			}
			Intent shareIntent = new Intent(
					Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			processed = true;
			break;
		// The shuffle entries change the mode but leave processed false, so the superclass also
		// sees them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			break;
		case R.id.stop:
			if (null != audioService) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(audioIntent);
			}
			processed = true;
			break;
		default:
			break;
		}
		// The superclass is asked only when nothing here handled the item, since || stops at true.
		processed = (processed || super.onOptionsItemSelected(item));
		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are written each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;
		switch (which) {
		default:
			dialog = super.onCreateDialog(which);
			break;
		case 3:
			// getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			// Dialog 3 is the progress shown while metadata loads; cancelling it while a task runs
			// stops the task, clears the item and removes the dialog so the next showDialog(3)
			// builds it afresh.
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			dialog = progressDialog;
			break;
		case 2:
			// track info
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
			// fill it and onSaveInstanceState can read its scroll.
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this);
			builder.setView(trackInfoView);
			// OK and cancel both clear showingTrackInfo, which onPrepareDialog and
			// onSaveInstanceState check.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		default:
			break;
		case 3:
			// getting track info
			final AudioItem item = trackInfoItem;
			// With no item, the dialog is removed and a toast shown, posted so it runs after this
			// prepare call returns.
			if (null != item) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI matches lastBadHtml is not fetched again; the dialog
					// goes straight to empty metadata.
					boolean newTrackInfo = isNewBadHtml(item.uri);
					if (!newTrackInfo) {
						showTrackInfo(item, StreamMetadata.empty());
					} else {
						trackInfoItem = item;
						// Live streams get a status fetch; an empty result, or an error code of -1
						// or -3, records the URI in lastBadHtml so the next request skips it.
						StreamStatusTask task = new StreamStatusTask(
								new MetadataCallback() {
									@Override
									public void onMetadataReady(final StreamMetadata metadata) {
										// remember a stream whose metadata could not be read
										if (null == metadata || StreamMetadata.empty() == metadata) {
											lastBadHtml = item.uri;
										}
										showTrackInfo(item, metadata);
									}

									@Override
									public void onError(final String url, final int code) {
										if (code == -1 || code == -3) {
											lastBadHtml = url;
										}
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
						// Kept so the progress dialog's cancel listener can stop it.
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				} else {
					trackInfoItem = item;
					MetadataCallback callback = new MetadataCallback() {
						@Override
						public void onMetadataReady(final StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}

						@Override
						public void onError(final String url, final int code) {
							showTrackInfo(item, StreamMetadata.empty());
						}
					};
					// Asset tracks are read through a file descriptor, with the playlist folder
					// prefixed when set. Example: folder "audio" and uri "a.mp3" open
					// "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped and the dialog
							// is shown with empty metadata.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (null != mainHandler) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						// Other tracks have their metadata read from the URI.
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (null != mainHandler) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio448265.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		case 2:
			// track info
			if (showingTrackInfo) {
				// Each field's heading, divider and text are shown when the field is non-empty and
				// hidden otherwise; a missing title shows track_has_no_title.
				if (null != trackInfoView) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (null != textView) {
						textView.setText((null != trackInfoTitle && trackInfoTitle
								.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					{
						View artistHeadingView = trackInfoView
								.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView
								.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView
								.findViewById(R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0) {
							if (null != artistHeadingView) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (null != artistLineView) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (null != artistTextView) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != artistHeadingView) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (null != artistLineView) {
								artistLineView.setVisibility(View.GONE);
							}
							if (null != artistTextView) {
								artistTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeadingView = trackInfoView
								.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView
								.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView
								.findViewById(R.id.album_text);
						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0) {
							if (null != albumHeadingView) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (null != albumLineView) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (null != albumTextView) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != albumHeadingView) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (null != albumLineView) {
								albumLineView.setVisibility(View.GONE);
							}
							if (null != albumTextView) {
								albumTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeadingView = trackInfoView
								.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView
								.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView
								.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (null != yearHeadingView) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (null != yearLineView) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (null != yearTextView) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != yearHeadingView) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (null != yearLineView) {
								yearLineView.setVisibility(View.GONE);
							}
							if (null != yearTextView) {
								yearTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutcastHeadingView = trackInfoView
								.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView
								.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) trackInfoView
								.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0) {
							if (null != shoutcastHeadingView) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (null != shoutcastLineView) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (null != shoutcastTextView) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (null != shoutcastHeadingView) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (null != shoutcastLineView) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (null != shoutcastTextView) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionHeadingView = trackInfoView
								.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView
								.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView
								.findViewById(R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0) {
							if (null != descriptionHeadingView) {
								descriptionHeadingView
										.setVisibility(View.VISIBLE);
							}
							if (null != descriptionLineView) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (null != descriptionTextView) {
								descriptionTextView
										.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// Scrolling is posted so it runs after the description has been
								// laid out; ScrollView clamps scrollTo to the content height, so
								// scrolling earlier could fall short of the saved offset.
								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);
								if (null != scrollView) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0,
													trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (null != descriptionHeadingView) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (null != descriptionLineView) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (null != descriptionTextView) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean processed = false;
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem listModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != listModeItem) {
			SubMenu listModeSubMenu = listModeItem.getSubMenu();
			if (null != listModeSubMenu) {
				listModeItem = listModeSubMenu
						.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (null != listModeItem) {
					listModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (null != repeatModeSubMenu) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Any other mode falls through to OFF.
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatItem = repeatModeSubMenu.findItem(itemId);
				if (null != repeatItem) {
					repeatItem.setChecked(true);
				}
			}
		}
		processed = super.onPrepareOptionsMenu(menu);
		return processed;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// The request codes are the menu kinds from requestStorageAndSetSound. pendingTrackIndex
		// holds the track index.
		switch (requestCode) {
		case 1:
			// A denial, or an empty result from an interrupted request, sets nothing.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 2);
			}
			break;
		// Menu kind 3 becomes sound type 4, which getSoundTypeName treats as the alarm sound.
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists depend on the manager's state, which may have changed while
		// the screen was stopped.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio448265_PlaylistManager.readStatus(this);
			// EXPANDED starts a fresh expansion; SAVED reloads the file with a one-day max age;
			// other states do nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A non-null item means a fetch was still running; onCreate uses it to reload with a zero
		// max age.
		if (null != trackInfoItem) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only from a showing dialog; otherwise the last stored value is
		// kept.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				progressActive);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// streamType is refreshed from the player preference on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// start and/or bind to the service
		if (!serviceBound && !serviceStartRequested) {
			// Binding uses the START action intent; serviceStartRequested blocks a second bind
			// before onServiceConnected runs.
			serviceStartRequested = true;
			Intent audioIntent = new Intent(
					"com.ixdaren.acc.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra(
					"com.ixdaren.acc.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the bind fails, leaving the flag false so onStop does
			// not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register for the services' local broadcasts
		if (null == audioServiceReceiver) {
			// Receivers are created and registered only when null; onStop unregisters and nulls
			// them, so each start registers each receiver once.
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.ixdaren.acc.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.ixdaren.acc.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixdaren.acc.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixdaren.acc.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}
		if (null == setRingtoneReceiver) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.ixdaren.acc.SetRingtoneService.RINGTONE_SET");
			serviceFilter
					.addAction("com.ixdaren.acc.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						serviceFilter);
			}
		}
		if (null == playlistManagerReceiver) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_LOADED");
			serviceFilter
					.addAction("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			serviceFilter
					.addAction("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_SAVED");
			serviceFilter
					.addAction("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			serviceFilter
					.addAction("com.ixdaren.acc.Audio448265.PlaylistManager.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						serviceFilter);
			}
		}
		// Draws the controls from whatever service state is known; onServiceConnected draws them
		// again once bound.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio448265_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache sync reads activity fields from the background, so it is cancelled before the
		// services are released.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still under way is unbound too. Both flags are reset so the next onStart binds
		// again.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are looked up again on their next use.
		trackTitleView = null;
		seekBar = null;
		// Leaves no spinner attached while stopped.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarSwatch,
			final int accentSwatch) {
		// -1 means no swatch was found, so the control bar keeps its color.
		if (-1 != (toolbarSwatch)) {
			this.toolbarColor = toolbarSwatch;
			LinearLayout musicControlsLayout = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (null != musicControlsLayout) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Protected and public methods
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Private methods
	private void applyToolbarTheme(final int accentSwatch) {
		// An accent swatch becomes the primary tint; otherwise the toolbar theme's primary text
		// color is used when the theme attribute resolves.
		if (-1 != accentSwatch) {
			primaryTint = accentSwatch;
		} else {
			int toolbarThemeResourceId = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			if (0 != toolbarThemeResourceId) {
				primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(
						this, toolbarThemeResourceId));
			}
		}
		// Secondary starts equal to primary and is replaced by the theme's secondary text color,
		// with primary passed as its fallback.
		secondaryTint = primaryTint;
		int toolbarThemeResourceId = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (0 != toolbarThemeResourceId) {
			secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(
					this, toolbarThemeResourceId), primaryTint);
		}
		// Play, pause, previous, next and the text labels take the primary tint; the shuffle and
		// repeat indicators start with the secondary one.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (null != imageView) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (null != imageView) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(primaryTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(primaryTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (null != imageView) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (null != imageView) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imageView) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imageView) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(primaryTint);
		}
	}

	private void expandPlaylist() {
		// Sends the manager an EXPAND request naming the four resource arrays and the playlist
		// file, with SAVE_AFTER_EXPANDING set.
		Intent serviceIntent = new Intent(
				"com.ixdaren.acc.Audio448265.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio448265_PlaylistManager.class);
		// create and marshal the builder
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				this);
		builder.id = "Audio448265/playlist_874003_739462_448265";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass()
				.getName();
		// An empty playlist with the stored modes and this id becomes the manager's current one
		// before the service starts; the result returns as PLAYLIST_EXPANDED.
		Audio448265_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra(
				"com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio448265_track_files);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio448265_track_titles);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio448265_track_descriptions);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio448265_track_types);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.FILENAME",
						Audio448265.PLAYLIST_FILE);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(serviceIntent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private SharedPreferences getModePreferences() {
		// Opened in private mode, so only this app reads the stored modes.
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (null != prefs) {
			// valueOf throws if the stored string names no RepeatMode; a missing entry reads as
			// OFF.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Reached only when no preferences object was returned: the local playlist, then the
		// service, then OFF.
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getModePreferences();
		if (null != prefs) {
			// Same reading and fallback order as getSavedRepeatMode, with SEQUENTIAL as the
			// default.
			mode = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void loadPlaylistFromFile(long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillisecs is
		// passed through for the manager to judge the saved file.
		Intent serviceIntent = new Intent(
				"com.ixdaren.acc.Audio448265.PlaylistManager.action.LOAD",
				null, this,
				Audio448265_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.FILENAME",
						Audio448265.PLAYLIST_FILE);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillisecs);
		startService(serviceIntent);
	}

	private void playTrack(int position) {
		// The local index moves even without a service, so the row is marked current.
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter; with no adapter or no item at the position nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null == adapter ? null : adapter
				.getItem(position);
		if (null != item) {
			// Without a service reference the play request is dropped.
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent audioIntent = new Intent(
						audioService.getPlayAction(), null,
						Audio448265.this, audioService.getClass());
				audioIntent.putExtra(
						"com.ixdaren.acc.extra.TRACK_INDEX", position);
				startService(audioIntent);
				// Nulling the title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If the connection was lost, the play intent is also used to bind again; the
				// controls update when onServiceConnected runs.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(audioIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing both fields first means onSaveInstanceState no longer stores a finished fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != mainHandler) {
			// The dialog work is posted to mainHandler, so a callback from any thread reaches the
			// UI on the activity's thread.
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// Stream status is shown only for live streams with real metadata. Example:
					// item title "Radio" and stream title "Now" give "Radio", two line breaks,
					// "Now"; a status of 0 shows the offline line.
					if (null != metadata
							&& metadata != StreamMetadata.empty()
							&& item.type.isLiveStream()) {
						String lineBreak = System
								.getProperty("line.separator");
						trackInfoTitle = metadata.getTitle().length() > 0 ? item.title
								+ lineBreak + lineBreak
								+ metadata.getTitle() : item.title;
						StringBuilder builder = new StringBuilder();
						builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						builder.append(lineBreak);
						shoutcast = builder
								.append(getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners))
								.append(lineBreak)
								.append(getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners))
								.append(lineBreak)
								.append(getString(
										R.string.metadata_max_listeners,
										metadata.maxListeners))
								.append(lineBreak)
								.append(getString(
										R.string.metadata_bitrate,
										metadata.bitrate)).toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year come from the track's tags; without them their sections stay hidden.
					trackInfoArtist = null != metadata ? metadata.artist : "";
					trackInfoAlbum = null != metadata ? metadata.album : "";
					trackInfoYear = null != metadata ? metadata.year : "";
					trackInfoDescription = item.description;
					// The description starts at the top for a newly shown track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which reads the fields set above.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void refreshList() {
		// Called before the list view exists, it does nothing.
		if (null == playlistView) {
			return;
		}
		// The adapter is made once; later calls only give it the new playlist.
		if (null == playlistView.getAdapter()) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this,
					Audio448265.this, playlist,
					R.layout.audio_list_row_audio448265);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView
					.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// A fresh cache sync is started for the new playlist after cancelling any running one.
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio448265.this;
		cacheSyncTask.execute();
		// The listIndex saved by savePlaybackState scrolls the list back, 0 when none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences) {
			int position = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(position);
			}
		}
		// Auto-play needs both a playlist and a service; without a service, onServiceConnected
		// handles autoPlayTrack instead.
		if (null != playlist) {
			if (null != audioService) {
				// The requested track plays when the service is stopped, or paused on another
				// playlist; a playing service is left alone. The request is consumed either way.
				if (autoPlayTrack >= 0) {
					boolean sameAsBackground = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if (audioService.isPaused()) {
						if (!sameAsBackground) {
							playTrack(autoPlayTrack);
						}
					}
					autoPlayTrack = -1;
				} else if (!pendingAutoPlay) {
				} else {
					// pendingAutoPlay applies the same rule to track 0.
					boolean sameAsBackground = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if (audioService.isPaused()) {
						if (!sameAsBackground) {
							playTrack(0);
						}
					}
				}
				pendingAutoPlay = false;
			}
		}
	}

	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Reconciles the service's playlist with newPlaylist so the track being played stays
		// current after a reload.
		if (null != audioService && null != newPlaylist) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (null != oldPlaylist) {
				Playlist.prepareSwap();
				// When the service's playlist equals the local one no index matching is done; only
				// the playback state is copied.
				if (!oldPlaylist.isEqualTo(playlist)) {
					// A service playlist that is not the same playlist is left untouched, and the
					// service keeps it.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// see if the old playlist has a current track that we
					// should continue
					int oldTrack = oldPlaylist.getCurrentIndex();
					// The old index is kept only if it still points at the item the service is
					// playing; otherwise that item is searched in the new list, first as an item
					// and then by URI. Example: the playing track moved from index 3 to 4 after a
					// reload, so indexOf returns 4.
					if (-1 == oldTrack
							|| !AudioItem.areSame(oldPlaylist.getItem(oldTrack),
									audioService.getCurrentItem())) {
						AudioItem mostRecentlyPlayedTrack = audioService
								.getCurrentItem();
						// try a URI match, at least
						if (null != mostRecentlyPlayedTrack) {
							oldTrack = newPlaylist
									.indexOf(mostRecentlyPlayedTrack);
							if (-1 == oldTrack) {
								oldTrack = newPlaylist
										.indexOfUri(mostRecentlyPlayedTrack.uri);
							}
						} else {
							oldTrack = -1;
						}
					}
					// -1 or an out-of-range index leaves the new playlist's own current index.
					if (newPlaylist.isValidIndex(oldTrack)) {
						// go ahead and take this as the current track
						newPlaylist.setCurrentIndex(oldTrack);
					}
				}
				// The new playlist takes the service's playback state before being handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			// set the designated playlist
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void requestStorageAndSetSound(final int soundType, final int trackIndex) {
		// The request is recorded so the rationale dialog and onRequestPermissionsResult can
		// resume it.
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// When the user denied before, the reason is shown first and the permission is asked
			// again only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the
				// permission again.
				DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the menu kind, which onRequestPermissionsResult
							// maps to a sound type.
							ActivityCompat
									.requestPermissions(
											Audio448265.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Negative, or any other button, drops the pending request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						positiveHandler, cancelHandler);
			} else {
				// Request the permission; the result arrives in
				// onRequestPermissionsResult.
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								soundType);
			}
		} else {
			// Permission already granted: the sound is set at once, with menu kind 3 mapped to
			// sound type 4.
			switch (soundType) {
			case 1:
				setTrackAsSound(trackIndex, 1);
				break;
			case 2:
				setTrackAsSound(trackIndex, 2);
				break;
			case 3:
				setTrackAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			// Cleared here since no asynchronous step follows.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// Recorded so onActivityResult can continue after the system screen closes.
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		// Ask the user to grant the write settings permission in the system
		// settings; the result arrives in onActivityResult.
		DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens this app's own entry in the write-settings screen.
					intent.setData(Uri.parse("package:com.ixdaren.acc"));
					// 50 is the code onActivityResult checks.
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}

			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				positiveHandler, cancelHandler);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaybackState() {
		if (null != layoutManager) {
			// The first fully visible row is stored; -1, when no row is fully visible, is stored
			// as 0.
			int scrollPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (-1 == scrollPosition) {
				scrollPosition = 0;
			}
			// getPreferences uses a file private to this activity, separate from the mode
			// preferences.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", scrollPosition);
					if (null != playlist) {
						// The playback state name and current index are stored with the list
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.ixdaren.acc.Audio448265.PlaylistManager.action.SAVE",
				null, this,
				Audio448265_PlaylistManager.class);
		serviceIntent
				.putExtra(
						"com.ixdaren.acc.PlaylistManager.extra.FILENAME",
						Audio448265.PLAYLIST_FILE);
		// The manager saves whatever playlist is its current one, so it is set just before the
		// request.
		Audio448265_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the local playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null != audioService ? audioService.getPlaylist() : null;
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled separately only when there is no local playlist
			// or hasSameOrder reports a different order from the local one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is persisted so getSavedShuffleMode returns it across restarts.
		SharedPreferences prefs = getModePreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			final String toastMessage) {
		// The service, the local playlist and the stored preference all get the new mode.
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getModePreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != toastMessage && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			// Created once with empty text and reused for every message.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			int color;
			// SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the icon and
			// switches to the primary tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryTint;
				break;
			case SHUFFLE:
				color = primaryTint;
				break;
			default:
				button.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != view) {
			int color;
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryTint;
				break;
			// ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS keeps the plain icon; both end
			// with the primary tint, while OFF uses the secondary tint.
			case ONE_TRACK:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryTint;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryTint;
				break;
			default:
				view.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same value as TelephonyManager.PHONE_TYPE_NONE.
	 */
	private static final int PHONETYPE_NONE = 0;

	/**
	 * Finds out whether the device has a telephony radio.
	 * 
	 * @return True unless the phone type is none
	 */
	private boolean hasCellularRadio() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a radio.
		return (null == tm ? true : PHONETYPE_NONE != tm.getPhoneType());
	}

	private void setTimeCurrentText(final String text) {
		// The label is looked up on first use and cached.
		if (null == timeCurrentView) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView) {
			timeCurrentView.setText(text);
		}
	}

	private void setTimeTotalText(final String text) {
		if (null == timeTotalView) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (null != timeTotalView) {
			timeTotalView.setText(text);
		}
	}

	private boolean canWriteSettings() {
		boolean can = true;
		// Before Android 6.0 the app may write settings without asking, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)" from the present parts, appends the URI for remote
		// items, and falls back to the bare URI when there is no title. Example: title "T", no
		// album, artist "B", year "Y" give "T (B, Y)".
		String myMsg = "";
		if (null != item) {
			String trackName = item.title;
			if (null != trackName && trackName.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (null != album && album.length() > 0), hasArtist = (null != artist && artist
						.length() > 0), hasYear = (null != year && year
						.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackName += " (";
					if (hasAlbum) {
						trackName += album;
						if (hasArtist) {
							trackName += ", " + artist;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					} else {
						if (hasArtist) {
							trackName += artist;
							if (hasYear) {
								trackName += ", " + year;
							}
						} else {
							if (hasYear) {
								trackName += year;
							}
						}
					}
					trackName += ")";
				}
				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
				myMsg = trackName;
			} else {
				String url = item.uri;
				if (null != url && url.length() > 0) {
					myMsg = item.uri;
				}
			}
		}
		// This line runs for every input, so even an empty result is wrapped in listening_to.
		myMsg = getString(R.string.listening_to, myMsg);
		return myMsg;
	}

	private void setTrackAsSound(int trackIndex, final int soundType) {
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (null != playlist) {
				// An invalid index gives a null item and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist
						.getItem(trackIndex) : null;
				if (null != item) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								Audio448265.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Ringtones need a telephony radio; notification and alarm sounds do not.
						if (!hasCellularRadio() && soundType == 1) {
							Toast.makeText(
									Audio448265.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// sound type.
							Intent serviceIntent = new Intent(
									Audio448265.this,
									SetRingtoneService.class);
							serviceIntent
									.putExtra(
											"com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM",
											item);
							serviceIntent
									.putExtra(
											"com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							serviceIntent
									.putExtra(
											"com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE",
											soundType);
							Audio448265.this
									.startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(
							Audio448265.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio448265.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					Audio448265.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private boolean isNewBadHtml(String url) {
		// Null URIs count as not new; any URI other than the last failed one counts as new.
		return (null != url && !url.equals(lastBadHtml));
	}

	private String getSoundTypeName(int soundType) {
		int stringResourceId = 0;
		// Accepts the sound types 1, 2 and 4; any other value throws, so menu kind 3 must be
		// mapped to 4 before reaching here.
		switch (soundType) {
		case 4:
			stringResourceId = R.string.alarm_sound;
			break;
		case 1:
			stringResourceId = R.string.ringtone;
			break;
		case 2:
			stringResourceId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringResourceId);
	}

	private void setTrackTitle(String text) {
		// statusText keeps the text even when the view is missing, so it can be restored after
		// recreation.
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item the request stays pending in progressActive; with it, the action
		// view is swapped at once and the flag cleared.
		progressActive = true;
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressActive = false;
		}
	}

	private void stopRefreshAnimation() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared in both cases so no deferred start remains.
		progressActive = false;
	}

	private void updateControls() {
		// The seek bar is looked up on every call since onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Active state: the service is playing this screen's playlist.
			if (null != audioService && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, in the units getCurrentPosition and
					// TimeFormatter share.
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none is shown or
					// it shows no_track.
					if (null == trackTitleView
						|| null == statusText
						|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeCurrent;
					if (-1 != currentPosition) {
						seekBar.setProgress(currentPosition);
						timeCurrent = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeCurrent = "0:00";
					}
					setTimeCurrentText(timeCurrent);
					int timeTotal = audioService.getDuration();
					String timeTotalStr = timeTotal != -1 ? TimeFormatter
							.format(timeTotal) : "0:00";
					setTimeTotalText(timeTotalStr);
					// Starts the once-a-second updates of progressRunnable.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service still plays this playlist; the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && null != audioService) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrentText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				// Returns before the inactive reset below.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Inactive: the bar is disabled and every label reset to the no-track state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrentText("0:00");
			setTimeTotalText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = playlistView
					.getAdapter();
			if (null != adapter) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void stopBlinking() {
		// Skipped until the label has been found.
		if (null != blinkTimer && null != timeCurrentView) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(TextView.VISIBLE);
		}
	}

	private boolean isCachedFilePresent(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at its cache
		// path.
		return null != cacheService && null != fileName && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state
	 * for each playlist item on a background thread, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio448265 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's fields directly, so the activity field must be set before
			// execute.
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (null != currentPlaylist
					&& null != activity.cacheService) {
				// get the cache settings
				boolean cacheKeepFiles = CacheSettings.isCacheEnabled();
				// With auto-download on, queued items start downloading below.
				boolean cacheQueueDownloads = CacheSettings.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					// When another playlist is playing, currentTrackItem is AudioItem.empty(), so
					// no row counts as current.
					boolean isPlayingCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrackItem = isPlayingCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int numWorkingSetItems = activity.playlist.size();
					// The loop stops early when the task is cancelled.
					for (int trackIndex = 0; trackIndex < numWorkingSetItems && !isCancelled(); trackIndex++) {
						AudioItem playlistItem = activity.playlist
								.getItem(trackIndex);
						if (null != playlistItem) {
							String playlistItemCacheUri = playlistItem.uri;
							boolean isCurrentTrackItem = playlistItem
									.isSameAs(currentTrackItem);
							// Items the cache service does not track skip these checks but still
							// reach the current-track mirroring below.
							if (activity.cacheService
									.isTracked(playlistItemCacheUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(playlistItemCacheUri);
								// keep the downloaded flag in line with the files on disk
								if (cacheItem.downloaded) {
									// An item marked downloaded is unmarked when its file is gone or
									// keeping files is off.
									if (!(cacheKeepFiles && activity
											.isCachedFilePresent(cacheItem.key))) {
										activity.cacheService.setDownloadFlag(
												playlistItemCacheUri, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED state without the flag sets the flag when files
									// are kept and the file exists, and resets the state to NONE
									// otherwise; both count as a change.
									if (cacheKeepFiles && activity
											.isCachedFilePresent(cacheItem.key)) {
										activity.cacheService.setDownloadFlag(
												playlistItemCacheUri, true);
									} else {
										activity.cacheService.setStatus(
												playlistItemCacheUri,
												CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								// cacheState comes from the item fetched before the changes above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Playing or streaming marks on items that are no longer the
								// current track are turned to STOPPED.
								if (cacheQueueDownloads
										&& cacheState == CacheItem.CacheState.QUEUED) {
									// download queued items
									if (playlistItem.isCacheable()
											&& !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCurrentPlaylist
												|| !isCurrentTrackItem)) {
									// items no longer playing are marked stopped
									activity.cacheService
											.setStatus(playlistItemCacheUri,
													CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// mirror the state of the current track
							if (isPlayingCurrentPlaylist && isCurrentTrackItem) {
								// The current track's mark follows the player: STREAMING or
								// PLAYING while it plays, PAUSED while paused; in any other state
								// the item is left unmarked and not counted as a change.
								if (activity.audioService.isPlaying()) {
									activity.cacheService
											.setStatus(playlistItemCacheUri,
													activity.audioService
															.isStreaming() ? CacheItem.CacheState.STREAMING
															: CacheItem.CacheState.PLAYING);
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService
											.setStatus(playlistItemCacheUri,
													CacheItem.CacheState.PAUSED);
								}
								modified = true;
							}
						}
					}
				} else {
					// With no audio service, only the downloaded flags are reconciled; playback states
					// are left alone.
					int numWorkingSetItems = activity.playlist.size();
					// Same flag rules as above, with continue skipping items whose records already
					// agree.
					for (int trackIndex = 0; trackIndex < numWorkingSetItems && !isCancelled(); trackIndex++) {
						AudioItem playlistItem = activity.playlist
								.getItem(trackIndex);
						if (null != playlistItem) {
							String playlistItemCacheUri = playlistItem.uri;
							if (activity.cacheService
									.isTracked(playlistItemCacheUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(playlistItemCacheUri);
								if (cacheItem.downloaded) {
									if (cacheKeepFiles && activity
											.isCachedFilePresent(cacheItem.key)) {
										continue;
									}
									activity.cacheService.setDownloadFlag(
											playlistItemCacheUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheKeepFiles && activity
											.isCachedFilePresent(cacheItem.key)) {
										activity.cacheService.setDownloadFlag(
												playlistItemCacheUri, true);
									} else {
										activity.cacheService.setStatus(
												playlistItemCacheUri,
												CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService service = activity.cacheService;
			}
			// The Boolean reaches onPostExecute.
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// The list redraws only for a run that was not cancelled and changed something.
			if (!isCancelled() && modified
					&& null != activity.playlistView) {
				RecyclerView.Adapter adapter = activity.playlistView
						.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The shared test for whether the service is playing this screen's playlist; false while
		// either side is missing.
		return (null != audioService
				&& null != playlist && playlist
					.isSamePlaylist(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist; exactly one of the two buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Handles the player binding: stores the service, redraws the controls, then settles which
	 * playlist both sides use and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// serviceReference.get() supplies the service instance behind the binder.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Controls are drawn before the playlist is settled; then a paused track of this
			// playlist starts blinking.
			updateControls();
			if (null != audioService) {
				if (isPlayingCurrentPlaylist()) {
					if (AudioService.PlaybackState.Paused == audioService
							.getState()) {
						if (null != blinkTimer) {
							blinkTimer.start();
						}
					}
				}
			}
			if (null != playlist && null != audioService) {
				Playlist otherPlaylist = audioService.getPlaylist();
				// A service without a playlist, or with an empty one, is given this screen's.
				if (null == otherPlaylist || 0 == otherPlaylist.size()) {
					// the service has no usable playlist, so hand it ours
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(otherPlaylist)) {
						// For the same playlist the screen adopts the service's instance, so both
						// share one object and the adapter shows it.
						playlist = otherPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(otherPlaylist);
						}
					}
				}
				// Auto-play requested before the bind runs here, then both requests are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			// The indicators are refreshed now that the service is known.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Stores the cache service, sets and preloads its record files, then restarts the
			// cache sync, which does no reconciling while the service is absent.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			cacheService.preloadFile("Audio448265_cache.dat");
			if (null != cacheSyncTask) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio448265.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheLoad = null;
		}
	};
}
