package com.elmetec.murotalmetodeummionline;

/**
 * One entry of an AudioCacheMap: the state of a track's download and playback.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the downloaded file is kept in the cache directory.
     */
    public boolean keep;
    /**
     * The file's name in the cache directory; "" before a download is started.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The bytes downloaded, or the playback position, as last set through setProgress.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
