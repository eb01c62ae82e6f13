/*
 * Marks one downloaded track in a cache file and saves it, on the IntentService worker thread. The
 * map registered with AudioCacheService under the filename is updated in place when present;
 * otherwise the saved file is read, or a new default-size map is started. Each accepted request
 * ends with one local broadcast: SAVED carries the path and the autoplay extras, while CANCELLED
 * and ERROR carry only the key.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file) and saves that file, then broadcasts SAVED with KEY, PATH and the
 * AUTOPLAY extras it got, or CANCELLED / ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.example.djgemeskamumemanggemes.palepale.extra.KEY";
    private static final String EXTRA_PATH = "com.example.djgemeskamumemanggemes.palepale.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY_INTENT";
    private static final String BROADCAST = "com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.";

    /** Set when the service is stopped before the file is written. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action returns with no broadcast.
        if (intent == null || !"com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Built first so the key rides on every outcome; the action is set last, once the result
        // is known.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the last name is kept, so "/x/y/abc.mp3" stores "abc.mp3" and getPath later
            // joins it to getDirectory; a null path throws here and ends as ERROR.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // Also notifies the map's status listener, if it has one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Checked after the edits: a registered map keeps them in memory even on CANCELLED,
            // and only the file write is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException | JSONException | RuntimeException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        broadcast.setAction(BROADCAST + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
