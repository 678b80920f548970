/*
 * Tests AudioService playback under Robolectric, where ShadowMediaPlayer supplies the media info
 * for each source. Each test sets a playlist and sends play, pause, next or previous intents
 * straight to onStartCommand, idling the main looper after each. It then checks the state, the
 * current item and the local broadcasts the service sent. Track ends come from advancing the
 * looper clock. The last test covers a play request for a playlist that is loaded afterwards.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Loopback port 1. The media info provider in setUp returns no info for this URL, which makes
     * its playback fail.
     */
    private static final String BAD = "http://127.0.0.1:1/bad.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcast in
     * arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp()
    {
        // Every source plays for one second, except BAD, which has no media info.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
            source.equals(DataSource.toDataSource(BAD)) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction("com.ixdaren.acc.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started, so commands arrive only through send or direct onStartCommand
        // calls.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private Playlist remotePlaylist(String id, String... uris)
    {
        // Builds a playlist whose titles and descriptions are the URIs themselves, all of type
        // file.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Remote");
        return builder.addTracks(uris, uris, uris, types).build();
    }

    private void send(String action, int index)
    {
        // An explicit intent for AudioService carrying the track index; -1 is passed where the
        // action does not use the index. Idling afterwards runs the posted work, so the state and
        // broadcasts are settled.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String name, String extra)
    {
        // Returns the given extra from the latest broadcast with that action, or null if none
        // arrived.
        String value = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("com.ixdaren.acc.broadcast." + name))
                value = intent.getStringExtra("com.ixdaren.acc.extra." + extra);
        return value;
    }

    private String current()
    {
        return service.getCurrentItem().uri;
    }

    @Test
    public void playsAnAssetTrack()
    {
        // Uses Audio448241's resource arrays. Index 1 is expected to be titled Track two and to
        // put the service in the foreground with a notification.
        service.setPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app,
            R.array.Audio448241_track_files, R.array.Audio448241_track_titles,
            R.array.Audio448241_track_descriptions, R.array.Audio448241_track_types).build());
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Track two", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Track two", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesAndResumes()
    {
        service.setPlaylist(remotePlaylist("p", "http://127.0.0.1/a.mp3"));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));

        // Clearing the broadcasts makes only those from the second play count. A resume must send
        // STATE_CHANGED Playing but no TRACK_CHANGED.
        broadcasts.clear();
        send(service.getPlayAction(), 0);
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        // Resumed, not started again
        assertEquals(0, broadcasts.stream().filter(i -> i.getAction().endsWith("TRACK_CHANGED")).count());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = remotePlaylist("p", "http://127.0.0.1/0", "http://127.0.0.1/1", "http://127.0.0.1/2");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);

        // Previous on the first track stays on track 0 under the default mode, and next then moves
        // to track 1.
        send(service.getPreviousAction(), -1);
        assertEquals("http://127.0.0.1/0", current());
        send(service.getNextAction(), -1);
        assertEquals("http://127.0.0.1/1", current());

        // ONE_TRACK does not block a manual next: track 1 goes to 2, and a second next on the last
        // track stays on 2 rather than wrapping.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals("http://127.0.0.1/2", current());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("http://127.0.0.1/0", current());
        send(service.getPreviousAction(), -1);
        assertEquals("http://127.0.0.1/2", current());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode()
    {
        service.setPlaylist(remotePlaylist("p", "http://127.0.0.1/0", "http://127.0.0.1/1"));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Each track lasts 1000 ms. Playing index 1 under ONE_TRACK and advancing 1500 ms passes
        // one track end and stays on track 1, still playing.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("http://127.0.0.1/1", current());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // Under ALL_TRACKS, the next end 1000 ms later wraps to track 0. Under OFF, the end of
        // track 0 moves to track 1, and the end of track 1 stops playback.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("http://127.0.0.1/0", current());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("http://127.0.0.1/1", current());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void aFailingSourceGivesError()
    {
        service.setPlaylist(remotePlaylist("p", BAD));
        // A source without media info must broadcast the track_exception message and leave the
        // service Stopped.
        send(service.getPlayAction(), 0);

        assertEquals(app.getString(R.string.track_exception), last("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylist()
    {
        // The current playlist is other. The request names wanted and carries a PendingIntent to
        // Audio448241_PlaylistManager, which the service starts instead of playing.
        service.setPlaylist(remotePlaylist("other", "http://127.0.0.1/x"));
        Intent load = new Intent("load", null, app, Audio448241_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", 1);
        intent.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", "wanted");
        intent.putExtra("com.ixdaren.acc.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        service.onStartCommand(intent, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // Passing a playlist with the wanted id to the static callback makes the service switch to
        // it and play the requested index 1.
        AudioService.onPlaylistLoaded(remotePlaylist("wanted", "http://127.0.0.1/0", "http://127.0.0.1/1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("wanted", service.getPlaylist().id);
        assertEquals("http://127.0.0.1/1", current());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
