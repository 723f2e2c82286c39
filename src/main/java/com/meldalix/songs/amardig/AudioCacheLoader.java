/*
 * Loads a saved audio cache without blocking the main thread. Each start intent is handled in turn
 * on the IntentService worker thread. The worker reads the named file into a fresh map, hands the
 * map to AudioCacheService and reports the outcome as a local broadcast whose action ends in the
 * result name. The cancelled flag is checked only after the read finishes, so a map read after the
 * service was stopped is discarded rather than registered.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * stopped while reading) or ERROR with FILENAME and the MERGE_AND_DELETE extra it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.meldalix.songs.amardig.extra.";

    /**
     * Volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // The new map has no delete listener, so songs evicted while loading a file longer
            // than the maximum size are not reported.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            map.load(getFileStreamPath(fileName));
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.meldalix.songs.amardig.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
