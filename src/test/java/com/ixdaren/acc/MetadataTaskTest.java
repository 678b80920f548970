/*
 * Runs the metadata tasks against local inputs and checks what reaches one shared callback.
 * StreamStatusTask gets a URL on a loopback server that answers a fixed status page.
 * AssetMetadataTask gets a file descriptor whose tags are registered with Robolectric's media
 * retriever shadow. Each test waits for the task, then drains the main looper so the callback has
 * run. The callback writes into the metadata and code fields, so a field still null means that
 * path was never taken.
 */
package com.ixdaren.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Set by serve and stopped in tearDown; null in tests that start no server.
     */
    private HttpServer server;
    private StreamMetadata metadata;
    /**
     * Boxed so that null means onError never ran, which assertNull(code) relies on.
     */
    private Integer code;

    private final MetadataCallback callback = new MetadataCallback() {
        @Override
        public void onMetadataReady(StreamMetadata m) {
            metadata = m;
        }

        @Override
        public void onError(String url, int c) {
            code = c;
        }
    };

    /**
     * Binds to port 0 so the OS picks a free loopback port. Only /7.html has a handler, yet the
     * URL returned ends in /stream. The success test gets its parsed numbers only if the task asks
     * for /7.html on the stream's host and port.
     */
    private String serve(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The announced length is the UTF-8 byte count, not the character count, so a
            // non-ASCII page is still sent whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * get blocks until doInBackground finishes. AsyncTask posts onPostExecute to the main looper,
     * and idle runs that queued work, so the callback has fired before any assertion reads its
     * fields.
     */
    private void run(AsyncTask<?, ?, ?> executed) throws Exception {
        executed.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamStatusPageGivesServerStatistics() throws Exception {
        // The body is comma-separated. The first six fields map in order to current listeners,
        // status, peak, max, unique and bitrate. Everything after the sixth comma, including a
        // later comma, becomes the title: "Artist - Song, live".
        run(new StreamStatusTask(callback).execute(serve("<html><body>12,1,30,100,8,128,Artist - Song, live</body></html>")));

        assertNull(code);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(8, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getTitle());
    }

    @Test
    public void pageThatIsNoStatusLineIsMalformed() throws Exception {
        run(new StreamStatusTask(callback).execute(serve("<html><body>Not found</body></html>")));

        assertNull(metadata);
        // A body with no comma fields takes the error path with code -3, and onMetadataReady is
        // never called.
        assertEquals(Integer.valueOf(-3), code);
    }

    @Test
    public void assetTagsReachTheCallback() throws Exception {
        // The temp file is empty; the shadow answers by data source, so every tag comes from the
        // addMetadata calls below.
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow keys its tags by this descriptor with offset 0 and the file's length. The
        // task must hand the retriever the same three values, or it finds no tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new AssetMetadataTask(callback).execute(afd));

        assertEquals("Song", metadata.getTitle());
        assertEquals("Band", metadata.artist);
        // No album was registered, and the callback still receives an empty string rather than
        // null.
        assertEquals("", metadata.album);
        assertEquals("1999", metadata.year);
    }
}
