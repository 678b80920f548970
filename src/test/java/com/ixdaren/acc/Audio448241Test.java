/*
 * Robolectric tests that drive one playlist screen through ScreenHost the way a user would:
 * tapping rows, transport buttons, option entries and row context entries. They then check view
 * texts, the shared AudioService and AudioCacheService, toasts, dialogs and started intents. Each
 * test sets up what it needs, such as a local HTTP server for remote tracks, a saved playlist, a
 * permission or an app-op mode, before starting the screen. setUp installs the host and tearDown
 * removes it and stops the server, so no test sees another's services. The protected constructor
 * lets a subclass rerun every test against another screen built the same way.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio448241Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen class, its simple name (used to name its saved playlist files) and the string
     * resource its title must show.
     */
    private final Class<? extends Activity> type;
    private final String name;
    private final int titleRes;
    private Activity screen;
    private HttpServer server;
    private String base;
    /**
     * Body served for /7.html: a status line the live-stream info parses into online status and
     * song title; a test swaps in a bad page.
     */
    private String page = "<html><body>5,1,9,50,4,128,Song</body></html>";
    /**
     * Counts status page requests, so a test can tell whether the screen fetched the page again.
     */
    private int pageHits;

    public Audio448241Test() {
        // The default run targets Audio448241 and its title string.
        this(Audio448241.class, R.string.Audio448241_activity_title);
    }

    /** The same jobs for a screen written alike (Audio448265Test). */
    protected Audio448241Test(Class<? extends Activity> type, int titleRes) {
        this.type = type;
        this.name = type.getSimpleName();
        this.titleRes = titleRes;
    }

    @Before
    public void setUp() throws Exception {
        ScreenHost.install();
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        ScreenHost.uninstall();
        if (server != null)
            server.stop(0);
    }

    /** Saved playlist with a remote file and a live stream, served on 127.0.0.1. */
    private void remoteTracks() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path: /7.html gets the current page and counts a hit, and any
        // other path gets 2000 zero bytes typed audio/ogg, which is what both the file and the
        // live stream download.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/7.html");
            pageHits += html ? 1 : 0;
            byte[] body = html ? page.getBytes("UTF-8") : new byte[2000];
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/ogg");
            // Sending the exact length gives clients a fixed-size body rather than a chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Track 0 is the remote file a.ogg with the description "A file", and track 1 is the live
        // stream at /live; for Audio448241 the id is "Audio448241/playlist_874003_739462_448241".
        Playlist playlist = new Playlist.PlaylistBuilder(name + "/playlist_874003_739462_" + name.substring(5), "Remote")
                .addTracks(new String[] {base + "a.ogg", base + "live"}, new String[] {"Remote", "Live"},
                           new String[] {"A file", ""}, new String[] {"file", "stream"}).build();
        // Saved under the screen's playlist file name before the screen starts, so the screen
        // shows these two tracks instead of its own three.
        new Playlist.PlaylistFile(playlist).save(app, name + "_playlist.json");
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode, which decides whether the screen can set a
     * default sound at once or must first send the user to the system settings screen.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 1000 by 2000 first, because view holders exist only
        // for laid-out positions; an unlaid position would give a null holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(View view) {
        // Like the other action helpers, this runs ScreenHost.settle before the caller inspects
        // the result.
        view.performClick();
        ScreenHost.settle();
    }

    /** The row's context menu entry of that group, as a long press builds it; null if absent. */
    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu is built the way a long press builds it, so the entries are exactly those the
        // screen registers for that row.
        row(position).createContextMenu(menu);
        // Entries are matched by group id, not item id, and the first match wins.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void select(int position, int group) {
        // When the row has no entry of that group, null is passed to the screen.
        screen.onContextItemSelected(entry(position, group));
        ScreenHost.settle();
    }

    private void menu(int id) {
        // The fake item carries only its id, so the screen must dispatch options by id alone.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        ScreenHost.settle();
    }

    private String shared() {
        // Takes the text from the next activity intent the screen started; each call consumes one
        // started intent.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null, so a test can check that the info dialog leaves out tags the
        // track lacks.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        screen = ScreenHost.start(type);

        assertEquals(screen.getString(titleRes), screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The built-in playlist has three tracks and nothing plays yet, so the bar shows the
        // no-track text, the play button shows and the seek bar is disabled.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Track three", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappedRowPlaysAndControlsFollow() {
        screen = ScreenHost.start(type);

        // Row 1 is "Track two"; its 10-second length shows as "0:10" and sets the seek bar's
        // maximum to 10000 ms.
        click(row(1));

        assertTrue(ScreenHost.audioService.isPlaying());
        assertEquals("Track two", ScreenHost.audioService.getCurrentItem().title);
        assertEquals("Track two", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void unreadableRowLeavesTheErrorInTheControlBar() {
        screen = ScreenHost.start(type);
        // Set after the screen starts and before the tap, so the shadow player finds no media for
        // any source and the track cannot play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);

        click(row(1));

        assertEquals(screen.getString(R.string.track_exception), text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, ScreenHost.audioService.getState());
    }

    @Test
    public void transportButtonsAndSeekBarDriveTheService() {
        screen = ScreenHost.start(type);
        click(row(0));

        // Pause and play swap which button shows; next and prev step one row from "Track one" and
        // back.
        click(screen.findViewById(R.id.pause));
        assertTrue(ScreenHost.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(ScreenHost.audioService.isPlaying());
        click(screen.findViewById(R.id.next));
        assertEquals("Track two", ScreenHost.audioService.getCurrentItem().title);
        click(screen.findViewById(R.id.prev));
        assertEquals("Track one", ScreenHost.audioService.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag (fromUser true) to 5000 ms, which must seek the
        // service and show "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        ScreenHost.settle();
        assertEquals(5000, ScreenHost.audioService.getCurrentPosition());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() {
        // Built with a controller instead of ScreenHost.start so that this first instance can be
        // destroyed later.
        ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
        screen = first.get();
        ScreenHost.settle();
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenHost.audioService.getRepeatMode());
        first.pause().stop().destroy();
        // Clears the service's playlist so the second start must restore the modes the screen
        // saved, not those the live service still holds.
        ScreenHost.audioService.setPlaylist(null);

        screen = ScreenHost.start(type);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, ScreenHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenHost.audioService.getRepeatMode());
        // Tapping an indicator toggles its mode; repeat goes from ALL_TRACKS straight to off.
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, ScreenHost.audioService.getShuffleMode());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        screen = ScreenHost.start(type);
        menu(R.id.share);
        // With no track playing, the share text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());

        click(row(0));
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track one"), shared());
        // Context group 4 is a row's share entry; it shares row 1 while row 0 is playing.
        select(1, 4);
        assertEquals(screen.getString(R.string.listening_to, "Track two"), shared());
    }

    @Test
    public void trackInfoShowsTheTagsTheTrackHas() throws Exception {
        remoteTracks();
        // The retriever shadow answers only for this exact URL and only with an artist; the title
        // comes from the playlist, the album stays hidden, and a file has no server status.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "a.ogg"),
                                                 MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        screen = ScreenHost.start(type);

        // Context group 6 opens the track info dialog.
        select(0, 6);

        assertEquals("Remote", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("A file", dialogText(R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsStatusAndRemembersABadPage() throws Exception {
        remoteTracks();
        screen = ScreenHost.start(type);

        select(1, 6);
        // The default page has status 1, which shows as online, and its song title follows the
        // playlist title after a blank line.
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_status_online)));
        assertEquals("Live\n\nSong", dialogText(R.id.title_text));

        page = "<html><body>Not found</body></html>";
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Fetches the now malformed page (hit 2); the next open relies on the remembered failure
        // and does not fetch again, so the count stays at 2.
        select(1, 6);
        select(1, 6);
        assertEquals(2, pageHits);
        assertEquals("Live", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void rowSetsRingtoneNotificationAndAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = ScreenHost.start(type);

        // Groups 1, 2 and 3 set the ringtone, notification and alarm sound, each from a different
        // row.
        select(0, 1);
        select(1, 2);
        select(2, 3);

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    @Test
    public void soundWaitsForTheWriteSettingsScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With MODE_ERRORED the screen asks first; its positive button only opens the write
        // settings screen, and no alarm is set yet.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen = ScreenHost.start(type);

        select(0, 3);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // After the op is allowed, returning from settings, even with RESULT_CANCELED, lets the
        // screen finish the pending alarm sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ScreenHost.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamCannotBeASound() throws Exception {
        remoteTracks();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = ScreenHost.start(type);

        // Row 1 is the live stream, so asking for an alarm sound only shows a toast.
        select(1, 3);

        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                     ShadowToast.getTextOfLatestToast());
        // A null next service shows that no service intent was sent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshExpandsSavesAndNextStartLoadsIt() throws Exception {
        ActivityController<? extends Activity> first = Robolectric.buildActivity(type).setup();
        screen = first.get();
        ScreenHost.settle();
        // Refresh expands and saves the playlist; destroying and settling let the save finish
        // before the file is read here.
        menu(R.id.refresh);
        first.pause().stop().destroy();
        ScreenHost.settle();

        // The saved file is loaded, row 2 is renamed and the file is saved again, so the next
        // start must show "Edited", which proves it reads the file.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, name + "_playlist.json");
        Playlist saved = file.toPlaylist(app);
        assertEquals("Track three", saved.getItem(2).title);
        saved.getItem(2).title = "Edited";
        new Playlist.PlaylistFile(saved).save(app, name + "_playlist.json");

        screen = ScreenHost.start(type);
        assertEquals("Edited", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void goToCurrentTrackAndStopFromOptionsMenu() {
        screen = ScreenHost.start(type);
        click(row(0));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stop must show the play button again and reset the position text to "0:00".
        menu(R.id.stop);
        assertTrue(ScreenHost.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void rowCacheEntriesGoThroughTheCacheService() throws Exception {
        remoteTracks();
        screen = ScreenHost.start(type);
        AudioCacheService cache = ScreenHost.cacheService;
        String url = base + "a.ogg";

        // Group 12 downloads and group 13 cancels; both are sent before settling, so the cancel
        // reaches the pending download and the item ends CANCELLED and not cached.
        screen.onContextItemSelected(entry(0, 12));
        screen.onContextItemSelected(entry(0, 13));
        ScreenHost.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));

        // Group 12 alone downloads the file; group 19 then removes both the cache entry and its
        // file.
        select(0, 12);
        assertTrue(cache.isCached(url));
        assertTrue(new File(cache.getCachePath(url)).exists());
        select(0, 19);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getCachePath(url)).exists());

        // Group 11 downloads and plays the cached copy; groups 16, 18 and 17 then pause, rewind to
        // 0 and stop it from row 0's menu.
        select(0, 11);
        assertTrue(cache.isCached(url));
        assertTrue(ScreenHost.audioService.isPlaying());
        assertEquals(url, ScreenHost.audioService.getCurrentItem().uri);

        select(0, 16);
        assertTrue(ScreenHost.audioService.isPaused());
        select(0, 18);
        assertEquals(0, ScreenHost.audioService.getCurrentPosition());
        select(0, 17);
        assertTrue(ScreenHost.audioService.isStopped());

    }

    @Test
    public void syncOnReturnDropsAGoneDownloadAndFetchesAQueuedTrack() throws Exception {
        remoteTracks();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        ScreenHost.settle();
        AudioCacheService cache = ScreenHost.cacheService;
        String url = base + "a.ogg";
        select(0, 12);
        // Deleting the downloaded file directly leaves the cache still listing it as cached.
        assertTrue(new File(cache.getCachePath(url)).delete());

        // Restarting and resuming makes the screen resync the cache, which drops the entry whose
        // file is gone.
        controller.pause().stop().restart().resume();
        ScreenHost.settle();
        assertFalse(cache.isCached(url));

        // Marking the URL QUEUED and resuming again makes the sync download it.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        controller.pause().stop().restart().resume();
        ScreenHost.settle();
        assertTrue(cache.isCached(url));
        assertTrue(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void downloadEntriesOnlyForRemoteFiles() throws Exception {
        remoteTracks();
        screen = ScreenHost.start(type);

        // Row 0 is a remote file, so it offers groups 11 and 12; row 1 is live and has no download
        // entry, and with nothing playing row 0 has no pause entry (16).
        assertTrue(entry(0, 11) != null && entry(0, 12) != null);
        assertNull(entry(1, 12));
        assertNull(entry(0, 16));
    }

    @Test
    public void invalidRowAndMissingPlaylistAreReported() {
        // Built directly through Robolectric rather than ScreenHost.start; pressing next then
        // reports that there is no playlist.
        screen = Robolectric.buildActivity(type).setup().get();
        click(screen.findViewById(R.id.next));
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        // A share entry (group 4) whose item id 7 names no row makes the screen report that it
        // could not get the selected item.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
