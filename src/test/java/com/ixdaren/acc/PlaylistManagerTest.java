/*
 * Drives the playlist manager's LOAD, SAVE, EXPAND and CANCEL jobs on the test thread. Each test
 * checks three things: the local broadcasts a job sends, the status read back through readStatus,
 * and the static current playlist. setUp clears that static playlist and registers one receiver
 * for every broadcast action under the manager's prefix, so tests see names in the order they were
 * sent. Jobs are intents whose action and extras are built from the PREFIX and EXTRA strings, and
 * run calls onHandleIntent directly. The last two tests use the playlist builder alone, against a
 * local HTTP server and against an address it cannot fetch.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The manager jobs, run through Audio448241_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action." and a name. Broadcasts are this prefix plus
     * "broadcast." and a name, which run strips back off.
     */
    private static final String PREFIX = "com.ixdaren.acc.Audio448241.PlaylistManager.";
    /**
     * Extras use this one prefix for every manager class; expand builds a per-screen action but
     * keeps these extra names.
     */
    private static final String EXTRA = "com.ixdaren.acc.PlaylistManager.extra.";
    /**
     * Lives in the app's private files directory; saveFile, the SAVE job and the unreadable-file
     * test all write this name.
     */
    private static final String FILE = "Audio448241_playlist.json";

    private Application app;
    private Audio448241_PlaylistManager manager;
    /**
     * Holds every broadcast of the test in arrival order, so index 0 belongs to the first job run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and would otherwise carry over from an earlier test in
        // the same sandbox.
        Audio448241_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create runs onCreate only; run calls onHandleIntent itself, so no worker thread takes
        // part.
        manager = Robolectric.buildService(Audio448241_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        Audio448241_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent job(String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Runs the job on the test thread and returns the broadcast names it sent. */
    private List<String> run(Intent intent) {
        // The job is complete when this returns. LocalBroadcastManager delivers through the main
        // looper, so the broadcasts reach the receiver only on idle.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilt from every broadcast since setUp, not just this job's. A second run in one test
        // therefore repeats the first run's names.
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Drops the prefix and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            names.add(b.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return names;
    }

    /** A playlist as the screen builds it from its track arrays. */
    private Playlist screenPlaylist() {
        // Builds the three tracks from the four parallel resource arrays, with the id the manager
        // broadcasts back on LOAD.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio448241";
        return builder.fromResources(app, R.array.Audio448241_track_files, R.array.Audio448241_track_titles,
                R.array.Audio448241_track_descriptions, R.array.Audio448241_track_types).build();
    }

    private void saveFile(Playlist playlist) throws Exception {
        new Playlist.PlaylistFile(playlist).save(app, FILE);
    }

    @Test
    public void loadFreshFileBringsInTheSavedPlaylist() throws Exception {
        // Written just before LOAD with no MAX_AGE extra, so the file counts as FRESH.
        saveFile(screenPlaylist());
        assertEquals(List.of("PLAYLIST_LOADED"), run(job("LOAD", FILE)));
        assertEquals("Audio448241", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio448241_PlaylistManager.readStatus(app));
        Playlist loaded = Audio448241_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("audio/two.ogg", loaded.getUri(1));
        // LOAD keeps the third item as the PLAYLIST entry it was saved as. Only EXPAND replaces it
        // with an ASSET track, as expandReadsTheM3uAssetThenSaves checks.
        assertEquals(TrackType.PLAYLIST, loaded.getItem(2).type);
        assertEquals("Track two", loaded.getItem(1).title);
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws Exception {
        saveFile(screenPlaylist());
        // Waits 5 ms so the file's age is above the 1 ms limit; without it the age could be 0 or 1
        // ms and still count as fresh.
        Thread.sleep(5);
        Intent load = job("LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(load));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio448241_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadMissingFileIsNotFound() {
        // Nothing was written in this test, so LOAD finds no file. It records NOT_FOUND and still
        // clears the loading flag.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audio448241_PlaylistManager.buildLoadIntent(app, FILE)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio448241_PlaylistManager.readStatus(app));
        assertFalse(Audio448241_PlaylistManager.isLoading(app));
    }

    @Test
    public void loadUnreadableFileIsAnError() throws Exception {
        // The file exists but is not JSON, which gives ERROR_LOADING rather than NOT_FOUND.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).write("not json".getBytes());

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(Audio448241_PlaylistManager.buildLoadIntent(app, FILE)));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** A screen's playlist shell, before its first EXPAND. */
    private Playlist shell() {
        // A shell has only the id and the AUTOMATIC source; EXPAND fills in its tracks and keeps
        // both of these, as the expand test checks.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = "Audio448241";
        shell.source = Playlist.PlaylistSource.AUTOMATIC;
        return shell.build();
    }

    /** The screen's EXPAND, as its refresh sends it. */
    private Intent expand(String screen) {
        // The action names the screen, so the same helper drives other managers' EXPAND; the
        // extras keep the shared prefix.
        Intent expand = new Intent("com.ixdaren.acc." + screen + ".PlaylistManager.action.EXPAND");
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448241_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448241_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448241_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448241_track_types);
        // This flag makes EXPAND save afterwards, which adds PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED and leaves the file on disk.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void expandReadsTheM3uAssetThenSaves() throws Exception {
        // Guards the premise: if the arrays held nothing expandable, the assertions below would
        // test no expansion.
        assertTrue(Playlist.isExpandable(app, R.array.Audio448241_track_types, R.array.Audio448241_track_files));
        Audio448241_PlaylistManager.setCurrentPlaylist(shell());

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("Audio448241")));
        Playlist expanded = Audio448241_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio448241", expanded.id);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, expanded.source);
        assertEquals(3, expanded.size());
        assertEquals("audio/three.ogg", expanded.getUri(2));
        assertEquals("Track three", expanded.getItem(2).title);
        assertEquals(TrackType.ASSET, expanded.getItem(2).type);
        assertEquals(PlaylistStatus.SAVED, Audio448241_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAWaitingPlayer() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the player can
        // prepare these URIs without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Asks for track 2 of playlist Audio448241 while the service has no playlist; the expand
        // that follows must supply it.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.ixdaren.acc.extra.TRACK_INDEX", 2);
        play.putExtra("com.ixdaren.acc.extra.PLAYLIST_ID", "Audio448241");
        // Audio448250 stores its playlist through setSharedPlaylist and Audio448265 through
        // setCurrentPlaylist. Each runnable seeds a shell and runs that manager's EXPAND, and both
        // must reach the waiting player.
        Runnable[] expands = {
            () -> {
                Audio448250_PlaylistManager.setSharedPlaylist(shell());
                Robolectric.buildService(Audio448250_PlaylistManager.class).create().get().onHandleIntent(expand("Audio448250"));
            },
            () -> {
                Audio448265_PlaylistManager.setCurrentPlaylist(shell());
                Robolectric.buildService(Audio448265_PlaylistManager.class).create().get().onHandleIntent(expand("Audio448265"));
            }};
        for (Runnable expand : expands) {
            // Cleared each round so the second manager cannot pass on the playlist the first one
            // handed over.
            service.setPlaylist(null);
            service.onStartCommand(play, 0, 1);
            expand.run();
            // Delivers whatever the expand posted to the main thread before the player is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(3, service.getPlaylist().size());
            // Index 2 of the expanded list is audio/three.ogg, so the pending request's index was
            // applied to the new list.
            assertEquals("audio/three.ogg", service.getCurrentItem().uri);
        }
        // These statics outlive the test, so they are cleared here as well as in tearDown.
        service.onDestroy();
        Audio448250_PlaylistManager.setSharedPlaylist(null);
        Audio448265_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Audio448241_PlaylistManager.setCurrentPlaylist(screenPlaylist());

        assertEquals(List.of("PLAYLIST_SAVED"), run(job("SAVE", FILE)));
        // The SAVED broadcast echoes the FILENAME extra of the job.
        assertEquals(FILE, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio448241_PlaylistManager.readStatus(app));
        // Reads the file back through PlaylistFile, apart from the manager's static state.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals("audio/one.ogg", file.toPlaylist(app).getUri(0));
    }

    @Test
    public void cancelMakesTheNextLoadAndExpandReportCancelled() throws Exception {
        saveFile(screenPlaylist());
        // CANCEL goes through onStartCommand rather than run. Its effect reaches both the LOAD and
        // the EXPAND that follow.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        assertEquals(List.of("ERROR"), run(Audio448241_PlaylistManager.buildLoadIntent(app, FILE)));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio448241_PlaylistManager.getCurrentPlaylist());

        Audio448241_PlaylistManager.setCurrentPlaylist(shell());
        // Cumulative list: the first "ERROR" is the LOAD's, and the EXPAND adds one more.
        assertEquals(List.of("ERROR", "ERROR"), run(expand("Audio448241")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio448241_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelMakesTheNextExpandReportCancelledIn448269() {
        Audio448269_PlaylistManager manager69 = Robolectric.buildService(Audio448269_PlaylistManager.class).create().get();
        Audio448269_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        // Same check for Audio448269, which reads its status through getStatus rather than
        // readStatus.
        manager69.onStartCommand(new Intent(Audio448269_PlaylistManager.ACTION_CANCEL), 0, 1);

        manager69.onHandleIntent(new Intent(Audio448269_PlaylistManager.ACTION_EXPAND));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio448269_PlaylistManager.getStatus(app));
        Audio448269_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void plsFromServerGivesFileAndStreamTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Entry 1 has Length1=30 and Title1=A, and the test expects a FILE titled "A". Entry 2 has
        // Length2=-1 and no title, and the test expects a STREAM titled "live", the last path
        // segment of its URL.
        byte[] pls = ("[playlist]\nFile1=http://127.0.0.1/a.mp3\nTitle1=A\nLength1=30\n"
                + "File2=http://127.0.0.1/live\nLength2=-1\nNumberOfEntries=2\n").getBytes();
        server.createContext("/list.pls", exchange -> {
            exchange.sendResponseHeaders(200, pls.length);
            exchange.getResponseBody().write(pls);
            // Closing the exchange ends the response, since the body stream is not closed by a
            // try-with-resources here.
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.pls";
            Playlist p = new Playlist.PlaylistBuilder("id", "title")
                    .addTracks(new String[] {url}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"}).build();
            assertEquals(2, p.size());
            assertEquals("A", p.getItem(0).title);
            assertEquals(TrackType.FILE, p.getItem(0).type);
            assertEquals("live", p.getItem(1).title);
            assertEquals(TrackType.STREAM, p.getItem(1).type);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableListFailsTheBuild() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // The list at loopback port 1 cannot be fetched, and build then returns null rather than a
        // partial playlist.
        builder.addTracks(new String[] {"http://127.0.0.1:1/x.m3u"}, new String[] {"t"}, new String[] {"d"}, new String[] {"playlist"});
        assertNull(builder.build());
    }
}
