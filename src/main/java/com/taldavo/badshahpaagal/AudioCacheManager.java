package com.taldavo.badshahpaagal;

/**
 * The calls that bound clients make on the audio cache. AudioCacheService implements them.
 */
public interface AudioCacheManager {

    /**
     * Told of every status change of a key in the map.
     */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this synchronously, so it runs on whichever thread set the
         * status, which may be a pool thread.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean enqueueDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    void setStatus(String key, CacheItem.Status status);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int progress);

    boolean isCached(String key);

    String getFilePath(String key);
}
