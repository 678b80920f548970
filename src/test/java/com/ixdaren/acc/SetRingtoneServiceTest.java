/*
 * Checks that SetRingtoneService copies a track and makes it the default sound for each ringtone
 * type, or reports an error. setUp mounts external storage and records the action names of the
 * service's RINGTONE_SET and ERROR local broadcasts. set builds the request intent, calls
 * onHandleIntent on the test thread, then idles the main looper so the broadcast arrives before
 * the assertions. The success test serves the track bytes from a loopback server, then reads back
 * both the media store row and the copied content.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import com.google.common.io.ByteStreams;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Broadcast actions and request extras share this prefix.
     */
    private static final String PREFIX = "com.ixdaren.acc.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order; each set call adds exactly one, so index i belongs to the
     * i-th call.
     */
    private final List<String> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void set(SetRingtoneService service, AudioItem item, int type) {
        service.onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Local broadcasts are delivered through the main looper, so idle makes the result visible
        // to received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets only type, URI and title; the title "Song" does not become the file name, which comes
     * from the URI.
     */
    private static AudioItem item(TrackType type, String uri) {
        AudioItem item = new AudioItem();
        item.type = type;
        item.uri = uri;
        item.title = "Song";
        return item;
    }

    @Test
    public void eachTypeMakesTheCopiedTrackItsDefaultSound() throws Exception {
        // Not real audio; the test checks only that the copy matches these bytes exactly.
        final byte[] track = "ID3 not really audio".getBytes("UTF-8");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        AudioItem item = item(TrackType.FILE, "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3");
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Parallel arrays: index i gives the ringtone type, its expected folder and its media
        // store flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // One service and one item serve all three types; each round checks the default for its
        // own type.
        for (int i = 0; i < types.length; i++) {
            set(service, item, types[i]);

            assertEquals(PREFIX + "RINGTONE_SET", received.get(i));
            // The type's default must now point at a media store row holding the copy.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, new String[] {flags[i],
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                assertTrue(row.moveToFirst());
                // Column 0 is the flag for this type, which must be set to 1.
                assertEquals(1, row.getInt(0));
                // For example, the TYPE_RINGTONE copy must sit under a relative path that begins
                // with DIRECTORY_RINGTONES.
                assertTrue(row.getString(1).startsWith(folders[i]));
                // The display name is the URL's last path segment, "song.mp3", not the item title.
                assertEquals("song.mp3", row.getString(2));
            }
            try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
                // The stored copy must hold the served bytes, byte for byte.
                assertArrayEquals(track, ByteStreams.toByteArray(copy));
            }
        }
    }

    @Test
    public void unreadableTrackGivesError() {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        set(service, item(TrackType.ASSET, "missing.mp3"), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Collections.singletonList(PREFIX + "ERROR"), received);
        // On failure the ringtone default is left unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
