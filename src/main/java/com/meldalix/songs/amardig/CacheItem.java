/*
 * Mutable record of one cached song; a new item has empty name and path, no flags, READY status
 * and zero progress.
 */
package com.meldalix.songs.amardig;

/**
 * One song of an AudioCacheMap: where its cached file is, whether it is cached and how far its
 * download has come.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The bit of flags that says the file at path holds the song.
     */
    static final int FLAG_CACHED = 1;

    public String name = "";
    public String path = "";
    /**
     * A bit set of which FLAG_CACHED is one bit.
     */
    public int flags;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a song the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a new object, so callers may change it freely.
        return new CacheItem();
    }
}
