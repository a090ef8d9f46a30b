package com.elmetec.murotalmetodeummionline;

/**
 * Implemented by AudioCacheService, which keeps the cache entries of the playlists' tracks.
 */
public interface PlaylistLoader {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
