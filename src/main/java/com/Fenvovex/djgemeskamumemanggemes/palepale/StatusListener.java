package com.Fenvovex.djgemeskamumemanggemes.palepale;

/**
 * Told of every status set on an item of an {@link AudioCacheMap}.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
