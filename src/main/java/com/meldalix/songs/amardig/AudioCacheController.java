/*
 * Declares the callback an AudioCacheMap calls, while holding its own lock, whenever a song's
 * download status really changes.
 */
package com.meldalix.songs.amardig;

/**
 * What the audio cache (AudioCacheService) tells about its songs.
 */
public interface AudioCacheController {

    /**
     * Told each time a song's download status changes.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
