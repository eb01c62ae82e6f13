/*
 * Tests two playlist manager services that take intents under their own prefixes but share one set
 * of extra names. Each request is sent with host.start and each result is read back as a local
 * broadcast through Broadcasts. The tests cover loading and the reasons a load fails, expanding a
 * playlist from array resources and saving it, explicit saves, cancelling, and status queries read
 * from SharedPreferences. setUp clears both managers' static current playlists, because several
 * tests assert what is current afterwards. A loaded or expanded playlist is also expected in
 * AudioService.getPlaylist().
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Loading, expanding, saving and cancelling through both PlaylistManagers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers read extras under this one prefix. Only their action and broadcast prefixes
     * differ.
     */
    private static final String EXTRA = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.";
    /**
     * Each prefix comes from its manager's own method, so the tests follow whatever the manager
     * returns.
     */
    private static final String P51 = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getIntentPrefix();
    private static final String P48 = Audioplayer_1607270148_e6788100bf_PlaylistManager.getActionPrefix();
    /**
     * These are the three files of the track_files array, in the order an expansion appends them.
     */
    private static final String[] ARRAY_FILES = {
            "http://localhost:8642/morning.wav", "http://localhost:8642/noon.wav", "http://localhost:8642/evening.wav"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Each of the five actions is registered under both prefixes, ten actions in all, so one
     * receiver hears both managers.
     */
    private final Broadcasts broadcasts = new Broadcasts(host, new String[] {P51, P48},
            "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED",
            "broadcast.PLAYLIST_SAVED", "broadcast.ERROR");

    @Before
    public void setUp() {
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1607270148_e6788100bf_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        broadcasts.close();
    }

    /**
     * twoTracks builds a playlist of two tracks, with files, titles, descriptions and types as
     * parallel arrays of length 2.
     */
    private static Playlist twoTracks(String id) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "Two";
        playlist.author = "Someone";
        playlist.files = new String[] {"http://localhost/a.wav", "http://localhost/b.wav"};
        playlist.titles = new String[] {"A", "B"};
        playlist.descriptions = new String[] {"first", "second"};
        playlist.trackTypes = new String[] {"audio/wav", "audio/wav"};
        return playlist;
    }

    /**
     * request builds an explicit intent to the manager class with action prefix + "action." +
     * action. The filename may be null, as for CANCEL.
     */
    private Intent request(String prefix, Class<?> manager, String action, String filename) {
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String prefix, Class<?> manager, String filename) {
        // Besides the four array resource IDs, the intent sets SAVE_AFTER_EXPANDING. One EXPAND
        // therefore gives both an EXPANDED and a SAVED broadcast.
        return request(prefix, manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void saveFile(Playlist playlist, String filename) throws Exception {
        // Writing the file with Playlist.Loader directly gives the load tests a known file without
        // going through a manager.
        new Playlist.Loader(playlist).save(app, filename);
    }

    @Test
    public void loadsASavedPlaylistAndReportsWhyOneIsNotLoaded() throws Exception {
        saveFile(twoTracks("p1"), "two.json");
        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, "two.json"));
        assertEquals("p1", broadcasts.await(P51 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(twoTracks("p1").files, loaded.files);
        assertArrayEquals(new String[] {"A", "B"}, loaded.titles);
        assertEquals("Someone", loaded.author);
        // The loaded playlist is expected to be handed to AudioService as well.
        assertEquals(loaded, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getStatus(app));

        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, "missing.json"));
        // A file that does not exist is reported as NOT_FOUND through PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", broadcasts.await(P51 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // After 20 ms the file is older than the 5 ms MAX_AGE_MILLISECS, so the load is refused as
        // STALE.
        Thread.sleep(20);
        host.start(request(P51, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.class, "LOAD", "two.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", broadcasts.await(P51 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, ""));
        // An empty filename gives ERROR_LOADING on broadcast.ERROR. Unreadable JSON gives the same
        // status, but on PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", broadcasts.await(P51 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        Files.write(new File(app.getFilesDir(), "broken.json").toPath(), "{not json".getBytes());
        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, "broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(P51 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Failed loads leave the last good playlist, p1, as the current one.
        assertEquals("p1", Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        Class<?> manager = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.class;
        // The playlist is set directly, so the expansion starts from the two tracks A and B.
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(twoTracks("p2"));
        host.start(expand(P51, manager, "expanded.json"));
        assertEquals("p2", broadcasts.await(P51 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        broadcasts.await(P51 + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist();
        // The three array tracks are appended after the existing two, giving five titles. files[4]
        // is the last array file, and the author is kept.
        assertArrayEquals(new String[] {"A", "B", "Morning", "Noon", "Evening"}, expanded.titles);
        assertEquals(ARRAY_FILES[2], expanded.files[4]);
        assertEquals("Someone", expanded.author);
        assertArrayEquals(expanded.titles, AudioService.getPlaylist().titles);

        host.start(request(P51, manager, "SAVE", "copy.json"));
        broadcasts.await(P51 + "broadcast.PLAYLIST_SAVED");
        // The in-memory playlist is cleared, so the following load can only pass by reading
        // copy.json.
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(null);
        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, "copy.json"));
        broadcasts.await(P51 + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(expanded.files, loaded.files);
        assertArrayEquals(expanded.descriptions, loaded.descriptions);
        assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
        // expanded.json was written by the save flag on EXPAND, and is read back here to check it.
        host.start(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(app, "expanded.json"));
        broadcasts.await(P51 + "broadcast.PLAYLIST_LOADED");
        loaded = Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(expanded.titles, loaded.titles);
        assertEquals("Someone", loaded.author);

        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND fails with ERROR_EXPANDING and SAVE fails with
        // ERROR_SAVING, and no file is created.
        host.start(expand(P51, manager, "none.json"));
        assertEquals("ERROR_EXPANDING", broadcasts.await(P51 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        host.start(request(P51, manager, "SAVE", "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.await(P51 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void theOtherManagerLoadsExpandsAndSavesUnderItsOwnNames() throws Exception {
        Class<?> manager = Audioplayer_1607270148_e6788100bf_PlaylistManager.class;
        saveFile(twoTracks("p3"), "other.json");
        host.start(Audioplayer_1607270148_e6788100bf_PlaylistManager.createLoadIntent(app, "other.json"));
        assertEquals("p3", broadcasts.await(P48 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(new String[] {"A", "B"}, Audioplayer_1607270148_e6788100bf_PlaylistManager.getCurrentPlaylist().titles);
        // Loading through the 0148 manager must not set the 0151 manager's current playlist, which
        // setUp left null.
        assertNull(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist());

        host.start(expand(P48, manager, "other-expanded.json"));
        broadcasts.await(P48 + "broadcast.PLAYLIST_EXPANDED");
        broadcasts.await(P48 + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Audioplayer_1607270148_e6788100bf_PlaylistManager.getCurrentPlaylist();
        assertEquals("Someone", expanded.author);
        assertArrayEquals(new String[] {"A", "B", "Morning", "Noon", "Evening"}, expanded.titles);
        assertArrayEquals(expanded.titles, AudioService.getPlaylist().titles);

        host.start(request(P48, manager, "SAVE", "other-copy.json"));
        broadcasts.await(P48 + "broadcast.PLAYLIST_SAVED");
        host.start(Audioplayer_1607270148_e6788100bf_PlaylistManager.createLoadIntent(app, "other-copy.json"));
        broadcasts.await(P48 + "broadcast.PLAYLIST_LOADED");
        assertArrayEquals(expanded.files, Audioplayer_1607270148_e6788100bf_PlaylistManager.getCurrentPlaylist().files);

        host.start(Audioplayer_1607270148_e6788100bf_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(P48 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // The failed load's status is also stored, and loadStatus reads NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1607270148_e6788100bf_PlaylistManager.loadStatus(app));
    }

    @Test
    public void cancelStopsTheNextRequestsOfBothManagers() throws Exception {
        saveFile(twoTracks("p4"), "cancel.json");
        // For each manager, one CANCEL is expected to cancel both the LOAD and the EXPAND that
        // follow it.
        for (String prefix : new String[] {P51, P48}) {
            Class<?> manager = prefix.equals(P51) ? Audioplayer_1607270151_a5a0a938ed_PlaylistManager.class
                    : Audioplayer_1607270148_e6788100bf_PlaylistManager.class;
            host.start(request(prefix, manager, "CANCEL", null));
            host.start(request(prefix, manager, "LOAD", "cancel.json"));
            assertEquals("CANCELLED_LOADING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
            // Both current playlists are set, so the EXPAND fails only because of the cancel and
            // not for lack of a playlist.
            Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(twoTracks("p4"));
            Audioplayer_1607270148_e6788100bf_PlaylistManager.setCurrentPlaylist(twoTracks("p4"));
            host.start(expand(prefix, manager, "cancel-expanded.json"));
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        }
        // A cancelled expand writes no file.
        assertFalse(new File(app.getFilesDir(), "cancel-expanded.json").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // These are the SharedPreferences files the status queries read. Each status is stored as
        // its enum name under "STATUS".
        String[] names = {"com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager",
                "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager"};
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getStatus(app));
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            for (String name : names) {
                // commit writes synchronously, so the queries below see the value at once.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            }
            // EXPANDING counts as both loading and saving. For example, SAVING gives loading false
            // and saving true, while EXPANDING gives true for both.
            boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
            boolean saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
            assertEquals(status, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getStatus(app));
            assertEquals(loading, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.isLoading(app));
            assertEquals(saving, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.isSaving(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.isExpanding(app));
            // The 0148 manager's differently named queries must agree with the 0151 ones for the
            // same stored value.
            assertEquals(status, Audioplayer_1607270148_e6788100bf_PlaylistManager.loadStatus(app));
            assertEquals(loading, Audioplayer_1607270148_e6788100bf_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(saving, Audioplayer_1607270148_e6788100bf_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(status == PlaylistStatus.EXPANDING, Audioplayer_1607270148_e6788100bf_PlaylistManager.isExpanding(app));
        }
    }
}
