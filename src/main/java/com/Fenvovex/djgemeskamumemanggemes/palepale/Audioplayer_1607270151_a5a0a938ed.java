/*
 * Shows the playlist's tracks in a grid and reacts to taps on them. At start it registers for the
 * playlist manager's local broadcasts, asks the manager to load the playlist file, and binds the
 * audio cache service. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the grid from the
 * manager's current playlist. A NOT_FOUND load instead builds a new playlist and asks the manager
 * to expand and save it. A tap asks the cache to download the track and fetches cover art. A long
 * press puts up wait dialog 3, then fills the info fields on the main thread and shows dialog 2,
 * whose text those fields make.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's start: loads the playlist (creating it from the app's track arrays on the first run),
 * shows its tracks in a grid, downloads a tapped track into the audio cache and shows its art, and
 * shows a long-pressed track's info.
 */
public class Audioplayer_1607270151_a5a0a938ed extends Activity {
    /**
     * The column count each new ColumnGridLayoutManager starts from in onResume.
     */
    static final int SPAN_COUNT = 2;
    /**
     * Joined with a name such as STATUS, FILENAME or FILES_RES_ID to form each extra key that this
     * activity reads or sends.
     */
    private static final String MANAGER_EXTRA = "com.Fenvovex.djgemeskamumemanggemes.palepale.PlaylistManager.extra.";

    /**
     * Set by TrackArtListener.onFailed after a decode or fetch error; the next tap deletes that
     * file and clears this field.
     */
    String cacheFilePath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Stays false until an info dialog has been built; onPrepareOptionsMenu enables the track info
     * item from it.
     */
    boolean infoAvailable;
    /** The text of dialog 2, made from the info fields. */
    private String infoText;

    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView grid;
    private ImageView artView;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use checks it
     * first.
     */
    private AudioCacheApi cache;
    private TrackArtFetcher artFetcher;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the manager's prefix plus broadcast.X, so cutting off the
            // prefix's length leaves, for example, broadcast.PLAYLIST_LOADED.
            String action = intent.getAction().substring(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getIntentPrefix().length());
            if (action.equals("broadcast.PLAYLIST_LOADED") || action.equals("broadcast.PLAYLIST_EXPANDED")) {
                showPlaylist(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getCurrentPlaylist());
            } else if (action.equals("broadcast.PLAYLIST_NOT_LOADED")
                    && PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                // Only a NOT_FOUND load creates a playlist; any other failed load leaves the grid
                // empty.
                createPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is named as soon as the binding arrives, which is before any tap can
            // call download, since taps check cache for null.
            cache = ((CacheBinder<AudioCacheApi>) service).getService();
            cache.setCacheFile(getString(R.string.audio_cache_file));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        artView = findViewById(R.id.track_art);
        grid = findViewById(R.id.track_grid);
        // The grid gets its layout manager in onResume, which always runs after onCreate.
        grid.setAdapter(new TrackAdapter());
        artFetcher = new TrackArtFetcher(this);

        IntentFilter filter = new IntentFilter();
        // A broadcast is registered for each of the three load outcomes the receiver handles.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getIntentPrefix() + "broadcast." + action);
        }
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request, so a load result broadcast cannot
        // arrive before anyone listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.loadIntent(this, getString(R.string.playlist_file)));
        // BIND_AUTO_CREATE creates the cache service if it is not running; the binding arrives
        // later, on the main thread.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new layout manager starts again from SPAN_COUNT, under the settings as they are now
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
    }

    @Override
    protected void onDestroy() {
        // Both the receiver and the binding are dropped here, so no broadcast or cache call
        // reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // First run: the app's tracks become an empty playlist expanded with the track arrays, saved
    private void createPlaylist() {
        Playlist playlist = new Playlist();
        // A random UUID gives each first-run playlist a fresh id.
        playlist.id = UUID.randomUUID().toString();
        playlist.name = getString(R.string.playlist_name);
        // The new playlist is made current before the EXPAND request is sent.
        Audioplayer_1607270151_a5a0a938ed_PlaylistManager.setCurrentPlaylist(playlist);
        Intent expand = new Intent(Audioplayer_1607270151_a5a0a938ed_PlaylistManager.getIntentPrefix() + "action.EXPAND",
                null, this, Audioplayer_1607270151_a5a0a938ed_PlaylistManager.class);
        // Resource ids are passed, not the arrays themselves.
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(MANAGER_EXTRA + "FILENAME", getString(R.string.playlist_file));
        // With saving requested, the PLAYLIST_EXPANDED broadcast later brings this playlist back
        // through showPlaylist.
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // Pairs files[i] with titles[i] and takes its length from files, so titles must be at
        // least as long. An empty files array gives an empty grid.
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.files[i]));
        }
        grid.getAdapter().notifyDataSetChanged();
        // The title comes from the playlist AudioService last recorded; while none has been
        // recorded, the title stays unchanged.
        Playlist announced = AudioService.getPlaylist();
        if (announced != null) setTitle(announced.name);
    }

    private void onTrackTapped(AudioItem item) {
        // Before the cache is bound, a tap downloads nothing but still fetches art.
        if (cache != null) cache.download(item.path);
        // A cache file that failed before is fetched again
        if (cacheFilePath != null) new File(cacheFilePath).delete();
        // Cleared so that only a failure of this new fetch can record a path.
        cacheFilePath = null;
        // Every tap fetches the same cover art URL; the listener keeps the tapped item so that the
        // image is described by that track's title.
        artFetcher.fetch(getString(R.string.cover_art_url), new TrackArtListener(this, item));
    }

    // Reads the tags of a downloaded track off the main thread; one not downloaded shows title and path
    private void showTrackInfo(final AudioItem item) {
        // Non-cancelable wait dialog; each of the three result paths removes it.
        showDialog(3);
        if (cache == null || !cache.isDownloaded(item.path)) {
            // post runs TitleAndPathDialog on the main thread after this method returns, which is
            // the same thread the tag-reading path reaches through runOnUiThread.
            grid.post(new TitleAndPathDialog(this, item));
            return;
        }
        // The cache path is resolved on the main thread, before the worker starts.
        final String path = cache.getPath(item.path);
        final TrackInfoCallback callback = new TrackInfoDialog(this, item);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // extractMetadata gives null for a missing tag, so a TrackInfo field may be null.
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // Dialogs are changed only on the main thread, hence runOnUiThread.
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException ex) {
                // setDataSource throws a RuntimeException for a path it cannot open; the user then
                // gets a toast and no dialog 2.
                runOnUiThread(new TrackInfoError(this));
            } finally {
                try {
                    // Runs on success and on failure, so the retriever is released on every path.
                    retriever.release();
                } catch (Exception ex) {
                    // nothing left to free
                }
            }
        }).start();
    }

    /** Shows the fetched art of item. */
    static void showTrackArt(Audioplayer_1607270151_a5a0a938ed outer, AudioItem item, TrackArt art) {
        outer.artView.setImageBitmap(art.bitmap);
        // Gives the art view a description that names the track whose tap fetched it.
        outer.artView.setContentDescription(item.title);
    }

    /** Makes the text of dialog 2 from the info fields. */
    static void makeInfoText(Audioplayer_1607270151_a5a0a938ed outer) {
        // Formats five values: title, artist, album, genre and path; infoComment is not among
        // them.
        outer.infoText = outer.getString(R.string.track_info_text, outer.infoTitle, outer.infoArtist,
                outer.infoAlbum, outer.infoGenre, outer.infoPath);
    }

    /** Drops the info dialog of an earlier track, so that dialog 2 is made anew. */
    static void removeInfoDialog(Audioplayer_1607270151_a5a0a938ed outer) {
        // onCreateDialog builds dialog 2 only once per id, so without this removal a later
        // showDialog(2) would keep the earlier text.
        outer.removeDialog(2);
    }

    /** Lets the options menu offer the track info again, now that there is one. */
    static void refreshOptionsMenu(Audioplayer_1607270151_a5a0a938ed outer) {
        // Makes the menu prepare itself again, so that onPrepareOptionsMenu reads infoAvailable
        // anew.
        outer.invalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is taken from infoText when the dialog is built and is kept until
            // removeInfoDialog.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).create();
        }
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.please_wait).setCancelable(false).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disabled until a track's info has been shown once; after that the item shows the last
        // info again.
        menu.findItem(R.id.menu_track_info).setEnabled(infoAvailable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_track_info) {
            showDialog(2);
            return true;
        }
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A cell a track: tap downloads it, long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 supplies the android.R.id.text1 view that onBindViewHolder fills.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
            // Listeners are set again on every bind, so a recycled cell acts on the item it shows
            // now.
            holder.itemView.setOnClickListener(v -> onTrackTapped(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static final class TrackArtListener implements TrackArtFetcher.Listener {
        final Audioplayer_1607270151_a5a0a938ed outer;
        final AudioItem item;

        TrackArtListener(Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onFetched(TrackArt art) {
            showTrackArt(outer, item, art);
        }

        @Override
        public final void onFailed(String cacheFilePath, int errorCode) {
            // Only a failed decode or fetch records the cache path. Any other code leaves outer
            // unchanged.
            if (errorCode == TrackArtFetcher.ERROR_DECODE || errorCode == TrackArtFetcher.ERROR_FETCH) {
                outer.cacheFilePath = cacheFilePath;
            }
        }
    }

    /** Shows dialog 2 with the tags read from the file of one AudioItem. */
    static final class TrackInfoDialog implements TrackInfoCallback {
        final Audioplayer_1607270151_a5a0a938ed outer;
        final AudioItem item;

        TrackInfoDialog(Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Ends the wait dialog that showTrackInfo put up.
            outer.removeDialog(3);

            // Removes the earlier dialog 2 so that the showDialog(2) below builds it again with
            // the new text.
            removeInfoDialog(outer);

            outer.infoTitle = item.title;

            // A null info gives empty artist, album and genre.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoPath = item.path;

            makeInfoText(outer);

            // Set before the refresh below, so the menu item is enabled when the options menu is
            // prepared again.
            outer.infoAvailable = true;

            refreshOptionsMenu(outer);
            outer.showDialog(2);
        }
    }

    /** Shows dialog 2 with only the title and path of one AudioItem. */
    static final class TitleAndPathDialog implements Runnable {
        final Audioplayer_1607270151_a5a0a938ed outer;
        final AudioItem item;

        TitleAndPathDialog(Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as TrackInfoDialog, but every tag is empty because the track was not
            // downloaded or the cache was not bound.
            outer.removeDialog(3);

            removeInfoDialog(outer);

            refreshOptionsMenu(outer);

            outer.infoTitle = item.title;

            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = item.path;

            makeInfoText(outer);

            outer.infoAvailable = true;
            outer.showDialog(2);
        }
    }

    /** Tells that a track's info could not be read. */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1607270151_a5a0a938ed outer;

        TrackInfoError(Audioplayer_1607270151_a5a0a938ed outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is removed before the message appears.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
