/*
 * Loads a saved cache file on the IntentService worker thread, one request at a time. The name is
 * resolved in the app's private files directory, parsed into an AudioCacheMap and registered with
 * AudioCacheService under that name. Each non-null request ends with one local broadcast whose
 * action suffix gives the outcome and whose extras return the filename and the caller's
 * merge-and-delete flag.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir, registers the map with
 * {@link AudioCacheService#setCacheMap(String, AudioCacheMap)} and broadcasts LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.djgemeskamumemanggemes.palepale.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.djgemeskamumemanggemes.palepale.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.";

    /** Set when the service is stopped while a load runs. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap map = AudioCacheMap.read(file);
                // Checked after the read, so a map parsed while the service was being stopped is
                // dropped instead of registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.setCacheMap(filename, map);
                    result = "LOADED";
                }
            }
        } catch (IOException | JSONException | RuntimeException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed back, false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
