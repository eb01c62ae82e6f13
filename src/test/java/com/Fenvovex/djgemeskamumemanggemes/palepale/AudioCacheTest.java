/*
 * Robolectric tests that drive AudioCacheService through its binder, started intents and local
 * broadcasts, and check the cache files it writes in the app's files dir. Each test waits on the
 * service's broadcasts through the Broadcasts helper, so renaming an action or extra breaks them.
 * They cover per-item status and flags, saving and loading a cache file, switching and merging
 * files, recording a download finished for another cache file, and dropping the oldest item past
 * the size limit.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The cache file's save, load, switch, merge and update, the size limit and the binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * These prefixes repeat the strings that the service and FileDownloader build their action and
     * extra names from, so the tests fail if those strings change.
     */
    private static final String EXTRA = "com.example.djgemeskamumemanggemes.palepale.extra.";
    private static final String CACHE = "com.example.djgemeskamumemanggemes.palepale.AudioCache.";

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host, service and
     * receivers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final Broadcasts broadcasts = new Broadcasts(host, new String[] {CACHE + "broadcast."},
            "SAVED", "LOADED", "ERROR", "DELETED", "DOWNLOADED", "STATUS_CHANGE");
    private final AudioCacheService service = host.service(AudioCacheService.class);
    @SuppressWarnings("unchecked")
    private final AudioCacheApi cache = ((CacheBinder<AudioCacheApi>) service.onBind(new Intent())).getService();

    @After
    public void tearDown() {
        broadcasts.close();
    }

    private Intent cacheIntent(String action) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
    }

    // A cache file holding a downloaded track whose file is in the cache directory
    private File downloadedTrack(String cacheFile, String uri) throws Exception {
        // The map is built with the service's default size and written straight to the file. When
        // the service loads it, it finds a downloaded item backed by a real 3-byte file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFileName(uri, map.createFileName(uri));
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        File track = new File(map.getPath(uri));
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[] {1, 2, 3});
        map.write(app.getFileStreamPath(cacheFile));
        return track;
    }

    @Test
    public void theBinderReadsAndSetsItems() {
        // setStatus, and setSequenceNumber when given a status, send STATUS_CHANGE with the status
        // name and the URI as FILE.
        cache.setStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        Intent change = broadcasts.await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
        cache.setSequenceNumber("http://host/b.mp3", 7, CacheItem.Status.READY);
        assertEquals("READY", broadcasts.await(CACHE + "broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // The two-argument setSequenceNumber changes a.mp3's number; the later checks show it
        // keeps its QUEUED status.
        cache.setSequenceNumber("http://host/a.mp3", 3);
        cache.setDownloaded("http://host/a.mp3", true);

        assertTrue(cache.contains("http://host/a.mp3") && cache.contains("http://host/b.mp3"));
        assertFalse(cache.contains("http://host/c.mp3"));
        assertEquals(3, cache.getItem("http://host/a.mp3").sequenceNumber);
        assertEquals(7, cache.getItem("http://host/b.mp3").sequenceNumber);
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://host/a.mp3").status);
        assertTrue(cache.isDownloaded("http://host/a.mp3"));
        assertFalse(cache.isDownloaded("http://host/b.mp3"));
        // An item without a file name has "" as both name and path. An unknown URI still gets an
        // item, whose status is CacheItem's READY default.
        assertEquals("", cache.getFileName("http://host/a.mp3"));
        assertEquals("", cache.getPath("http://host/a.mp3"));
        assertTrue(new File(cache.getDirectory()).isAbsolute());
        assertEquals(CacheItem.Status.READY, cache.getItem("http://host/c.mp3").status);
        assertFalse(cache.deleteDownload(""));
    }

    @Test
    public void savesAndLoadsTheCacheFile() throws Exception {
        cache.setDownloaded("http://host/a.mp3", true); // kept in the first file chosen
        cache.setCacheFile("saved.json");
        broadcasts.await(CACHE + "broadcast.ERROR"); // no such file yet
        cache.setStatus("http://host/b.mp3", CacheItem.Status.ERROR);
        host.start(cacheIntent("SAVE_CACHE"));
        assertEquals("saved.json", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // ONLY_IF_CHANGED follows a save with no change in between, and the assertion checks that
        // no further service start is pending.
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        broadcasts.close();

        // a fresh service loads the file
        AudioCacheService.setCacheMap("saved.json", null);
        Host next = new Host();
        Broadcasts nextBroadcasts = new Broadcasts(next, new String[] {CACHE + "broadcast."}, "LOADED", "ERROR");
        AudioCacheService fresh = next.service(AudioCacheService.class);
        fresh.setCacheFile("saved.json");
        // A fresh service on a new Host reads saved.json. Both the downloaded flag set before the
        // file was chosen and the ERROR status come back.
        assertEquals("saved.json", nextBroadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(fresh.isDownloaded("http://host/a.mp3"));
        assertEquals(CacheItem.Status.ERROR, fresh.getItem("http://host/b.mp3").status);

        next.start(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "missing.json"));
        // Loading a missing file broadcasts ERROR with an empty FILE extra.
        assertEquals("", nextBroadcasts.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
        nextBroadcasts.close();
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception {
        cache.setCacheFile("first.json");
        cache.setDownloaded("http://host/a.mp3", true);
        cache.setDownloaded("http://host/b.mp3", true);
        cache.setCacheFile("second.json");
        cache.setStatus("http://host/c.mp3", CacheItem.Status.READY);
        // Switching to second.json first saves first.json with both downloads, as reading the file
        // back confirms.
        assertEquals("first.json", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("first.json")).isDownloaded("http://host/b.mp3"));
        // saving the first file leaves the second's change unsaved
        host.start(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("second.json", broadcasts.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(cache.contains("http://host/a.mp3"));

        cache.mergeCache("first.json");
        // Merging broadcasts LOADED for the merged file and adds its items to the current map. It
        // then deletes that file, which the test waits up to 5000 ms to see.
        assertEquals("first.json", broadcasts.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isDownloaded("http://host/a.mp3") && cache.isDownloaded("http://host/b.mp3"));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("first.json").exists(), 5000));
        cache.mergeCache("first.json");
        // A second merge of a file already merged starts no service.
        assertNull(shadowOf(app).peekNextStartedService());

        cache.mergeCache("never.json");
        host.startRequestedServices();
        // A merge of a file that does not exist records a notfound_ key in the AudioCacheService
        // preferences, and merging it again starts nothing.
        assertTrue(host.runUntil(() -> app.getSharedPreferences("AudioCacheService", 0).contains("notfound_never.json"), 5000));
        cache.mergeCache("never.json");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        cache.setCacheFile("current.json");
        String path = new File(cache.getDirectory(), "elsewhere.mp3").getPath();
        // Mimics FileDownloader's DOWNLOADED broadcast, with AUDIO_CACHE_FILENAME naming
        // other.json instead of the current file.
        Intent downloaded = new Intent("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "http://host/elsewhere.mp3")
                .putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.json");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        assertEquals(path, broadcasts.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The download is written into other.json with its path, while the current map stays
        // without it.
        AudioCacheMap other = AudioCacheMap.read(app.getFileStreamPath("other.json"));
        assertTrue(other.isDownloaded("http://host/elsewhere.mp3"));
        assertEquals(path, other.getPath("http://host/elsewhere.mp3"));
        assertFalse(cache.contains("http://host/elsewhere.mp3"));
    }

    @Test
    public void theOldestItemPastTheLimitIsDroppedWithItsFile() throws Exception {
        File oldest = downloadedTrack("full.json", "http://host/oldest.mp3");
        cache.setCacheFile("full.json");
        broadcasts.await(CACHE + "broadcast.LOADED");
        // With the loaded item, the loop fills the map to exactly the default size, so nothing is
        // dropped yet.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setStatus("http://host/" + i + ".mp3", CacheItem.Status.READY);
        }
        assertTrue(oldest.exists() && cache.contains("http://host/oldest.mp3"));
        // One item over the limit drops the oldest, deletes its file and sends DELETED with that
        // file's path as TO_PATH. Item 1, added later, stays.
        cache.setStatus("http://host/one-too-many.mp3", CacheItem.Status.QUEUED);
        assertFalse(cache.contains("http://host/oldest.mp3"));
        assertEquals(oldest.getPath(), broadcasts.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldest.exists());
        assertTrue(cache.contains("http://host/1.mp3"));
    }
}
