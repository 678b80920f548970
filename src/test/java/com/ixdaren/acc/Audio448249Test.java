/*
 * Drives the Audio448249 playlist screen under Robolectric and checks what the user sees against
 * what the shared audio and cache services report. Each test installs ScreenHost, starts or builds
 * the screen and waits for its first row. It then acts through a row, the control bar, the options
 * menu or a row's context menu, settling the looper before it asserts. Tests that need remote
 * tracks first start a local HTTP server and save a three-track playlist that the screen reads
 * when it starts. The static helpers are shared with Audio448250Test, which imports them, so they
 * take the screen or its name instead of using this class's fields.
 */
package com.ixdaren.acc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio448249Test {
    /**
     * The Robolectric application, used for string resources, permission grants and the files
     * directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(), or from the activity controller in the sync test.
     */
    private Audio448249 screen;
    /**
     * Stays null unless a test starts a server; tearDown stops it either way.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Paired with ScreenHost.uninstall in tearDown, so each test runs against its own host.
        ScreenHost.install();
    }

    @After
    public void tearDown() {
        // Runs even when no server was started, because uninstall also tears down the host.
        uninstall(server);
    }

    /**
     * Static so that Audio448250Test's tearDown can share it. A delay of 0 stops the server
     * without waiting for open exchanges.
     */
    static void uninstall(HttpServer server) {
        if (server != null) {
            server.stop(0);
        }
        ScreenHost.uninstall();
    }

    /** The playlist manager's broadcasts, by name, from now on. */
    static List<String> managerBroadcasts(String screen) {
        // The receiver fills this list; callers may clear it between steps to count only later
        // broadcasts.
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "EXPANDED"}) {
            // For "Audio448249" the two actions are
            // "com.ixdaren.acc.Audio448249.PlaylistManager.broadcast.PLAYLIST_LOADED" and the same
            // prefix ending in "PLAYLIST_EXPANDED".
            filter.addAction("com.ixdaren.acc." + screen + ".PlaylistManager.broadcast.PLAYLIST_" + name);
        }
        // An intent matches only if every category it carries is listed in the filter, so
        // broadcasts tagged with the default category are still heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last underscore, so "...PLAYLIST_EXPANDED" is recorded
                // as "EXPANDED" and tests compare short names.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('_') + 1));
            }
        }, filter);
        return heard;
    }

    /** Settles until done holds: downloads and playlist work outlast settle's quiet spell. */
    static void until(BooleanSupplier done) {
        // At most 50 settle rounds, stopping as soon as the condition holds.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            ScreenHost.settle();
        }
        // Checks once more after the loop, so a condition that never comes true fails the test
        // here.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Deletes the cached song's file and returns to the screen: its flag goes. Marked QUEUED, the
     * song is downloaded on the next return (Audio448250Test too).
     */
    static void assertSyncOnReturn(ActivityController<?> controller, String song) {
        AudioCacheService cache = ScreenHost.cacheService;
        // Only the file is removed, so the cache's record still says cached until the screen
        // notices on return.
        assertTrue(new File(cache.getCachePath(song)).delete());

        // A full pause, stop, restart and resume cycle is treated as leaving and returning to the
        // screen.
        controller.pause().stop().restart().resume();
        until(() -> !cache.isCached(song));

        // Marks the song for download without fetching it, so only the next return can bring it
        // in.
        cache.setStatus(song, CacheItem.CacheState.QUEUED);
        controller.pause().stop().restart().resume();
        until(() -> cache.isCached(song));
        // isCached alone is not enough; the file itself must be back on disk.
        assertTrue(new File(cache.getCachePath(song)).exists());
    }

    private void open() {
        screen = ScreenHost.start(Audio448249.class);
        // Rows appear only after the playlist loads and the list lays out, and row(0) is null
        // until then.
        until(() -> row(0) != null);
    }

    /** The screen's saved playlist, as its manager writes it. */
    static void savePlaylist(String screen, String[] uris, String[] titles, String[] types) throws Exception {
        // For "Audio448249" the id is "Audio448249/playlist_874003_739462_448249": substring(5)
        // drops the leading "Audio". The playlist title is "t".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist_874003_739462_" + screen.substring(5), "t");
        // Descriptions are fixed: the first track gets "A song" and the others get empty text. The
        // track-info test reads "A song" back.
        builder.addTracks(uris, titles, new String[] {"A song", "", ""}, types);
        // Saved under "<screen>_playlist.json", the name the refresh tests look for in the files
        // directory.
        new Playlist.PlaylistFile(builder.build()).save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
    }

    /** Two files and a live stream (status page /7.html) on a local server, saved as the playlist. */
    static HttpServer serveRemotePlaylist(String screen) throws Exception {
        // Port 0 lets the system pick a free port; base() reads the real one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets the HTML page. Every other path, including /song.ogg, /live and
            // /other.ogg, gets the bytes "OggS" as audio/ogg.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = (page ? "<html><body>5,1,9,100,4,128,Now on air</body></html>" : "OggS").getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/ogg");
            // The length is known in advance, so it is sent with the headers. Closing the body
            // stream finishes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = base(server);
        // Row positions follow this order: 0 is "Song" (file), 1 is "Radio" (stream), 2 is "Other"
        // (file). Tests address rows by these positions.
        savePlaylist(screen, new String[] {base + "/song.ogg", base + "/live", base + "/other.ogg"},
                new String[] {"Song", "Radio", "Other"}, new String[] {"file", "stream", "file"});
        return server;
    }

    static String base(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static View row(Activity screen, int position) {
        // getChildAt indexes laid-out child views and returns null when there is none. With all
        // three rows on screen, the index equals the playlist position.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Searches the whole decor view, so views outside the content area are found too.
        return text(screen.getWindow().getDecorView(), id);
    }

    static void click(Activity screen, int id) {
        // Settling lets work posted by the click handler run before the caller asserts.
        screen.findViewById(id).performClick();
        ScreenHost.settle();
    }

    static void menu(Activity screen, int id) {
        // The RoboMenuItem carries only the id, which is what onOptionsItemSelected dispatches on.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        ScreenHost.settle();
    }

    static void rowMenu(Activity screen, int group, int position) {
        // Settles after the selection. Tests that must issue two row actions back to back call
        // select directly.
        select(screen, group, position);
        ScreenHost.settle();
    }

    /** Opens the row's context menu and selects its entry of that group. */
    static void select(Activity screen, int group, int position) {
        // A fresh menu is built each call, and the screen fills it for the given position; the
        // cast fails if the screen is not an ItemContextListener.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ItemContextListener) screen).onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry in the matching group is chosen. The group picks the action and the
            // position picks the row; for example, group 6 on row 0 opens track info.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached when the screen offered no entry of that group for the row.
        fail("no entry " + group + " for row " + position);
    }

    static Menu preparedOptions(Activity screen) {
        Menu options = new MenuBuilder(screen);
        // onPrepareOptionsMenu sets the check marks from the current modes, which tests read after
        // a restart.
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
        screen.onPrepareOptionsMenu(options);
        return options;
    }

    static AudioItem playing() {
        // Null until something has been played, which is why tests wait on it.
        return ScreenHost.audioService.getCurrentItem();
    }

    private View row(int position) {
        return row(screen, position);
    }

    private String text(int id) {
        return text(screen, id);
    }

    private void click(int id) {
        click(screen, id);
    }

    private void menu(int id) {
        menu(screen, id);
    }

    private void rowMenu(int group, int position) {
        rowMenu(screen, group, position);
    }

    @Test
    public void opensWithTitleRowsAndControlBar() {
        open();

        assertEquals("Playlist Two", screen.getTitle());
        RecyclerView rows = screen.findViewById(R.id.recycler);
        assertEquals(3, rows.getChildCount());
        assertEquals("Track one", text(row(0), R.id.row_title));
        assertEquals("Track three", text(row(2), R.id.row_title));
        // Nothing is playing yet: the title shows no_track, the total time shows "0:00", play is
        // visible and pause is hidden.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndIsShownAsCurrent() {
        open();

        row(1).performClick();
        ScreenHost.settle();

        assertEquals("Track two", playing().title);
        assertTrue(ScreenHost.audioService.isPlaying());
        assertEquals(ScreenHost.audioService.getNowPlayingText(), text(R.id.track_title));
        // A 10000 ms track shows as "0:10", and the seek bar's maximum equals the duration in
        // milliseconds.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("Playing", text(row(1), R.id.row_state));
        // Only the current row shows its state; the other rows hide it.
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlBarPausesPlaysStepsAndSeeks() {
        open();
        row(0).performClick();
        ScreenHost.settle();

        click(R.id.pause);
        assertTrue(ScreenHost.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(ScreenHost.audioService.isPlaying());
        // From track one, next goes to track two and prev comes back.
        click(R.id.next);
        assertEquals("Track two", playing().title);
        click(R.id.prev);
        assertEquals("Track one", playing().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 5000 ms shows as
        // "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ScreenHost.settle();
        assertEquals(5000, ScreenHost.audioService.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() {
        open();

        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator gives ONE_TRACK; the menu item then switches to
        // ALL_TRACKS and leaves shuffle on.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, ScreenHost.audioService.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ScreenHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenHost.audioService.getRepeatMode());

        // A second open starts a new screen, so the checked items show the modes outlived the
        // first screen.
        open();
        Menu options = preparedOptions(screen);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        open();
        row(0).performClick();
        ScreenHost.settle();

        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to " + ScreenHost.audioService.getNowPlayingText(), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 1 shares that row, named by its title.
        rowMenu(4, 1);
        assertEquals("Listening to Track two", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        // Served before open, so the screen starts with the server playlist.
        server = serveRemotePlaylist("Audio448249");
        String base = base(server);
        // Metadata is keyed by URI. Only artist and year are given, so the album line is expected
        // to be hidden.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();

        rowMenu(6, 0);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Song", text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A song", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void untaggedTrackInfoLeavesThePlaylistTitleAlone() {
        open();

        rowMenu(6, 0);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // Without tags, the dialog title is the playlist title plus the not-found text, while the
        // row keeps its own title.
        assertEquals("Track one " + app.getString(R.string.track_id3_not_found), text(info, R.id.title_text));
        assertEquals("Track one", text(row(0), R.id.row_title));
    }

    @Test
    public void rowBecomesRingtoneNotificationAndAlarmSound() {
        // Granted before the screen starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        open();

        // Groups 1, 2 and 3 on rows 0, 1 and 2 set the ringtone, notification and alarm sounds,
        // and each default is then set.
        rowMenu(1, 0);
        rowMenu(2, 1);
        rowMenu(3, 2);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamCannotBeASound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        server = serveRemotePlaylist("Audio448249");
        open();

        // Group 2 on row 1, the "Radio" stream, is refused with a toast, and the notification
        // default stays unset.
        rowMenu(2, 1);

        assertEquals("A live stream cannot be set as " + app.getString(R.string.notification_sound) + ".",
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoads() {
        open();
        File saved = new File(app.getFilesDir(), "Audio448249_playlist.json");
        // Deleting the file first means its reappearance proves the refresh wrote it.
        assertTrue(saved.delete());

        // Listening starts after open, so only the refresh's broadcasts are counted.
        List<String> heard = managerBroadcasts("Audio448249");
        menu(R.id.refresh);
        until(saved::exists);
        assertEquals(Arrays.asList("EXPANDED"), heard);
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());

        heard.clear();
        // The next start reads the saved file and broadcasts LOADED.
        open();
        assertEquals(Arrays.asList("LOADED"), heard);
        assertEquals("Track three", text(row(2), R.id.row_title));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() {
        open();
        row(0).performClick();
        ScreenHost.settle();

        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(ScreenHost.audioService.isStopped());
        // Stopping brings back the play button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowDownloadsPlaysAndClearsThroughTheCache() throws Exception {
        server = serveRemotePlaylist("Audio448249");
        String song = base(server) + "/song.ogg";
        String other = song.replace("song", "other");
        open();
        AudioCacheService cache = ScreenHost.cacheService;

        // Group 12 downloads row 0 and group 19 clears it. Each is awaited because the cache works
        // outside the settle.
        rowMenu(12, 0);
        until(() -> cache.isCached(song));
        assertTrue(new File(cache.getCachePath(song)).exists());
        rowMenu(19, 0);
        until(() -> !cache.isCached(song));
        assertFalse(new File(cache.getCachePath(song)).exists());

        // Group 11 plays row 0 from its server URI.
        rowMenu(11, 0);
        until(() -> playing() != null);
        assertEquals(song, playing().uri);
        assertTrue(ScreenHost.audioService.isPlaying());
        // Group 16 pauses and group 14 resumes.
        rowMenu(16, 0);
        assertTrue(ScreenHost.audioService.isPaused());
        rowMenu(14, 0);
        assertTrue(ScreenHost.audioService.isPlaying());
        ScreenHost.audioService.seekTo(3000);
        ScreenHost.settle();
        // After a seek to 3000 ms, group 18 brings the position below 3000, and group 17 then
        // stops playback.
        rowMenu(18, 0);
        assertTrue(ScreenHost.audioService.getCurrentPosition() < 3000);
        rowMenu(17, 0);
        assertTrue(ScreenHost.audioService.isStopped());

        // Two selects with no settle in between: the cancel (group 13) follows the download
        // request for row 2 before the looper runs. The cache ends CANCELLED with nothing stored.
        select(screen, 12, 2);
        select(screen, 13, 2);
        until(() -> cache.getCacheItem(other).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(other));
    }

    @Test
    public void syncOnReturnDropsAGoneDownloadAndFetchesAQueuedTrack() throws Exception {
        server = serveRemotePlaylist("Audio448249");
        String song = base(server) + "/song.ogg";
        // Built through Robolectric instead of ScreenHost.start, so the controller is kept to
        // drive the return cycle.
        ActivityController<Audio448249> controller = Robolectric.buildActivity(Audio448249.class).setup();
        screen = controller.get();
        until(() -> row(0) != null);
        AudioCacheService cache = ScreenHost.cacheService;
        // Downloads first, so there is a cached file to delete.
        rowMenu(12, 0);
        until(() -> cache.isCached(song));
        assertSyncOnReturn(controller, song);
    }
}
