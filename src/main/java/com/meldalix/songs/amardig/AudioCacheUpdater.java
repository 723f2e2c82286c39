/*
 * Records a finished download in a cache and saves it, on the IntentService worker thread, as a
 * foreground service. It uses the live map registered with AudioCacheService when there is one, so
 * the map's users see the change at once. Otherwise it loads a private copy from the file, marks
 * the song and writes the copy back. The result goes out as a local broadcast, and only SAVED
 * carries the path and the autoplay extras.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as cached at PATH in the cache AUDIO_CACHE_FILENAME (its open map, or
 * else its file) and saves that cache. Started with startForegroundService, so it goes into the
 * foreground. Broadcasts SAVED with KEY, PATH and the AUTOPLAY and AUTOPLAY_INTENT extras it was
 * given, or CANCELLED (the service was stopped first) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.meldalix.songs.amardig.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification under its own id, so a save and an update can each hold
        // a foreground notification.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.meldalix.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED".equals(
                intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map loaded here has no delete listener; a missing or unreadable file ends in ERROR
            // with nothing saved.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.load(file);
            }
            // Path first, then the flag, then the status, so a status listener on a live map
            // already sees the song cached at its path.
            map.setPath(key, path);
            map.setHasCache(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancel seen here still leaves a live map changed; only the save is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.save(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        if ("SAVED".equals(result)) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
