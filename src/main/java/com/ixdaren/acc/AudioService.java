/*
 * A started and bound service that owns one MediaPlayer and the current Playlist. Commands arrive
 * as intents in onStartCommand. play builds a new player for each track, picks an asset, a cached
 * local copy or the remote URL, and prepares it asynchronously; onPrepared starts the sound, while
 * onCompletion and onError move on, retry or fail. Every state change goes through setState, which
 * mirrors it into the playlist, broadcasts it and turns the foreground notification on or off. A
 * static instance lets playlist loaders hand over a playlist, posted to the service's thread, to
 * fulfil a pending download-and-play request.
 */
package com.ixdaren.acc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of one playlist with a MediaPlayer. The screens bind to it, hand it their
 * playlist and send it PLAY, PAUSE, STOP, PREVIOUS and NEXT commands; it reports back with local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped has no player, Preparing waits for onPrepared, and Playing and Paused have a
     * prepared player, which is what isPrepared checks.
     */
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX    = "com.ixdaren.acc.audio.action.";
    private static final String BROADCAST_PREFIX = "com.ixdaren.acc.broadcast.";
    private static final String EXTRA_PREFIX     = "com.ixdaren.acc.extra.";
    // The cache file every screen makes active in AudioCacheService.
    private static final String CACHE_FILENAME   = "audio_cache.dat";
    private static final String CHANNEL_ID       = "audio_playback";
    /**
     * Every startForeground call uses this id, so each one updates the single notification instead
     * of adding another.
     */
    private static final int    NOTIFICATION_ID  = 1;
    // A live stream that fails is started again this many times before ERROR is sent.
    private static final int    MAX_RETRIES      = 3;

    /**
     * The running instance, so the playlist managers' static calls can reach it.
     */
    private static volatile AudioService instance;

    /**
     * Stream-retry counter; the screens reset it to 0 before each command.
     */
    public int retryCount;

    /**
     * Set only through setPlaylist; it stays null until a screen or handOver supplies one, which
     * is why most commands check it first.
     */
    private Playlist              playlist;
    private AudioItem             currentItem;
    /**
     * play is the only place that creates a player and releasePlayer the only place that clears
     * it, so a null value means no track is loaded.
     */
    private MediaPlayer           mediaPlayer;
    private PlaybackState         state = PlaybackState.Stopped;
    /**
     * Created in onCreate on the main thread, so runnables posted by handOver run on the same
     * thread as onStartCommand.
     */
    private Handler               handler;
    private LocalBroadcastManager broadcaster;

    // A download-and-play request waiting for its playlist to be loaded
    private boolean autoPlay;
    /**
     * The awaited playlist id and the track to start at; a negative track becomes 0 when played.
     */
    private String  autoPlayPlaylistId;
    private int     autoPlayTrack;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; creating the same id again on a
        // later onCreate does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // Published last, after handler exists, because handOver posts through service.handler.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared only while it still refers to this object, so a reference to another instance is
        // left alone.
        if (instance == this)
            instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // -1 when no index is sent; every path that plays turns a negative index into 0.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // e.g. with playlist "A" loaded, a request for "B" loads B first and plays it when it
            // arrives, while a request for "A", or one with no id, plays from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Download and play: the playlist is loaded first, then onPlaylistLoaded plays it.
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayTrack = index;
                PendingIntent loadIntent =
                    intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent the request stays pending until any loader hands over a
                // playlist with the awaited id.
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // A cancelled load intent drops the pending request, so nothing plays.
                        autoPlay = false;
                    }
                }
            }
            else if (state == PlaybackState.Paused && playlist != null &&
                    AudioItem.areSame(playlist.getItem(index), currentItem))
            {
                // Resumes only when the requested index holds the paused item; e.g. PLAY on the
                // paused track continues from its position, while PLAY on another index starts
                // that track from the beginning.
                resume();
            }
            else
            {
                play(index < 0 ? 0 : index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getPreviousAction().equals(action))
        {
            if (playlist != null)
            {
                // The index from before the move lets playMoved tell whether previous moved at
                // all.
                int index = playlist.getCurrentIndex();
                playlist.previous();
                playMoved(index);
            }
        }
        else if (getNextAction().equals(action))
        {
            if (playlist != null)
            {
                int index = playlist.getCurrentIndex();
                // As with PREVIOUS, playMoved compares the new index with the saved one.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playMoved(index);
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service to resume
        // playback.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread with a freshly loaded playlist.
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        handOver(expandedPlaylist);
    }

    // Gives the playlist to a running instance whose download-and-play request waits for its id.
    private static void handOver(final Playlist newPlaylist)
    {
        // Read once, so the posted runnable works on one instance even if the field changes
        // meanwhile.
        final AudioService service = instance;
        if (service != null && newPlaylist != null)
        {
            // Posting moves the handover from the loader's worker thread onto the service's
            // thread, so the pending-request fields and the player are touched on one thread only.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A playlist whose id differs from the awaited one, or one that arrives with
                    // no request pending, changes nothing; e.g. while "B" is awaited, a loaded "A"
                    // is ignored.
                    if (service.autoPlay && newPlaylist.id != null &&
                            newPlaylist.id.equals(service.autoPlayPlaylistId))
                    {
                        // Clearing the flag first means a later handover with the same id, such as
                        // the expanded playlist, does not restart playback.
                        service.autoPlay = false;
                        service.setPlaylist(newPlaylist);
                        service.play(service.autoPlayTrack < 0 ? 0 : service.autoPlayTrack);
                    }
                }
            });
        }
    }

    private void play(int index)
    {
        // The previous player is released first, so only one player exists and the old one fires
        // no more callbacks.
        releasePlayer();
        // A missing playlist or invalid index ends in Stopped without an ERROR broadcast.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                // e.g. folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or empty
                // folder uses the uri as it is.
                String path = playlist.folder == null || playlist.folder.length() == 0 ?
                    currentItem.uri : playlist.folder + "/" + currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, since the player keeps
                // its own reference.
                fd.close();
            }
            else
            {
                // A copy in the cache is played instead of the remote file.
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
                // Only the cache registered under CACHE_FILENAME is consulted; an item not marked
                // downloaded is still streamed from its URL.
                if (cache != null && cache.isCached(currentItem.uri))
                    mediaPlayer.setDataSource(cache.getPath(currentItem.uri));
                else
                    mediaPlayer.setDataSource(currentItem.uri);
            }
        }
        catch (Exception e)
        {
            // Any failure to open the source stops playback and broadcasts ERROR; retries happen
            // only in onError.
            fail();
            return;
        }
        // These broadcasts go out before preparing, so screens can show the new track while it
        // loads.
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError follows later on this service's thread.
        mediaPlayer.prepareAsync();
    }

    private void pause()
    {
        // Ignored in any other state, e.g. while Preparing, so a track that is still loading keeps
        // loading.
        if (state == PlaybackState.Playing)
        {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        // Reached only from the PLAY branch while Paused, so mediaPlayer is the paused, prepared
        // player.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail()
    {
        // Same as stop, but it also tells the screens with an ERROR broadcast and a message.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.track_exception));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // Whoever holds the playlist sees the playback state without asking the service.
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);

        // The notification is up while a track is preparing or playing.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(true);
    }

    private Notification buildNotification()
    {
        // Only reached from setState with a Preparing or Playing state, which needs a playlist, so
        // playlist is not null here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(playlist.title)
            .setContentText(getNowPlayingText())
            .setOngoing(true);
        // Without an owner class name the notification has no tap action.
        if (playlist.ownerClassName != null)
        {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            // Lets the opened screen tell that it was launched from the notification.
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already
            // exists instead of keeping stale ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // The sound starts before Playing is broadcast; retryCount is not reset here.
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        // The finished track's index is kept so playMoved can tell whether advance moved.
        int index = playlist.getCurrentIndex();
        // ONE_TRACK replays the same index without consulting advance.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
        {
            play(index);
        }
        else
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            // If advance left the index unchanged and the repeat mode is not ALL_TRACKS, playback
            // stops.
            if (!playMoved(index))
                stop();
        }
    }

    /**
     * Plays the playlist's current track once previous or advance moved it from index (or wrapped
     * around a one-track list when repeating all); returns false when there was no track to move to.
     */
    private boolean playMoved(int index)
    {
        // e.g. a one-track list: advance leaves index 0; with ALL_TRACKS the track plays again,
        // with OFF this returns false.
        if (playlist.getCurrentIndex() == index && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS)
            return false;
        play(playlist.getCurrentIndex());
        return true;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        // Only live streams are retried: starting from 0, errors one to three replay the track and
        // the fourth calls fail, since the counter is never reset here.
        if (isStreaming() && retryCount < MAX_RETRIES)
        {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else
        {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition()
    {
        // -1 while stopped or preparing, when there is no prepared player to ask.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        // Preparing does not count, because position, duration and seeking need a prepared player.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        // False when no track has been chosen yet; otherwise the track's type decides.
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ?
            currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(int position)
    {
        // Seeks made before preparation finishes are dropped, and no POSITION_CHANGED is sent for
        // them.
        if (isPrepared())
        {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the answer is OFF, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming actions against these same getters, so a sender must build
     * its intent with them.
     */
    public String getPlayAction()
    {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction()
    {
        return ACTION_PREFIX + "NEXT";
    }
}
