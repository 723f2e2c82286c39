/*
 * Holds the per-song state of one audio cache: the cached flag, file path, download status and
 * progress. The state lives in an access-ordered LinkedHashMap that evicts past maxSize and
 * deletes the evicted songs' files. The synchronized setters create an item the first time a key
 * is used. Status changes go to statusListener and evictions to deleteListener, and both are
 * called while the map's lock is held. save and load use one binary layout that leaves out name
 * and progress, and mergeFlags folds a loaded map into a live one.
 */
package com.meldalix.songs.amardig;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The songs of one audio cache, keyed by their uri: at most maxSize of them, the least recently
 * used dropped first. A dropped song's cached file is deleted and the result told to
 * deleteListener. Every status change is told to statusListener. All members may be called from
 * any thread.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted song's file was to be removed; deleted is true when the file is gone,
     * whether removed now or already missing.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Stands for no cache: it holds no song.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and copied into a local before use, so they can be swapped from
     * any thread without the lock and cannot turn null between the check and the call.
     */
    volatile AudioCacheController.Listener statusListener;
    /**
     * Set by the constructor and may be null, in which case evictions delete files silently.
     */
    volatile DeleteListener deleteListener;

    /**
     * Largest number of songs kept; zero keeps none, since every put then evicts the song it just
     * added.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // access order: each get moves a song to the end, so the eldest is the least recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insertion; one eviction per put is enough because a put adds at
                // most one song.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // drop only deletes the file and notifies the listener; the map itself removes the
                // entry because this returns true.
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String key, CacheItem item) {
        // Only a song marked cached with a non-empty path has a file to delete; a file that no
        // longer exists counts as deleted.
        if ((item.flags & CacheItem.FLAG_CACHED) != 0 && item.path.length() > 0) {
            File file = new File(item.path);
            boolean deleted = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, item.path, deleted);
            }
        }
    }

    /**
     * The song's item, made when the map does not hold it yet.
     */
    private CacheItem item(String key) {
        // In access order, get moves the song to the most recently used end, so any setter
        // touching a key keeps that song from eviction longest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The display name is the uri's last path segment, e.g. /music/a/song.mp3 gives
            // song.mp3; a key with no path segment uses the whole key.
            String name = Uri.parse(key).getLastPathSegment();
            item.name = (name != null ? name : key);
            // Adding a new song can push the map past maxSize and evict the least recently used
            // one, deleting its file.
            items.put(key, item);
        }
        return item;
    }

    /**
     * True for any key held, even one never cached, such as a song that only had a status set.
     */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasCache(String key) {
        CacheItem item = items.get(key);
        return (item != null && (item.flags & CacheItem.FLAG_CACHED) != 0);
    }

    public synchronized void setHasCache(String key, boolean cached) {
        CacheItem item = item(key);
        item.flags = (cached ? item.flags | CacheItem.FLAG_CACHED
                : item.flags & ~CacheItem.FLAG_CACHED);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // A song the map does not hold reads as READY without being added.
        return (item != null ? item.status : CacheItem.Status.READY);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Setting the same status again tells the listener nothing, though item(key) still creates
        // the song or marks it recently used.
        if (item.status != status) {
            item.status = status;
            AudioCacheController.Listener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * The folder the cached songs go to: "audio" in the app's cache folder, which Android gives
     * as java.io.tmpdir.
     */
    public String getPath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A song not held gives the empty string, not null.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.path : "");
    }

    public synchronized void setPath(String key, String path) {
        // Null is stored as the empty string, which drop treats as no file to delete.
        item(key).path = (path != null ? path : "");
    }

    /**
     * A new path in getPath() for the song's file: named after the song, numbered when a file
     * or another song already has that name.
     */
    public synchronized String createCache(String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. the name "my song?.mp3" becomes my_song_.mp3.
        String name = item(key).name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getPath(), name);
        // Tries name, then 1_name, 2_name and so on until no file is there and no song claims the
        // path; the path is only claimed once setPath stores it.
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++) {
            file = new File(getPath(), n + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Linear scan over every song, run with the lock held by createCache.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // A song not held gives CacheItem.empty() and is not added to the map.
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null ? item.name : "");
    }

    public synchronized void updateItem(String key, int flags, CacheItem.Status status) {
        // flags replaces all of the song's flag bits; the status goes through setStatus,
        // re-entering this lock, so a real change reaches the listener.
        item(key).flags = flags;
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progressPct) {
        // Progress is kept in memory only; save does not write it.
        item(key).progress = progressPct;
    }

    /**
     * Adds the songs of other to this map. A song both hold keeps this map's status and is cached
     * when either has it cached, at other's path when only other has it.
     */
    public void mergeFlags(AudioCacheMap other) {
        // other's entries are copied under other's lock and merged afterwards under this lock, so
        // the two locks are never held together and two maps merging into each other cannot
        // deadlock.
        List<Map.Entry<String, CacheItem>> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others) {
                CacheItem from = entry.getValue();
                // Tested before item() because item() adds the key.
                boolean isNew = !items.containsKey(entry.getKey());
                CacheItem item = item(entry.getKey());
                // A song new to this map takes other's status, progress and path directly, so that
                // status is not told to statusListener.
                if (isNew) {
                    item.status = from.status;
                    item.progress = from.progress;
                    item.path = from.path;
                } else if ((from.flags & CacheItem.FLAG_CACHED) != 0
                        && (item.flags & CacheItem.FLAG_CACHED) == 0) {
                    item.path = from.path;
                }
                // Flags are ORed, e.g. 0 here and FLAG_CACHED in other give FLAG_CACHED, so a song
                // cached in either map stays cached.
                item.flags |= from.flags;
            }
        }
    }

    /**
     * Writes the songs, least recently used first, to file (through a file beside it, so a
     * failed write leaves the old file).
     */
    synchronized void save(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)))) {
            // Layout is an int count, then for each song its key, path, flags and status name;
            // load reads exactly this order. writeUTF throws an IOException for a string whose
            // encoding exceeds 65535 bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.flags);
                out.writeUTF(item.status.name());
            }
        }
        // When the rename fails, the temp file is removed and the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads the songs that save wrote; FileNotFoundException when the file is missing. A download
     * that was under way when the file was saved is not any more.
     */
    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads no songs; a short file ends in EOFException, which is
            // an IOException.
            for (int n = in.readInt(); n > 0; n--) {
                // Each key goes through item(), so a file with more songs than maxSize keeps only
                // the last ones read, evicting the earlier ones and deleting their files.
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.flags = in.readInt();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // catch below turns into an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                if (item.status == CacheItem.Status.QUEUED
                        || item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.READY;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        }
    }
}
