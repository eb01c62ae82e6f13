/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, records each step as a
 * status, and reports outcomes through local broadcasts. onHandleIntent picks the work by action.
 * LOAD runs a Playlist.Loader with an age limit. EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources through a Playlist.Expander. SAVE writes
 * currentPlaylist through a Loader. CANCEL is caught in onStartCommand on the main thread, which
 * sets a flag and signals the active loader or expander for the worker to notice. Status goes
 * through updateStatus into SharedPreferences, so static helpers can read it from other
 * components.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607270148_e6788100bf_PlaylistManager extends IntentService {

    /**
     * These action strings are matched in onStartCommand and onHandleIntent. Only LOAD intents get
     * a factory here, createLoadIntent.
     */
    private static final String ACTION_LOAD =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.action.CANCEL";

    /**
     * The FILENAME, STATUS and PLAYLIST_ID keys appear both in incoming intents and in outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preference key shared by saveStatus and loadStatus, which open the same preferences
     * file.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * The age limit used when a LOAD intent carries no age extra: 86,400,000 ms is 24 hours.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.Loader loader = null;

    private volatile Playlist.Expander expander = null;

    /**
     * Holds the value last passed to updateStatus; the error and not-loaded broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only in onStartCommand and never reset here, so it stays true for every later intent
     * this instance handles.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives any one service instance. The loaded and expanded broadcasts and
     * setCurrentPlaylist assign it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent arrives.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The age extra is 0L, and loadPlaylist checks staleness only when the limit is above 0, so
     * loads started this way never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607270148_e6788100bf_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1607270148_e6788100bf_PlaylistManager() {
        super("Audioplayer_1607270148_e6788100bf_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The CANCEL intent is still queued through super and is ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    // The loader is signalled through its cancelMode field, the expander through
                    // cancel(); each is checked after its work returns.
                    loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then repeats the cancellation for any
                // work still running.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, a running loader is left alone so a save in progress
        // finishes. In any other status the loader is cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
                }
            }

        }

        // The expander is cancelled whatever the status, if it is running or pending.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra means one day; createLoadIntent always sends 0, which turns the
                // check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    ONE_DAY_IN_MILLISECONDS);

                // An empty filename is not null, so the error broadcast carries it as "".
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins even when loadPlaylist built a playlist and already passed
                    // it to AudioService. The expander field keeps whatever an earlier EXPAND left
                    // in it, so that expander's cancelled state also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The not-loaded broadcast carries the status loadPlaylist set, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
                            // causes apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Taking a local copy keeps the source fixed even if setCurrentPlaylist changes
                // the static field during expansion.
                Playlist originalPlaylist = currentPlaylist;

                String playlistId = null;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // The caller must supply all four IDs. A missing one reads as 0, which names
                    // no resource, so getStringArray throws Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so it passes this test; savePlaylist
                    // then rejects it. Example: null filename with the flag true gives EXPANDED,
                    // then an ERROR_SAVING broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before this point returns before any expander is
                    // created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;

                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before setup so that
                            // onStartCommand and onDestroy can reach it and cancel it.
                            expander = new Playlist.Expander(originalPlaylist.id,
                                originalPlaylist.name);

                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);

                            // The expander starts from the original playlist's metadata and track
                            // arrays. setup then receives the four resource arrays, and build
                            // produces the result.
                            expander.author = originalPlaylist.author;
                            expander.genre = originalPlaylist.genre;
                            expander.description = originalPlaylist.description;
                            expander.coverArt = originalPlaylist.coverArt;
                            expander.files = originalPlaylist.files;
                            expander.titles = originalPlaylist.titles;
                            expander.descriptions = originalPlaylist.descriptions;
                            expander.trackTypes = originalPlaylist.trackTypes;

                            playlist = expander.setup(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }

                    // A cancel that arrives during setup or build is caught here, even when a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else {

                        if (playlist != null) {
                            // Success path, in order: status EXPANDED, AudioService notified,
                            // broadcast sent (which also replaces currentPlaylist), then the
                            // optional save of this local playlist.
                            updateStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                        }

                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no playlist ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled; null makes
                // savePlaylist report ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }

    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status at LOADING; a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAllowedAgeMillisecs) {

        Playlist loadedPlaylist = null;

        // Each call stores a fresh loader in the field so that a cancel from the main thread
        // reaches the load now running.
        loader = new Playlist.Loader();

        try {
            // The time is taken before loading, so the time spent loading does not add to the
            // measured age.
            long timeNow = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                long playlistAge = timeNow - loader.timestamp;

                // Example: with a limit of 86,400,000 and a timestamp 25 hours old, the age is
                // 90,000,000, so the result is STALE. A negative age, from a timestamp later than
                // now, is also STALE.
                if (maxAllowedAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAllowedAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = loader.build(this);
                    updateStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (loader.hasFailed()) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist or filename sends an error broadcast without starting a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            updateStatus(PlaylistStatus.SAVING);

            // The wrapping loader replaces the field. A CANCEL still sets its cancelMode, but
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.Loader(playlist);

            try {
                loader.save(this, filename);
                // Only an IOException from save leads to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(
                "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist. The broadcast itself carries only the filename and ID.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(
            "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell a stale file from a missing or failed one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(
            "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(
                "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the shared playlist with the expanded one before receivers are told its ID.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Callers set the status first, so the broadcast carries the cause. The filename and ID are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(
            "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory status and the stored one, which static readers in other components
     * see.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string matches no PlaylistStatus constant, so renaming a constant breaks values
     * stored earlier.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager",
            Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(
            "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager",
            Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously; updateStatus is called only from the worker-thread
                // paths, not the main thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These read whatever updateStatus last stored, which can outlast the service. A cancel
     * handled only in onStartCommand leaves the stored value unchanged.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every action and broadcast string above starts with this prefix, so receivers can build
     * matching filters. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270148_e6788100bf.PlaylistManager.";
    }
}
