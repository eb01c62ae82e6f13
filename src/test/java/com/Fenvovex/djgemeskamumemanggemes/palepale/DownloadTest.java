/*
 * Tests AudioCacheService downloads against an in-process HttpServer on a free loopback port, and
 * follows the service's local broadcasts through Broadcasts. serve() answers each request by name:
 * paths starting with "missing" get 404, ".html" paths are sent as text/html, and all others as
 * audio/mpeg, with a body from track(name) so that downloaded bytes can be checked. The requests
 * counter shows whether a request reached the network at all. tearDown stops the server, then
 * closes broadcasts, which also closes the host.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads into the audio cache through AudioCacheService and FileDownloader, and deletes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * These prefixes build the extra and action names the tests compare. They must equal the
     * strings the service sends, or await and getStringExtra find nothing.
     */
    private static final String EXTRA = "com.example.djgemeskamumemanggemes.palepale.extra.";
    private static final String CACHE = "com.example.djgemeskamumemanggemes.palepale.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The receiver listens for five actions, each built as CACHE + "broadcast." + name.
     */
    private final Broadcasts broadcasts = new Broadcasts(host, new String[] {CACHE + "broadcast."},
            "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR");
    /**
     * serve() runs on the HttpServer's threads while the test reads the count, hence the atomic
     * counter.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 0 makes HttpServer use the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // The base URL is built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        broadcasts.close();
    }

    private static byte[] track(String name) {
        // Byte i is the low byte of name.hashCode() + i. The content is therefore fixed for a
        // given name, differs between names, and repeats every 256 bytes, so a wrong or truncated
        // file shows up in the byte comparison.
        byte[] body = new byte[40000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (name.hashCode() + i);
        return body;
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        // The leading slash is dropped, so "/one.mp3" becomes "one.mp3".
        String name = exchange.getRequestURI().getPath().substring(1);
        boolean html = name.endsWith(".html");
        if (name.startsWith("missing")) {
            // A length of -1 tells HttpExchange to send no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = track(name);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // a slow track comes in 1000-byte pieces, a tenth of a second apart
                int piece = name.startsWith("slow") ? 1000 : body.length;
                // 40000 is a whole multiple of 1000, so no write runs past the end. A slow track
                // takes 40 pieces, about 4 s in all, which leaves time for a cancel.
                for (int i = 0; i < body.length; i += piece) {
                    out.write(body, i, piece);
                    out.flush();
                    if (piece < body.length) Thread.sleep(100);
                }
            } catch (IOException | InterruptedException ex) {
                // the client went away
            }
        }
        // The exchange is closed on every branch, including the 404.
        exchange.close();
    }

    @Test
    public void downloadsTracksIntoTheCacheThenDeletesThem() throws Exception {
        cache.setCacheFile("downloads.json");
        String one = base + "one.mp3";
        String two = base + "two.mp3";
        Intent played = new Intent("autoplay.ONE");
        // The PendingIntent for "autoplay.ONE" is expected to be broadcast once the first download
        // finishes, which is checked further down.
        assertTrue(cache.download(one, false, true, PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(cache.download(two));
        // await removes the intent it returns. Two awaits of DOWNLOADED therefore take the
        // broadcasts in order: one first, then two.
        assertEquals(one, broadcasts.await(CACHE + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(one, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(two, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        for (String uri : new String[] {one, two}) {
            assertTrue(cache.isDownloaded(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
            assertTrue(cache.getPath(uri).startsWith(cache.getDirectory()));
            // The expected bytes come from track() with the name taken from the URI, so each file
            // must hold its own track.
            assertArrayEquals(track(uri.substring(base.length())), Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        }
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "autoplay.ONE".equals(i.getAction())));
        File saved = app.getFileStreamPath("downloads.json");
        // The cache file is written asynchronously, so the test waits for it before reading the
        // file back.
        assertTrue(host.runUntil(() -> saved.exists(), 10000));
        assertTrue(AudioCacheMap.read(saved).isDownloaded(two));

        // Already in the cache, nothing is fetched
        int fetched = requests.get();
        assertTrue(cache.download(one));
        assertEquals(one, broadcasts.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // A request for an item already cached leaves its status READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(one).status);
        assertEquals(fetched, requests.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // deleteDownload and the DELETE intent, offline too
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null network info means there is no network. Deleting still has to work offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String onePath = cache.getPath(one);
        assertTrue(cache.deleteDownload(one));
        // deleteDownload's DELETED broadcast carries the file path in TO_PATH. The DELETE intent's
        // broadcast below carries the URI in FROM_URI.
        assertEquals(onePath, broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(onePath).exists());
        assertFalse(cache.isDownloaded(one));
        String twoPath = cache.getPath(two);
        host.start(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", two));
        assertEquals(two, broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(twoPath).exists());
        // Deleting something already gone returns false.
        assertFalse(cache.deleteDownload(two));
    }

    @Test
    public void cancelledAndFailedDownloadsAreReported() {
        // A slow track is still downloading when DOWNLOADING arrives, so the cancel lands
        // mid-transfer.
        String slow = base + "slow.mp3";
        assertTrue(cache.download(slow));
        broadcasts.await(CACHE + "broadcast.DOWNLOADING");
        cache.cancelDownload(slow);
        assertTrue(host.runUntil(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED, 10000));
        assertFalse(cache.isDownloaded(slow));
        // A cancelled download leaves no partial file at its cache path.
        assertFalse(new File(cache.getPath(slow)).exists());

        assertTrue(cache.download(base + "missing.mp3"));
        // The ERROR broadcast's FILE extra carries the reason: the HTTP status here, the content
        // type for the HTML page.
        assertTrue(broadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("HTTP 404"));
        assertTrue(cache.download(base + "page.html"));
        assertTrue(broadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(base + "page.html").status);
        assertFalse(cache.isDownloaded(base + "page.html"));

        // a download cancelled after its cache file was switched still ends
        cache.setCacheFile("before-switch.json");
        String slowToo = base + "slow-too.mp3";
        assertTrue(cache.download(slowToo));
        broadcasts.await(CACHE + "broadcast.DOWNLOADING");
        cache.cancelDownload(slowToo);
        cache.setCacheFile("after-switch.json");
        // This waits until the service stops downloading and leaves the foreground, even though
        // the cache file changed after the cancel.
        assertTrue(host.runUntil(() -> !cache.isDownloading(slowToo) && shadowOf(cache).isForegroundStopped(), 10000));

        // An empty URI is refused, and so is any download while offline, without adding an entry
        // to the cache.
        assertFalse(cache.download(""));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "offline.mp3"));
        assertFalse(cache.contains(base + "offline.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
