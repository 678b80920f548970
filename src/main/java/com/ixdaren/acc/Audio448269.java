/*
 * Drives an Android screen that lists one playlist of audio tracks and controls their playback
 * through a bound AudioService, whose state reaches it as local broadcasts. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded, expanded and
 * saved by Audio448269_PlaylistManager, whose broadcasts replace the local playlist and hand it on
 * to the player. A second bound AudioCacheService tracks downloads, and CacheSyncTask reconciles
 * its records with the files on disk and with what the player is doing. Per-track context menus
 * encode the action as the menu group id and the track index as the item id, and ringtone requests
 * pass through the write-settings screen and then the storage permission prompt, with
 * pendingRequestCode and pendingTrackIndex carrying the choice between them. onStart binds both
 * services and registers three receivers and onStop undoes all of it, so service calls are guarded
 * for the unbound case.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as its own click listener for the transport buttons wired in onCreate and as the row tap
 * and row context-menu listener that refreshAdapter passes to PlaylistAdapter, so taps on rows and
 * on buttons end in the same playTrack and service-intent code.
 */
public class Audio448269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the folder name it passes.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Holds the last toolbar background color reported by onToolbarSwatchReady other than -1; it
     * is painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors whatever setTrackTitle last displayed, survives recreation through the StatusText
     * bundle key, and is compared against the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so it can stay non-null
     * after onStop has unbound; serviceBound is the flag that tracks the binding itself.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Holds the return value of bindService, so it turns true as soon as a bind is accepted,
     * before cacheConnection reports a connection, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync task is kept: each start cancels the previous task before replacing it, and
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, and it stays null until the dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by fillTrackInfo, shown by onPrepareDialog(2) and written to
     * and read from the instance bundle, so the dialog comes back with the same text after
     * recreation. trackInfoScrollY is the description scroll offset and is reset to 0 for each
     * newly opened dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null from the moment the Track Info menu choice opens the progress dialog until
     * showTrackInfo or a cancel clears it; onSaveInstanceState writes it only while non-null, and
     * onCreate treats a restored value as a fetch that was still running.
     */
    AudioItem gettingTrackItem;
    /**
     * The metadata fetch currently running for gettingTrackItem, kept so that cancelling the
     * progress dialog or destroying the activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Uri of the last live stream whose status fetch ended with error code -1 or -3; isNewHtml
     * compares against it so that stream's status is not fetched again, and the value survives
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays go through the playlist
     * manager; then onRestart reloads or re-expands and onStop saves through the manager, instead
     * of the playlist being built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both a playlist and the service are available; onCreate
     * resets it to false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action found in the inflated options menu, or null when onCreateOptionsMenu
     * removed it or has not run yet; showRefreshItem and hideRefreshItem swap a progress view in
     * and out of it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the Track Info dialog is meant to be visible; onPrepareDialog(2) fills nothing
     * while it is false, and both the OK button and cancelling the dialog clear it.
     */
    boolean showingTrackInfo;

    /**
     * The locally shown playlist; onServiceConnected may replace it with the service's instance
     * and PlaylistManagerReceiver with the manager's, and it stays null until onCreate builds it
     * or a manager broadcast supplies it.
     */
    private Playlist playlist;

    private CacheCallback pendingLoader;

    //
    // References to views in the view hierarchy
    //
    private SeekBar seekBar;
    /**
     * The time views, title and buttons are looked up lazily by the methods that write to them and
     * cached here; onStop clears titleView and seekBar so they are found again after the activity
     * restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * updateControls shows exactly one of these two buttons at a time and looks them up again if
     * onCreate could not.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo.getAppNameResId.
     */
    int appNameResId = -1;

    /**
     * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification sound, 3 alarm
     * sound), and pendingTrackIndex holds the track index. Both are -1 when nothing is pending.
     * They carry a menu choice across the write-settings screen and the storage permission prompt,
     * so they must be set before either is shown.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of one still on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Both tints start at the same initial value and are replaced by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady with the toolbar text color; primaryColor
     * tints the transport controls and active mode indicators, iconColor the inactive indicators.
     */
    private int primaryColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound follows playerConnection's callbacks, while bindRequested is raised as soon as
     * bindService is called; onStart binds only when both are false, which prevents a second bind
     * while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These switches gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share choices;
     * shareMenuEnabled controls the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blinking current-time view: the blinker shows the view when this is true and
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted through it run on the activity's main thread;
     * it defers dialog changes out of dialog and metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index taken from the AutoPlayTrack launch extra, -1 for none; it takes precedence over
     * autoPlayPending and is reset to -1 once consumed by onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    //
    // Defines callbacks for service binding, passed to bindService()
    //
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is fetched through the binder's reference; the checks below
            // treat a null result as no service.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Redraws the seek bar, times, title and buttons from the newly available service
            // before the playlist sync below.
            bindPlayerState();

            //
            // Fix the blinking state
            //
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                // A track of this playlist that was already paused in the service starts the
                // blinking time display here, so a pause made before this connection still shows
                // as paused.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            //
            // Sync up the service playlist with the locally loaded playlist.
            //
            if ((playlist != null) && (audioService != null))
            {
                // Sync rules: a non-empty service playlist that isSamePlaylist as the local one
                // replaces the local object; a non-empty different playlist is left alone so its
                // playback is not disturbed; a null or empty service playlist receives the local
                // one. Adoption and hand-over both reset retryCount and turn autoplay off.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The adapter is pointed at the adopted instance so the rows show the
                        // service's current track and state.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-time track request runs only after the sync above, and playTrack hands
                // the local playlist to the service, replacing what it held even when that was a
                // different playlist.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // and refresh modes
            updateShuffleIndicator(getShuffleMode());
            // The indicators follow the stored preference modes read by getShuffleMode and
            // getRepeatMode, not the service's own modes.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache service is pointed at its data files before the sync task runs, since the
            // task queries it for tracked items and cache paths.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio448269_cache.dat");

            if (cacheSyncTask != null)
            {
                // A sync started earlier, before the cache service was available, would have
                // skipped all work, so it is cancelled and a fresh run started now that
                // audioCacheService is set.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio448269.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Clears the flag so the next onStart binds again; audioCacheService itself keeps its
            // old value.
            pendingLoader = null;
        }
    };

    //
    // Toggles the current time view to make it blink.
    //
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Starting from false, the first tick hides the view, the second shows it, and so
                // on; showTitle stops the timer and leaves the view visible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on the UI thread through seekBar.postDelayed and re-posts itself only while the
            // service reports playing, so the loop stops by itself on pause or stop; after onStop
            // has cleared seekBar the next tick does nothing and the loop ends.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is then given -1 and the label
                    // reads 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // One tick per second; bindPlayerState starts the loop and each tick schedules
                    // the next one.
                    if (audioService.isPlaying() == true)
                    {
                        // call back again in a second from now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "T" with album "P" and artist "H" gives "T (P,
     * H)", and title "T" with only a year U gives "T (U)". A shareable item also gets its uri
     * appended after a space. With no title, only the uri is used and the extras are ignored.
     */
    private String getListeningText(AudioItem audioItem)
    {
        // text stays empty when audioItem is null or has neither a title nor a uri, and is then
        // formatted into listening_to as is.
        String text = "";

        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                String name = audioItem.title;

                String program = audioItem.album;
                String host = audioItem.artist;
                String year = audioItem.year;

                boolean showExtra = false;
                // Each extra counts only when non-null and non-empty, so a blank album is skipped
                // exactly like a missing one.
                boolean hasProgram = (program != null) && (program.length() > 0);
                boolean hasHost  = (host != null) && (host.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasProgram == true) || (hasHost == true) || (hasYear == true))
                {
                    showExtra = true;
                }

                if (showExtra == true)
                {
                    name += " (";

                    // The first extra present opens the parentheses and later ones follow after
                    // commas: album P with year U gives "T (P, U)", and artist H with year U and
                    // no album gives "T (H, U)".
                    if (hasProgram == true)
                    {
                        name += program;
                        if (hasHost == true)
                        {
                            name += ", " + host;
                        }
                        if (hasYear == true)
                        {
                            name += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasHost == true)
                        {
                            name += host;
                            if (hasYear == true)
                            {
                                name += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear == true)
                            {
                                name += year;
                            }
                        }
                    }

                    name += ")";
                }

                // For a remote item with title T, uri U and no extras the result is "T U"; the
                // length check only guards the separating space.
                if (audioItem.isRemote() == true)
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    String urlString = audioItem.uri;
                    name += urlString;
                }

                text += name;
            }
            else
            {
                String urlString = audioItem.uri;
                if ((urlString != null) && (urlString.length() > 0))
                {
                    text += audioItem.uri;
                }
            }
        }

        return (getString(R.string.listening_to, text));
    }

    /**
     * First step of applying a track as a sound once write-settings access exists: it applies the
     * choice at once when storage writing is already granted, otherwise asks the system, first
     * showing the rationale dialog when the platform says an explanation is due. The ringtone kind
     * doubles as the permission request code so onRequestPermissionsResult can tell the three
     * kinds apart.
     */
    private void requestRingtonePermission(final int ringtoneType, final int trackIndex)
    {
        // The ringtone kind is stored in pendingRequestCode and the track index in
        // pendingTrackIndex, matching how onActivityResult and onRequestPermissionsResult read
        // them back.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK button asks for the permission with pendingRequestCode
                // read at click time; its Cancel button and dismissing the dialog both drop the
                // pending choice.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio448269.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // showPermissionDialog wires this same listener to both buttons, so
                            // the which value is what tells OK from Cancel here.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Storage access already granted: kinds 1, 2 and 3 map to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM, any other value is ignored, and the pending pair
            // is cleared because no permission result will follow.
            switch (ringtoneType)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio448269_PlaylistManager to load the saved playlist file, passing
     * goodPlaylistDuration as the maximum age in milliseconds: onCreate passes 0 while a
     * track-info dialog is being restored and 86,400,000 (24 hours) otherwise, and onRestart
     * passes 86,400,000. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, and answers the latter by expanding from resources.
     */
    private void loadPlaylistAfter(long goodPlaylistDuration)
    {
        Intent intent = new Intent("com.ixdaren.acc.Audio448269.PlaylistManager.action.LOAD",
                null, this, Audio448269_PlaylistManager.class);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448269_playlist.json");
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", goodPlaylistDuration);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog(2) displays. Artist, album and year come from the
     * track's tags, and stay blank (their rows hidden) without them.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
    {
        String shoutcastText;

        // StreamMetadata.empty() is compared by reference, so only that exact instance counts as
        // having no listener details. A track that is not a live stream shows none either.
        if ((streamMetadata != null) && (streamMetadata != StreamMetadata.empty()) && (audioItem.type.isLiveStream() == true))
        {
            // Live stream with status details: the stream's current title goes two line breaks
            // below the item title, so "Radio" and "Song" become "Radio", a blank line, then
            // "Song"; an empty stream title leaves the item title alone.
            String line_separator = System.getProperty("line.separator");

            if (streamMetadata.getTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + line_separator + line_separator + streamMetadata.getTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            StringBuilder metadataString = new StringBuilder();
            // A status of 0 reads as offline and any other value as online; the listener counts,
            // peak, maximum and bitrate then follow on separate lines, each through its own format
            // string.
            if (streamMetadata.status != 0)
            {
                metadataString.append(getString(R.string.metadata_status_online));
            }
            else
            {
                metadataString.append(getString(R.string.metadata_status_offline));
            }

            metadataString.append(line_separator);
            metadataString.append(getString(R.string.metadata_current_listeners,
                    streamMetadata.currentListeners, streamMetadata.uniqueListeners));

            metadataString.append(line_separator);
            metadataString.append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners));

            metadataString.append(line_separator);
            metadataString.append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners));

            metadataString.append(line_separator);
            metadataString.append(getString(R.string.metadata_bitrate, streamMetadata.bitrate));

            shoutcastText = metadataString.toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are taken from streamMetadata whenever it is non-null, including
        // the empty instance, and become empty strings only when it is null; the description
        // always comes from the item.
        trackInfoArtist = (streamMetadata != null) ? streamMetadata.artist : "";
        trackInfoAlbum = (streamMetadata != null) ? streamMetadata.album : "";
        trackInfoYear = (streamMetadata != null) ? streamMetadata.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Completion path for the metadata fetches: it clears the fetch state immediately, then posts
     * the dialog work so it runs on the handler's thread after the current callback returns.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        // Clearing these first means a later cancel of the progress dialog finds no task to
        // cancel, and onSaveInstanceState no longer stores the item.
        metadataTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next Track Info
                    // request builds a fresh one. showingTrackInfo must be set before
                    // showDialog(2), because onPrepareDialog(2) leaves the dialog unfilled while
                    // it is false.
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamMetadata);
                    // Each newly opened info dialog starts scrolled to the top; only a restored
                    // one reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String newHtml = audioItem.uri;
                    isNewHtml(newHtml);
                }
            });
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored before any playlist or service change.
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Menu items encode the chosen action as the group id and the track index as the item id;
        // onContextItemSelected switches on the group and reads the index back from the item id. A
        // missing playlist or an invalid index leaves the menu empty.
        if ((playlist != null) && (playlist.isValidIndex(index) == true))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track Info is offered only for rows with an item, since its handler needs that
                // item to start the metadata fetch.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally needs telephony hardware; notification and alarm
            // sounds do not.
            if ((ringtoneEnabled == true) && (isPhoneCapable() == true))
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Download entries are offered only for cacheable items that are not live streams, the
            // same checks that cases 11 and 12 repeat before acting.
            if ((audioItem != null) && (audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            // Cancel Download depends only on the cache service being bound, not on whether this
            // track is downloading.
            if (audioCacheService != null)
            {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause and Stop appear only when the service holds this playlist and the row is its
            // current track, the same test cases 16 and 17 apply before sending.
            if ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) == true)
                    && (playlist.isCurrentIndex(index) == true))
            {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null)
            {
                menu.add(18, index, 0, R.string.audio_context_menu_reset);
            }
            // Delete Download is added for every valid row; case 19 falls back to a DELETE service
            // intent when the cache service is not bound.
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio448269_activity_title);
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

    /**
     * Return the names of a list of activity classes that
     * the user should return to.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is answered by the shared static helper for the folder
     * name given here.
     */
    @Override
    protected boolean isParentReachable()
    {
        String folder = "material";

        return (helper.isParentReachable(this, folder));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // 50 is the request code requestSettingsPermission uses for the write-settings screen.
            // When access was granted and a choice is pending, the flow continues into the storage
            // permission step; when access is still missing, the pending choice is dropped.
            case 50:
                if (canWriteSettings() == true)
                {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The superclass still sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, intent);
     }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //
    // This does not catch selections in the app bar.
    //
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play does nothing until the service is connected; then it starts the local
                // playlist's current track, or track 0 when there is no playlist, with PLAYER_TYPE
                // 0.
                if (audioService != null)
                {
                    // setPlaylist runs before the play intent is sent, so the service already
                    // holds this playlist when the TRACK_INDEX request reaches it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    else
                    {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this playlist, previous and next go through the service
                // so playback follows; otherwise only the local selection moves and the list is
                // redrawn, without starting playback.
                if (isPlayingThisPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist() == true)
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; the repeat button
                // below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change announced
                // by a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index set by onCreateItemContextMenu; items with id -1
        // belong to other menus and go to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            int menuGroupId = item.getGroupId();
            switch (menuGroupId)
            {
                case 1: // Ringtone
                    if (ringtoneEnabled == true)
                    {
                        // Ringtone kinds pass two gates in order: write-settings access first,
                        // then storage permission. Without settings access the choice is parked
                        // and the settings screen offered, and onActivityResult resumes at
                        // requestRingtonePermission.
                        if (canWriteSettings() == true)
                        {
                            requestRingtonePermission(1, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(1, trackIndex);
                        }
                    }
                    return (true);
                case 2: // Notification Sound
                    if (notificationEnabled == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            requestRingtonePermission(2, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(2, trackIndex);
                        }
                    }
                    return (true);
                case 3: // Set Alarm Sound
                    if (alarmEnabled == true)
                    {
                        if (canWriteSettings() == true)
                        {
                            requestRingtonePermission(3, trackIndex);
                        }
                        else
                        {
                            requestSettingsPermission(3, trackIndex);
                        }
                    }
                    return (true);
                case 4: // Share
                {
                    if (shareEnabled == true)
                    {
                        // Shares plain text built by getListeningText; the app-name text is used
                        // only if that result is empty.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem listItem = playlist.getItem(trackIndex);
                            if (listItem != null)
                            {
                                String subject = getListeningText(listItem);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                //
                                // Call intent to launch share activity chooser
                                //
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    return (true);
                }
                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // gettingTrackItem must be set before showDialog(3):
                            // onPrepareDialog(3) reads it to pick the metadata task, and shows an
                            // error toast instead when it is null.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return (true);
                case 11: // Play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
                            {
                                // Download and play: a PLAY intent for AudioService is wrapped in
                                // a PendingIntent and given to the cache service together with the
                                // download request and the autoplay flag. Fresh request codes from
                                // IdGenerator keep each PendingIntent distinct, since with flags 0
                                // an existing PendingIntent whose intent matches would be returned
                                // with its old extras.
                                int serviceRequest = IdGenerator.next();
                                // preload is false and the third startDownload argument true,
                                // matching the AUTOPLAY extra of the fallback intent below.
                                boolean preload = false;
                                Playlist currentPlaylist = playlist;

                                final String title = audioItem.title;

                                Intent intentPlay = new Intent("com.ixdaren.acc.audio.action.PLAY", null, this,
                                        AudioService.class);
                                intentPlay.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", trackIndex);
                                intentPlay.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null)
                                {
                                    intentPlay.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                intentPlay.putExtra("com.ixdaren.acc.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio448269_PlaylistManager.getActionPrefix());

                                if (title != null && title.isEmpty() == false)
                                {
                                    intentPlay.putExtra("com.ixdaren.acc.extra.TITLE", title);
                                }
                                // A LOAD intent for the saved playlist file is attached as a
                                // second PendingIntent under another fresh request code.
                                Intent intentLoad = Audio448269_PlaylistManager.createLoadIntent(this,
                                        "Audio448269_playlist.json");
                                PendingIntent piLoad = PendingIntent.getService(this, IdGenerator.next(), intentLoad, 0);
                                intentPlay.putExtra("com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT", piLoad);

                                PendingIntent piPlay = PendingIntent.getService(this, serviceRequest, intentPlay,
                                        0);
                                if (piPlay != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        // With the cache service bound the download starts
                                        // directly; otherwise a DOWNLOAD intent carrying the uri,
                                        // AUTOPLAY true and the play PendingIntent is sent through
                                        // startService, which also starts the service if it is not
                                        // running.
                                        audioCacheService.startDownload(audioItem.uri, preload, true, piPlay);
                                    }
                                    else
                                    {
                                        Intent intentCache = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intentCache.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
                                        intentCache.putExtra("com.ixdaren.acc.extra.AUTOPLAY", true);
                                        intentCache.putExtra("com.ixdaren.acc.extra.AUTOPLAY_INTENT", piPlay);
                                        startService(intentCache);
                                    }
                                    sendAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    return (true);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return (true);
                                }
                            }
                        }
                    }
                    return (true);
                }
                // Plain Play (group 14, and group 15) starts the track at once through playTrack,
                // with no download step.
                case 14: // Queue | Download
                case 15: // Queue
                    playTrack(trackIndex);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return (true);

                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Download only: the same cacheable and not-live checks as case 11,
                            // with AUTOPLAY false in the fallback intent and no play intent
                            // attached.
                            if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri);
                                    return (true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.ixdaren.acc.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixdaren.acc.extra.AUTOPLAY", false);
                                    startService(intent);
                                    return (true);
                                }
                            }
                        }
                    }
                    return (true);
                }
                case 13: // Cancel Download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Cancel needs the bound cache service; without it the choice is
                            // consumed and nothing else happens.
                            audioCacheService.cancelDownload(audioItem.uri);
                            return (true);
                        }
                    }
                    return (true);
                case 16: // Pause
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and Stop act only when the service holds this playlist and the
                        // chosen row is its current track, so choosing them on another row does
                        // nothing; retryCount and autoplay are reset before the intent is sent.
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (match == true)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent); // Pause playback...
                            return (true);
                        }
                    }
                    return (true);
                case 17: // Stop
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (match == true)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent); // Stop playback...
                            return (true);
                        }
                    }
                    return (true);
                case 18: // Reset/Resume
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean needUpdate = false;
                        // Reset rewinds: for the current track of this playlist in the service it
                        // seeks to 0 and clears the stored progress; for any other row it only
                        // clears the stored progress, and only with the cache service bound. The
                        // list is redrawn when something changed.
                        boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (match == true)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            needUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needUpdate = true;
                        }

                        if (needUpdate == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return (true);
                            }
                        }
                    }
                    return (true);
                case 19: // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return (true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ixdaren.acc.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixdaren.acc.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return (true);
                            }
                        }
                    }
                    return (true);
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores dialog and menu state from the bundle, then either
     * asks the playlist manager for the playlist or builds it from resources. Binding waits for
     * onStart, so no service is connected yet during this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All three receivers registered in onStart use this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448269_activity_title);

        // The stub is inflated before the findViewById calls below so views from its layout can be
        // found.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // So we can control its visibility
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null)
            {
                // If not inflated, hide the (empty) placeholder view.
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick here; a control missing from the layout is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must be present in the layout: later code calls recyclerView.getAdapter()
        // without checking it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        //
        // Restart the track info dialog if it was being fetched
        //
        boolean dialogStarted = false;
        // Restores the track-info state and menu flags written by onSaveInstanceState; a restored
        // gettingTrackItem marks a fetch that was still in progress.
        if (savedInstanceState != null)
        {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                dialogStarted = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is drawn at once instead of waiting for the service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A requested start track is consumed later by onServiceConnected or refreshAdapter,
        // whichever first finds both a playlist and a service.
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        //
        // See if we need to try to reload the playlist.
        //
        if (Audio448269_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // The load accepts a saved playlist up to 86,400,000 ms (24 × 60 × 60 × 1000) old;
            // while a track-info dialog is showing or being fetched the age limit is passed as 0
            // instead.
            long startupCacheMilliseconds = 24 * 60 * 60 * 1000;
            if ((showingTrackInfo == true) || (dialogStarted == true))
            {
                startupCacheMilliseconds = 0;
            }

            // Expandable playlists go through the manager and enable the refresh action; otherwise
            // the playlist is built synchronously from the four resource arrays with the stored
            // modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio448269_track_types, R.array.Audio448269_track_files);
            if (playlistExpandable == true)
            {
                needRefreshAction = true;

                loadPlaylistAfter(startupCacheMilliseconds);     // 24 hours = 86400000 milliseconds in a day
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio448269/playlist_874003_739462_448269";
                builder = builder.fromResources(
                        this,
                        R.array.Audio448269_track_files,
                        R.array.Audio448269_track_titles,
                        R.array.Audio448269_track_descriptions,
                        R.array.Audio448269_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding, so no second request is sent; on a
            // fresh start the flags are recomputed, while on recreation the restored ones stand,
            // and the spinner is shown only for an expansion.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio448269_track_types, R.array.Audio448269_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio448269_PlaylistManager.isExpanding(this) == true)
            {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched; both are managed dialogs built here and filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id)
        {
            case 2: // Track Information
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // filled again from saved state.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request rebuilds it; once showTrackInfo has cleared
                        // metadataTask nothing is done here.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the app bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled == true)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now through showRefreshItem.
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                showRefreshItem();
            }
        }
        else
        {
            // refreshMenuItem is nulled so later spinner calls only record the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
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
        // A fetch still running is cancelled as the activity goes away.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int id = item.getItemId();
        switch (id)
        {
            // Going to the current track only shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:  // Freshen up the list
                // Refresh stores the list position first, then rebuilds the playlist from
                // resources through the manager, which is asked to save the result.
                savePosition();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String subject = "";
                // Share text prefers what the service is playing: its now-playing text unless that
                // is the no_track placeholder, followed by the uri of a remote current item, e.g.
                // text "Song" and uri U give listening_to("Song"), a space and U. Without a
                // prepared service the local playlist's current item is described, and an empty
                // result falls back to the app name.
                if ((audioService != null) && (audioService.isPrepared() == true))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
                    {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote() == true))
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        AudioItem listItem = playlist.getCurrentItem();
                        subject = getListeningText(listItem);
                    }
                }

                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                //
                // Call intent to launch share activity chooser
                //
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                // The shuffle items set the mode and still pass the event to the superclass by
                // leaving handled false; the repeat items are handled here only when a playlist
                // exists.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }

        if (handled == false)
        {
            // Invoke the superclass to handle it.
            if (super.onOptionsItemSelected(item))
            {
                return (true);
            }
            else
            {
                return (false);
            }
        }

        return (true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list row and playlist state are stored on every pause so refreshAdapter can scroll
        // back to them.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown: for 2 it copies the trackInfo fields into the
     * inflated view, and for 3 it starts the metadata fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // Track Information
            {
                // Nothing is filled while the dialog is not meant to be showing or its view has
                // not been inflated.
                if ((showingTrackInfo == false) || (trackInfoView == null))
                {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String title;
                    // An empty or missing title shows the track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together, or hides all three with GONE so no blank
                // gap is left.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through a post so the description has
                        // been laid out first; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: // Progress dialog while getting track info
            {
                // Three routes follow for a present item: live streams query stream status, assets
                // are read through an asset file descriptor, and anything else goes to the stream
                // metadata task; each route ends in showTrackInfo, with StreamMetadata.empty() on
                // failure.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        // With no item, the dialog removal and error toast are posted rather than
                        // done here, so the progress dialog is not removed while it is still being
                        // prepared.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio448269.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else if (audioItem.type.isLiveStream() == true)
                {
                    // A stream whose uri last failed is not queried again; the dialog opens with
                    // no status details instead.
                    String newHtml = audioItem.uri;
                    if (isNewHtml(newHtml) == true)
                    {
                        gettingTrackItem = audioItem;
                        MetadataCallback callback = new MetadataCallback()
                        {
                            @Override
                            public void onMetadataReady(StreamMetadata streamMetadata)
                            {
                                showTrackInfo(audioItem, streamMetadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only error codes -1 and -3 mark the uri as bad; other failures
                                // still allow a later fetch.
                                if ((code == -1) || (code == -3))
                                {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(audioItem, StreamMetadata.empty());
                            }
                        };

                        StreamStatusTask shoutcastTask = new StreamStatusTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    gettingTrackItem = audioItem;
                    MetadataCallback callback = new MetadataCallback()
                    {
                        @Override
                        public void onMetadataReady(StreamMetadata streamMetadata)
                        {
                            showTrackInfo(audioItem, streamMetadata);
                        }

                        @Override
                        public void onError(String url, int code)
                        {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        // And then send it off to another thread...
                        try
                        {
                            String fileName = audioItem.uri;
                            // Asset paths are relative to the playlist's folder: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3", while a null or empty folder
                            // uses the uri as is.
                            String folderPath = playlist.folder;
                            if ((folderPath != null) && ("".equals(folderPath) == false))
                            {
                                fileName = folderPath + "/" + fileName;
                            }

                            // openFd runs on the calling thread and only the descriptor goes to
                            // the background task; when it throws, the dialog falls back to empty
                            // metadata through a posted showTrackInfo.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;

                        // And then send it off to another thread...
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The submenu item matching the stored shuffle mode is checked; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                shuffleItem = shuffleMenu.findItem(itemId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected in case the repeat mode matches none of the three cases.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                repeatItem = repeatMenu.findItem(itemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone kinds used as request codes. pendingTrackIndex holds the
     * track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked because a single permission was requested; a
        // denial applies nothing.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable playlist: EXPANDED status triggers a fresh expansion and
        // SAVED a load that accepts a file up to 24 hours old, while other statuses leave the
        // playlist as it is; ads are refreshed only on this path.
        if (playlistExpandable == true)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio448269_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistAfter(24 * 60 * 60 * 1000);     // 24 hours = 86400000 milliseconds in a day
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
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a fetch is in progress; onCreate reads its presence as a
        // reason to pass 0 as the playlist age limit.
        if (gettingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate restores 0.
        if ((showingTrackInfo == true) && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Also calls onServiceConnected().
        //
        if ((serviceBound == false) && (bindRequested == false))
        {
            // bindRequested is raised before bindService so an onStart during the pending bind
            // does not bind again; the START intent carries PLAYER_TYPE 0.
            bindRequested = true;
            Intent intent = new Intent("com.ixdaren.acc.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (cacheServiceBound == false)
        {
            // The return value is stored directly; a refused bind leaves the flag false and the
            // next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered and nulled in
        // onStop, so the null checks prevent double registration.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.broadcast.STATE_CHANGED");
            filter.addAction("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixdaren.acc.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixdaren.acc.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixdaren.acc.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixdaren.acc.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the state right away; with audioService still null this shows the no-track
        // placeholder until onServiceConnected calls it again.
        bindPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved through the manager on stop unless the manager reports
        // it is already saving or expanding.
        if ((playlistExpandable == true) && (Audio448269_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a bind request, connected or not, and resets both bind flags, so the next
        // onStart binds again.
        if ((serviceBound == true) || (bindRequested == true))
        {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound == true)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so setTrackTitle and bindPlayerState look them up again after restart; clearing
        // seekBar also ends the progressUpdater loop at its next tick.
        titleView = null;
        seekBar = null;

        // Stops any refresh spinner and forgets a pending spinner request.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was produced; the music controls keep their color but the
        // text color is still applied.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts the refresh spinner, or, when the menu item does not exist yet, records the request
     * in startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void showRefreshItem()
    {
        //
        // Doesn't exist when onCreateOptionsMenu()
        // doesn't include it.
        //
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The pending request is dropped even when no menu item existed.
        startProgressWhenReady = false;
    }

    //
    // Updates start/stop controls as well as the seek bar
    // and location in the progress timing.
    //
    private void bindPlayerState()
    {
        // Always looked up afresh, since onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live controls only when the service holds this playlist; otherwise the bar is
            // disabled and reset, both times read 0:00, the title shows no_track and the list is
            // redrawn.
            if ((audioService != null) && (isPlayingThisPlaylist() == true))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared() == true)
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when none is shown or it shows
                    // the no_track placeholder, which keeps an error message or stream title set
                    // by a broadcast.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // A position of -1 is shown as 0 progress and 0:00, and a duration of -1, as
                    // with a stream, as a total of 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int totalTime = audioService.getDuration();
                    String total;
                    if (totalTime != -1)
                    {
                        total = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        // must be a stream...
                        total = "0:00";
                    }
                    setTotalTimeText(total);

                    if (audioService.isPlaying() == true)
                    {
                        // call back again in a second from now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; a user drag seeks the service only while
                // it holds this playlist, but the time label follows the drag whenever the service
                // is present.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser == true)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist() == true)
                                {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean playing = audioService.isPlaying();
                updateControls(playing);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);

                String timeText = "0:00";
                setCurrentTimeText(timeText);

                timeText = "0:00";
                setTotalTimeText(timeText);

                String title = getString(R.string.no_track);
                setTrackTitle(title);

                showTitle();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is placed with
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixdaren.acc.Audio448269.PlaylistManager.action.SAVE",
                null, this, Audio448269_PlaylistManager.class);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448269_playlist.json");

        Audio448269_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, so a playing state for another playlist leaves play visible.
     */
    private void updateControls(boolean playing)
    {
        // Update the playback controls
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        // Show play button if not playing
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show pause button if playing
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Receives playback state broadcasts from the audio service.
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not move these controls.
            if (isPlayingThisPlaylist() == false)
            {
                // not for us
                return;
            }

            if ("com.ixdaren.acc.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.ixdaren.acc.extra.STATE");

                intent.getIntExtra("com.ixdaren.acc.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state)
                {
                    case Stopped:
                        // Stopped resets the position, shows play, stops blinking and blanks the
                        // title, leaving the no_track placeholder in place when it is shown.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControls(false);

                        showTitle();

                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Preparing already shows the pause button and resets the time so the bar
                        // starts from 0:00 while the track loads.
                        updateControls(true);
                        showTitle();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing rebinds the whole player state, which sets the bar's maximum and
                        // restarts the one-second progress loop.
                        bindPlayerState();

                        updateControls(true);
                        showTitle();
                        break;

                    case Paused:
                        updateControls(false);
                        // Paused shows the play button and starts blinking the current time;
                        // showTitle stops the blinking on a later Stopped, Preparing or Playing.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the highlighted track and its state
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixdaren.acc.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar and label only while a seek bar is cached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixdaren.acc.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.ixdaren.acc.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ixdaren.acc.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0))
                {
                    // A non-empty now-playing text arriving while the service is stopped blanks
                    // the title, unless the title currently shows no_track; empty or missing text
                    // shows no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if ("com.ixdaren.acc.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do; the list already highlights the new track.
            }
            else if ("com.ixdaren.acc.broadcast.ERROR".equals(action))
            {
                // An error message from the service replaces the track name in the title line.
                String message = intent.getStringExtra("com.ixdaren.acc.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixdaren.acc.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixdaren.acc.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded list replaces the local playlist, a
     * missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // serviceMatches is true when the service has no playlist or holds this one, and
                // stays false when no service is connected, which also guards the audioService
                // calls below.
                boolean serviceMatches = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                    {
                        serviceMatches = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else
                    {
                        serviceMatches = true;
                    }
                }

                // The stored shuffle and repeat modes are read before the swap and written onto
                // the loaded playlist, so the modes from the saved file do not replace the current
                // ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio448269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyLoadedPlaylist hands the new list to a matching service while keeping
                    // its current track; refreshAdapter then rebinds the rows and may start a
                    // pending autoplay.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is written back through the manager at once.
                    savePlaylist();

                    if (serviceMatches == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    bindPlayerState();
                    if ((audioService != null) && (isPlayingThisPlaylist() == true))
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved file the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceMatches = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null)
                    {
                        serviceMatches = servicePlaylist.isSamePlaylist(playlist);
                    }
                    else
                    {
                        serviceMatches = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio448269_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // Expansion mirrors the load handling but skips savePlaylist, since the expand
                    // request already set SAVE_AFTER_EXPANDING, and it always stops the spinner,
                    // even when no playlist came back.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceMatches == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do...
            }
            else if ("com.ixdaren.acc.Audio448269.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Only an expansion error stops the spinner; load and save errors are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
        }
    }

    //
    // Brings the cache states of the playlist's items in line with the
    // cached files and the playback state.
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose fields the task reads; it must be set before execute, and
         * doInBackground reads the playlist and both services from the background thread.
         */
        Audio448269 activity;

        /**
         * Does work only with a playlist and a bound cache service: with a player service it
         * reconciles download state and playback state per track, without one only download state.
         * Returns whether any record changed so onPostExecute can redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // The cache settings are read once per run and apply to every track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // found tells whether the service holds this playlist; when it does not,
                    // AudioItem.empty() is compared against instead of the service's item, and the
                    // found checks below keep any row from being treated as playing.
                    boolean found = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playingItem;
                    if (found == true)
                    {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        playingItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    // The loop also ends early once the task is cancelled.
                    for (int position = 0; (position < count) && (isCancelled() == false); ++position)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);

                            // Untracked urls skip the cache rules but can still get a playback
                            // state below.
                            if (activity.audioCacheService.isTracked(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Example: with the cache enabled and the file for the key
                                // present, the downloaded flag stays; with the cache disabled or
                                // the file gone, the flag is cleared and the run marked modified.
                                if (cacheItem.downloaded == true)
                                {
                                    // A downloaded item stays downloaded only when the setting is on
                                    // and its file still exists on disk. Otherwise its flag is cleared.
                                    if ((cacheEnabled && activity.isCachedFile(cacheItem.key)) == false)
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes a downloaded item when it can be
                                    // kept. Otherwise its state drops back to NONE.
                                    if ((cacheEnabled == true) && (activity.isCachedFile(cacheItem.key) == true))
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on; an item
                                // left marked PLAYING or STREAMING that the service is not playing
                                // drops to STOPPED.
                                if ((autoDownloadEnabled == true) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isCacheable() == true) && (audioItem.type.isLiveStream() == false))
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if ((found == false) || (isPlayingItem == false))
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING while sound plays, PAUSED
                            // while paused, and no update in any other service state.
                            if ((found == true) && (isPlayingItem == true))
                            {
                                //
                                // This item in the playlist is currently being played
                                //
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying() == true)
                                {
                                    if (activity.audioService.isStreaming() == true)
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (activity.audioService.isPaused() == false)
                                    {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(url, cacheState);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // The play service hasn't been started yet
                    final int count = activity.playlist.size();
                    // Without a bound player service, only downloaded flags and states are
                    // reconciled and no playback state is written.
                    for (int position = 0; (position < count) && (isCancelled() == false); ++position)
                    {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.isTracked(url) == true)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Same download rules as above; the continue statements skip the
                                // modified flag for rows that need no change.
                                if (cacheItem.downloaded == true)
                                {
                                    if ((cacheEnabled == true) && (activity.isCachedFile(cacheItem.key) == true))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloadFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if ((cacheEnabled == true) && (activity.isCachedFile(cacheItem.key) == true))
                                    {
                                        activity.audioCacheService.setDownloadFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean result is read by onPostExecute.
            return (new Boolean(modified));
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean showProgressObj = (Boolean) result;
            // The list is redrawn only for a run that changed something and was not cancelled.
            if ((isCancelled() == false) && (showProgressObj == true) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Hands the loaded playlist to the audio service, keeping the current
    // track when the service is already playing the same playlist.
    //
    private void applyLoadedPlaylist(Playlist pl)
    {
        // Both callers pass the playlist field itself, so the isEqualTo test compares the
        // service's list with the newly loaded one.
        if ((audioService != null) && (pl != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareSwap();
                if (servicePlaylist.isEqualTo(playlist) == false)
                {
                    // A different playlist in the service is left untouched: the method returns
                    // before setPlaylist, so its playback goes on.
                    if (servicePlaylist.isSamePlaylist(pl) == false)
                    {
                        // This playlist isn't what the audio service is already using
                        return;
                    }

                    // The service's current index is kept when it still points at the item being
                    // played; otherwise that item is searched in the new list by identity, then by
                    // uri. Example: the service's index 3 no longer holds its current item X and
                    // the reloaded list has X at 5, so indexOf returns 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // First try to find it by track ID
                            trackIndex = pl.indexOf(audioItem);

                            // If that isn't found, try to find it by file URI
                            if (trackIndex == -1)
                            {
                                trackIndex = pl.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index not valid in pl, including -1, leaves pl's own current index
                    // unchanged.
                    if (pl.isValidIndex(trackIndex) == true)
                    {
                        pl.setCurrentIndex(trackIndex);
                    }
                }
                // pl takes on the service's playback state, which savePosition later stores.
                pl.playbackState = audioService.getState();
            }
            // With no service playlist, or an equal one, the new list is handed over directly.
            audioService.setPlaylist(pl);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns true unless telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * capable.
     */
    private boolean isPhoneCapable()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return (result);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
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
                // Callers pass only the three RingtoneManager types; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(stringId));
    }

    private void setRingtone(final int trackIndex, final int ringtoneType)
    {
        // External storage must be mounted before anything else is checked; otherwise the toast
        // names the ringtone kind.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid index ends in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex) == true)
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream() == true)
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Live streams cannot be set; a ringtone additionally needs a phone, while
                        // notification and alarm sounds do not.
                        if ((isPhoneCapable() == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The work goes to SetRingtoneService with the item, the playlist
                            // folder and the RingtoneManager type; SetRingtoneReceiver is
                            // registered for its RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixdaren.acc.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixdaren.acc.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when none is fully visible;
            // refreshAdapter scrolls back to it.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
            {
                firstPosition = 0;
            }

            // These values go to the activity's own preferences, separate from the shared mode
            // preferences returned by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shared storage for the shuffle and repeat modes, under the keys PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.ixdaren.acc.AudioActivity", MODE_PRIVATE);
        return(prefs);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored name defaults to OFF when absent; Enum.valueOf returns a constant or
            // throws, so the fallback chain below is reached only when getPrefs returns null.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return (repeatMode);
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (shuffleMode);
    }

    /**
     * Applies the mode wherever it lives: the service, the local playlist, the indicator and the
     * stored preference, then shows the message when non-empty; the options menu passes null and
     * gets no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = repeatMode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Reordering happens only when switching to SHUFFLE; switching back to SEQUENTIAL sets the
     * mode without restoring any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when no local playlist exists or
                // hasSameOrder reports a different order, so a list already matching the freshly
                // shuffled local order is not shuffled a second time.
                if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = mode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps the current drawable; other modes restore
     * the shuffle icon and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS tint with primaryColor,
     * OFF with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only for a non-empty key whose cache path, as given by the bound cache service, exists
     * on disk; without the service every key counts as not cached.
     */
    private boolean isCachedFile(String cacheKey)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            if (cacheKey != null)
            {
                if (cacheKey.length() > 0)
                {
                    String fileName = audioCacheService.getCachePath(cacheKey);

                    File file = new File(fileName);
                    if (file.exists())
                    {
                        result = true;
                    }
                }
            }
        }

        return (result);
    }

    /**
     * Means the service holds this playlist, not that it is playing; playback state is checked
     * separately by callers.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = (audioService != null)
                && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));

        return (playingThisPlaylist);
    }

    //
    // Stops the blinking and leaves the current time visible.
    //
    private void showTitle()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeColors(int color)
    {
        // color is the toolbar text color, or -1 to read the primary text color of the
        // toolbar_theme attribute; when that theme cannot be resolved, primaryColor keeps its
        // previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // iconColor is the theme's secondary text color derived from primaryColor, or primaryColor
        // itself when no theme resolves.
        iconColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        // Transport buttons, title and times get primaryColor; the two mode indicators get
        // iconColor, and the indicator update methods retint an active mode afterwards.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null)
        {
            shuffleMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatMode != null)
        {
            repeatMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android 6.0 write-settings access needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this) == false)
            {
                canWriteSettings = false;
            }
        }

        return (canWriteSettings);
    }

    /**
     * First step when write-settings access is missing: it parks the choice and offers to open the
     * system page for this package; onActivityResult with request code 50 resumes the flow.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        //
                        // Open the app's write settings page:
                        //
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixdaren.acc"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Declining or dismissing drops the pending choice.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same OnClickListener serves OK and Cancel, so listeners must branch on which;
     * cancelListener runs only when the dialog is dismissed without a button, such as with back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so later comparisons and the saved
        // state still see the latest text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTimeText(String total)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null uri other than the last failed one; e.g. after stream S failed with
     * code -3, S gives false and any other stream gives true.
     */
    private boolean isNewHtml(String newHtml)
    {
        boolean isNewHtml = (newHtml != null) && (newHtml.equals(lastBadHtml) == false);
        return (isNewHtml);
    }

    /**
     * Plays the row at trackIndex: marks it current locally, hands the playlist to the service and
     * sends PLAY with the index. Nothing is sent when the adapter has no item there or the service
     * is not connected, though the local index still moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // titleView is cleared so setTrackTitle finds it afresh on the next update.
                titleView = null;
                // If the binding was lost, the play intent itself is used to bind again; otherwise
                // the controls are redrawn at once.
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    bindPlayerState();
                }
            }
        }
    }

    private static String sendAnalyticsEvent()
    {
        String event = ("Audio".toLowerCase() + "_event");
        return (event);
    }

    /**
     * Requests a rebuild from the four resource arrays: a playlist built with only this screen's
     * id, source, modes and owner class is placed with the manager first, the resource ids and
     * file name go in the intent, and SAVE_AFTER_EXPANDING asks for the result to be written. A
     * PLAYLIST_EXPANDED or expansion ERROR broadcast ends the spinner started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixdaren.acc.Audio448269.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio448269_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio448269/playlist_874003_739462_448269";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();

        Audio448269_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448269_track_files);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448269_track_titles);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448269_track_descriptions);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448269_track_types);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", "Audio448269_playlist.json");
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list, restarts the cache sync, restores the saved scroll
     * row and then runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio448269);
            recyclerView.setAdapter(adapter);
        }
        else if (adapter != null)
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio448269.this;
        cacheSyncTask.execute();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the row stored by savePosition, 0 when none was saved.
            int savedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            boolean atSamePlaylist = false;
            // Autoplay does not interrupt a playing service: it starts only when the service is
            // stopped, or paused on another playlist. Example: autoPlayTrack 2 with the service
            // paused on a different playlist plays track 2, while a playing service drops the
            // request; a track request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                atSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (atSamePlaylist == false)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending == true)
            {
                atSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) && (atSamePlaylist == false)))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending the method ends before clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }
}
