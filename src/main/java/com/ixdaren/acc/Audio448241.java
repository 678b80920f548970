/*
 * Presents one fixed playlist of audio tracks with transport buttons, a seek bar, shuffle and
 * repeat indicators, and a context menu for each track. The activity binds to AudioService for
 * playback and to AudioCacheService for downloads. It listens through LocalBroadcastManager for
 * playback, ringtone and playlist-manager broadcasts, registering all three receivers in onStart
 * and releasing them in onStop. The playlist is either built from string-array resources in
 * onCreate or, when expandable, loaded or expanded by Audio448241_PlaylistManager; its broadcasts
 * swap the fresh copy into the playlist field, hand it to the service and rebuild the adapter.
 * Most controls first check isPlayingCurrentPlaylist, so they drive the service only while it
 * holds this playlist; track-info state is also kept in the saved instance bundle so its dialogs
 * survive recreation.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * item-context listener. Taps on rows therefore arrive in onItemClick, and long presses build
 * their menu in onCreateItemContextMenu, with the chosen entry handled in onContextItemSelected.
 */
public class Audio448241 extends AndromoActivity implements View.OnClickListener,
                                               PlaylistAdapter.ItemClickListener,
                                               PlaylistAdapter.ItemContextListener
{
    // Permission request codes
    private static final int    PERMISSION_REQUEST_SET_RINGTONE     = 1;
    /**
     * These three codes serve both as runtime-permission request codes and as values of
     * permissionRequestCode. setSoundWithPermission, onActivityResult and
     * onRequestPermissionsResult all switch on the same numbers to pick the sound type.
     */
    private static final int    PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int    PERMISSION_REQUEST_SET_ALARM        = 3;
    /**
     * This is an activity-result code rather than a permission code; it is kept apart from 1 to 3
     * so that onActivityResult can recognise the return from the system write-settings screen.
     */
    private static final int    ACTION_WRITE_SETTINGS_PERMISSION    = 50;

    // Dialog ids
    private static final int    DIALOG_TRACK_INFO                   = 2;
    /**
     * Ids for the managed showDialog API. Preparing DIALOG_GETTING_TRACK_INFO starts the metadata
     * fetch, and its callbacks swap it for DIALOG_TRACK_INFO.
     */
    private static final int    DIALOG_GETTING_TRACK_INFO           = 3;

    // Context menu groups
    private static final int    MENU_CONTEXT_RINGTONE               = 1;
    /**
     * Each context-menu action has its own group id, and the row position goes in the item id.
     * onContextItemSelected reads the action from getGroupId and the track from getItemId, so
     * group ids must stay unique.
     */
    private static final int    MENU_CONTEXT_NOTIFICATION           = 2;
    private static final int    MENU_CONTEXT_ALARM                  = 3;
    private static final int    MENU_CONTEXT_SHARE                  = 4;
    private static final int    MENU_CONTEXT_TRACK_INFO             = 6;
    private static final int    MENU_CONTEXT_DOWNLOAD_AND_PLAY      = 11;
    private static final int    MENU_CONTEXT_DOWNLOAD               = 12;
    private static final int    MENU_CONTEXT_STOP                   = 13;
    private static final int    MENU_CONTEXT_PLAY                   = 14;
    private static final int    MENU_CONTEXT_PLAY_TRACK             = 15;
    private static final int    MENU_CONTEXT_PAUSE_THIS_TRACK       = 16;
    private static final int    MENU_CONTEXT_STOP_THIS_TRACK        = 17;
    private static final int    MENU_CONTEXT_RESET_THIS_TRACK       = 18;
    private static final int    MENU_CONTEXT_CLEAR_CACHE            = 19;

    // Intent actions and extras
    private static final String ACTION_START                   = "com.ixdaren.acc.audio.action.START";
    private static final String ACTION_PLAY                    = "com.ixdaren.acc.audio.action.PLAY";
    /**
     * The download and delete actions are sent as intents to AudioCacheService only when it is not
     * bound; while bound, the same work is done by calling the service object directly.
     */
    private static final String ACTION_DOWNLOAD                = "com.ixdaren.acc.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE                  = "com.ixdaren.acc.AudioCache.action.DELETE";
    /**
     * Broadcast actions that AudioServiceReceiver filters on; the EXTRA_ keys below carry their
     * payloads, such as the state name, seek position, now-playing text and error message.
     */
    private static final String ACTION_STATE_CHANGED           = "com.ixdaren.acc.broadcast.STATE_CHANGED";
    private static final String ACTION_NOWPLAYING_TEXT_CHANGED = "com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED        = "com.ixdaren.acc.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED           = "com.ixdaren.acc.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR                   = "com.ixdaren.acc.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX              = "com.ixdaren.acc.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE              = "com.ixdaren.acc.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI                 = "com.ixdaren.acc.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY                 = "com.ixdaren.acc.extra.AUTOPLAY";
    private static final String EXTRA_STATE                    = "com.ixdaren.acc.extra.STATE";
    private static final String EXTRA_SEEK_POSITION            = "com.ixdaren.acc.extra.SEEK_POSITION";
    private static final String EXTRA_NOWPLAYING_TEXT          = "com.ixdaren.acc.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE            = "com.ixdaren.acc.extra.ERROR_MESSAGE";

    /**
     * Extras read by SetRingtoneService: the item, the playlist folder and a RingtoneManager type.
     * The two actions after them are the results it broadcasts back.
     */
    private static final String SETRINGTONE_AUDIO_ITEM_EXTRA   = "com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM";
    private static final String SETRINGTONE_AUDIO_FOLDER_EXTRA = "com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER";
    private static final String SETRINGTONE_TYPE_EXTRA         = "com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET            = "com.ixdaren.acc.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR          = "com.ixdaren.acc.SetRingtoneService.ERROR";

    /**
     * Results that the playlist manager broadcasts after load, save and expand requests.
     * PlaylistManagerReceiver matches on these exact strings.
     */
    private static final String ACTION_PLAYLIST_LOADED     =
        "com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED      =
        "com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED   =
        "com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR      =
        "com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a different prefix from the broadcast actions; both sides of the intent
     * must use these same strings.
     */
    private static final String PLAYLIST_EXTRA_FILENAME    = "com.ixdaren.acc.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXTRA_STATUS      = "com.ixdaren.acc.PlaylistManager.extra.STATUS";
    /**
     * One file name is passed to load, expand and save, so all three operations read and write the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME          = "Audio448241_playlist.json";
    /**
     * Used as the id of every playlist the activity builds, whether directly from resources or
     * through expansion.
     */
    private static final String PLAYLIST_NAME              = "Audio448241/playlist_874003_739462_448241";

    /**
     * Read in onCreate into autoPlayTrack; a missing extra gives -1, which means no track was
     * requested.
     */
    private static final String PLAY_TRACK_EXTRA           = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA    = "fromNotification";

    // Preference keys
    private static final String PLAYLIST_MODE_PREF_KEY     = "PLAYLIST_MODE";
    /**
     * Both modes are stored as enum constant names in the getAudioPrefs store and parsed back with
     * valueOf.
     */
    private static final String REPEAT_MODE_PREF_KEY       = "REPEAT_MODE";

    // Saved instance state keys
    private static final String GETTING_TRACK_INFO_TAG        = "GettingTrackInfo";
    /**
     * Keys for the instance bundle written in onSaveInstanceState and read in onCreate. They cover
     * the track-info dialog, the refresh animation and the status line.
     */
    private static final String LAST_BAD_HTML_TAG             = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_TAG        = "ShowingTrackInfo";
    private static final String STREAM_INFO_SCROLL_Y          = "TrackInfoScrollY";
    private static final String STREAM_INFO_TITLE_TAG         = "TrackInfoTitle";
    private static final String STREAM_INFO_ALBUM_TAG         = "TrackInfoAlbum";
    private static final String STREAM_INFO_ARTIST_TAG        = "TrackInfoArtist";
    private static final String STREAM_INFO_YEAR_TAG          = "TrackInfoYear";
    private static final String STREAM_INFO_SHOUTCAST_TAG     = "TrackInfoShoutcast";
    private static final String STREAM_INFO_DESCRIPTION_TAG   = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_TAG = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_TAG       = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_TAG    = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_TAG               = "StatusText";

    private static boolean                enabled            = true;
    /**
     * Shared by every instance of the activity; among the members shown, only isParentReachable
     * uses it.
     */
    private static ActivityHelper         themeHelper        = new ActivityHelper();
    /**
     * Holds the swatch background from onToolbarSwatchReady, which also paints the control bar
     * with it.
     */
    private int                             toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. Playback
     * code compares it with the no_track string to decide whether to overwrite it, and it is saved
     * across recreation.
     */
    private String                          statusText;
    /**
     * Non-null from the first service connection until onDestroy. It is not cleared on disconnect
     * or in onStop, so code that checks only for null may still reach a service that is no longer
     * bound.
     */
    private     AudioService                    audioService;
    /**
     * Non-null exactly while registered. onStart creates and registers it, and onStop unregisters
     * it and sets it back to null, so the null check also tells whether it is registered.
     */
    private     AudioServiceReceiver            audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart, and again by the connection callback.
     * It can therefore be true before audioCacheService is assigned.
     */
    private     boolean                         cacheBound;
    private     AudioCacheService               audioCacheService;
    private     SetRingtoneReceiver             setRingtoneReceiver;
    private     PlaylistManagerReceiver         playlistManagerReceiver;
    private     LocalBroadcastManager           localBroadcastManager;
    /**
     * At most one task is kept: every launch cancels the previous task first, and onStop cancels
     * it and drops it.
     */
    private     PlaylistCacheTask               cacheTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View                            trackInfoView;
    /**
     * Vertical scroll offset of the description in the info dialog. It is reset to 0 for each new
     * dialog and restored from the bundle after recreation.
     */
    int                                     trackInfoScrollY;
    String                                  trackInfoTitle;
    String                                  trackInfoAlbum;
    String                                  trackInfoArtist;
    String                                  trackInfoYear;
    String                                  trackInfoShoutcast;
    String                                  trackInfoDescription;
    /**
     * The item whose metadata is being fetched. While it is non-null, onSaveInstanceState stores
     * it, and onCreate then treats the state as restored; showTrackInfo and the cancel paths clear
     * it.
     */
    AudioItem                               trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the dialog or onDestroy can cancel it.
     */
    MetadataTask                            trackInfoTask;
    /**
     * URL of the last stream whose status request failed with code -1 or -3. hasNewHtml compares
     * against it so that asking again for that stream's info skips the request.
     */
    volatile String                         lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager expands. It controls
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean                         playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0, unless a specific
     * autoPlayTrack takes precedence; whichever runs first clears it.
     */
    private     boolean                         resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean                         configChanging;
    protected   RecyclerView                    recyclerView;
    protected   LinearLayoutManager             layoutManager;
    /**
     * The refresh menu item, present only while needRefreshAction holds. While it is null,
     * startRefreshAnimation records a pending start instead.
     */
    private MenuItem                        refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
     * it, and it is saved across recreation.
     */
    private boolean                         startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true for expandable
     * playlists.
     */
    private boolean                         needRefreshAction;
    /**
     * True while the track-info dialog should be visible. OK and cancel clear it, and it is saved
     * so the dialog reappears after recreation.
     */
    boolean                                 showingTrackInfo;
    /**
     * The activity's copy of the playlist. It can be replaced by the service's copy when both hold
     * the same playlist, or by the manager's fresh copy after a load or expand.
     */
    private     Playlist                        playlist;
    private     CacheCallback                   cacheCallback;
    private     SeekBar                         seekBar;
    private     TextView                        currentTimeView;
    private     TextView                        totalTimeView;
    private     TextView                        trackTitleView;
    private     ImageButton                     playButton;
    private     ImageButton                     pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo for the share fallback text.
     */
    int     appNameResId = -1;
    /**
     * This field and permissionTrackIndex record a pending ringtone, notification or alarm request
     * across the asynchronous permission prompts. -1 means none is pending, and every outcome
     * resets both to -1.
     */
    private int                             permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType                      playerType             = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other's text
     * instead of queuing.
     */
    private     Toast                           toast                                   = null;
    /**
     * Default tints used until applyThemeColors replaces them from the theme or the toolbar
     * swatch.
     */
    private     int                             primaryTint                             = 0xdfffffff;
    private     int                             secondaryTint                           = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bind request in
     * flight, so onStart and playTrack do not bind twice.
     */
    private     boolean                         serviceBound                     = false;
    private     boolean                         serviceBinding                   = false;
    /**
     * Each flag gates both the presence of a context-menu entry and the handling of that entry
     * once it is selected.
     */
    private     boolean                         allowRingtone                           = true;
    private     boolean                         allowNotification                       = true;
    private     boolean                         allowAlarm                              = true;
    private     boolean                         allowShare                              = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private     boolean                         showShareAction                         = true;
    /**
     * Blink phase for the current-time label; the blinker's runnable flips it on every tick.
     */
    private boolean                         timeVisible                             = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity.
     */
    private final Handler                   handler                         = new Handler();
    private int                             displayRotation                         = -1;
    /**
     * Track index requested through the launch intent. It is played and reset to -1 by whichever
     * comes first: the service connection or an adapter update that has a service.
     */
    private int                             autoPlayTrack                           = -1;
    /**
     * Receives the AudioService binding. It adopts or pushes the playlist, then acts on any
     * pending autoplay request.
     */
    private ServiceConnection         audioConnection                         = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service object itself, so the activity calls its methods
            // directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist reconciliation below, so the seek bar and
            // title reflect the service's state straight away.
            refreshPlaybackUi();

            // If playing the current playlist and paused, start blinking the time
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            // Get the updated playlist from the service if new one exists
            if (playlist != null && audioService != null)
            {
                // The service can outlive the activity and may already hold a playlist; the
                // branches below decide which copy both sides will use.
                Playlist updatedPlaylist = audioService.getPlaylist();

                // If the service's playlist is null or empty, replace it with this one
                if (updatedPlaylist == null || updatedPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(updatedPlaylist))
                {
                    playlist = updatedPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the adopted copy so the rows render the service's
                    // current-track state.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(updatedPlaylist);
                }

                // If a track was requested, play it
                if (autoPlayTrack >= 0)
                {
                    // A requested track takes precedence over a pending resume. Both are cleared
                    // so that a later reconnection does not start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }

                // Else if resume requested, start playing first track
                else if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Ensure shuffle and repeat indicators are up to date
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until it is reassigned or
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding. It configures the cache files, then starts a fresh
     * cache reconciliation.
     */
    private ServiceConnection         cacheConnection  = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound        = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio448241_cache.dat");
            // A task started before this binding returned false at once, because audioCacheService
            // was still null. The replacement task can now reach the service.
            if (cacheTask != null)
                cacheTask.cancel(true);
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio448241.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The callback reference is dropped along with the binding flag.
            cacheBound    = false;
            cacheCallback = null;
        }
    };
    /**
     * Started when playback pauses and stopped through stopTimeBlink, which also leaves the label
     * visible.
     */
    private     BlinkTimer                      timeBlinker                             =
        new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    // Each tick flips the current time between shown and hidden. timeVisible
                    // holds the state for the next tick.
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

    // The progress updater
    private Runnable                        progressUpdater                         = new Runnable()
    {
        @Override
        public final void run()
        {
            // Reads the service position, updates the bar and label, and reschedules itself one
            // second later while the service is playing. It stops once isPlaying turns false, and
            // refreshPlaybackUi posts it again when playback resumes.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then shows 0:00 instead
                // of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // If still playing, run again
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item.
     */
    private String describeItem(AudioItem item)
    {
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". If the
        // item is remote, a space and its URI follow. Without a title the URI alone is used. A
        // null item, or an item with neither title nor URI, leaves the description empty, which is
        // still wrapped in the listening_to string.
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album comes first, then artist, then year, joined by ", ", and the parentheses
                // appear only when at least one of them is present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                description = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        // The description, empty or not, is placed into the listening_to resource string.
        return getString(R.string.listening_to, description);
    }

    private void setSoundWithPermission(int requestCode, int position)
    {
        // The request is recorded before any prompt because the permission answer arrives later,
        // in onRequestPermissionsResult, which reads the track index from this record.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;

        // If permission is not already granted, ask for it
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog comes first. OK requests the permission
            // with the stored code; Cancel, any other button, or dismissing the dialog clears the
            // record.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code comes from the field rather than the parameter. It
                                // holds the same value unless another request overwrote it while
                                // the dialog was open.
                                ActivityCompat.requestPermissions(Audio448241.this,
                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                  permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
                );
            }
            else
            {
                // With no rationale needed, the system prompt is shown directly, and
                // onRequestPermissionsResult finishes the job.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else
        {
            // Storage permission is already granted, so the sound is set now and the record is
            // cleared; an unrecognised code sets nothing.
            switch (requestCode)
            {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, refreshing it if older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Loading runs in the manager service. The result returns as ACTION_PLAYLIST_LOADED, which
        // swaps in the fresh copy, or as NOT_LOADED, which makes the receiver expand instead.
        // onCreate passes 0 when restoring track-info state and one day otherwise.
        Intent intent = new Intent("com.ixdaren.acc.Audio448241.PlaylistManager.action.LOAD", null, this,
                                   Audio448241_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // empty() is compared by reference, so only the shared empty instance skips the stream
        // section, as does a track that is not a live stream. With song title "Live Set", the title
        // reads the item title, a blank line, then "Live Set".
        if (metadata != null && metadata != StreamMetadata.empty() && item.type.isLiveStream())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0 ?
                             item.title + newline + newline + metadata.getTitle() : item.title;
            // Any nonzero status reads as online. The listener counts, peak, maximum and bitrate
            // follow, one per line, and the whole block fills the stream section of the dialog.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                                                           : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                                      metadata.currentListeners,
                                      metadata.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from the track's tags in the metadata; without metadata they are
        // blank, and onPrepareDialog hides those sections.
        trackInfoArtist = metadata != null ? metadata.artist : "";
        trackInfoAlbum = metadata != null ? metadata.album : "";
        trackInfoYear = metadata != null ? metadata.year : "";
        // The description always comes from the item, so it shows even when the metadata is empty.
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog on the GUI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Clearing trackInfoItem here stops onSaveInstanceState from storing it. A rotation after
        // this point reopens the info dialog through showingTrackInfo instead of fetching again.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posting keeps all dialog changes on the handler's thread, whichever thread delivered
            // the metadata callback.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed progress dialog, so the next request
                    // recreates it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    // A new dialog starts at the top; only a restored dialog uses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE only changes the tint to primaryTint and keeps whatever drawable is set.
        // SEQUENTIAL and any other mode reset the shuffle icon and tint it secondaryTint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color = 0;
            switch (mode)
            {
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryTint;
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryTint;
                break;
            case SHUFFLE:
                color = primaryTint;
                break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String reason)
    {
        // Set it in local playlist
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Reshuffle when switching to shuffle mode
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set it in service playlist
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's copy is shuffled only when hasSameOrder says it differs from the local
        // copy that was just shuffled. If the service shares the local object, that also prevents
        // shuffling it twice.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle it unless it matches the local playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(mode);

        // Save it to preferences so it is used when current playlist is swapped out
        SharedPreferences prefs = getAudioPrefs();
        // commit writes synchronously, so getShuffleMode sees the new value at once, for example
        // in onPrepareOptionsMenu.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        // Show toast for reason if provided
        if (reason != null && reason.length() > 0)
            showToast(reason);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF shows the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
        // primaryTint, and ALL_TRACKS the plain icon in primaryTint. Any other value gets the
        // plain icon in secondaryTint and returns early.
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color = 0;
            switch (mode)
            {
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                return;

            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryTint;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryTint;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                view.setColorFilter(color);
                color = primaryTint;
                break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String reason)
    {
        // Set it in playlist in service
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set it in local playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the UI
        updateRepeatIndicator(mode);

        // Save it to preferences so it is used when current playlist is swapped out
        SharedPreferences prefs = getAudioPrefs();
        // The choice is stored under REPEAT_MODE_PREF_KEY, which getRepeatMode reads first, so
        // later playlists start with the last mode chosen.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        // Show toast for reason if provided
        if (reason != null && reason.length() > 0)
            showToast(reason);
    }

    private void showConfirmDialog(String question, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel)
    {
        // Both buttons share one listener, which tells them apart by its which argument. Back or
        // an outside touch goes to onCancel instead, so callers must reset their state in both.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service counts only while it holds this playlist, so playback of another
        // playlist shows the play button here. Exactly one of the two buttons is left visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the named file exists in the audio cache.
     */
    private boolean hasCachedFile(String filename)
    {
        // Any missing input (no bound cache service, or a null or empty name) gives false without
        // touching the file system. PlaylistCacheTask calls this from its background thread.
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getCachePath(filename)).exists();
    }

    private boolean hasNewHtml(String url)
    {
        // A null URL never counts as new, and while lastBadHtml is null every non-null URL does.
        return url != null && !url.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // The request is recorded before sending the user to the system write-settings screen for
        // this package. onActivityResult resumes it if the permission is now granted.
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = null;

                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The intent targets this app's package, so the settings screen opens on
                        // its own toggle; the result returns with
                        // ACTION_WRITE_SETTINGS_PERMISSION.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixdaren.acc"));
                        startActivityForResult(intent, ACTION_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        );
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareSwap();
                // Callers have already set the playlist field to newPlaylist, so this compares the
                // service's copy with the new one. When they are equal, the index search is
                // skipped.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A different playlist in the service is left alone. The return also skips
                    // setPlaylist below, so the service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current item in the new copy, first by index, then by item, then by URI
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 2, but its item 2 is no longer its current
                    // item. The current item is then looked up in the new copy, say at 4, by
                    // object and then by URI, and the new copy's current index becomes 4.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new copy's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copy the remembered state
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached whenever the service and the new copy exist, except for the
            // different-playlist return. That includes a service that held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing. Otherwise the single reused Toast gets the new text
        // and is shown again.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int primaryThemeColor)
    {
        // Determine the primary foreground color to use based on theme and swatch
        if (primaryThemeColor == -1)
        {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                primaryThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeRes));
                primaryTint = primaryThemeColor;
            }
        }
        else
        {
            primaryTint = primaryThemeColor;
        }

        // Determine the secondary foreground color to use based on theme and swatch
        secondaryTint = primaryTint;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeRes), primaryTint);
        }

        ImageView buttonView = findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        buttonView = findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryTint);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryTint);

        buttonView = findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        buttonView = findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        // The indicators get secondaryTint here until the next updateShuffleIndicator or
        // updateRepeatIndicator call applies the tint for the current mode.
        buttonView = findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        buttonView = findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryTint);
    }

    private void setSound(int position, int type)
    {
        // Only possible if external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                return;
            }

            // If streaming live, not possible
            if (item.type.isLiveStream())
            {
                Toast.makeText(this,
                               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                               Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Check if using a wifi-only device if ringtone
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Start the set ringtone service with the selected item and folder
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SETRINGTONE_AUDIO_ITEM_EXTRA, item);
            // The playlist folder goes along with the item because the item's URI alone may be
            // relative to that folder, as in the asset path built in onPrepareDialog.
            intent.putExtra(SETRINGTONE_AUDIO_FOLDER_EXTRA, playlist.folder);
            intent.putExtra(SETRINGTONE_TYPE_EXTRA, type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(type)),
                           Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTime(String text)
    {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int position)
    {
        // Update current position in local playlist
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Get item and start it
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a list with no adapter plays nothing, and neither
        // does an invalid position or a missing service.
        AudioItem       item            =
            (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // Set new playlist in service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // Play the item in the service
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            // The service reads this index from the intent to pick the track.
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Clearing the cached view makes setTrackTitle look it up again on the next update.
            trackTitleView = null;

            // Bind to the service so we can send intents to it locally
            if (!serviceBound)
            {
                // Binding reuses the play intent; when the connection arrives, its callback
                // refreshes the UI, so it is refreshed here only when already bound.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    private String getSoundTypeName(int type)
    {
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the title view cannot be found, so a later refresh or
        // saved state still has the text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand this playlist from the track resources and save it.
     */
    private void expandPlaylist()
    {
        // The playlist reaches the manager through the static setCurrentPlaylist rather than the
        // intent; the four resource arrays list the tracks. Completion returns as
        // ACTION_PLAYLIST_EXPANDED, or as an error broadcast with ERROR_EXPANDING, and both stop
        // the refresh animation started here.
        Intent intent = new Intent("com.ixdaren.acc.Audio448241.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio448241_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio448241_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio448241_track_files);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio448241_track_titles);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio448241_track_descriptions);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio448241_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updatePlaylistAdapter()
    {
        // Called whenever the playlist field changes. The adapter is created once and afterwards
        // only has its playlist swapped.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio448241));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The cache task restarts so that the download markers are reconciled for the new list.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = Audio448241.this;
        cacheTask.execute();

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Restores the scroll position saved by saveListState, defaulting to the first row.
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start a requested track if the service is idle or busy with another playlist
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service always plays, a paused one plays
                // only if it holds a different playlist, and a playing service is never
                // interrupted. Example: paused on this same playlist with autoPlayTrack 2,
                // playback is left alone and autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no requested track and no pending resume, the method returns before
                // resumePending is reset, which is harmless because it is already false.
                if (!resumePending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            resumePending = false;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // A named store, separate from the per-activity getPreferences file that saveListState
        // uses for the list position.
        return getSharedPreferences("com.ixdaren.acc.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // With a preferences store, the result is the stored mode or OFF. valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
        // playlist and service fallbacks below run only when there is no store.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY,
                                                               Playlist.RepeatMode.OFF.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default; a stored name that is not
        // a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_KEY,
                                                                Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            mode = null;

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0 so that the restore scrolls
            // to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    // Playback state and current index are written only when a playlist exists;
                    // the list index is written in every case.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True whenever the service holds this playlist by isSamePlaylist, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0, WRITE_SETTINGS is granted at install, so only newer versions need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService()
    {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as a
        // device without phone service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        boolean pending;
        // The refresh item's icon is replaced with a progress layout. Before the options menu
        // exists, the start is deferred, and onCreateOptionsMenu calls back here.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // Start it once the menu item exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation()
    {
        // The progress view is removed so the refresh icon returns, and any deferred start is
        // dropped.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop sets it to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // While the service holds this playlist, the bar is enabled and, once the service is
            // prepared, sized to the duration with the title, times and progress updater set.
            // Otherwise everything is reset to the no-track state below.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no view is
                    // cached or the title is empty or no_track, so a title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The progress updater is started only while playing; when paused, the frozen
                    // position stays as set above.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            // recyclerView is set in onCreate and assumed non-null here, as in other methods that
            // redraw the list.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        // As in expandPlaylist, the playlist reaches the manager through the static
        // setCurrentPlaylist before the SAVE intent is sent; completion returns as
        // ACTION_PLAYLIST_SAVED.
        Intent intent = new Intent("com.ixdaren.acc.Audio448241.PlaylistManager.action.SAVE", null, this,
                                   Audio448241_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio448241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlink()
    {
        // After stopping, the time is left visible so a blink cannot freeze it hidden. Nothing
        // happens until currentTimeView has been found.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        // Play, skip or resume if audio service
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry carries the row position as its item id. Nothing is added for an invalid
        // position or a missing playlist.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service, matching the check setSound makes
            // later.
            if (allowRingtone && hasPhoneService())
                menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (allowNotification)
                menu.add(MENU_CONTEXT_NOTIFICATION, position, 0,
                         R.string.audio_context_menu_notification_sound);

            if (allowAlarm)
                menu.add(MENU_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (allowShare)
                menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);

            // Downloading is offered only for cacheable items that are not live streams; setSound
            // rejects live streams as well.
            if (item != null && item.isCacheable() && !item.type.isLiveStream())
            {
                menu.add(MENU_CONTEXT_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }

            if (audioCacheService != null)
                menu.add(MENU_CONTEXT_STOP, position, 0, R.string.audio_context_menu_cancel_download);

            menu.add(MENU_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);

            // Pause and stop appear only on the row that is the current track of the playlist the
            // service holds.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                menu.add(MENU_CONTEXT_PAUSE_THIS_TRACK, position, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_CONTEXT_STOP_THIS_TRACK, position, 0, R.string.audio_context_menu_stop);
            }

            if (audioService != null)
                menu.add(MENU_CONTEXT_RESET_THIS_TRACK, position, 0, R.string.audio_context_menu_reset);

            menu.add(MENU_CONTEXT_CLEAR_CACHE, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return (themeHelper.isParentReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // canWriteSettings is checked again on return. If the permission is now granted, the
        // recorded request continues into the storage-permission step in setSoundWithPermission;
        // otherwise it is dropped.
        if (requestCode == ACTION_WRITE_SETTINGS_PERMISSION)
        {
            // Check again if can now write settings, and if so, initiate file save
            if (canWriteSettings())
            {
                // Both parts of the record must still be set, since a cancelled dialog or an
                // earlier result may already have cleared them.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play sends the whole local playlist and then plays its current index, or 0 without a
            // playlist. Pressing play while another playlist was active switches the service to
            // this one.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays another playlist or none, prev and next only move this
                // list's current index locally and redraw it, without touching playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent
                        intent = new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles against the stored mode: SEQUENTIAL goes to SHUFFLE, and any other mode
                // goes back to SEQUENTIAL, each with its toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value leaves
                // the mode unchanged.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                default:
                    break;
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu; NO_POSITION goes to the
        // superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION)
            return (super.onContextItemSelected(item));

        int groupId = item.getGroupId();
        // Showing the progress dialog is enough, because its onPrepareDialog starts the metadata
        // fetch for trackInfoItem.
        if (groupId == MENU_CONTEXT_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
        // Ringtone, notification and alarm share two steps: WRITE_SETTINGS first, through the
        // settings screen if it is missing, then storage permission and the actual setting in
        // setSoundWithPermission.
        case MENU_CONTEXT_RINGTONE:
            if (allowRingtone)
            {
                if (canWriteSettings())
                    setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
            }
            return true;

        case MENU_CONTEXT_NOTIFICATION:
            if (allowNotification)
            {
                if (canWriteSettings())
                    setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
            }
            return true;

        case MENU_CONTEXT_ALARM:
            if (allowAlarm)
            {
                if (canWriteSettings())
                    setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
            }
            return true;

        case MENU_CONTEXT_SHARE:
            if (allowShare)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Shares plain text through ACTION_SEND, using the same description format
                        // as the options-menu share.
                        String title = describeItem(audioItem);
                        if (title.length() == 0)
                            title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return true;

        case MENU_CONTEXT_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code per download keeps each play PendingIntent separate.
                    // With an equal code and an equal intent, getService with flags 0 would return
                    // the earlier one with its old extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    // Intent to play the track once it is downloaded
                    Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio448241_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.ixdaren.acc.extra.TITLE", title);
                    Intent loadIntent = Audio448241_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise an intent starts
                    // AudioCacheService with the same URI, autoplay flag and PendingIntent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                    }
                    else
                    {
                        Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, true);
                        intent.putExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;

        case MENU_CONTEXT_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        // A download without autoplay; the unbound path sets EXTRA_AUTOPLAY to
                        // false to match.
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        intent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(intent);
                    }
                }
            }
            return true;

        case MENU_CONTEXT_STOP:
            // Cancelling needs a bound cache service, which is also when the menu offers this
            // entry.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;

        case MENU_CONTEXT_PLAY:
        case MENU_CONTEXT_PLAY_TRACK:
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        case MENU_CONTEXT_PAUSE_THIS_TRACK:
            // Acts only on the row that is the service's current track in this playlist; any other
            // row is consumed without effect.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        case MENU_CONTEXT_STOP_THIS_TRACK:
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

        case MENU_CONTEXT_RESET_THIS_TRACK:
            if (audioService != null && playlist != null)
            {
                // For the current track, the service seeks to 0 and the stored progress in the
                // cache is zeroed too. Any other row only has its cache progress zeroed, which
                // needs a bound cache service. The list is redrawn only if something was reset.
                boolean reset = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    // Pause and reset playback to beginning
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    reset = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    reset = true;
                }

                // Update playlist UI if we reset
                if (reset)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        case MENU_CONTEXT_CLEAR_CACHE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // Deletion goes through the bound service or, failing that, through an
                    // ACTION_DELETE intent to AudioCacheService.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                        startService(intent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title and toolbar
        setToolbarTitle(R.string.Audio448241_activity_title);

        // Configure the music control buttons
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // With NO_ID, the inflated layout keeps the id from its own layout file instead of being
        // given a new one.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View layout = controlsStub.inflate();
            if (layout == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = findViewById(R.id.recycler);
        // The recycler is assumed to exist in audio_main; later code calls recyclerView.getAdapter
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restore UI state if any
        boolean restored;
        if (savedInstanceState != null)
        {
            // restored becomes true when the info dialog was showing or a fetch was pending. That
            // makes loadPlaylist below use a max age of 0.
            restored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            showingTrackInfo = restored;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
            if (trackInfoItem != null)
                restored = true;
            trackInfoTitle = savedInstanceState.getString(STREAM_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(STREAM_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(STREAM_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(STREAM_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(STREAM_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(STREAM_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = savedInstanceState.getInt(STREAM_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            // The restored status text is shown at once, before any service connection.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else
        {
            restored = false;
        }

        // Get extras if any
        Intent intent = getIntent();
        if (intent != null)
        {
            // The requested track is played later, when the service connects or the adapter is
            // updated with a service present.
            autoPlayTrack = intent.getIntExtra(PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        resumePending = false;
        // If the playlist manager is busy, wait for it to finish
        if (Audio448241_PlaylistManager.isLoading(this))
        {
            // After recreation, the expandable and refresh flags came from the bundle, so they are
            // recomputed only on a fresh start. No load is started, because the operation in
            // progress reports through a broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio448241_track_types, R.array.Audio448241_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio448241_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            // Make this playlist expandable if it is one whose tracks are listed in files list
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio448241_track_types, R.array.Audio448241_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist, fetching a new copy if older than one day
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000, while a recreation with the info dialog
                // open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !restored ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio448241_track_files,
                                                                   R.array.Audio448241_track_titles,
                                                                   R.array.Audio448241_track_descriptions,
                                                                   R.array.Audio448241_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                // The resource-built playlist is available at once, so the adapter is set up here
                // rather than waiting for a broadcast.
                updatePlaylistAdapter();
            }
        }

        // Ensure that media volume adjusts music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add an ad to the layout
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set default colors before the toolbar swatch is ready
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and then reused, with onPrepareDialog filling
        // them on each show; removeDialog forces them to be recreated.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(DialogInterface dialog, int which)
                           {
                               // OK and cancel both clear the flag so that the dialog is not
                               // reopened after a rotation.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .create();
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling during a fetch cancels the task, drops the dialog so the next request
            // rebuilds it, and clears the pending item.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // cancels the task
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu and move it to action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Put the share option on the action bar if requested
        if (this.showShareAction)
        {
            // Pins the share item to the action bar with the share icon; when showShareAction is
            // false, the item is removed instead.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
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

        // Keep the refresh action if needed and start its progress animation if one is pending
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle activity item selection
        boolean handled = false;
        // The shuffle items leave handled false, so after the mode changes the item is also passed
        // to the superclass. The repeat items count as handled only when a playlist exists.
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case (R.id.goto_current_track):
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case (R.id.stop):
            if (audioService != null)
            {
                // Stop goes to the service whichever playlist it holds, and counts as handled even
                // without a service.
                Intent intent = new Intent(audioService.getStopAction(), null,
                                           this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case (R.id.refresh):
            // Save state and expand playlist
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case (R.id.share):
            String title = "";

            // Get description of current track
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, trackTitle);

                // Add in the track URL if it is a remote one
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (currentItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
            }

            // Else use the current track in the playlist
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                title = describeItem(playlist.getCurrentItem());
            }

            // Fallback to the app's description
            if (title.length() == 0)
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
            break;
        }
        // Handled items return true; others fall back to the superclass, and false is returned
        // only when it declines too.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save layout manager position and playlist state
        saveListState();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including the re-show after recreation. Track
        // info fills its views from the trackInfo fields; the progress dialog starts the fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when the text is non-empty; otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                     trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView  = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it applies after the dialog is laid out; it
                            // restores trackInfoScrollY only when a description is present.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView  != null)
                        textView .setVisibility(View.GONE);
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
        {
            // trackInfoItem is the only input. If it is null, an error toast is shown and the
            // progress dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // For live stream, get metadata from the stream
                if (item.type.isLiveStream())
                {
                    // If the url is the same as the last bad html result, just show empty info
                    if (hasNewHtml(item.uri))
                    {
                        // Live streams use StreamStatusTask. A URL equal to lastBadHtml skips the
                        // request and shows empty info.
                        trackInfoItem = item;
                        StreamStatusTask task = new StreamStatusTask(new MetadataCallback()
                        {
                            @Override
                            public void onMetadataReady(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 record the URL, so a later request for that
                                // stream skips the network. Every error still shows the dialog
                                // with empty metadata.
                                if (code == -1 || code == -3)
                                    lastBadHtml = url;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                    break;
                }

                // For assets and online files the same listener applies, and any error shows the
                // info with empty metadata.
                trackInfoItem = item;
                MetadataCallback listener = new MetadataCallback()
                {
                    @Override
                    public void onMetadataReady(StreamMetadata metadata)
                    {
                        showTrackInfo(item, metadata);
                    }

                    @Override
                    public void onError(String url, int code)
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                };

                // Else if this is an asset, read its metadata in the background
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens the URI as it is.
                        String path = (audioFolder != null && !"".equals(audioFolder)) ?
                                      audioFolder + "/" + url : url;

                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                    }
                    catch (IOException e)
                    {
                        // A failed open still shows the dialog with the item's own fields, posted
                        // in the same way as the normal path.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Else get metadata for the online file
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoTask = task;
                // Remote files that are not live streams read their metadata from the URI with
                // StreamMetadataTask.
                task.execute(item.uri);
            }
            else
            {
                // Remove it on the GUI thread in a moment
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio448241.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                // OFF and any unknown value both check the repeat_mode_off entry.
                switch (getRepeatMode())
                {
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = submenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The sound is set for the stored track index, not for anything in the result arrays. The
        // record is cleared for every request code, including those passed to the superclass.
        switch (requestCode)
        {
        case PERMISSION_REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Expand or reload this playlist if required
        if (playlistExpandable)
        {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();

            PlaylistStatus status = Audio448241_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist, fetching a new copy if older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Remember that a configuration change is under way
        configChanging = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the state of the modal dialogs if any
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_TAG, trackInfoItem);

        savedInstanceState.putString(LAST_BAD_HTML_TAG, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        // The scroll offset is read live and saved only while the info dialog is showing; without
        // it, onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(STREAM_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STREAM_INFO_TITLE_TAG, trackInfoTitle);
        savedInstanceState.putString(STREAM_INFO_ALBUM_TAG, trackInfoAlbum);
        savedInstanceState.putString(STREAM_INFO_ARTIST_TAG, trackInfoArtist);
        savedInstanceState.putString(STREAM_INFO_YEAR_TAG, trackInfoYear);
        savedInstanceState.putString(STREAM_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        savedInstanceState.putString(STREAM_INFO_DESCRIPTION_TAG, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_TAG, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);
        // The status text is saved so that onCreate can show it before the service reconnects.
        savedInstanceState.putString(STATUS_TEXT_TAG, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on each start, so changes made elsewhere apply when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before binding so a second onStart or playTrack does not bind
            // again before the connection arrives.
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START, null, Audio448241.this,
                                       AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent in-process through
            // the same manager arrive.
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOWPLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Ensure slider position, title and time are up to date
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save current playlist unless it is already being saved
        if (playlistExpandable && !Audio448241_PlaylistManager.isSaving(this))
        {
            // The playlist is saved on stop only for expandable playlists, and only while the
            // manager is not already saving.
            savePlaylist();
        }

        // Cancel any playlist cache task
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceBinding)
        {
            // A bind still under way is unbound too. serviceBinding is cleared, so the next
            // onStart binds again.
            unbindService(audioConnection);
            // Clearing serviceBinding as well means the next onStart binds again even if the
            // earlier bind never connected.
            serviceBound    = false;
            serviceBinding  = false;
        }
        if (cacheBound)
        {
            // Unbound only when the cache bind was accepted or has connected.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are released; refreshPlaybackUi and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any running or deferred refresh animation is cleared so it does not carry over to the
        // next start.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryThemeColor)
    {
        // Use the extracted background as the control bar background color
        if (backgroundColor != -1)
        {
            // -1 means no swatch background, and then the control bar keeps its layout color.
            toolbarColor = backgroundColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        // Now set primary and secondary icon tint colors
        applyThemeColors(primaryThemeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally do nothing
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action))
            {
            }
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist field changes, so it compares the service with the
                // old local copy. It is true when the service holds no playlist or holds the same
                // one.
                boolean updateService =
                    (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get existing shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist
                Playlist freshPlaylist = Audio448241_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first can move the fresh copy's current index to the service's track
                    // before the adapter draws it.
                    syncServicePlaylist(playlist);

                    // Update the UI
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save this updated playlist
                    savePlaylist();

                    // Refresh service with the loaded list
                    if (updateService)
                    {
                        // The second setPlaylist applies only when updateService was true before
                        // the swap.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update local UI
                    refreshPlaybackUi();

                    // If playing the current playlist and paused, start blinking the time
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Expand this playlist and save it
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // Same swap as for a loaded playlist, except that the result is not saved again,
                // because the expand request asked the manager to save it.
                boolean updateService =
                    (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Get existing shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist
                Playlist freshPlaylist = Audio448241_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    updatePlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Refresh service with the loaded list
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Now that the list is expanded, stop the refresh animation
                stopRefreshAnimation();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action))
            {
                // Nothing to do here
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action))
            {
                // The status name is parsed with valueOf; only ERROR_EXPANDING needs action, which
                // is to stop the refresh animation started by expandPlaylist.
                String text = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (text != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);
                    switch (playlistStatus)
                    {
                    default:
                        break;
                    case ERROR_LOADING:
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore intent if not playing the current playlist
            if (!isPlayingCurrentPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action))
            {
                // The state arrives as an enum constant name and is parsed with valueOf.
                final String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Take action depending on the state
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                default:
                    break;
                case Stopped:
                    // Stopped resets the bar, time and buttons, and blanks the title unless it
                    // already reads no_track.
                    if (seekBar == null)
                    {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // Playing refreshes the whole UI, which also restarts the progress updater, then
                // shows the pause button.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused keeps the position shown and blinks the time until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (timeBlinker != null)
                        timeBlinker.start();
                    break;
                // Preparing already shows the pause button and the service's title, with the
                // position reset to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra moves the bar and time to 0.
                    final int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if (ACTION_NOWPLAYING_TEXT_CHANGED.equals(action))
            {
                String title = intent.getStringExtra(EXTRA_NOWPLAYING_TEXT);
                // Example: if text arrives while the service is Stopped and the title shows a
                // track name, the title becomes empty; empty or missing text shows no_track.
                if (title != null && title.length() != 0)
                {
                    // If already stopped, don't let leftover metadata set the title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }
            else if (ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (ACTION_ERROR.equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with the
     * service's playback state, in the background, then redraws the list if anything changed. The
     * activity field must be set before execute, and the loops stop early once the task is
     * cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Assigned by the launching code before execute; doInBackground and onPostExecute read the
         * playlist, services and recycler through it.
         */
        Audio448241 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Bail if no playlist or cache service
            if (activity.playlist == null || activity.audioCacheService == null)
            {
                // Without a playlist or a bound cache service, there is nothing to reconcile and
                // the list is not redrawn.
                return new Boolean(false);
            }

            // Bring the cache index states of all items in line with the cache files and the service
            boolean modified = false;
            // The cache settings are read once per run, so every item is checked against the same
            // values.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
                // currentItem is the service's item only when it holds this playlist; otherwise it
                // is AudioItem.empty(). isCurrentItem is therefore used only together with
                // playingSameList below.
                boolean playingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem =
                    playingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Clear the downloaded flag if the cache file is gone
                            if (cacheItem.downloaded)
                            {
                                // Example: if the downloaded flag is set but caching is disabled,
                                // the flag is cleared even though the file still exists.
                                if (!(cacheEnabled && activity.hasCachedFile(cacheItem.key)))
                                {
                                    activity.audioCacheService.setDownloadFlag(uri, false);
                                    modified = true;
                                }
                            }
                            // Else set state to downloaded or none depending on if cache exists
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag sets the flag if the file is
                                // present, or resets the state to NONE if not; both count as a
                                // change.
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.key))
                                {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Check if item needs to be downloaded or stopped
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and only
                            // if they are cacheable and not live streams.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingSameList || !isCurrentItem))
                            {
                                // A PLAYING or STREAMING record on any item that is not the
                                // service's current track in this playlist is reset to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Mirror the service's play state on the current item
                        if (playingSameList && isCurrentItem)
                        {
                            CacheItem.CacheState newState = null;
                            // The current item's record takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            if (newState != null)
                            {
                                activity.audioCacheService.setStatus(uri, newState);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a bound playback service, only the file checks run. continue skips rows
                // that needed no change, so modified reports real updates only.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;

                        if (activity.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Clear the downloaded flag if the cache file is gone
                            if (cacheItem.downloaded)
                            {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.key))
                                    continue;
                                activity.audioCacheService.setDownloadFlag(uri, false);
                            }
                            // Else set state to downloaded or none depending on if cache exists
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.hasCachedFile(cacheItem.key))
                                {
                                    activity.audioCacheService.setDownloadFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            modified = true;
                        }
                    }
                }
            }

            // The result is always a non-null Boolean, which onPostExecute unboxes without a null
            // check.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateList = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is, and the recycler
            // must still exist.
            if (!isCancelled() && updateList.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
