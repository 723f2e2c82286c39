/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. Progress is recorded as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences. The static
 * readStatus, isLoading, isExpanding and isSaving helpers read that stored status from outside the
 * service. A loaded or expanded playlist is first handed to AudioService and then kept in a static
 * field as the current playlist, which expand and save read. Cancel requests are caught in
 * onStartCommand on the main thread, where they mark the shared flag, loader and expander that the
 * worker checks after its long steps.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588871726_98534592f1_PlaylistManager extends IntentService {

    /**
     * Matched by onHandleIntent; each action and broadcast name starts with the string
     * getActionPrefix returns.
     */
    public static final String ACTION_LOAD = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "action.LOAD";
    public static final String ACTION_EXPAND = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "action.EXPAND";
    public static final String ACTION_SAVE = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "action.SAVE";
    /**
     * Does nothing in onHandleIntent; onStartCommand acts on it before the intent is queued.
     */
    public static final String ACTION_CANCEL = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "action.CANCEL";

    /**
     * Carries EXTRA_STATUS with the failure or cancel status, plus the filename or playlist id
     * when known.
     */
    public static final String BROADCAST_ERROR
            = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "broadcast.ERROR";
    public static final String BROADCAST_SAVED
            = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED
            = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_EXPANDED
            = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for a load that returned no playlist without being cancelled, with the status and
     * filename.
     */
    public static final String BROADCAST_NOT_LOADED
            = "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager."
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so they cannot be built
     * from getActionPrefix.
     */
    private static final String EXTRA_PREFIX
            = "com.meldalix.songs.amardig.PlaylistManager.";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * String-array resource IDs read by ACTION_EXPAND and passed to the expander in the order
     * files, titles, descriptions, types.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Private preferences file holding only the status under PREF_STATUS, written by writeStatus
     * and read by readStatus.
     */
    public static final String PREFS_NAME =
            "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager";

    /** SharedPreferences key for the PlaylistStatus value */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a service instance and the static getter can reach it;
     * ACTION_EXPAND and ACTION_SAVE both read it, so a load or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader from the latest load or save; onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request and checked by load and expand after their long steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1588871726_98534592f1_PlaylistManager() {
        super("Audioplayer_1588871726_98534592f1_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without the extra,
     * the 24-hour default would apply.
     */
    static Intent createLoadIntent(Context context, String playlistAsset) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1588871726_98534592f1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistAsset);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1588871726_98534592f1_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name is parsed with valueOf, which
     * throws IllegalArgumentException if it matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return  status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, since an expand can end with a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Same string that starts each ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.meldalix.songs.amardig.Audioplayer_1588871726_98534592f1.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onHandleIntent, which sends
        // every broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone while status is SAVING so the write is not cut
        // short; a pending or running load is marked CANCELLED instead.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null  && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one by one on its worker thread, so load, expand and save
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit used only when the intent
                // lacks EXTRA_MAX_AGE_MILLISECS.
                final long MAX_AGE_MILLISECS = 24 /*hours*/ * 60 /*minutes*/ * 60 /*seconds*/
                        * 1000 /*millisecs*/;
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The flag and the loader state are both checked because a cancel from
                    // onStartCommand can land while loadPlaylist runs; a cancel wins even over a
                    // loaded playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastAndSetCurrentPlaylist(playlist, BROADCAST_LOADED, filename);
                    } else {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a current playlist; without one it reports ERROR_EXPANDING with
                // neither filename nor id.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag and a filename other than the empty string.
                boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before this point skips the expansion and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its artist, artwork, description and genre, so only the tracks come from
                        // the resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(filesArrayResId);
                            String[] trackTitles = res.getStringArray(titlesArrayResId);
                            String[] trackDescriptions =
                                    res.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            expander.artist = currentPlaylist.artist;
                            expander.artwork = currentPlaylist.artwork;
                            expander.description = currentPlaylist.description;
                            expander.genre = currentPlaylist.genre;
                            playlist = expander
                                    .expand(trackFiles, trackTitles, trackDescriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }
                // onStartCommand can cancel the expander while expand runs, so this is checked
                // before treating a built playlist as success.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which
                    // broadcastAndSetCurrentPlaylist then makes current.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastAndSetCurrentPlaylist(playlist, BROADCAST_EXPANDED, null);
                    }
                    if (saveAfterExpanding) {
                        // Runs after the expanded playlist became current and sends its own SAVED
                        // or error broadcast.
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request instead of waiting
        // behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // super still queues the cancel intent afterwards, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stored in the field before loading so a cancel from the main thread can reach it.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistFile != null) {
            PlaylistStatus exceptionStatus = null;
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            try {
                // Taken before the load so age counts from the request start. Example: a timestamp
                // 30 hours before begin gives age 108,000,000 ms, above the 86,400,000 default, so
                // status becomes STALE and null is returned.
                long begin = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = begin - playlistFile.timestamp;
                    // A negative age, meaning a timestamp after begin, counts as STALE unless
                    // maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent makes it
                        // current and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                exceptionStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                exceptionStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Set after the try, so an exception status replaces any earlier one; on a null return
            // the reason stays in status for broadcastNotLoaded.
            if (exceptionStatus != null) {
                setStatus(exceptionStatus);
            }
        }
        return loadedPlaylist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus elsewhere sees the new status as soon as
        // setStatus returns.
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(prefKey, status.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * The playlist becomes current before the broadcast so receivers calling getCurrentPlaylist
     * get it; a null playlist sends nothing and changes nothing.
     */
    private void broadcastAndSetCurrentPlaylist(Playlist playlist, String action, String filename) {
        Intent intent = null;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        if (intent != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING, as does an IOException
     * from save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, which onDestroy spares
            // while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error status and broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
