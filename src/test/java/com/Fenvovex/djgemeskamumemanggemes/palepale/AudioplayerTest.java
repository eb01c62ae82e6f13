/*
 * Runs the player activity under Robolectric against a local track server and a bound
 * AudioCacheService, and checks its track grid, column count, settings switch, info dialog and
 * track art. setUp resets static playlist and cache state, binds the cache, then calls start(),
 * which builds the activity and waits for the grid to show three cells. Work in the activity
 * finishes asynchronously, so every check of its results goes through host.runUntil with a timeout
 * rather than reading at once. tearDown destroys the activity before it closes the host and the
 * server.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The app's start, its grid, settings, track info and art, and a tapped track's download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerTest {
    private final Host host = new Host();
    private TrackServer server;
    private AudioCacheService cache;
    private ActivityController<Audioplayer_1607270151_a5a0a938ed> controller;
    private Audioplayer_1607270151_a5a0a938ed activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start();
        // Both resets set static state that can outlive one test, and both run before start().
        // Without them, the new activity could pick up the playlist or cache map that an earlier
        // test left behind.
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.setCacheMap("audio_cache.json", null);
        // The cache is bound before the activity starts, so the tests query the same service that
        // a tapped cell downloads through.
        cache = host.bindCache();
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.close();
        server.close();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audioplayer_1607270151_a5a0a938ed.class).setup();
        activity = controller.get();
        grid = activity.findViewById(R.id.track_grid);
        // Three cells match the Morning, Noon and Evening tracks the tests read. If the grid never
        // reaches that count within 10 s, the test fails here instead of at a null view holder
        // later.
        assertTrue(host.runUntil(() -> grid.getChildCount() == 3, 10000));
    }

    private View cell(int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // only works for the three cells start() waited for.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int spanCount() {
        // The cast assumes the grid uses a GridLayoutManager, which both span checks depend on.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void startsWithTheTrackGridAndLoadsThePlaylistItSavedOnTheFirstRun() {
        assertEquals("Demo tracks", activity.getTitle());
        assertEquals("Morning", ((TextView) cell(0).findViewById(android.R.id.text1)).getText());
        assertEquals("Evening", ((TextView) cell(2).findViewById(android.R.id.text1)).getText());
        // On the first run the activity saves the playlist, so the status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getStatus(activity));

        // The activity is destroyed and the in-memory playlist is cleared. The second start must
        // then read the saved file back, which the status reports as FRESH.
        controller.destroy();
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getStatus(activity));
        assertEquals("Noon", ((TextView) cell(1).findViewById(android.R.id.text1)).getText());
    }

    @Test
    public void gridColumnsFollowTheWidthAndTheSettingsSwitch() {
        // 320 px wide, a target column of 160 px for a given count of 2: 80 px columns
        assertEquals(320, grid.getWidth());
        // With a 320 px grid and 80 px columns, 320 / 80 gives 4 spans.
        assertEquals(4, spanCount());
        RecyclerView.LayoutManager layout = grid.getLayoutManager();
        // Detaching and reattaching the layout manager checks that the count is worked out the
        // same way again and is not lost on reattachment.
        grid.setLayoutManager(null);
        grid.setLayoutManager(layout);
        assertEquals(4, spanCount());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        // Robolectric records the settings intent rather than launching it, so the settings
        // activity is built from that intent by hand.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // The preference list may fill in later, so the title view is awaited. Its result is not
        // asserted, because the next lines fail anyway if the view is absent.
        host.runUntil(() -> settings.findViewById(android.R.id.title) != null, 5000);
        TextView title = settings.findViewById(android.R.id.title);
        assertEquals(activity.getString(R.string.pref_adaptive_span_count_title), title.getText().toString());
        // At 320 px the title is expected to wrap onto more than one line.
        assertFalse(title.isSingleLine());
        assertTrue(title.getLineCount() > 1);
        ((View) title.getParent().getParent()).performClick();
        // After one click the adaptive setting is off, which shows it was on before.
        assertFalse(GridUtils.isAdaptiveSpanCount(activity));

        // Pausing and resuming makes the activity apply the changed setting, after which the grid
        // uses the fixed SPAN_COUNT.
        controller.pause().resume();
        host.runUntil(() -> grid.getLayoutManager().isAttachedToWindow(), 5000);
        assertEquals(Audioplayer_1607270151_a5a0a938ed.SPAN_COUNT, spanCount());
    }

    @Test
    public void aTappedTrackIsDownloadedAndItsInfoReadFromTheFile() throws Exception {
        cell(0).performClick();
        String uri = "http://localhost:8642/morning.wav";
        assertTrue(host.runUntil(() -> cache.isDownloaded(uri), 10000));
        String path = cache.getPath(uri);
        // The cached file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "tracks", "morning.wav")), Files.readAllBytes(Paths.get(path)));
        ImageView art = activity.findViewById(R.id.track_art);
        assertTrue(host.runUntil(() -> art.getDrawable() != null, 10000));
        assertEquals("Morning", art.getContentDescription());

        // The shadow's metadata is keyed by file path, so it can only be registered once the
        // download has produced a path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
        cell(0).performLongClick();
        assertTrue(host.runUntil(() -> activity.infoAvailable, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The Path line shows the track's URI, not the local cache path.
        assertEquals("Title: Morning\nArtist: The Tones\nAlbum: Sines\nGenre: Test\nPath: " + uri,
                shadowOf(dialog).getMessage().toString());

        // not downloaded: title and path only
        cell(1).performLongClick();
        // The dialog is filled asynchronously, so the test waits for the Noon title before reading
        // the empty artist.
        assertTrue(host.runUntil(() -> "Noon".equals(activity.infoTitle), 5000));
        assertEquals("", activity.infoArtist);
        assertEquals("Title: Noon\nArtist: \nAlbum: \nGenre: \nPath: http://localhost:8642/noon.wav",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the file can't be read
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        cell(0).performLongClick();
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void artThatFailsRecordsItsCacheFileAndIsFetchedAnew() throws Exception {
        // With the server down, fetching the art fails and the activity records a cache file under
        // its cache directory.
        server.close();
        cell(1).performClick();
        assertTrue(host.runUntil(() -> activity.cacheFilePath != null, 10000));
        String cacheFile = activity.cacheFilePath;
        assertTrue(cacheFile.startsWith(activity.getCacheDir().getPath()));

        server = TrackServer.start();
        ImageView art = activity.findViewById(R.id.track_art);
        cell(1).performClick();
        assertTrue(host.runUntil(() -> art.getDrawable() != null, 10000));
        // Once a fetch succeeds, the recorded cache file is cleared.
        assertNull(activity.cacheFilePath);

        // a cached file that holds no picture
        Files.write(Paths.get(cacheFile), new byte[] {1, 2, 3});
        // The drawable is cleared so that the null check below shows what the next tap did.
        art.setImageDrawable(null);
        cell(2).performClick();
        // Tapping Evening records the same cache file path that the Noon failure recorded. Because
        // that file holds three junk bytes, no art is shown. A second tap fetches the art again.
        assertTrue(host.runUntil(() -> cacheFile.equals(activity.cacheFilePath), 10000));
        assertNull(art.getDrawable());
        cell(2).performClick();
        assertTrue(host.runUntil(() -> art.getDrawable() != null, 10000));
        assertEquals("Evening", art.getContentDescription());
    }
}
