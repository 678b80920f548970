/*
 * An IntentService that loads, expands and saves playlists on its worker thread in response to
 * LOAD, EXPAND and SAVE intents, and reports each outcome through in-process local broadcasts.
 * Each step writes a status name to private SharedPreferences, and the static readStatus and is*
 * helpers read it back from any other context. The static currentPlaylist links the actions: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE act on it, so one of those or
 * setCurrentPlaylist must run first. CANCEL is handled in onStartCommand on the main thread, which
 * flags and cancels whatever loader or expander is in flight.
 */
package com.ixdaren.acc;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio448241_PlaylistManager extends IntentService
{

    /**
     * Set in onCreate. Every broadcast sent here goes through it, so the broadcasts never leave
     * the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file operation of the current load or save, so onStartCommand and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * In-memory copy of the last value passed to updateStatus. Error and not-loaded broadcasts
     * send it, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio448241_PlaylistManager()
    {
        super("Audio448241_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Action and broadcast names start with this prefix; extra keys use
        // com.ixdaren.acc.PlaylistManager.extra. instead.
        return "com.ixdaren.acc.Audio448241.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * for a positive limit. An intent without this extra gets 86400000 ms (24 hours) instead.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixdaren.acc.Audio448241.PlaylistManager.action.LOAD", null, context, Audio448241_PlaylistManager.class);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as busy in both isLoading and isSaving.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on a cancelled or failed load, a stale file, a missing file or an I/O error. Of
     * these, only the cancelled and failed cases leave the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from the start of the load.
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                // exceeds the limit and the result is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        result = null;
                        updateStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistLoader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Static so other components can query progress through any ContextWrapper. Returns UNKNOWN
     * until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.ixdaren.acc.Audio448241.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist list)
    {
        currentPlaylist = list;
    }

    /**
     * A null playlist or a null or empty path fails at once with ERROR_SAVING and an error
     * broadcast. A successful save ends in SAVED and a PLAYLIST_SAVED broadcast that carries the
     * path.
     */
    private void savePlaylist(Playlist playlist, String filepath)
    {
        if (playlist == null || filepath == null || "".equals(filepath))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The save reuses playlistLoader. While the status is SAVING, onDestroy leaves it alone,
        // so a save is not cut short.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, filepath);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", filepath);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another context sees the new value as soon
     * as this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ixdaren.acc.Audio448241.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call updateStatus first. Receivers then tell
     * error kinds apart by STATUS rather than by action.
     */
    private void broadcastError(String filepath, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS", status.name());
        if (filepath != null)
            broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", filepath);
        if (playlistId != null)
            broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Pending or running loads and expansions are cancelled when the service is destroyed, but
        // a file operation is not while the status is SAVING.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.ixdaren.acc.Audio448241.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);
                String filepath = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME");
                // Without the extra, files older than one day are rejected. buildLoadIntent sends
                // 0, which means no limit.
                long maxAgeMillisecs = intent.getLongExtra("com.ixdaren.acc.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filepath == null || "".equals(filepath))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns and wins even when a playlist
                // was loaded. That playlist is then dropped and currentPlaylist is kept.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new list.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", filepath);
                        broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
                // LOADING when the loader reported failure without throwing.
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME", filepath);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if ("com.ixdaren.acc.Audio448241.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on an existing currentPlaylist. Without one it ends in
                // ERROR_EXPANDING with an error broadcast that carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String id = playlist.id;
                    Playlist newPlaylist = null;
                    int filesResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.ixdaren.acc.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filepath = intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test. If saving was asked for,
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filepath) && intent.getBooleanExtra("com.ixdaren.acc.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // The builder gets the old playlist's id and title, and source,
                                // kind, folder and flags are copied below. The new tracks come
                                // from four parallel string-array resources named by the intent
                                // extras.
                                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (playlistExpander != null)
                                {
                                    String files[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String types[] = res.getStringArray(trackTypeResId);
                                    playlistExpander.source = playlist.source;
                                    playlistExpander.kind = playlist.kind;
                                    playlistExpander.folder = playlist.folder;
                                    playlistExpander.flags = playlist.flags;
                                    newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    // The builder's cancel flag, which onStartCommand or onDestroy may set, is
                    // checked only after build returns.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (newPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new list first. Then currentPlaylist is replaced
                        // and PLAYLIST_EXPANDED is broadcast with the same id the builder was
                        // given.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.ixdaren.acc.Audio448241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra("com.ixdaren.acc.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filepath);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    return;
                }
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                if ("com.ixdaren.acc.Audio448241.PlaylistManager.action.SAVE".equals(action))
                {
                    // Saves whatever currentPlaylist holds at the time. If it is null,
                    // savePlaylist ends in ERROR_SAVING.
                    updateStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdaren.acc.PlaylistManager.extra.FILENAME"));
                    return;
                }
                // cancelling is handled in onStartCommand
                if ("com.ixdaren.acc.Audio448241.PlaylistManager.action.CANCEL".equals(action));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if ("com.ixdaren.acc.Audio448241.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // Setting state to CANCELLED directly is what makes isCancelled true. loadPlaylist
                // and onHandleIntent check isCancelled after load returns.
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
