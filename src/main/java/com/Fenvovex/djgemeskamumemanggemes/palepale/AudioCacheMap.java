/*
 * Holds cache entries keyed by track URI in insertion order and caps their number. Any insert past
 * maxSize evicts from the oldest end, and an evicted entry that was downloaded has its file
 * deleted through FileDeleteTask, with the outcome reported to the DeleteListener. Reads return an
 * empty item for unknown URIs and add nothing, while setters create the entry first. Entry
 * accessors lock on the map, and the whole map is saved to and rebuilt from one JSON document.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per track URI, oldest first. Past its size limit the
 * oldest item is dropped and its downloaded file deleted. Read and written as one JSON file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With maxSize 0, each entry item() adds is removed again by trim at once, so setters on EMPTY
     * change only a detached item and the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order: iteration starts at the oldest entry, and putting a key already present
     * keeps its old position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    // The item of uri, added as the newest one when missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            final String url = entry.getKey();
            final String path = getPath(entry.getValue());
            // An entry without a file name has path "", which does not exist, so nothing is
            // deleted for it.
            if (entry.getValue().downloaded && new File(path).exists()) {
                // Captured now, so the callback goes to the listener set at eviction time.
                final DeleteListener listener = deleteListener;
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean deleted) {
                        if (listener != null) listener.onDeleted(url, path, deleted);
                    }
                }).execute(path);
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Notified after the lock is released, with the field read once.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setSequenceNumber(String uri, int sequenceNumber) {
        item(uri).sequenceNumber = sequenceNumber;
    }

    public void setSequenceNumber(String uri, int sequenceNumber, CacheItem.Status status) {
        setSequenceNumber(uri, sequenceNumber);
        setStatus(uri, status);
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /** A file name of its own for the download of uri, kept to the characters any file system takes. */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) name = "track";
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The app's own directory of downloaded tracks on the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    /** The path of the downloaded file of uri, or "" while it has no file name. */
    public synchronized String getPath(String uri) {
        return getPath(getItem(uri));
    }

    private String getPath(CacheItem item) {
        return item.fileName.isEmpty() ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /** Takes over the items of other; where both hold a URI, other's item wins. */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    // The same CacheItem objects now sit in both maps; an existing key keeps its
                    // place but takes other's item.
                    items.put(entry.getKey(), entry.getValue());
                    // Trimming after each put can evict older entries of this map and delete their
                    // files.
                    trim();
                }
            }
        }
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("sequenceNumber", item.sequenceNumber));
        }
        // Replaces any earlier content with {"items":[...]}, one object per entry in map order.
        Files.write(file.toPath(), new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        JSONArray array = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getJSONArray("items");
        // Built with no DeleteListener, yet trim still runs: a file with more entries than the
        // default size drops its oldest ones and deletes their downloaded files without any
        // callback.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // A URI listed twice reuses its first entry, so the later values win and the first
            // position stays.
            CacheItem item = map.item(json.getString("uri"));
            // Missing keys throw JSONException and an unknown status name throws
            // IllegalArgumentException; both reach the caller.
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.downloaded = json.getBoolean("downloaded");
            item.fileName = json.getString("fileName");
            item.sequenceNumber = json.getInt("sequenceNumber");
        }
        return map;
    }
}
