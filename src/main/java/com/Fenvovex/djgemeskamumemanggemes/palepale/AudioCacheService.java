/*
 * Keeps the entries of one named audio cache file in memory as currentCache and drives separate
 * services that download files and load, save or update cache files, talking to them through local
 * broadcasts. Requests come in as bound API calls or start intents. download starts
 * FileDownloader, and the four receivers turn each reply into status changes on the map and
 * AudioCache broadcasts for clients. A finished download for a cache file that is no longer
 * current is handed to AudioCacheUpdater, whose reply closes it. The activeDownloads counter keeps
 * the service in the foreground while downloads run; at zero, unsaved changes are saved and the
 * notification is removed.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles FileDownloader replies. An event belongs to this cache when its AUDIO_CACHE_FILENAME
     * equals currentFileName or when currentCache already holds its URI. The action blocks are
     * separate ifs rather than an else chain, but an intent carries one action, so at most one
     * block runs per broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUDIO_CACHE_FILENAME");
            // A null file name gives false. For example, a download started under file "a" after a
            // switch to "b" compares "a" with "b" and gets false, so only the contains check can
            // still claim it.
            boolean fileIsCurrent = filename!=null && filename.equals(currentFileName);
            if ("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                // The URI must be non-empty and belong to this cache. Otherwise no status is set
                // and no AudioCache DOWNLOADING broadcast goes out.
                if (from_uri!=null && from_uri.length()>0 &&
                        (fileIsCurrent || currentCache.contains(from_uri))) {
                    String to_path = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH");
                    currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    // Registering the URI lets the CANCELLED, ERROR and updater handlers find it
                    // through isDownloading even after the cache file has been switched. download
                    // also adds it, and because the collection is a set, the second add changes
                    // nothing.
                    addDownloading(from_uri);
                    // Re-broadcasts the event under the AudioCache action with the same URI and
                    // target path, for clients of this service.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", from_uri);
                    broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH", to_path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                if (from_uri!=null && from_uri.length()>0) {
                    // isLocal decides whether this map records the completion. Forwarding to the
                    // updater below depends on fileIsCurrent alone.
                    boolean isLocal = (fileIsCurrent || currentCache.contains(from_uri));
                    if (isLocal) {
                        String to_path = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH");
                        currentCache.setDownloaded(from_uri, true);
                        currentCache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        // The PendingIntent was supplied by the caller of download. A cancelled
                        // one is ignored, so the rest of the completion bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent!=null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }

                        // Mark as no longer downloading and broadcast
                        boolean foregroundCounted = (fileIsCurrent || isDownloading(from_uri));
                        // The set is dropped to null once empty. addDownloading recreates it on
                        // demand, and every reader checks for null first.
                        if (downloadingUrls!=null) {
                            downloadingUrls.remove(from_uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        // DOWNLOADED goes out before the counter check, so clients hear of the
                        // file before any final save or foreground stop.
                        broadcastDownloaded(from_uri, to_path);
                        // Close down counter for foreground service
                        if (foregroundCounted) {
                            // Clamping to zero keeps a surplus end event from leaving the counter
                            // negative. The last end saves currentCache if it changed, and
                            // stopForeground(true) also removes the notification.
                            activeDownloads--;
                            // If that was the last download, save and close down
                            if (activeDownloads<=0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the URI is local through contains but the reply names
                    // another file. In that case the current map and the other file's record are
                    // both updated.
                    if (!fileIsCurrent) {
                        // The finished download belongs to another cache file than the current,
                        // so let the updater record it in that file
                        String to_path = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH");
                        // A missing file name, URI or path skips forwarding. The counter and
                        // downloadingUrls entry are then left for whichever reply comes next.
                        if (filename!=null && !filename.isEmpty() &&
                            from_uri!=null && !from_uri.isEmpty() &&
                            to_path!=null && !to_path.isEmpty()) {
                            // Asks AudioCacheUpdater to mark the URI downloaded inside that other
                            // file. Its SAVED, CANCELLED or ERROR reply, handled in
                            // AudioCacheUpdaterReceiver, releases the download's counter and set
                            // entry.
                            Intent newIntent = new Intent("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the file name, key and path are set
                            // explicitly.
                            newIntent.putExtras(intent.getExtras());
                            newIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUDIO_CACHE_FILENAME", filename);
                            newIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.KEY", from_uri);
                            newIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.PATH", to_path);
                            // ContextCompat starts a foreground service on Android O and later and
                            // a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                if (from_uri!=null && from_uri.length()>0 &&
                        (fileIsCurrent || currentCache.contains(from_uri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.example.djgemeskamumemanggemes.palepale.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.djgemeskamumemanggemes.palepale.extra.TOTAL_BYTES", 0);
                    String to_path = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text.
                    // "/data/x/song.mp3" gives "song.mp3". "C:\x\a.mp3" has no '/', so the
                    // backslash search gives "a.mp3". A path with neither separator is used whole,
                    // and a null path gives "".
                    String shortName = "";
                    if (to_path!=null) {
                        int slashpos = to_path.lastIndexOf('/');
                        if (slashpos<0) slashpos = to_path.lastIndexOf('\\');
                        if (slashpos>=0) shortName = to_path.substring(slashpos+1);
                        else shortName = to_path;
                    }
                    // The builder is shared, so this content text stays in place for later builds
                    // until download resets it to "". The long byte counts are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                // A download started before the cache file was switched is no longer local, but
                // still has to be taken off the counter and downloadingUrls.
                boolean isLocal = fileIsCurrent || currentCache.contains(from_uri);
                if (from_uri!=null && from_uri.length()>0 &&
                        (isLocal || isDownloading(from_uri))) {

                    // Only a local item gets the CANCELLED status. A download of a file switched
                    // away only has its counters released.
                    if (isLocal) currentCache.setStatus(from_uri, CacheItem.Status.CANCELLED);

                    // Mark as no longer downloading
                    boolean foregroundCounted = (fileIsCurrent || isDownloading(from_uri));
                    if (downloadingUrls!=null) {
                        downloadingUrls.remove(from_uri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    // Close down counter for foreground service
                    if (foregroundCounted) {
                        activeDownloads--;
                        // If that was the last download, save and close down
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                // As for CANCELLED, a download of a file switched away still ends here.
                boolean isLocal = fileIsCurrent || currentCache.contains(from_uri);
                if (from_uri!=null && from_uri.length()>0 &&
                        (isLocal || isDownloading(from_uri))) {

                    // Only a local item gets the ERROR status. The error broadcast and counter
                    // release happen for switched-away downloads as well.
                    if (isLocal) currentCache.setStatus(from_uri, CacheItem.Status.ERROR);

                    // The downloader's message is sent in the FILE extra and the URI is not
                    // included. Without a message, the generic error with an empty FILE is sent.
                    String errormsg = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.ERROR_MESSAGE");
                    if (errormsg!=null && errormsg.length()>0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILE", errormsg);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Mark as no longer downloading
                    boolean foregroundCounted = (fileIsCurrent || isDownloading(from_uri));
                    if (downloadingUrls!=null) {
                        downloadingUrls.remove(from_uri);
                        if (downloadingUrls.isEmpty()) {
                            downloadingUrls = null;
                        }
                    }
                    // Close down counter for foreground service
                    if (foregroundCounted) {
                        activeDownloads--;
                        // If that was the last download, save and close down
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Listens for AudioCacheSaver replies. It is registered and cleared in onCreate and onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or "" when none is. startSave refuses a second
     * save of the same name while it is set, and replies for other names are ignored.
     */
    private String savingFileName;
    /** When the save of savingFileName started; changes made later are not known to be in it. */
    private long savingStartTime;
    /**
     * A cache file to load once the save in flight ends; "" means none. startLoad and the
     * current-file LOADED branch clear it when that file's load starts or arrives.
     */
    private String pendingSaveName = "";
    /**
     * Replies are matched against savingFileName, so a reply arriving after the field was reset
     * changes nothing. Every outcome clears savingFileName, which allows a new save of the same
     * file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    // lastSavedTime moves only on a successful save of the current file, and only
                    // to the time that save started, so changes made during it or to the current
                    // file while another was saved stay unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    if (filename.equals(currentFileName)) lastSavedTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // The pending load starts only after the save has ended, whether it succeeded,
                    // was cancelled or failed. The explicit reset covers the case where startLoad
                    // skipped it because that file was already loading.
                    if (pendingSaveName!=null && pendingSaveName.length()>0) {
                        startLoad(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    // Reports the cancelled save with its file name. The same AudioCache CANCELLED
                    // action is used for cancelled loads.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingSaveName!=null && pendingSaveName.length()>0) {
                        startLoad(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                if (filename!=null && filename.equals(savingFileName)) {
                    // Sends the generic error, with an empty FILE and without the file name.
                    broadcastError();
                    savingFileName = "";
                    if (pendingSaveName!=null && pendingSaveName.length()>0) {
                        startLoad(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
        }
    }
    /**
     * Listens for AudioCacheLoader replies, both for plain loads and for merge loads started by
     * mergeCache.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose plain load is in flight, or "" when none is. startLoad refuses a second load of
     * the same name, and CANCELLED, FILE_NOT_FOUND and ERROR replies must match it. mergeCache
     * does not set it.
     */
    private String loadingFileName;
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.MERGE_AND_DELETE", false);
                    // Merge load: the entries are taken from the map registered under filename in
                    // cacheMaps. If nothing is registered there, or the file is the current one,
                    // nothing changes and no LOADED is broadcast.
                    if (mergeAndDelete) {
                        boolean loadsuccess = false;

                        if (filename.length()>0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loaded = getCacheMap(filename);
                            if (loaded != null) {
                                loaded.deleteListener = deleteListener;
                                loaded.statusListener = statusListener;

                                // The current map's entries go into the loaded one. The loaded map
                                // then becomes currentCache and is registered under
                                // currentFileName, not under the merged file's name.
                                if (loaded != currentCache && currentCache != null) {
                                    // Merge current into loaded
                                    loaded.merge(currentCache);
                                }
                                currentCache = loaded;
                                setCacheMap(currentFileName, currentCache);

                                // Delete the merged file
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Deletion runs asynchronously and its result is ignored. The
                                    // file is marked as not found and dropped from the registry
                                    // whether or not the delete succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // Nothing to do on completion
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Stops mergeCache from loading this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps!=null) cacheMaps.remove(filename);
                                loadsuccess = true;
                            }
                        }
                        if (loadsuccess) {
                            // Moving the change time makes the merged result count as unsaved, so
                            // the next saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // A plain load reply for another file than the current one is ignored
                        // here. For the current file, switchCache takes the registered map and
                        // merges the entries gathered in memory into it. If no map is registered,
                        // switchCache registers a fresh one and its startLoad call is skipped,
                        // because loadingFileName still holds this name until the line below.
                        switchCache(filename, true);
                        if (filename.equals(pendingSaveName)) pendingSaveName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                // Only the awaited plain load is reported as cancelled.
                if (filename!=null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.MERGE_AND_DELETE", false);
                // A missing merge file is remembered so mergeCache skips it later. A missing
                // plain-load file is reported only if it is the awaited one.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename!=null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without marking the file as not found, so a
                // later mergeCache call tries again.
                if (!mergeAndDelete && filename!=null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Listens for AudioCacheUpdater replies about downloads that finished for a cache file other
     * than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.KEY");
                if (uri!=null && uri.length()>0) {
                    String path = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.PATH");
                    // Autoplay is read from the extras copied into the updater request, so the
                    // caller's PendingIntent can fire from this side.
                    boolean autoplay = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }
                    // Mark as no longer downloading and broadcast
                    if (isDownloading(uri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Close down counter for foreground service (if file was downloading)
                        activeDownloads--;
                        // If that was the last download, save and close down
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.KEY");
                if (uri!=null && uri.length()>0) {
                    // A cancelled or failed update only releases the bookkeeping. No AudioCache
                    // broadcast is sent for it.
                    if (isDownloading(uri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        // Close down counter for foreground service (if file was downloading)
                        activeDownloads--;
                        // If that was the last download, save and close down
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.KEY");
                if (uri!=null && uri.length()>0) {
                    if (isDownloading(uri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        // Close down counter for foreground service (if file was downloading)
                        activeDownloads--;
                        // If that was the last download, save and close down
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * "" means no file has been chosen yet. setCacheFile then treats the next name as the first
     * selection and merges the entries gathered so far.
     */
    private String currentFileName = "";
    /**
     * Wall-clock millis of the last status change, merge or load. hasUnsavedChanges compares it
     * with lastSavedTime, and both start at 0, so a new service has nothing to save.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Called after each STATUS_CHANGE broadcast when non-null.
     */
    private StatusListener externalStatusListener;

    private LocalBroadcastManager broadcastManager;
    /**
     * URIs with a download in flight, or null when there are none. Unlike statuses in
     * currentCache, entries here survive a switch of cache file.
     */
    private Set<String> downloadingUrls;

    /**
     * Static registry from cache file name to map. It is shared by all instances and survives
     * onDestroy, and it is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of showForeground calls whose downloads have not yet been released. The service stays
     * in the foreground while it is above zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so settings made on it persist between notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    static int defaultCacheSize() {
        // Every AudioCacheMap this service creates gets this value as its first constructor
        // argument.
        return 1024;
    }

    //----------------------
    // Foreground service handling
    //----------------------

    private void showForeground(Notification notification) {
        // Each call adds one to the counter, paired with one decrement in an end handler. Repeated
        // startForeground calls with the same id replace the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //----------------------
    // Caching handling
    //----------------------

    public static void setCacheMap(String filename, AudioCacheMap cache) {
        // An empty or null name is ignored. A null map removes the entry, since ConcurrentHashMap
        // rejects null values.
        if (filename!=null && filename.length()>0) {
            if (cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
            if (cache!=null) {
                cacheMaps.put(filename, cache);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        // Returns null for an empty name, an unregistered name, or before any map has been
        // registered.
        if (filename!=null && filename.length()>0 && cacheMaps!=null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    // Remember that the given cache file does not exist, so it is not merged again
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length()>0) {
            // Stores "notfound_" plus the file name in the private preferences that mergeCache
            // reads. apply writes to disk asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to every map this service uses. It reports the map's own deletions as DELETED, or as
     * an error with the path formatted into the message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * statusListener is declared later and is attached in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            // Any status change moves the change time, so it makes hasUnsavedChanges true until a
            // save started after it succeeds.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status change for interested parties
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // status.name() needs a non-null status. The broadcast also relies on
            // broadcastManager, which is set in onCreate.
            broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Further notify if external listener exists
            StatusListener extListener = externalStatusListener;
            if (extListener!=null) {
                extListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * With no map registered under filename, a fresh map is registered and an asynchronous load
     * started; with merge true, it takes the current map's entries. The file's entries arrive later
     * through the LOADED broadcast. With merge true, an existing store absorbs the current map's
     * entries before it becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap store = getCacheMap(filename);
        if (store==null) {
            AudioCacheMap gathered = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            // On a first selection the in-memory entries are carried into the new file's map,
            // which the load result is later merged with.
            if (merge && gathered != null) currentCache.merge(gathered);
            setCacheMap(filename, currentCache);
            // Skipped if that file is already loading, because startLoad deduplicates by
            // loadingFileName.
            startLoad(filename);
        }
        else {
            store.deleteListener = deleteListener;
            store.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (merge && currentCache != null && store != currentCache) {
                store.merge(currentCache);
            }
            currentCache = store;
        }
        // Set last in both branches, after currentCache has been replaced.
        currentFileName = filename;
    }

    private void saveIfChanged() {
        // Saves under currentFileName. With currentFileName empty, startSave does nothing.
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", uri);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at 200 and a save started at 100 give true. An equal time gives
        // false.
        return lastChangeTime>lastSavedTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            // The channel id must match the channel created in onCreate for Android O and later.
            // Ongoing plus alert-once lets frequent progress updates change the notification
            // without alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Start save asynchronously
    private void saveCache(String filename) {
        // Writes the current map whatever name is passed. A SAVE_CACHE intent naming another file
        // therefore stores the current entries under that name and registers them there.
        startSave(filename, currentCache);
    }

    // Collections methods

    private void addDownloading(String uri) {
        // Created on first use because the end handlers reset it to null when it empties.
        if (downloadingUrls==null) downloadingUrls = new android.support.v4.util.ArraySet<>();
        downloadingUrls.add(uri);
    }

    final boolean isDownloading(String uri) {
        boolean handled = false;
        // Null-safe for both a missing set and a null URI.
        if (downloadingUrls!=null && uri!=null) {
            if (downloadingUrls.contains(uri)) {
                handled = true;
            }
        }
        return handled;
    }

    ////////////////////
    // AudioCacheApi implementation
    ////////////////////

    public final void setCacheFile(String filename) {
        // The filename must be non-null, since length() is called on it. An empty name is ignored,
        // and the current name returns at once.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // First selection: the entries gathered so far move into the chosen file's map.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its old name before the switch,
                // even without unsaved changes. Its SAVED reply will not move lastSavedTime,
                // because by then currentFileName names the new file.
                setCacheMap(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Switching to another file does not merge. It also runs when currentCache is null,
            // for example after onDestroy.
            switchCache(filename, false);
        }
    }

    ////////////////////
    // CacheMap methods
    ////////////////////

    public final void setStatus(String uri, CacheItem.Status status) {
        // These setters do nothing once onDestroy has cleared currentCache.
        if (currentCache!=null) currentCache.setStatus(uri, status);
    }

    public final void setSequenceNumber(String uri, int sequenceNumber) {
        if (currentCache!=null) currentCache.setSequenceNumber(uri, sequenceNumber);
    }

    public final void setSequenceNumber(String uri, int sequenceNumber, CacheItem.Status status) {
        if (currentCache!=null) currentCache.setSequenceNumber(uri, sequenceNumber, status);
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (currentCache!=null) currentCache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns true if the URI is already in flight, if a download was started, or if the file is
     * already present. Returns false for an empty URI, a missing cache or no network. A download
     * is needed when overwrite is set, when the item is not marked downloaded, or when its file is
     * gone.
     */
    public final boolean download(String toUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(toUri)) return true;

        boolean handled = false;
        if (currentCache!=null && toUri!=null && toUri.length()>0) {
            if (overwrite || !currentCache.isDownloaded(toUri) ||
                    !(new File(currentCache.getPath(toUri)).exists())) {
                if (NetworkUtil.isAvailable()) {
                    // Pre-show the foreground notification; only a started download takes it down
                    showForeground(getNotificationBuilder().setContentText("").build());
                    // cancelDownload acts only on QUEUED or DOWNLOADING items, so setting QUEUED
                    // here makes the download cancellable before the downloader reports.
                    currentCache.setStatus(toUri, CacheItem.Status.QUEUED);

                    File f = new File(currentCache.getDirectory());
                    // The result of mkdirs is ignored. An existing directory is fine.
                    f.mkdirs();
                    String fn = currentCache.createFileName(toUri);
                    // The file name is stored before the intent is built, so the getPath call
                    // below reads it after it is set.
                    currentCache.setFileName(toUri, fn);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", toUri);
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH", currentCache.getPath(toUri));
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back, and the receivers compare it with
                    // currentFileName. That is how a download outlives a switch of cache file.
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent!=null) intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.djgemeskamumemanggemes.palepale.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Added after the service start. A second call for the same URI then returns
                    // true at the first line.
                    addDownloading(toUri);
                    handled = true;
                }
            } else {
                handled = true;
                String path = currentCache.getPath(toUri);
                // A present file needs no foreground or counter. It is marked READY and announced
                // as already in cache.
                currentCache.setStatus(toUri, CacheItem.Status.READY);
                // Just broadcast the file is already in cache and return
                broadcastAlreadyInCache(toUri, path);
            }
        }
        return handled;
    }

    public final boolean download(String toUri) {
        // Defaults: no overwrite, no autoplay, no PendingIntent.
        return download(toUri, false, false, null);
    }

    public final void cancelDownload(String toUri) {
        if (currentCache!=null && toUri!=null && toUri.length()>0) {
            CacheItem.Status status = currentCache.getStatus(toUri);
            // Only items of the current map in QUEUED or DOWNLOADING status can be cancelled.
            // Counter and status cleanup wait for the downloader's CANCELLED reply.
            if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.djgemeskamumemanggemes.palepale.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", toUri);
                cancelIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteDownload(final String toUri) {
        boolean handled = false;
        // Returns true whenever the item is marked downloaded, even if its path is empty or its
        // file no longer exists. A local delete needs no network.
        if (currentCache!=null && toUri!=null && toUri.length()>0) {
            if (currentCache.isDownloaded(toUri)) {
                final String path = currentCache.getPath(toUri);
                if (path!=null && path.length()>0) {
                    if (new File(path).exists()) {
                        // The callback reads currentCache when it runs, so after a switch it
                        // updates the map that is current at that time. On failure the item stays
                        // marked downloaded.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    currentCache.setDownloaded(toUri, false);
                                    currentCache.setStatus(toUri, CacheItem.Status.READY);
                                    broadcastDeleted(toUri, path);
                                } else {
                                    broadcastErrorMessage(toUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        // Just remove the item from the cache metadata as it does not exist
                        currentCache.setDownloaded(toUri, false);
                        // No DELETED broadcast is sent when the file was already gone.
                        currentCache.setStatus(toUri, CacheItem.Status.READY);
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * After onDestroy these getters return the defaults: the empty item, false or "".
     */
    public final CacheItem getItem(String uri) {
        if (currentCache!=null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (currentCache!=null) {
            return currentCache.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCache!=null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (currentCache!=null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (currentCache!=null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }

    ////////////////////
    // Provide status updates
    ////////////////////

    public final String getDirectory() {
        String directory = "";
        if (currentCache!=null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    public final void mergeCache(String filename) {
        // The filename must be non-null. A file marked not found, or the current file, is not
        // loaded. Otherwise AudioCacheLoader runs with MERGE_AND_DELETE and its LOADED reply
        // merges and deletes it.
        if (filename.length() > 0) {
            int notfoundCount = 0;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // The flag becomes 0 or 1, so any stored notfound mark blocks the merge.
                notfoundCount = prefs.getBoolean("notfound_" + filename, false)? 1: 0;
            }
            if (notfoundCount<=0 && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
                intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    ////////////////////
    // Broadcast events
    ////////////////////

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI", from_uri);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends no message and an empty FILE. broadcastErrorMessage below fills in both.
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.example.djgemeskamumemanggemes.palepale.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    ////////////////////
    // Start items asynchronously
    ////////////////////
    final void startLoad(String filename) {
        // A repeat request for the file already loading is dropped, not queued. pendingSaveName is
        // cleared only when the load really starts.
        if (filename!=null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingSaveName)) pendingSaveName = "";
        }
    }

    private void startSave(String filename, AudioCacheMap cache) {
        if (filename!=null && filename.length()>0 && cache!=null &&
                !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map to write is published in cacheMaps
            // first.
            setCacheMap(filename, cache);
            intent.putExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded at the start so that SAVED moves lastSavedTime only to this moment.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    ////////////////////
    // Service stuff
    ////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver or listener runs, since they all broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen, without badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map and attaches statusListener, which the field initializer
        // could not do.
        if (currentCache==null || currentCache==AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        currentCache.statusListener = statusListener;

        // Register download receiver
        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }

        if (loaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.djgemeskamumemanggemes.palepale.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null here.
        String action = intent.getAction();
        if (action.equals("com.example.djgemeskamumemanggemes.palepale.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
            // An empty or missing file name falls back to the current file.
            if ((filename==null || filename.length()==0) &&
                    currentFileName!=null && currentFileName.length()>0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when no change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.djgemeskamumemanggemes.palepale.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FILENAME");
            if ((filename==null || filename.length()==0) &&
                    currentFileName!=null && currentFileName.length()>0)
                filename = currentFileName;
            startLoad(filename);
        }
        else if (!action.equals("com.example.djgemeskamumemanggemes.palepale.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.example.djgemeskamumemanggemes.palepale.AudioCache.action.DOWNLOAD")) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.example.djgemeskamumemanggemes.palepale.extra.AUTOPLAY_INTENT");
                download(from_uri, overwrite, autoplay, pendingIntent);
            }
            else if (action.equals("com.example.djgemeskamumemanggemes.palepale.AudioCache.action.DELETE")) {
                String from_uri = intent.getStringExtra("com.example.djgemeskamumemanggemes.palepale.extra.FROM_URI");
                deleteDownload(from_uri);
            }
        }
        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies to the final save below are not heard.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save changes just in case it is going to be halted
        saveIfChanged();
        if (currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // The API methods return their defaults from here on, because each checks currentCache for
        // null.
        currentCache = null;
        super.onDestroy();
    }
}
