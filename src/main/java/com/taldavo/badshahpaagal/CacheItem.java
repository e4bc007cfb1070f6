package com.taldavo.badshahpaagal;

/**
 * The state of one key in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public boolean cached;
    /**
     * Empty rather than null, so AudioCacheMap.save can write it with writeUTF.
     */
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
