/*
 * Fetches a track's art on a new thread for each call. The image is downloaded into a cache-dir
 * file named from the URL unless that file already exists, and is then decoded. The listener is
 * called on the main thread through a Handler on the main looper: onFetched gets the URL and
 * bitmap, and a failure gives onFailed with the cache file path and one of the negative error
 * codes.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a track's art off the main thread into a cache file of the app's cache dir (a cached
 * file is used as it is), decodes it and reports on the main thread.
 */
final class TrackArtFetcher {
    interface Listener {
        void onFetched(TrackArt art);

        void onFailed(String cacheFilePath, int errorCode);
    }

    /** The art could not be fetched into its cache file. */
    static final int ERROR_FETCH = -1;
    /** The track has no art URL. */
    static final int ERROR_NO_ART = -2;
    /** The cache file holds no picture. */
    static final int ERROR_DECODE = -3;

    private final File cacheDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackArtFetcher(Context context) {
        cacheDir = context.getCacheDir();
    }

    void fetch(final String url, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Named by the hex hash of the URL, so the same URL always maps to the same file.
                // String.valueOf keeps a null URL from throwing here.
                File file = new File(cacheDir, "art_" + Integer.toHexString(String.valueOf(url).hashCode()));
                final String path = file.getPath();
                int error = 0;
                Bitmap bitmap = null;
                if (url == null || url.isEmpty()) {
                    error = ERROR_NO_ART;
                } else {
                    try {
                        // An existing file is decoded without a new request, whatever it holds.
                        if (!file.exists()) download(url, file);
                        bitmap = BitmapFactory.decodeFile(path);
                        if (bitmap == null) error = ERROR_DECODE;
                    } catch (IOException | RuntimeException ex) {
                        error = ERROR_FETCH;
                    }
                }
                // Copied into finals for the posted Runnable. The error stays 0 only when the
                // bitmap decoded.
                final int errorCode = error;
                final TrackArt art = new TrackArt(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) listener.onFetched(art);
                        else listener.onFailed(path, errorCode);
                    }
                });
            }
        }).start();
    }

    /**
     * A status of 400 or above throws before the file is touched. Otherwise the body replaces any
     * existing file.
     */
    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            connection.disconnect();
        }
    }
}
