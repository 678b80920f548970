/*
 * Runs the same user-level checks against the Audio448250 screen, reusing the host setup and
 * helpers imported from Audio448249Test. Each test installs the host, opens the screen, waits for
 * its first row and then acts through rows, the control bar, menus or row context menus. The
 * differences it covers are shared text that includes the track URI, row descriptions, and a live
 * stream's status shown in its info dialog. It also covers an unreachable stream, a missing asset
 * and absent external storage. Remote tests serve the three-track playlist saved under this
 * screen's name before opening.
 */
package com.ixdaren.acc;

import static com.ixdaren.acc.Audio448249Test.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Audio448250's jobs; the host's part and the helpers are Audio448249Test's. */
@RunWith(RobolectricTestRunner.class)
public class Audio448250Test {
    /**
     * The Robolectric application, used for strings, permissions and the files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio448250 screen;
    /**
     * Null unless a test serves a remote playlist; uninstall stops it when set.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Paired with the shared uninstall in tearDown.
        ScreenHost.install();
    }

    @After
    public void tearDown() {
        uninstall(server);
    }

    private void open() {
        screen = ScreenHost.start(Audio448250.class);
        // Rows exist only once the playlist has loaded and been laid out.
        until(() -> row(screen, 0) != null);
    }

    private View trackInfo() {
        // Looks in the latest dialog and gives null when that dialog has no scroll view, as in the
        // missing-asset test.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithTitleRowsAndControlBar() {
        open();

        assertEquals("Playlist Three", screen.getTitle());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Track two", text(row(screen, 1), R.id.row_title));
        // Unlike the other screen, rows here show their description.
        assertEquals("Second placeholder track", text(row(screen, 1), R.id.row_description));
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        // Nothing is playing, so the current time reads "0:00".
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndIsShownAsCurrent() {
        open();

        row(screen, 2).performClick();
        ScreenHost.settle();

        assertEquals("Track three", playing().title);
        assertTrue(ScreenHost.audioService.isPlaying());
        assertEquals(ScreenHost.audioService.getNowPlayingText(), text(screen, R.id.track_title));
        // The 10000 ms track shows "0:10".
        assertEquals("0:10", text(screen, R.id.time_total));
        assertEquals("Playing", text(row(screen, 2), R.id.row_state));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlBarPausesPlaysStepsAndSeeks() {
        open();
        row(screen, 1).performClick();
        ScreenHost.settle();

        click(screen, R.id.pause);
        assertTrue(ScreenHost.audioService.isPaused());
        click(screen, R.id.play);
        assertTrue(ScreenHost.audioService.isPlaying());
        // From track two, prev goes to track one and next returns.
        click(screen, R.id.prev);
        assertEquals("Track one", playing().title);
        click(screen, R.id.next);
        assertEquals("Track two", playing().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Driven as a user drag; 7000 ms shows "0:07".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        ScreenHost.settle();
        assertEquals(7000, ScreenHost.audioService.getCurrentPosition());
        assertEquals("0:07", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() {
        open();

        // Shuffle is turned on from the menu here, and two taps on the repeat indicator land on
        // ALL_TRACKS with the repeating-all toast.
        menu(screen, R.id.shuffle_mode_on);
        click(screen, R.id.indicator_repeat);
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ScreenHost.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenHost.audioService.getRepeatMode());

        // A new screen must show both modes checked.
        open();
        Menu options = preparedOptions(screen);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesThePlayingTrackAndARemoteRow() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        open();
        row(screen, 0).performClick();
        ScreenHost.settle();

        menu(screen, R.id.share);
        // Here the shared text adds the track URI after the now-playing text.
        assertEquals("Listening to " + ScreenHost.audioService.getNowPlayingText() + " " + base(server) + "/song.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(screen, 4, 1);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Row 1 is the stream, so the text is its title "Radio" followed by "<base>/live".
        assertEquals("Listening to Radio " + base(server) + "/live", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        String song = base(server) + "/song.ogg";
        // Only the album is given, so the artist heading is expected to be hidden.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best of");
        open();

        rowMenu(screen, 6, 0);

        assertEquals("Song", text(trackInfo(), R.id.title_text));
        assertEquals("Best of", text(trackInfo(), R.id.album_text));
        assertEquals(View.GONE, trackInfo().findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamInfoShowsTheServerStatistics() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        open();

        // Group 6 on row 1 asks for the stream's info. The dialog appears only after the status
        // page is fetched, so the test waits for it.
        rowMenu(screen, 6, 1);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);

        // The dialog joins its parts with the platform line separator: the title, a blank line,
        // then the text from the status page.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Now on air", text(trackInfo(), R.id.title_text));
        // startsWith checks only the status and listener lines, where 5 is read as current and 4
        // as unique.
        assertTrue(text(trackInfo(), R.id.shoutcast_text).startsWith("Status: online" + nl + "Listeners: 5 current, 4 unique"));
    }

    @Test
    public void unreachableLiveStreamStillShowsItsInfo() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        open();
        // Stopped after the playlist has loaded, so only the status request fails.
        server.stop(0);

        rowMenu(screen, 6, 1);
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);

        assertEquals("Radio", text(trackInfo(), R.id.title_text));
        // The dialog still opens with the bare title and the status section hidden.
        assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingAssetTellsItsInfoIsUnavailable() throws Exception {
        // A single asset track whose file is absent, saved before open so the screen uses it.
        savePlaylist("Audio448250", new String[] {"audio/gone.ogg"}, new String[] {"Gone"}, new String[] {"asset"});
        open();

        rowMenu(screen, 6, 0);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog is shown, only the toast.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    @Test
    public void rowBecomesRingtoneNotificationAndAlarmSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        open();

        // The default playlist has no stream, so any row may take any sound: groups 1, 2 and 3 on
        // rows 2, 1 and 0.
        rowMenu(screen, 1, 2);
        rowMenu(screen, 2, 1);
        rowMenu(screen, 3, 0);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageNoSound() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        open();
        // Storage is removed after the screen starts, so only the sound action meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        rowMenu(screen, 3, 0);

        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshExpandsAndSavesAndTheNextStartLoads() {
        open();
        File saved = new File(app.getFilesDir(), "Audio448250_playlist.json");
        // Deleted so that its return proves the refresh saved it.
        assertTrue(saved.delete());

        // Registered after open, so the first start's broadcast is not counted.
        List<String> heard = managerBroadcasts("Audio448250");
        menu(screen, R.id.refresh);
        until(saved::exists);
        assertEquals(Arrays.asList("EXPANDED"), heard);

        heard.clear();
        open();
        // The next start loads the saved file.
        assertEquals(Arrays.asList("LOADED"), heard);
        assertEquals("Track three", text(row(screen, 2), R.id.row_title));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() {
        open();
        row(screen, 0).performClick();
        ScreenHost.settle();

        menu(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(screen, R.id.stop);
        // The stop menu item leaves the service stopped.
        assertTrue(ScreenHost.audioService.isStopped());
    }

    @Test
    public void rowDownloadsPlaysAndClearsThroughTheCache() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        String song = base(server) + "/song.ogg";
        String other = base(server) + "/other.ogg";
        open();
        AudioCacheService cache = ScreenHost.cacheService;

        // Group 11 on an uncached row: by the time anything plays, the song is already in the
        // cache.
        rowMenu(screen, 11, 0);
        until(() -> playing() != null);
        assertTrue(cache.isCached(song));
        assertEquals(song, playing().uri);
        rowMenu(screen, 16, 0);
        assertTrue(ScreenHost.audioService.isPaused());
        rowMenu(screen, 14, 0);
        assertTrue(ScreenHost.audioService.isPlaying());
        ScreenHost.audioService.seekTo(4000);
        ScreenHost.settle();
        // After a seek to 4000 ms, group 18 lowers the position, and group 17 stops playback.
        rowMenu(screen, 18, 0);
        assertTrue(ScreenHost.audioService.getCurrentPosition() < 4000);
        rowMenu(screen, 17, 0);
        assertTrue(ScreenHost.audioService.isStopped());

        // Clears the cached song, then downloads it again with group 12.
        rowMenu(screen, 19, 0);
        until(() -> !cache.isCached(song));
        assertFalse(new File(cache.getCachePath(song)).exists());
        rowMenu(screen, 12, 0);
        until(() -> cache.isCached(song));

        // Back to back without settling, so the cancel follows the download request for row 2
        // before it runs.
        select(screen, 12, 2);
        select(screen, 13, 2);
        until(() -> cache.getCacheItem(other).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(other));
    }

    @Test
    public void syncOnReturnDropsAGoneDownloadAndFetchesAQueuedTrack() throws Exception {
        server = serveRemotePlaylist("Audio448250");
        String song = base(server) + "/song.ogg";
        // Built through a controller that is kept for the lifecycle cycle in assertSyncOnReturn.
        ActivityController<Audio448250> controller = Robolectric.buildActivity(Audio448250.class).setup();
        screen = controller.get();
        until(() -> row(screen, 0) != null);
        AudioCacheService cache = ScreenHost.cacheService;
        // Downloads first, so there is a cached file to delete.
        rowMenu(screen, 12, 0);
        until(() -> cache.isCached(song));
        assertSyncOnReturn(controller, song);
    }
}
