/*
 * A plain mutable record whose fields default to an empty key and path, state NONE, not downloaded
 * and zero progress.
 */
package com.ixdaren.acc;

/**
 * One entry of an AudioCacheMap: the state and stored file of the audio at the URL in key.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public String key = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A new item for every call, so a caller changing it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
