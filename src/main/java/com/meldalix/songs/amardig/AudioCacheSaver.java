/*
 * Writes a registered cache map back to its file on the IntentService worker thread, running as a
 * foreground service with the shared saving notification. Each intent names the file. The map is
 * looked up in AudioCacheService and saved through AudioCacheMap.save, and the outcome goes out as
 * a local broadcast whose action ends in the result name. The cancelled flag is checked once,
 * before the write, so a write already under way when the service stops still finishes.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(FILENAME) to the file FILENAME of the app's files.
 * Started with startForegroundService, so it goes into the foreground. Broadcasts SAVED, ERROR
 * (no such map, or the write failed) or CANCELLED (the service was stopped first) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.meldalix.songs.amardig.extra.";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued, so the service
        // enters the foreground right away as startForegroundService requires.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The foreground notification of a cache write. The channel "audio_cache" is made by
     * AudioCacheService, which starts the writers.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        // The worker sees this only if it has not yet passed its check in onHandleIntent.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so a file name with no registered map reports the same as a failed
        // save.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // ERROR
            }
        }
        Intent broadcast = new Intent("com.meldalix.songs.amardig.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
