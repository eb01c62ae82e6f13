/*
 * Declares what a client bound to the cache service may call: choose or merge a cache file, edit
 * the entry of one track URI, start, cancel or delete a download, and query an entry, its paths
 * and the download directory.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.app.PendingIntent;

/**
 * The calls a client bound to {@link AudioCacheService} makes (see {@link CacheBinder}).
 */
public interface AudioCacheApi {
    void setCacheFile(String filename);
    void mergeCache(String filename);

    void setStatus(String uri, CacheItem.Status status);
    void setSequenceNumber(String uri, int sequenceNumber);
    void setSequenceNumber(String uri, int sequenceNumber, CacheItem.Status status);
    void setDownloaded(String uri, boolean downloaded);

    boolean download(String toUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean download(String toUri);
    void cancelDownload(String toUri);
    boolean deleteDownload(String toUri);

    CacheItem getItem(String uri);
    boolean contains(String uri);
    boolean isDownloaded(String uri);
    String getPath(String uri);
    String getFileName(String uri);
    String getDirectory();
}
