/*
 * Holds a playlist's details and its tracks as four parallel arrays indexed by track, and moves it
 * to and from a JSON file in the app's files dir. Loader reads in two steps: load parses the file,
 * then build turns the parsed JSON into a new Playlist. Loader writes with save. Expander returns
 * a new Playlist whose arrays have extra tracks appended. Both helpers expose volatile flags, so
 * another thread can poll their progress or set cancellation while the work runs.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A playlist: its details and its tracks as four parallel arrays. Stored as one JSON file in the
 * app's files dir by {@link Loader}; {@link Expander} appends tracks.
 */
public class Playlist {
    String id;
    String name;
    String author;
    String genre;
    String description;
    String coverArt;
    String[] files = {};
    String[] titles = {};
    String[] descriptions = {};
    String[] trackTypes = {};

    /** Reads a playlist file (load, then build) or writes one (save). */
    static class Loader {
        enum CancelMode { NONE, CANCEL }

        /**
         * Volatile so that a cancel set on another thread is seen by load, which checks it once
         * the file has been read.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Set by a failed load or build and never reset. save does not set it.
         */
        private boolean failed;

        Loader() {
            // A Loader without a playlist can only load and build, because save reads the playlist
            // given to the other constructor.
            this(null);
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; a missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                File file = context.getFileStreamPath(filename);
                // Thrown inside the try, so a missing file also marks the Loader failed before it
                // is rethrown unchanged.
                if (!file.exists()) throw new FileNotFoundException(file.getPath());
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // A cancel seen here returns without parsing and leaves json and timestamp as they
                // were. build reads json, so it relies on a load that got past this point.
                if (isCancelled()) return;
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException ex) {
                failed = true;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            } finally {
                loading = false;
            }
        }

        Playlist build(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // optString yields "" for an absent key, so only the tracks array and each track's
                // file are required, and a missing one fails the build.
                loaded.id = json.optString("id");
                loaded.name = json.optString("name");
                loaded.author = json.optString("author");
                loaded.genre = json.optString("genre");
                loaded.description = json.optString("description");
                loaded.coverArt = json.optString("coverArt");
                JSONArray tracks = json.getJSONArray("tracks");
                int count = tracks.length();
                loaded.files = new String[count];
                loaded.titles = new String[count];
                loaded.descriptions = new String[count];
                loaded.trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.files[i] = track.getString("file");
                    loaded.titles[i] = track.optString("title");
                    loaded.descriptions[i] = track.optString("description");
                    loaded.trackTypes[i] = track.optString("type");
                }
                return loaded;
            } catch (JSONException ex) {
                failed = true;
                throw new IOException(ex);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONArray tracks = new JSONArray();
                // The files array sets the track count, and at() pads a shorter parallel array
                // with "". Example: files of length 3 and titles of length 2 save the third title
                // as "".
                for (int i = 0; i < playlist.files.length; i++) {
                    tracks.put(new JSONObject()
                            .put("file", playlist.files[i])
                            .put("title", at(playlist.titles, i))
                            .put("description", at(playlist.descriptions, i))
                            .put("type", at(playlist.trackTypes, i)));
                }
                // The saved timestamp is the write time, and this Loader's timestamp field stays
                // as it was, since only load sets it. A null detail is dropped by put and comes
                // back from build as "".
                JSONObject saved = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("author", playlist.author)
                        .put("genre", playlist.genre)
                        .put("description", playlist.description)
                        .put("coverArt", playlist.coverArt)
                        .put("tracks", tracks);
                Files.write(context.getFileStreamPath(filename).toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                saving = false;
            }
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isLoading() {
            return loading;
        }

        boolean isSaving() {
            return saving;
        }
    }

    /** Builds a copy of a playlist whose track arrays have more tracks appended. */
    static class Expander {
        /**
         * id and name are fixed at construction. The caller fills in the other details and the
         * base track arrays before build.
         */
        final String id;
        final String name;
        String author;
        String genre;
        String description;
        String coverArt;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        /**
         * Holds the four arrays from setup in the order files, titles, descriptions, types. build
         * indexes it, so setup has to run first.
         */
        private String[][] more;
        private volatile boolean pending;
        private volatile boolean running;
        private volatile boolean cancelled;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Marks the Expander pending until build starts, and returns this for chaining.
         */
        Expander setup(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTrackTypes) {
            more = new String[][] {moreFiles, moreTitles, moreDescriptions, moreTrackTypes};
            pending = true;
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist build() {
            // pending and running are volatile, so another thread sees the switch from waiting to
            // building. running is cleared in finally even if build throws.
            pending = false;
            running = true;
            try {
                // cancelled is checked both before and after copying, so a cancel during the copy
                // still yields null.
                if (cancelled) return null;
                Playlist expanded = new Playlist();
                expanded.id = id;
                expanded.name = name;
                expanded.author = author;
                expanded.genre = genre;
                expanded.description = description;
                expanded.coverArt = coverArt;
                // Each array is appended separately, so extra arrays of differing lengths give
                // result arrays of differing lengths.
                expanded.files = append(files, more[0]);
                expanded.titles = append(titles, more[1]);
                expanded.descriptions = append(descriptions, more[2]);
                expanded.trackTypes = append(trackTypes, more[3]);
                return cancelled ? null : expanded;
            } finally {
                running = false;
            }
        }

        /**
         * A null base counts as empty, and a null extra returns the base itself, not a copy.
         * Example: [a, b] plus [c] gives a new array [a, b, c].
         */
        private static String[] append(String[] values, String[] moreValues) {
            if (values == null) values = new String[0];
            if (moreValues == null) return values;
            String[] all = Arrays.copyOf(values, values.length + moreValues.length);
            System.arraycopy(moreValues, 0, all, values.length, moreValues.length);
            return all;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }
    }
}
