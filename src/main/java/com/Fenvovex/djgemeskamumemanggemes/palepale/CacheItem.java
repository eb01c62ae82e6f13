package com.Fenvovex.djgemeskamumemanggemes.palepale;

/**
 * One entry of an {@link AudioCacheMap}: the state of one track URI in the audio cache.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    Status status = Status.READY;
    boolean downloaded;
    String fileName = "";
    int sequenceNumber;

    /** The item of a URI that the cache does not hold. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
