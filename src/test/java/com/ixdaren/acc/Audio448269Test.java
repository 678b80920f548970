/*
 * Drives the Audio448269 screen end to end under Robolectric against a local HTTP server that
 * serves fake audio files and a live-stream status page. Before each test, a five-row playlist is
 * saved under FILE. The screen is then started through ScreenHost and driven by row taps,
 * context-menu groups or options items. After each action, ScreenHost.settle is called before
 * asserting on the screen, the shared audio and cache services, toasts, dialogs or started
 * intents. The helpers read the screen's private playlist field by reflection and lay out the list
 * so that row views exist. The server counters are shared with the server thread.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio448269Test
{
    /**
     * Name of the file setUp saves the playlist to; the screen is expected to load it at start,
     * and refreshExpandsSavesAndLoadsOnNextStart reads it back directly.
     */
    private static final String FILE = "Audio448269_playlist.json";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counts requests for the status page. The handler runs on the server's own thread, hence the
     * atomic counter; badStatusPageIsNotAskedAgain expects exactly one hit after two info
     * requests.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    /**
     * Status code the status page answers with. It is volatile because a test writes it before
     * starting the screen while the server thread reads it; 404 drives the failure path.
     */
    private volatile int statusPageCode = 200;

    @Before
    public void setUp() throws Exception
    {
        // Installed before anything else and uninstalled in tearDown; the tests reach the audio
        // and cache services through ScreenHost.audioService and ScreenHost.cacheService.
        ScreenHost.install();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so the playlist URLs always point at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            // The tests rely only on two things in this comma-separated line: its last field is
            // the title text, and 128 appears as the bitrate.
            if (path.equals("/7.html"))
            {
                statusPageHits.incrementAndGet();
                body = "<html><body>12,1,30,100,9,128,Song Now</body></html>".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(statusPageCode, body.length);
            }
            else
            {
                // The 1.5 s delay keeps a download of slow.mp3 running long enough for
                // stopsARunningDownload to cancel it; an interrupt is swallowed so the response
                // still goes out.
                if (path.equals("/slow.mp3"))
                {
                    try { Thread.sleep(1500); } catch (InterruptedException e) { }
                }
                // Every other path gets 4096 zero bytes, which is the cached file length the
                // download tests assert.
                body = new byte[4096];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
            }
            // Closing the body stream ends the exchange for both branches.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The saved playlist the screen loads at start: three files, a live stream and an asset.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio448269/playlist_874003_739462_448269";
        builder.ownerClassName = Audio448269.class.getName();
        // Row indices matter to the tests: 0 to 2 are remote files, with 2 being the slow one; 3
        // is the stream whose info reads the status page; 4 is an asset. The titles and
        // descriptions come back in the row, share and info assertions.
        builder.addTracks(new String[]{base + "/one.mp3", base + "/two.mp3", base + "/slow.mp3", base + "/live", "audio/one.ogg"},
                new String[]{"One", "Two", "Slow", "Live", "Tune"},
                new String[]{"First", "Second", "Third", "Radio", "Asset"},
                new String[]{"file", "file", "file", "stream", "asset"});
        new Playlist.PlaylistFile(builder.build()).save(app, FILE);
    }

    @After
    public void tearDown()
    {
        // Delay 0 stops the server at once, so a request still in flight is cut off rather than
        // awaited.
        server.stop(0);
        ScreenHost.uninstall();
    }

    private static Playlist playlistOf(Audio448269 screen) throws Exception
    {
        // Reads the private field named playlist by reflection; renaming that field in Audio448269
        // makes every caller fail with NoSuchFieldException.
        Field field = Audio448269.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    private static String text(Audio448269 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RoboMenuItem item(int group, int index)
    {
        // The item id is the row index and the group id selects the action, which is the pair
        // onContextItemSelected gets. As the tests use them: group 4 shares, 6 shows info, 11
        // downloads and plays, 12 downloads, 13 stops a download, 16 to 19 pause, stop, reset and
        // clear the cache, and 1 to 3 set ringtone, notification and alarm sounds.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static void row(Audio448269 screen, int group, int index)
    {
        // Settling right after the selection lets the action's asynchronous work finish before the
        // caller asserts; stopsARunningDownload avoids this helper so that its two selections
        // arrive back to back.
        screen.onContextItemSelected(item(group, index));
        ScreenHost.settle();
    }

    private static View rowView(Audio448269 screen, int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a layout pass no view holders are bound and findViewHolderForAdapterPosition
        // returns null, so the 1000 by 2000 layout must come before the lookup or .itemView
        // throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /**
     * Starts the screen and taps the row at index, settling so playback of that row is under way
     * when the test continues; tappingRowPlaysItAndControlsFollow checks that state.
     */
    private Audio448269 playing(int index) throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        rowView(screen, index).performClick();
        ScreenHost.settle();
        return screen;
    }

    private static Set<Integer> menuGroups(Audio448269 screen, int index)
    {
        // Fills a fresh ContextMenuBuilder through the screen's own menu code for one row and
        // collects the group ids into a set, so repeated groups count once and order does not
        // matter.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, index);
        Set<Integer> groups = new HashSet<>();
        for (int i = 0; i < menu.size(); i++)
        {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        assertEquals(app.getString(R.string.Audio448269_activity_title), screen.getTitle().toString());
        // All five saved tracks show as rows. With nothing played yet, the title shows no_track,
        // play is visible and pause is gone.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("One", ((TextView) rowView(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingRowPlaysItAndControlsFollow() throws Exception
    {
        Audio448269 screen = playing(1);
        // Row 1 is the second track, so the service plays two.mp3 and the playlist's current index
        // follows the tap to 1.
        assertEquals(AudioService.PlaybackState.Playing, ScreenHost.audioService.getState());
        assertEquals(base + "/two.mp3", ScreenHost.audioService.getCurrentItem().uri);
        assertEquals(1, playlistOf(screen).getCurrentIndex());
        assertEquals(ScreenHost.audioService.getNowPlayingText(), text(screen, R.id.track_title));
        // The total time is whatever TimeFormatter makes of the service's own duration, so the
        // check holds whatever duration the player reports.
        assertEquals(TimeFormatter.format(ScreenHost.audioService.getDuration()), text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", ((TextView) rowView(screen, 1).findViewById(R.id.row_state)).getText().toString());
    }

    @Test
    public void rowMenuOffersCacheAndPlaybackEntriesWhereTheyApply() throws Exception
    {
        Audio448269 screen = playing(0);
        // Row 0 is a remote file, so every listed group must be offered. Row 3 is the live stream,
        // where download and play, download, pause and stop (11, 12, 16, 17) must not appear.
        assertTrue(menuGroups(screen, 0).containsAll(Arrays.asList(6, 4, 11, 12, 13, 14, 16, 17, 18, 19)));
        Set<Integer> live = menuGroups(screen, 3);
        assertFalse(live.contains(11) || live.contains(12) || live.contains(16) || live.contains(17));
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception
    {
        Audio448269 screen = playing(0);
        AudioService service = ScreenHost.audioService;
        // Each click is followed by a settle, so every state check sees the result of the previous
        // command.
        screen.findViewById(R.id.pause).performClick();
        ScreenHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        screen.findViewById(R.id.play).performClick();
        ScreenHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // From track 0, next moves to two.mp3 and previous moves back to one.mp3.
        screen.findViewById(R.id.next).performClick();
        ScreenHost.settle();
        assertEquals(base + "/two.mp3", service.getCurrentItem().uri);
        screen.findViewById(R.id.prev).performClick();
        ScreenHost.settle();
        assertEquals(base + "/one.mp3", service.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. Progress 4000 seeks the
        // service to 4000 ms and the current time shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        ScreenHost.settle();
        assertEquals(4000, service.getCurrentPosition());
        assertEquals("0:04", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Shuffle is toggled from its indicator, and repeat is set to ALL_TRACKS through the
        // options item. A second screen start must read both back from the saved playlist.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(screen).shuffleMode);

        Playlist restarted = playlistOf(ScreenHost.start(Audio448269.class));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.repeatMode);
    }

    @Test
    public void sharesFromMenuAndRow() throws Exception
    {
        Audio448269 screen = playing(0);
        // The options-menu share sends ACTION_SEND whose text ends with a space and the current
        // track's URL. The row share for index 1 fills listening_to with that row's title and URL.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent menuShare = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, menuShare.getAction());
        assertTrue(menuShare.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + base + "/one.mp3"));

        row(screen, 4, 1);
        assertEquals(app.getString(R.string.listening_to, "Two " + base + "/two.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private TextView infoText(int id)
    {
        // Takes the latest dialog Robolectric recorded and fails unless it is still showing, then
        // looks up the view by id inside it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void trackInfoOfLiveStreamShowsStatusPage() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Info for row 3, the live stream, reads the status page: the title ends with the page's
        // last field, the status text includes bitrate 128, and the description is the saved one.
        row(screen, 6, 3);
        assertTrue(infoText(R.id.title_text).getText().toString().endsWith("Song Now"));
        assertTrue(infoText(R.id.shoutcast_text).getText().toString()
                .contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Radio", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void badStatusPageIsNotAskedAgain() throws Exception
    {
        // With the status page failing, the info falls back to the saved title and hides the
        // status text. The second request must be answered without a new hit on the server.
        statusPageCode = 404;
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        row(screen, 6, 3);
        assertEquals("Live", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        row(screen, 6, 3);
        assertEquals(1, statusPageHits.get());
    }

    @Test
    public void trackInfoOfFileWithoutTags() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Row 0 is served as 4096 zero bytes with no tags, so the title comes from the playlist
        // while the artist and status texts stay hidden.
        row(screen, 6, 0);
        assertEquals("One", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsNotificationSound() throws Exception
    {
        // The storage permission is granted first; group 2 on the asset row must then set a
        // default notification sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        row(screen, 2, 4);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutPhone() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Group 3 on the live stream is refused with a toast naming the alarm sound. With the
        // phone type set to NONE, group 1 on the asset row is refused as well, and the ringtone
        // stays unset.
        row(screen, 3, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(screen, 1, 4);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshExpandsSavesAndLoadsOnNextStart() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Refresh is expected to leave 3 tracks out of the 5 saved ones, and the same count must
        // come back both from FILE and from a new screen start.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        ScreenHost.settle();
        int expanded = playlistOf(screen).size();
        assertEquals(3, expanded);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals(expanded, file.toPlaylist(app).size());

        assertEquals(expanded, playlistOf(ScreenHost.start(Audio448269.class)).size());
    }

    @Test
    public void withoutPlaylistOrWithBadRowSaysWhy() throws Exception
    {
        // The saved playlist arrives only once the manager answers.
        Audio448269 screen = Robolectric.buildActivity(Audio448269.class).setup().get();
        // The activity is built without ScreenHost.start and clicked before any settle, so next
        // finds no playlist yet. After the settle, row 9 lies beyond the five rows and gives the
        // bad-item toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ScreenHost.settle();
        row(screen, 4, 9);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackAndStopFromMenu() throws Exception
    {
        Audio448269 screen = playing(0);
        // goto_current_track is expected to answer with the no_current_track toast here. Stop then
        // leaves the service Stopped with play visible again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        ScreenHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, ScreenHost.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadsThenClearsCache() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        String url = base + "/one.mp3";
        // Group 12 caches row 0, and the cached file must hold the server's 4096 bytes. Group 19
        // then deletes the file, and the cache stops reporting the URL.
        row(screen, 12, 0);
        assertTrue(ScreenHost.cacheService.isCached(url));
        File cached = new File(ScreenHost.cacheService.getCachePath(url));
        assertEquals(4096, cached.length());
        row(screen, 19, 0);
        assertFalse(cached.exists());
        assertFalse(ScreenHost.cacheService.isCached(url));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedTrack() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // Group 11 on row 1 both caches two.mp3 and starts playing it, with no separate tap.
        row(screen, 11, 1);
        assertTrue(ScreenHost.cacheService.isCached(base + "/two.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, ScreenHost.audioService.getState());
        assertEquals(base + "/two.mp3", ScreenHost.audioService.getCurrentItem().uri);
    }

    @Test
    public void stopsARunningDownload() throws Exception
    {
        Audio448269 screen = ScreenHost.start(Audio448269.class);
        // There is no settle between the two selections: group 13 must arrive while the server is
        // still delaying slow.mp3, so the item ends CANCELLED and is never cached.
        screen.onContextItemSelected(item(12, 2));
        screen.onContextItemSelected(item(13, 2));
        ScreenHost.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, ScreenHost.cacheService.getCacheItem(base + "/slow.mp3").state);
        assertFalse(ScreenHost.cacheService.isCached(base + "/slow.mp3"));
    }

    @Test
    public void rowPauseStopAndResetActOnTheCurrentTrackOnly() throws Exception
    {
        Audio448269 screen = playing(0);
        AudioService service = ScreenHost.audioService;
        // Row actions apply only to the current track. Group 16 on row 1 leaves track 0 playing.
        // Then pause, reset from 3000 back to 0, and stop all act on row 0.
        row(screen, 16, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        row(screen, 16, 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        service.seekTo(3000);
        row(screen, 18, 0);
        assertEquals(0, service.getCurrentPosition());
        row(screen, 17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void syncOnReturnDropsAGoneDownloadAndFetchesAQueuedTrack() throws Exception
    {
        // The controller is kept so the same activity can go through pause, stop, restart and
        // resume. Settling once first lets the playlist arrive before row 0 is downloaded.
        ActivityController<Audio448269> controller = Robolectric.buildActivity(Audio448269.class).setup();
        ScreenHost.settle();
        AudioCacheService cache = ScreenHost.cacheService;
        String url = base + "/one.mp3";
        row(controller.get(), 12, 0);
        // The cached file is removed behind the cache's back. Returning to the screen must then
        // drop the URL from the cache.
        assertTrue(new File(cache.getCachePath(url)).delete());

        controller.pause().stop().restart().resume();
        ScreenHost.settle();
        assertFalse(cache.isCached(url));

        // Marking the URL QUEUED and returning again must fetch it anew, back to the server's 4096
        // bytes.
        cache.setStatus(url, CacheItem.CacheState.QUEUED);
        controller.pause().stop().restart().resume();
        ScreenHost.settle();
        assertTrue(cache.isCached(url));
        assertEquals(4096, new File(cache.getCachePath(url)).length());
    }
}
