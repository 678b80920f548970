/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the shared playlist from string-array resources, and SAVE writes the shared
 * playlist to a file. The loaded or expanded playlist is kept in the static sharedPlaylist, so
 * EXPAND and SAVE only have input once a LOAD, an earlier EXPAND or setSharedPlaylist has filled
 * it. Each step records a PlaylistStatus both in a field and in private SharedPreferences, which
 * the static status helpers read back from any context, and reports its outcome as a local
 * broadcast. A CANCEL intent is acted on at once in onStartCommand on the main thread while the
 * worker may still be busy.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdaren.acc.Playlist.PlaylistBuilder;
import com.ixdaren.acc.Playlist.PlaylistFile;
import com.ixdaren.acc.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448250_PlaylistManager extends IntentService {

    /**
     * Class-level, so it outlives a single service instance within the process; it is both the
     * input of EXPAND and SAVE and the result of LOAD and EXPAND.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread; the same holds for loader, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent PlaylistFile, used for a load or a save; onDestroy and CANCEL mark it
     * cancelled through its state field.
     */
    private volatile PlaylistFile loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset, so once set every later LOAD or EXPAND handled
     * by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio448250_PlaylistManager() {
        super("Audio448250_PlaylistManager");
    }

    /**
     * Returns the common prefix of the LOAD, EXPAND, SAVE and CANCEL action strings and of the
     * broadcast actions used below.
     */
    public static String getActionPrefix() {
        return "com.ixdaren.acc.Audio448250.PlaylistManager.";
    }

    /**
     * Reads the last status persisted by setStatus, so callers can ask without a running service;
     * it returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.ixdaren.acc.Audio448250.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading because an expand can end in a save, and it counts as saving for
     * the same reason in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context activityContext, String fn) {
        Intent intentLoadPlaylist;
        intentLoadPlaylist = new Intent(
                "com.ixdaren.acc.Audio448250.PlaylistManager.action.LOAD",
                null, activityContext, Audio448250_PlaylistManager.class);
        intentLoadPlaylist.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", fn);
        // A max age of 0 makes loadPlaylist skip its age test, so the file is accepted however old
        // it is; without this extra the handler falls back to 86400000 ms.
        intentLoadPlaylist.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intentLoadPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler and helper below sends its result through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(Audio448250_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so leaving the service does not cancel a write
        // that is under way; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = FileState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still inside a LOAD or EXPAND; the LOAD and EXPAND paths check these flags
     * afterwards to choose a cancelled status.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.ixdaren.acc.Audio448250.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixdaren.acc.Audio448250.PlaylistManager.action.LOAD".equals(action)) {
                // BEGIN LOAD
                setStatus(PlaylistStatus.LOADING);
                final String fn = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day; createLoadIntent passes 0 to turn the age
                // test off.
                final long maxAge = intent.getLongExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fn != null && !"".equals(fn)) {
                    final Playlist playlist;
                    playlist = loadPlaylist(fn, maxAge);
                    // Any of the three cancel marks wins over a result, so a playlist loaded just
                    // before CANCEL arrived is dropped and not published.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fn, null);
                    } else if (playlist != null) {
                        // BEGIN POST-LOAD PROCESSING
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver that calls
                            // getSharedPlaylist sees the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", fn);
                            broadcastIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // END POST-LOAD PROCESSING
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the file came back failed without
                        // throwing.
                        broadcastIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", fn);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends here; broadcastError then adds no filename
                    // extra when fn is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                }
                // END LOAD
            } else if ("com.ixdaren.acc.Audio448250.PlaylistManager.action.EXPAND".equals(action)) {
                // BEGIN EXPAND
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the rest of the expand works on one playlist even if
                // sharedPlaylist is replaced meanwhile.
                final Playlist template = sharedPlaylist;
                if (template != null) {
                    final String playlistId = template.id;
                    // Each of the four ids must name a string array resource, because
                    // getStringArray is called on all of them; 0 is only the fallback when an
                    // extra is absent.
                    final int filesResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fn = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename other than an empty string; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(fn))
                            && intent.getBooleanExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    final Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        playlist = null;
                        return;
                    } else if (template != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before any work so that onDestroy or a CANCEL
                            // can reach the builder while tracks are being added.
                            expander = new PlaylistBuilder(template.id, template.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                final PlaylistBuilder builder = expander;
                                // The expanded playlist keeps the template's id, title, source,
                                // kind, folder and flags; only the tracks come from the resources.
                                builder.source = template.source;
                                builder.kind = template.kind;
                                builder.folder = template.folder;
                                builder.flags = template.flags;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after building, so a cancel that arrived during addTracks or build
                    // is reported even when a playlist was produced; playlistId was taken
                    // beforehand so the error names the template.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // BEGIN POST-EXPAND PROCESSING
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before sharedPlaylist is replaced and the broadcast
                        // is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this worker thread after the EXPANDED broadcast, moving
                        // the status to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fn);
                        }
                        // END POST-EXPAND PROCESSING
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // END EXPAND
            } else if ("com.ixdaren.acc.Audio448250.PlaylistManager.action.SAVE".equals(action)) {
                // BEGIN SAVE
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this point; a null playlist or a missing
                // filename reaches the ERROR_SAVING path in savePlaylist.
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME"));
                // END SAVE
            } else if ("com.ixdaren.acc.Audio448250.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
     * the age test; every other path returns null and leaves a status for the caller to report.
     */
    private Playlist loadPlaylist(String fn, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistFile();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against when the request started
                // rather than when reading finished.
                final long now = System.currentTimeMillis();
                loader.load(Audio448250_PlaylistManager.this, fn);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Example with the one-day default: a timestamp an hour old gives age 3600000,
                    // below 86400000, so the playlist is FRESH; a timestamp in the future gives a
                    // negative age and counts as STALE.
                    if (maxAge > 0
                            && (age < 0
                            || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // the cancel flags, so it can be told of a load whose broadcast is then
                        // replaced by an error.
                        playlist = loader.toPlaylist(Audio448250_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a playlist and a non-empty filename; any other input, or an IOException
     * from the write, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fn) {
        if (playlist != null
                && fn != null
                && !"".equals(fn)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader means onDestroy now sees the save's file object, which it leaves
            // uncancelled while the status is SAVING.
            loader = new PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio448250_PlaylistManager.this, fn);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", fn);
                broadcastManager.sendBroadcast(intent);
                // Returning here is what keeps a successful save from reaching the error lines
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fn, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it, so
        // setStatus must run before either is sent.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.ixdaren.acc.Audio448250.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value; it runs on the worker thread in most calls.
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR action for all failures and cancellations; receivers tell them apart by the
     * STATUS extra, and the filename and id extras appear only when non-null.
     */
    private void broadcastError(String fn, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixdaren.acc.Audio448250.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS", status.name());
        if (fn != null) {
            intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", fn);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
