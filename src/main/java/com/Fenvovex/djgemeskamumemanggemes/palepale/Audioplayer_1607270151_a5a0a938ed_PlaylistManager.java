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

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a background thread.<br>
 * <br>
 * A load request can be created with
 * {@link Audioplayer_1607270151_a5a0a938ed_PlaylistManager#loadIntent(Context, String)}.<br>
 * <br>
 * A successfully loaded {@link Playlist} is kept as the current Playlist and can be read with
 * {@link Audioplayer_1607270151_a5a0a938ed_PlaylistManager#getCurrentPlaylist() getCurrentPlaylist()}.<br>
 * <br>
 * The results of all operations are reported as local broadcasts sent with
 * {@link LocalBroadcastManager}.
 * @see PlaylistStatus
 * @see Playlist
 */
public class Audioplayer_1607270151_a5a0a938ed_PlaylistManager extends IntentService {
    /** Action used to request that a Playlist file be loaded. **/
    private static final String ACTION_LOAD = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.action.LOAD";
    /** Action used to request that the track collection of the currently loaded Playlist be expanded. **/
    private static final String ACTION_EXPAND = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand() so it takes effect without waiting behind queued requests.
     */
    private static final String ACTION_CANCEL = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.action.CANCEL";

    /**
     * Saves currentPlaylist to the file named in EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.action.SAVE";

    /** Broadcast Intent action used to signal that a Playlist file was loaded successfully. **/
    private static final String PLAYLIST_LOADED_BROADCAST = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Broadcast Intent action used to signal that the track collection of the currently loaded Playlist was expanded successfully. **/
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Broadcast Intent action used to signal that a Playlist was saved successfully. **/
    private static final String PLAYLIST_SAVED_BROADCAST = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Broadcast Intent action used to signal that one of the playlist operations ended because of an error or was cancelled. **/
    private static final String ERROR_BROADCAST = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.broadcast.ERROR";
    /** Broadcast Intent action used to signal that the Playlist file could not be loaded. **/
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Intent extra used when a Playlist file is loaded. For more info see {@link #ACTION_LOAD}. **/
    private static final String EXTRA_MAX_AGE = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Intent extra used to report the status the Playlist is currently in (see {@link PlaylistStatus}). **/
    private static final String EXTRA_STATUS = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.STATUS";
    /** Intent extra used to pass on the filename of a Playlist file. **/
    private static final String EXTRA_FILENAME = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.FILENAME";
    /** Intent extra used to pass on the id of a Playlist instance. **/
    private static final String EXTRA_PLAYLIST_ID = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extras holding the string array resource ids used by {@link #ACTION_EXPAND}. **/
    private static final String EXTRA_FILES_RES_ID = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Intent extra telling {@link #ACTION_EXPAND} to save the expanded Playlist afterwards. **/
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Used to expand the current Playlist. **/
    private volatile Playlist.Expander expander;
    /** Used to load and save a Playlist. **/
    private volatile Playlist.Loader loader;
    /**
     * Set on the main thread by onStartCommand() and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /** Holds the most recently loaded or expanded Playlist. **/
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last setStatus() value, sent as EXTRA_STATUS in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_NAME = "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager";

    public Audioplayer_1607270151_a5a0a938ed_PlaylistManager() {
        super("Audioplayer_1607270151_a5a0a938ed_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop loader/expander at onDestroy if necessary
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an Intent that makes this service perform action Load for the given file,
     * regardless of the age of the Playlist.
     * @param context {@link Context} to use.
     * @param filename the filename of the Playlist file to load.
     * @return {@link Intent} to use with {@link Context#startService(Intent)}.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the prefix of the action and broadcast names used by this service.
     */
    public static String getIntentPrefix() {
        // Matches the start of the ACTION_ and broadcast constants, but not of the EXTRA_ keys,
        // which use a shorter prefix.
        return "com.Fenvovex.djgemeskamumemanggemes.palepale.Audioplayer_1607270151_a5a0a938ed.PlaylistManager.";
    }

    /**
     * Handles {@link #ACTION_LOAD} by loading the Playlist with {@link #loadPlaylist(String, long)}
     * and reporting the result with {@link #PLAYLIST_LOADED_BROADCAST} or
     * {@link #PLAYLIST_NOT_LOADED_BROADCAST}.<br>
     * <br>
     * {@link #ACTION_EXPAND} needs a current Playlist. Its tracks are extended by the string arrays
     * whose resource ids are passed as extras, the result becomes the current Playlist and is
     * reported with {@link #PLAYLIST_EXPANDED_BROADCAST}. If the Intent contains
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} the expanded Playlist is saved afterwards.<br>
     * <br>
     * {@link #ACTION_SAVE} saves the current Playlist to the given file.
     * @param intent the {@link Intent} to handle.
     * @see Playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when
            // EXTRA_MAX_AGE is missing; loadIntent() always puts 0L, so its requests load
            // regardless of age.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
            // A missing or empty filename is reported as ERROR_LOADING without touching the
            // loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // This check also catches a cancel that arrived while loading, since loadPlaylist()
            // returns null on cancel without setting a status of its own.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcast = playlistLoadedBroadcast(playlist, filename);
                if (broadcast != null) {
                    // The Playlist only becomes current together with a successful broadcast, so
                    // listeners never see a current Playlist that was not announced.
                    currentPlaylist = playlist;
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // The status sent here comes from loadPlaylist(): STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = playlist.id;
            int moreFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int moreTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int moreDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int moreTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String[] moreFiles = null;
            String[] moreTitles = null;
            String[] moreDescriptions = null;
            String[] moreTrackTypes = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename (null) passes this check, so the later save runs and reports
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander is kept in a field so that onStartCommand() and onDestroy(),
                    // which run on the main thread, can cancel it while this worker thread uses
                    // it.
                    expander = new Playlist.Expander(playlist.id, playlist.name);
                }
                if (expander != null && res != null) {
                    // All four resource id extras must be set: the default 0 is no valid resource
                    // id, and getStringArray() then throws Resources.NotFoundException.
                    moreFiles = res.getStringArray(moreFilesResId);
                    moreTitles = res.getStringArray(moreTitlesResId);
                    moreDescriptions = res.getStringArray(moreDescriptionsResId);
                    moreTrackTypes = res.getStringArray(moreTrackTypesResId);
                }
                if (expander != null && res != null) {
                    // The current Playlist's details and arrays are handed over as the expander's
                    // starting content before setup() gets the extra arrays.
                    expander.author = playlist.author;
                    expander.genre = playlist.genre;
                    expander.description = playlist.description;
                    expander.coverArt = playlist.coverArt;
                    expander.files = playlist.files;
                    expander.descriptions = playlist.descriptions;
                    expander.titles = playlist.titles;
                    expander.trackTypes = playlist.trackTypes;
                    expandedPlaylist = expander
                            .setup(moreFiles, moreTitles, moreDescriptions, moreTrackTypes)
                            .build();
                }
            }
            // This is checked after build() so that a cancel arriving during expansion is reported
            // as CANCELLED_EXPANDING rather than as a result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent broadcast = playlistExpandedBroadcast(expandedPlaylist);
                if (broadcast != null) {
                    currentPlaylist = expandedPlaylist;
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread before the request is queued, so a cancel
        // reaches the loader or expander while an earlier request is still being handled. The
        // cancelled flag is never reset, so later requests to this instance report cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.Loader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // ACTION_CANCEL is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a Playlist from the given file.
     * @param filename the filename of the Playlist file to load.
     * @param maxAge maximum allowed age of a playlist to load in milliseconds from now.
     * The playlist won't be loaded if the age is outside the interval [0, maxAge].<br>
     * Use 0 to load a playlist regardless of its age.
     * @return the loaded Playlist.<br>
     * Returns null if it was not loaded; the {@link PlaylistStatus} tells why.
     * @see Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // (re)load playlist
        loader = new Playlist.Loader();
        try {
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A failure reported without an exception is ERROR_LOADING; a cancel returns
            // without a status change and the caller's cancel check reports it.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            // check age of playlist if maxAge > 0
            long age = start - loader.timestamp;
            // a timestamp in the future counts as stale as well
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                // don't load stale playlists
                return null;
            } else {
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last status stored by the service.
     * @param c {@link ContextWrapper} to use.
     * @return one of the {@link PlaylistStatus} values.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // The stored string must be a PlaylistStatus name; valueOf() throws
                // IllegalArgumentException for anything else.
                playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so getStatus() in other
                // components sees the new value as soon as setStatus() returns.
                editor.commit();
            }
        }
    }

    /**
     * Sets passed status as the status of the playlist.
     * @param status one of the {@link PlaylistStatus} values.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so the static getStatus() helpers can read it without a running
        // service instance.
        saveStatus("STATUS", status);
    }

    /**
     * Gets a reference to the most recently loaded or expanded Playlist.
     * @return a reference to a Playlist instance or null if none was set yet!
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     * @param playlist the Playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Check the status to determine whether the PlaylistManager is expanding the playlist.<br>
     * <strong>Note</strong> the status value is overwritten as the result of each
     * subsequent task (e.g. {@link #ACTION_EXPAND}).
     * @param c {@link ContextWrapper} to use.
     * @return True if the last known status is {@link PlaylistStatus#EXPANDING}.
     * @see #getStatus(ContextWrapper)
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus playlistStatus = getStatus(c);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check the status to determine whether the PlaylistManager is loading
     * or expanding the playlist.<br>
     * <strong>Note</strong> the status value is overwritten as the result of each
     * subsequent task (e.g. {@link #ACTION_LOAD} or {@link #ACTION_EXPAND}).
     * @param c {@link ContextWrapper} to use.
     * @return True if the last known status is {@link PlaylistStatus#LOADING} or
     *         {@link PlaylistStatus#EXPANDING}.
     * @see #isExpanding(ContextWrapper)
     * @see #getStatus(ContextWrapper)
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus playlistStatus = getStatus(c);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to check the status to determine whether the PlaylistManager is saving a Playlist.<br>
     * <strong>Note</strong> the status value is overwritten as the result of each
     * subsequent task (e.g. {@link #ACTION_SAVE}).
     * @param c {@link ContextWrapper} to use.
     * @return True if the last known status is {@link PlaylistStatus#SAVING} or
     *         {@link PlaylistStatus#EXPANDING}.
     * @see #getStatus(ContextWrapper)
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus playlistStatus = getStatus(c);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null only for a null Playlist.
     */
    private Intent playlistLoadedBroadcast(Playlist playlist, String filename) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return intent;
    }

    private Intent playlistExpandedBroadcast(Playlist playlist) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return intent;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new Loader replaces the field, so cancel requests and onDestroy() act on the saving
        // Loader.
        loader = new Playlist.Loader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts {@link #ERROR_BROADCAST} together with the current status.<br>
     * <br>
     * The arguments are optional and are left out of the Intent if null.
     * @param filename optional filename of a Playlist file.
     * @param playlistId optional id of a playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever setStatus() last stored, so callers set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
