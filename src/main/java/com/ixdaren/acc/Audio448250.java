/*
 * Drives a one-playlist audio screen: it builds or loads a track list, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle, repeat, download and set-as-sound requests to
 * AudioService, AudioCacheService, SetRingtoneService and Audio448250_PlaylistManager. onStart
 * binds the two services and registers three local broadcast receivers, and onStop releases all of
 * them, so UI updates from the services arrive only between those two calls. Expandable playlists
 * travel to and from the playlist manager through its static shared playlist, and the result comes
 * back as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Other playlists are built
 * synchronously from resource arrays in onCreate. Shuffle and repeat modes persist in private
 * SharedPreferences and are pushed to both the local playlist and the service's copy. Track info
 * is fetched when onPrepareDialog shows the progress dialog, and the result is posted back through
 * showTrackInfo.
 */
package com.ixdaren.acc;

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

public class Audio448250 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {
    /**
     * File name given to the playlist manager for saving, loading and expanding, and in the load
     * intent attached to download-and-play. All of these must name the same file so a saved list
     * can be read back.
     */
    private static final String PLAYLIST_FILE = "Audio448250_playlist.json";
    /**
     * Id set on every playlist this screen builds, in onCreate and in expandPlaylist, and sent as
     * the playlist id extra when a download-and-play is scheduled.
     */
    private static final String PLAYLIST_ID = "Audio448250/playlist_874003_739462_448250";
    /**
     * These three values are used three ways: as context-menu group ids, as permission request
     * codes, and as pendingRequestCode values. applySoundWithPermission maps each one to a
     * SOUND_TYPE_* constant.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE. They differ from the request codes,
     * because alarm is 4 here but 3 as a request code, so getSoundTypeName and setItemAsSound must
     * be given these values and not the REQUEST_* ones.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen. It lies outside the 1 to 3 range of the
     * sound codes, so onActivityResult can tell the return from that screen apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * position from the item id, and it shares that switch with REQUEST_* values 1 to 3, so none
     * of these may reuse 1, 2 or 3.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Managed-dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * One is the info dialog, the other the indeterminate progress dialog shown while metadata is
     * being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the PREFS_NAME preferences. They store the enum names of ShuffleMode and RepeatMode,
     * which getShuffleMode and getRepeatMode parse back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written by onSaveInstanceState and read in onCreate. With them the info dialog,
     * its texts and scroll offset, the refresh spinner request, the expandable flag and the status
     * text survive recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_ACTION_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_ACTION_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Named preferences file holding only the shuffle and repeat modes. The list scroll row and
     * the playback state go to getPreferences, which is a separate per-activity file.
     */
    private static final String PREFS_NAME = "com.ixdaren.acc.AudioActivity";
    /**
     * Maximum age sent with a playlist LOAD: 86,400,000 ms, which is 24 hours. onCreate sends it
     * unless an info dialog or lookup is being restored, and onRestart sends it when the manager
     * reports SAVED.
     */
    private static final long FORCE_REFRESH_MILLISECS = 86400000L;
    /**
     * Extra keys shared with AudioService and AudioCacheService. The receiving services must read
     * exactly these strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.ixdaren.acc.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixdaren.acc.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.ixdaren.acc.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.ixdaren.acc.extra.AUTOPLAY";
    /**
     * Local broadcast actions from the audio service. AudioServiceReceiver handles them only while
     * the activity is between onStart and onStop.
     */
    private static final String ACTION_STATE_CHANGED = "com.ixdaren.acc.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.ixdaren.acc.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.ixdaren.acc.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.ixdaren.acc.broadcast.ERROR";
    /**
     * Actions SetRingtoneService reports with; ringtoneReceiver is registered for both.
     */
    private static final String ACTION_RINGTONE_SET = "com.ixdaren.acc.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.ixdaren.acc.SetRingtoneService.ERROR";
    /**
     * Playlist manager broadcasts handled by PlaylistManagerReceiver. LOADED and EXPANDED carry no
     * playlist in the intent; the receiver fetches the list from getSharedPlaylist.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.ERROR";
    /**
     * Extra naming the playlist file, put on LOAD, SAVE and EXPAND intents.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.ixdaren.acc.PlaylistManager.extra.FILENAME";
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState stores it while the
     * dialog shows, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo sets it
     * to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog, set by showTrackInfo and read by onPrepareDialog. A null or empty
     * value hides that row, except the title, which falls back to the track_has_no_title string.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog takes the item to look up
     * from here. It is cleared when a result arrives, on cancel, on an asset error and in
     * onDestroy, and saved as a Parcelable so a recreated activity can pick it up.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Last live-stream URL whose lookup failed with code -1 or -3. isNewFailedUrl compares against
     * it so that stream is not queried again, and it survives recreation through
     * STATE_LAST_BAD_URL.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should be on screen. onPrepareDialog fills the dialog only when
     * it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means the app-name resource has not been resolved; onCreate looks it up once for share
     * texts that fall back to the app name.
     */
    int appNameResId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitleText. Other code compares it with the no_track string to
     * decide whether to overwrite the title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in onServiceConnected. It is null until the first
     * connection and is set back to null in onDestroy, not on disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Only one CacheSyncTask is tracked: starting a new one cancels the one stored here, and
     * onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    private PlayerType playbackType = PlayerType.STREAM;
    private CacheCallback cacheMonitor;
    /**
     * Sound request parked while permission is being asked, with -1 meaning none. The permission
     * and settings callbacks do not carry the track position, so it travels across them in these
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on the thread that builds the activity, the main thread. showTrackInfo and the
     * asset-error paths post their dialog and toast work to it.
     */
    private final Handler handler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView first finds both a playlist and a service plays
     * it, and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is set, so a
     * bind still in progress is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value in onStart. It is therefore true while the connection is
     * still pending, before cacheService is assigned, so code that uses cacheService still checks
     * it for null.
     */
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Cached views. onStop clears titleView and seekBar, and the setters look them up again on
     * next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh menu action. It is null before the menu exists or when needRefresh is false, and
     * then startRefreshAnimation only records refreshProgressPending for onCreateOptionsMenu to
     * act on.
     */
    private MenuItem refreshItem;
    private boolean playFromStart;
    /**
     * needRefresh keeps the refresh action in the menu and is set for expandable playlists.
     * refreshProgressPending carries a spinner request made before the menu existed.
     */
    private boolean refreshProgressPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * Tint colours for the control bar, recomputed by applyThemeColors. The shuffle and repeat
     * indicators use primary for an active mode and secondary for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Connection to AudioService. On connect it either adopts the service's list, when the service
     * holds the same playlist, or hands this screen's list to a service without tracks. It then
     * runs any pending auto-play and refreshes the indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first, so the bar and buttons reflect the service's state before
            // the playlist handling below.
            refreshPlayerUi();
            // A paused service on this list makes the elapsed time blink, as the Paused broadcast
            // would do.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Same playlist: use the service's instance, so the screen and the service
                    // share one current index and order, and point the adapter at it.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // Wherever this screen hands the service a list or a command, retryCount
                        // is reset to 0 and auto-play is turned off together.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service holds no tracks, so it is given this list and later play
                    // commands have something to play.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch-intent track takes precedence over playFromStart. Both flags are
                // consumed, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // Runs whether or not a playlist exists, so the shuffle and repeat icons match the
            // stored modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Cache states can be checked only once cacheService exists,
     * so each connect starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setActiveFile("audio_cache.dat");
            cacheService.preloadFile("Audio448250_cache.dat");
            // An earlier sync is cancelled first, so only one task updates cache states at a time.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio448250.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible. startTimeBlink runs it
     * while paused; stopTimeBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position while it plays and reposts itself through seekBar.postDelayed
     * every 1000 ms. It stops once playback stops or seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, so the text shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448250_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Possible parent screens are listed by class name in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called with the toolbar swatch. A background of -1 leaves the control bar's colour
     * unchanged, and a foreground of -1 makes applyThemeColors use the theme's text colour
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Inflates the control bar, wires the buttons, and restores dialog and refresh state. It then
     * either builds the playlist or asks the playlist manager for it. The playlist is not part of
     * the saved state, so an expandable list always arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448250_activity_title);
        // The control bar is a ViewStub. NO_ID as the inflated id leaves the inflated root with
        // the id its own layout declares.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View merged = controls.inflate();
            if (merged == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a missing view is skipped, not treated as an error.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The RecyclerView is not optional; the calls below assume R.id.recycler exists in
        // audio_main.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restored;

        // restored ends up true when the info dialog was showing or a lookup was pending. That
        // choice decides below whether a 24-hour maximum age or 0 is sent with the playlist load.
        if (savedInstanceState != null) {
            restored = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restored;
            lastFailedUrl = savedInstanceState
                    .getString(STATE_LAST_BAD_URL);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restored = true;
            }
            trackTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The last status is shown at once, so the title is not blank until the service
            // reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(STATE_ACTION_REFRESH);
            needRefresh = savedInstanceState.getBoolean(STATE_ACTION_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index into the playlist, or -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;
        // Decides how to build the list when Audio448250_PlaylistManager.isLoading reports false.
        // Expandable lists go through the manager, and the rest are built synchronously from the
        // resource arrays.
        if (!Audio448250_PlaylistManager.isLoading(this)) {
            // Whether the list is expandable is decided from the track-type and file arrays. An
            // expandable list also shows the refresh action, through needRefresh.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448250_track_types,
                    R.array.Audio448250_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: on a fresh launch showingTrackInfo and restored are false, so
                // 86,400,000 is sent. After rotating with the info dialog open, restored is true
                // and 0 is sent.
                long useSavedPlaylistMillisecs = !showingTrackInfo && !restored ?
                        FORCE_REFRESH_MILLISECS : 0L;
                loadPlaylistIfStale(useSavedPlaylistMillisecs);
            } else {
                // The playlist needs no expansion, so build it from the resources now.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same PLAYLIST_ID as expandPlaylist.
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio448250_track_files,
                        R.array.Audio448250_track_titles,
                        R.array.Audio448250_track_descriptions,
                        R.array.Audio448250_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are applied, so a rebuilt list starts in the mode the user last
                // chose.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // The adapter and cache sync start here; the link to the service waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so the list will arrive by broadcast. Only a fresh start
            // recomputes the expandable flags; a restore keeps the saved ones.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio448250_track_types,
                        R.array.Audio448250_track_files);
            }
            // Start the progress indicator while the playlist manager is busy.
            if (Audio448250_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Enable 'turn up/down volume' keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is filled here and again in onDelayedAdLoad.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks for theme-derived colours, which onToolbarSwatchReady may later replace.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Removes the share and refresh actions when disabled. refreshItem is captured here, so a
     * spinner requested before the menu existed (refreshProgressPending) can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the "Share" action if enabled
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries for the stored modes, so
     * changes made with the indicator buttons show up too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu submenu = shuffleSubmenu.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu submenu = repeatSubmenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the fallback for any repeat mode without its own entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for items not consumed here; those go on to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(Audio448250.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items leave handled false, so after the mode is set they are also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items count as handled only when a playlist exists. Without one nothing
            // changes and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll row and playback state are stored first; then the manager rebuilds
                // the list and the spinner starts.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Uses what the service is playing when it is prepared: the now-playing text plus the
            // URI for remote items. Otherwise it uses the local list's current item. Example:
            // now-playing "Song" on a remote item gives listening_to formatted with "Song", then a
            // space and the URI.
            case R.id.share: {
                String shareTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareTitle = buildNowPlayingText(currentItem);
                    }
                }
                // Nothing usable was found, so a line naming the app is shared instead.
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Context items carry the action as the group id and the track position as the item id. An
     * item id of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean logEvent = false;

        switch (menuItem.getGroupId()) {
            // Sound actions first need write-settings access, which canWriteSettings checks on
            // Android 6 and later. Without it a dialog leads to the system screen, and the choice
            // waits in pendingRequestCode and pendingPosition.
            case REQUEST_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio448250.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio448250.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a PLAY intent for AudioService with the index, player type, playlist id,
            // manager prefix and title. It attaches a PendingIntent for the manager's load of
            // PLAYLIST_FILE and hands a PendingIntent of the PLAY intent to the cache service with
            // the download.
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching, and so replacing, earlier ones built from equal intents.
                        int callbackId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.ixdaren.acc.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (list != null) {
                            playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448250_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixdaren.acc.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio448250_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent start = PendingIntent.getService(this,
                                callbackId,
                                playIntent, 0);
                        // A null PendingIntent is reported as failure to start the audio service.
                        if (start != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, start);
                            } else {
                                // Not bound to the cache service; let the service download and play it.
                                Intent downloadIntent = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT", start);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(Audio448250.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same guard as the menu entry: only cacheable items that are not live streams are
            // downloaded.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            // Not bound to the cache service; let the service download it.
                            Intent downloadIntent = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; unlike download and delete it has no
            // intent fallback.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Play and play-pause both start the track at this position.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_PAUSE:
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the service is on this playlist and this position is
            // its current track; otherwise the selection does nothing.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio448250.this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio448250.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewinds a track. For the current track of the active list it seeks to 0 and clears
            // the stored progress. For any other track it only clears the stored progress, which
            // needs the cache service. The list is redrawn only if something changed.
            case CONTEXT_MENU_GROUP_RESET: {
                boolean modified = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // Player is playing this playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Delete this item from the cache
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            // Not bound to the cache service; let the service delete it.
                            Intent deleteIntent = new Intent("com.ixdaren.acc.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass's answer; every group handled above returns
                // true.
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Routes the control-bar buttons. Play, pause and stop need a service reference and do nothing
     * without one.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service again and starts at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX,
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        Audio448250.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        Audio448250.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list, prev goes through the service. Otherwise only the
            // local current index moves and the list is redrawn, without starting playback.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio448250.this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio448250.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        Audio448250.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio448250.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates each managed dialog once. Its contents are filled in onPrepareDialog, which runs
     * before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                ret = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next show builds a new one. Nothing is cleared if no task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                ret = progress;
                break;
            }
            default:
                ret = super.onCreateDialog(id);
        }
        return ret;
    }

    /**
     * For the info dialog it fills the rows from the track fields. For the progress dialog it
     * starts the metadata lookup, so showing DIALOG_GETTING_TRACK_INFO is what triggers a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Returns without filling when the dialog is not meant to be visible or its view
                // has not been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                            trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row (artist, album, year, status, description) shows its heading,
                // line and text only for a non-empty value, and hides all three otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams get a status query unless this URL just failed. Other items
                    // have their embedded tags read, from assets or from the URI.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataCallback metadataCallback = new MetadataCallback() {
                                @Override
                                public void onMetadataReady(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Codes -1 and -3 mark the URL as failed, so the next request
                                    // skips the query. Any error still opens the dialog with empty
                                    // metadata.
                                    if (code == -1 || code == -3) {
                                        lastFailedUrl = url;
                                    }
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            StreamStatusTask statusTask = new StreamStatusTask(metadataCallback);
                            trackInfoTask = statusTask;
                            statusTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataCallback metadataCallback = new MetadataCallback() {
                            @Override
                            public void onMetadataReady(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // as a prefix when one is set. Example: folder "audio" and uri "a.mp3"
                        // open "audio/a.mp3"; a null or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String assetName = folder == null || "".equals(folder) ? uri :
                                        folder + "/" + uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio448250.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to look up: close the progress dialog after this prepare and report
                    // failure.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio448250.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returning to an expandable list checks the manager's status. EXPANDED starts a fresh
     * expansion, SAVED a load with the 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio448250_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(FORCE_REFRESH_MILLISECS);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by a flag or
     * null check, so repeated starts neither bind twice nor register twice; onStop undoes each
     * one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        // Try binding to the audio playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixdaren.acc.audio.action.START", null,
                    Audio448250.this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // This records whether the bind request was accepted, not that the connection already
            // exists.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start observing events
        if (audioServiceReceiver == null) {
            // Adding CATEGORY_DEFAULT still lets broadcasts without categories match, since every
            // category on an intent must appear in the filter, not the reverse.
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects too; it then shows the no-track state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, then undoes what onStart
     * set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio448250_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service, also while the bind is still under way
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for events
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Invalidate cached widget references to the player
        titleView = null;
        seekBar = null;

        // Clears the spinner state. Broadcasts sent while stopped are missed, which onRestart
        // covers by checking the manager's status.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves only the dialog, refresh and status state; the playlist is reloaded or rebuilt in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_URL, lastFailedUrl);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The offset is read from the live view only while the dialog shows. Otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(STATE_ACTION_REFRESH, refreshProgressPending);
        outState.putBoolean(STATE_ACTION_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the control bar in line with the service. If the service is on this list it sets the
     * range, position, times and title, and starts polling while playing. Otherwise it shows the
     * idle no_track state, stops the blink and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing useful is shown (no cached view, no
                    // status, or the no_track text), so a message already in place stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the poller, which then reposts itself every second while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags while this list is active, but it updates
                // the time text for any user drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's primary text colour; any other value becomes the
     * primary colour. Secondary is derived from primary through the theme, or stays equal to
     * primary when there is no toolbar theme. Play, pause, prev, next and both times use primary;
     * shuffle and repeat use secondary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this,
                        toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme),
                    primaryColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when no title view exists, so saved state and later
        // comparisons see what was last meant to show.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Rewinds the bar and the time text, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Null or empty messages are ignored. One toast is created lazily and reused, so each message
     * replaces the last.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a SOUND_TYPE_* value to its label. Any other value throws IllegalArgumentException; for
     * example REQUEST_ALARM_SOUND, which is 3, is not a sound type.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case SOUND_TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case SOUND_TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case SOUND_TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that there is a phone radio. Only then is
     * SetRingtoneService started with the item, folder and type; each failed check shows its own
     * toast.
     */
    private void setItemAsSound(int position, int mode) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio448250.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(mode)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds need no phone radio; only a ringtone does.
                        if (hasPhoneRadio() || mode != SOUND_TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(Audio448250.this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio448250.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio448250.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio448250.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio448250.this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(mode)),
                    Toast.LENGTH_LONG).show();
        }

    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, adds the URI after a space
     * for remote items, and wraps the result in listening_to. Example: title T, album A, year Y
     * and no artist give "T (A, Y)"; title T with only year Y gives "T (Y)". Without a title, the
     * URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Example: a remote item with title "T (A)" yields "T (A)", a space, then its URI;
                // a local item yields just "T (A)".
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the action as group id and the position as item id, which
        // onContextItemSelected reads back. An entry appears only when its action can apply:
        // ringtone needs a phone radio, downloads need a cacheable non-live item, cancel needs the
        // cache service, pause and stop need this track to be the one playing, and reset needs the
        // service.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(REQUEST_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(REQUEST_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(REQUEST_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_download);
        }
        if (cacheService != null) {
            menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                    R.string.audio_context_menu_cancel_download);
        }
        menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0,
                R.string.audio_context_menu_play);
        // playlist is known to be non-null here because of the guard at the top.
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0,
                    R.string.audio_context_menu_pause);
            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0,
                    R.string.audio_context_menu_stop);
        }
        if (audioService != null) {
            menu.add(CONTEXT_MENU_GROUP_RESET, position, 0,
                    R.string.audio_context_menu_reset);
        }
        menu.add(CONTEXT_MENU_GROUP_DELETE_DOWNLOAD, position, 0,
                R.string.audio_context_menu_delete_download);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored preference decides, with SEQUENTIAL as default. valueOf returns a constant or
     * throws, so the playlist, service and SEQUENTIAL fallbacks are reached only if no preferences
     * object comes back. A stored name that matches no constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local list and to the service's copy, shuffling each when switching
     * to SHUFFLE. The service's copy is not shuffled again when it already has the local list's
     * order, which keeps one shared instance from being shuffled twice. The mode is then stored
     * and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the new value is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The service gets the mode through its own setter, while the local list's field is set
     * directly. The choice is stored for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores in the activity's own preferences the first fully visible row (0 when none is), plus
     * the list's playback state name and current index. refreshPlaylistView reads listIndex back
     * to restore the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from resources and save it to PLAYLIST_FILE.
     * The outcome returns as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop
     * the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.ixdaren.acc.Audio448250.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio448250_PlaylistManager.class);
        // The manager receives a blank playlist carrying id, source, modes and owner through the
        // static setSharedPlaylist, and the resource array IDs through the intent. The static is set
        // before startService so it is in place when the service handles the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio448250_PlaylistManager.setSharedPlaylist(builder.build());
        refreshIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio448250_track_files);
        refreshIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio448250_track_titles);
        refreshIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448250_track_descriptions);
        refreshIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448250_track_types);
        refreshIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        refreshIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the adapter, restarts the cache sync, restores the saved
     * scroll row and runs a pending auto-play. Auto-play starts only if the service is stopped, or
     * paused on another list, so a paused track on this list is not replaced.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Initialize the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio448250));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio448250.this;
        cacheTask.execute();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int topVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play the track requested by the launching intent.
                boolean sourceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sourceMatch)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback was skipped, so it is not retried
                // on a later refresh.
                autoPlayTrack = -1;
            } else if (playFromStart) {
                boolean sourceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sourceMatch)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so it returns before clearing playFromStart.
                return;
            }
            playFromStart = false;
        }
    }

    private void savePlaylist() {
        // Hand the playlist to the playlist manager for saving.
        Intent saveIntent = new Intent("com.ixdaren.acc.Audio448250.PlaylistManager.action.SAVE", null,
                this, Audio448250_PlaylistManager.class);
        // The list travels through the static setSharedPlaylist and only the file name through the
        // intent. That is the same file PLAYLIST_FILE names for loading.
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        // The list is handed over through the static slot just before the intent is sent.
        Audio448250_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause is shown only when playing and the service is on this list; otherwise play is shown,
     * so a different list playing in the service leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean forPlayback = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the icon and uses the
     * primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
     * icon. The primary tint marks the two active modes and secondary marks OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or a touch outside calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Runs the sound action once WRITE_EXTERNAL_STORAGE is granted. The request code and the
     * position are parked in pendingRequestCode and pendingPosition, so
     * onRequestPermissionsResult can finish the action. Both go back to -1 once
     * used or declined.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the app's explanation is shown first and the
            // request is made only after OK. The request code is read from pendingRequestCode at
            // click time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener dialogClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio448250.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }

                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio448250.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Storage permission is already held, so the sound is set now and the parked request
            // is cleared.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setItemAsSound(position, SOUND_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setItemAsSound(position, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The position comes from pendingPosition, stored before the request. An empty
        // grantResults array means the request was cancelled.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingPosition, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingPosition, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingPosition, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The parked request is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Example: with lastFailedUrl "x", the URL "x" gives false, "y" gives true, and null gives
     * false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only while the cache service is bound and a file exists at the path it derives from the
     * name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Parks the request and asks the user. OK opens the system write-settings screen for this
     * package, and the return from it arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
     * Cancel or back clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        DialogInterface.OnClickListener dialogClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open "Write settings" activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixdaren.acc"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The result code is not checked; canWriteSettings is asked directly. If access was
        // granted, the parked request goes on into applySoundWithPermission, which may still ask
        // for storage permission.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                } else if (pendingRequestCode != -1 && pendingPosition != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingPosition);
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the local current index. If the adapter has an item there and the service is known, it
     * hands the list to the service and sends a PLAY for that index. If not yet bound it binds
     * with the play intent; otherwise the UI is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            // With titleView cleared, refreshPlayerUi replaces the title with the new now-playing
            // text, and the next setTrackTitleText looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * True when the service's playlist is this list by isSamePlaylist. The button paths, the seek
     * listener and AudioServiceReceiver depend on it, so playback of another list leaves them
     * inactive.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6 (M) there is no runtime check for this, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends LOAD with the file name and the maximum age. The manager answers with PLAYLIST_LOADED,
     * or with PLAYLIST_NOT_LOADED, which leads the receiver to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist.
        Intent loadIntent = new Intent(
                "com.ixdaren.acc.Audio448250.PlaylistManager.action.LOAD", null, this,
                Audio448250_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
        loadIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * When the refresh item exists, the spinner layout replaces its icon. Otherwise the request is
     * stored in refreshProgressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean progressPending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
        refreshProgressPending = progressPending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressPending = false;
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the view visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping its current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when a reloaded list replaces the old one. Callers
        // assign playlist before calling, so the isEqualTo check compares the service's list with
        // the new one, and equal lists need no index work.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepareSwap();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps its list: this returns before
                    // setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is used only if the item there is the one the
                    // service reports as current. Otherwise that item is searched for in the new
                    // list, first as an item, then by URI; -1 leaves the new list's index
                    // unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            trackIndex = newPlaylist.indexOf(selectedItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the live playback state into the new list before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler, so it runs on
     * the main thread whichever thread the callback used.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String status;

                    // StreamMetadata.empty() is compared by reference. Any other instance for a live stream takes
                    // the metadata branch, even with blank fields.
                    if (metadata != null && metadata != StreamMetadata.empty() && item.type.isLiveStream()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item "Radio" with stream title "Song" gives "Radio", two line
                        // breaks, then "Song"; an empty stream title leaves "Radio".
                        trackTitle = metadata.getTitle().length() > 0 ?
                                item.title + newline + newline + metadata.getTitle() : item.title;
                        // A non-zero status reads as online and zero as offline, followed by
                        // listener counts, peak, maximum and bitrate, one per line; this text
                        // fills the status row.
                        status = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(metadata.currentListeners),
                                        Integer.valueOf(metadata.uniqueListeners)) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(metadata.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(metadata.maxListeners)) + newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackTitle = item.title;
                        status = "";
                    }
                    trackShoutcast = status;
                    // Artist, album and year come from the track's tags. Without them onPrepareDialog hides
                    // those rows.
                    trackArtist = metadata != null ? metadata.artist : "";
                    trackAlbum = metadata != null ? metadata.album : "";
                    trackYear = metadata != null ? metadata.year : "";
                    // The description comes from the playlist item, not from the metadata.
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, or onPrepareDialog leaves
                    // the dialog unfilled.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }

    }

    /**
     * Ignores every broadcast unless the service is on this list. STATE_CHANGED sets buttons,
     * blink and progress for the new state and redraws the list; POSITION_CHANGED moves the bar;
     * the text and error actions update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String status = intent.getStringExtra("com.ixdaren.acc.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // A missing state extra or a name that matches no PlaybackState makes valueOf
                // throw.
                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows pause right away and rewinds the display before audio
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole bar, which also sets the range and starts
                        // the poller.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.ixdaren.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent
                        .getStringExtra("com.ixdaren.acc.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text arriving while the service is stopped and a
                // real title is shown is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitleText(text);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixdaren.acc.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Takes a loaded or expanded list from the manager's static slot, reapplies the stored modes,
     * syncs the service and redraws. NOT_LOADED falls back to expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Read before playlist is replaced. With a bound service it is true when the
                // service holds no list, or holds the list this screen had before the swap.
                boolean wasPlaylistActive = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the result through its static slot, not through the intent.
                Playlist loadedPlaylist = Audio448250_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (wasPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    // The paused blink is restored, as in onServiceConnected.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // The playlist file could not be loaded. Expand the playlist.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean wasPlaylistActive = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio448250_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (wasPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // No longer refreshing the playlist.
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that matches no PlaylistStatus makes valueOf throw;
                    // ERROR_SAVING and ERROR_LOADING cause no UI change.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Brings the cache state of the playlist items in line with the player and the storage settings.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute. The background work reads its playlist and services
         * directly through this reference.
         */
        Audio448250 activity;

        /**
         * Walks the items until cancelled and brings tracked cache entries in line: download flags
         * follow whether caching is on and the file exists, queued items download when
         * auto-download is on, and PLAYING or STREAMING marks on items not being played become
         * STOPPED. With a service, the playing item is then marked STREAMING, PLAYING or PAUSED.
         * The result says whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedOneItem = false;

            Playlist targetPlaylist = activity.playlist;
            if (targetPlaylist != null && activity.cacheService != null) {
                boolean useExternalStorage = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playerIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playerIsPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String mediaUri = item.uri;
                        // isPlayingItem is used only together with playerIsPlaying below.
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if (activity.cacheService.isTracked(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                            if (cacheItem.downloaded) {
                                // A downloaded item keeps its download flag only while caching
                                // is enabled and its file exists. Otherwise the flag is
                                // cleared.
                                if (!(useExternalStorage && activity.isCachedFileAvailable(cacheItem.key))) {
                                    activity.cacheService.setDownloadFlag(mediaUri, false);
                                    changedOneItem = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED item gets the download flag when caching is
                                // enabled and the cached file exists. Otherwise its state drops to
                                // NONE.
                                if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.key)) {
                                    activity.cacheService.setDownloadFlag(mediaUri, true);
                                } else {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                                changedOneItem = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with auto-download on and only
                            // if cacheable and not live; starting a download is not counted as a
                            // change.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playerIsPlaying || !isPlayingItem)) {
                                activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                changedOneItem = true;
                            }
                        }

                        if (playerIsPlaying && isPlayingItem) {
                            // Match the cache state to what the player is doing.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                }
                                changedOneItem = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                changedOneItem = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download-flag rules apply. Untracked items and
                    // consistent entries are skipped by continue, so changedOneItem is set only
                    // when a flag or status was written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String mediaUri = item.uri;

                        if (activity.cacheService.isTracked(mediaUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                            if (cacheItem.downloaded) {
                                if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.key)) {
                                    continue;
                                }
                                activity.cacheService.setDownloadFlag(mediaUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.key)) {
                                    activity.cacheService.setDownloadFlag(mediaUri, true);
                                } else {
                                    activity.cacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changedOneItem = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changedOneItem);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once, and only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedPlaylist = (Boolean) result;
            if (!isCancelled() && changedPlaylist && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
