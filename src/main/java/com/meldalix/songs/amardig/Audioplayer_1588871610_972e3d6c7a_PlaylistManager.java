/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in a status field that
 * is mirrored into SharedPreferences, so activities can poll it through readStatus and its
 * helpers. A static currentPlaylist is the hand-off between steps: a successful load or expand
 * sets it, and expand and save read it, so a load must succeed before an expand or save has
 * anything to work on. Cancel requests are caught in onStartCommand on the main thread, which
 * flags the loader and expander that the worker thread is using.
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

public class Audioplayer_1588871610_972e3d6c7a_PlaylistManager extends IntentService
{

    /**
     * Ends with a dot, so the action and broadcast names below are built by appending suffixes
     * such as "action.LOAD".
     */
    public static String getPackagePrefix()
    {
        return "com.meldalix.songs.amardig.Audioplayer_1588871610_972e3d6c7a.PlaylistManager.";
    }

    /**
     * Name of the preferences file that holds the status. writeStatus and readStatus both open it
     * with MODE_PRIVATE, so they must use the same name.
     */
    public static final String SHARED_PREFS_KEY = "com.meldalix.songs.amardig.Audioplayer_1588871610_972e3d6c7a.PlaylistManager";

    /**
     * Key in that file under which the PlaylistStatus constant name is stored.
     */
    public static final String STATUS_SHARED_PREFS_KEY = "STATUS";

    /**
     * Used only when a load intent carries no max-age extra: 1 day times 86400000L gives a limit
     * of 86,400,000 ms.
     */
    public static final int PLAYLIST_STALENESS_DAYS = 1;

    private static final String ACTION_LOAD = getPackagePrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix()+"action.SAVE";

    /**
     * Handled in onStartCommand before the intent is queued. When it later reaches onHandleIntent
     * it does nothing.
     */
    protected static final String ACTION_CANCEL = getPackagePrefix()+"action.CANCEL";

    /**
     * Each broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so only
     * receivers in this process get it.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()+"broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()+"broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_ERROR = getPackagePrefix()+"broadcast.ERROR";

    /**
     * Extra keys use their own prefix rather than getPackagePrefix(), so receivers must read them
     * through these constants.
     */
    protected static final String EXTRA_FILENAME = "com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = "com.meldalix.songs.amardig.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Convenience method to write the status to the status file (in SharedPreferences).
     */
    private void writeStatus(String key, PlaylistStatus status)
    {
        // commit() writes synchronously, so a readStatus call made after this returns sees the new
        // value. The stored value is the enum name, which readStatus turns back into a constant
        // with valueOf.
        SharedPreferences prefs = getSharedPreferences(
            SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Create an Intent that will load a playlist.
     * @param context
     * @param filename the filename of the playlist to be loaded
     * @return Intent needed to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit intent that targets this service class, carrying the LOAD action and
        // the file name.
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1588871610_972e3d6c7a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // tell the PlaylistManager the max age for the existing playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // ---------- convenience methods for external clients ----------

    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences file or key is absent. If the stored string is not a
     * constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;
        SharedPreferences prefs = null;
        // read the status file
        prefs = cw.getSharedPreferences(SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_SHARED_PREFS_KEY)) {
            status = PlaylistStatus.valueOf(
                prefs.getString(STATUS_SHARED_PREFS_KEY, defaultValue.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method to get whether the PlaylistManager is loading.
     * @param cw the ContextWrapper (usually the Activity)
     * @return true if readStatus(cw) is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoading(ContextWrapper cw)
    {
        // EXPANDING counts as loading here.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw)
    {
        // EXPANDING counts as saving too, since an expand request can end by calling savePlaylist.
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ---------- PlaylistManager instance ----------

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
     * onDestroy read these fields on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loading and saving: loadPlaylist and savePlaylist each replace it with a fresh
     * loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request in onStartCommand and read by the worker thread between steps.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588871610_972e3d6c7a_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audioplayer_1588871610_972e3d6c7a_PlaylistManager");
    }

    /**
     * Sets the current status and writes out the new status to SharedPreferences.
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is updated before it is persisted. broadcastError reads this field, so
        // setStatus must run before any broadcast that should carry the new status.
        status = newStatus;
        // write out the status
        writeStatus(STATUS_SHARED_PREFS_KEY, status);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Created here, so broadcasts can only be sent after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // cancel the playlist loading
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                    playlistLoader.isRunning()) {
                    // The loader is cancelled by setting its state field directly, while the
                    // expander uses its cancel() method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        // call super
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent)
    {
        // gets data from the intent and handles according to the intent's action
        String action = null;

        if (workIntent != null) {
            action = workIntent.getAction();

            // A load always starts by setting LOADING. It then ends in CANCELLED_LOADING, in
            // whatever status loadPlaylist left, or with a loaded playlist.
            if (ACTION_LOAD.equals(action)) {
                // start the loading
                setStatus(PlaylistStatus.LOADING);
                // get the location of the playlist file
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                long maxAgeMillisecs = workIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STALENESS_DAYS * 86400000L);
                // load the playlist
                Playlist playlist = null;
                // A null or empty name fails at once. With a null name, broadcastError adds no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation can come from the flag or from either worker object. A cancel is
                // reported as BROADCAST_ERROR with CANCELLED_LOADING, not as NOT_LOADED.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())
                ) {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // failed
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    // loaded
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can call
                        // getCurrentPlaylist right away. The status stays FRESH, as set by
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // start the expansion
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // get the playlist ID
                String playlistId = null;
                // Takes a local copy so that a concurrent setCurrentPlaylist cannot swap the base
                // playlist partway through the expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = basePlaylist.id;
                // get all the playlist expansion data from the intent
                int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // get the location of the playlist file
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // whether we should save the playlist
                boolean saveAfterExpanding = (
                            !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );
                // load the playlist
                if (cancelled) {
                    // cancelled expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist == null) {
                    // failed
                } else {
                    // If resources is null, playlist stays null and the request ends with
                    // ERROR_EXPANDING below.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so that onStartCommand or onDestroy can cancel it
                        // while expand() is running.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (playlistExpander != null) {
                            // set the key data directly
                            playlistExpander.version = basePlaylist.version;
                            playlistExpander.source = basePlaylist.source;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.options = basePlaylist.options;
                            // The four string arrays are passed in the order files, titles,
                            // descriptions, track types.
                            playlist = playlistExpander.expand(
                                    resources.getStringArray(filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId),
                                    resources.getStringArray(trackTypesResId)
                                    ).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over a null result, so the status is
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ( (playlistExpander != null && playlistExpander.isCancelled())
                   ) {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    // failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // expanded
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // expanded
                    if (playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base one, so a later save writes the
                        // expanded version.
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }
                    // save the playlist after expanding
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // start the saving
                setStatus(PlaylistStatus.SAVING);
                // get the playlist
                Playlist playlist = currentPlaylist;
                // get the location of the playlist file
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // save the playlist
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Called by both SAVE and EXPAND. Any of the three missing inputs gives ERROR_SAVING, and
        // the broadcast carries the filename only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // nothing to do, not enough data available
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here so that isSaving stays true during a save that follows an expand. It
            // also stops onDestroy from cancelling the loader created below.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                // can do nothing more
                return;
            }
            try {
                // Only IOException is caught. Success sets SAVED before the broadcast, so
                // receivers that read the status see SAVED.
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                // Opps, failed to save the playlist
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * leaves the status LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Kept in the field so that a cancel on the main thread can mark it while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is captured before load(), so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() ||
                    playlistLoader.hasFailed()) {
                    // something went wrong
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // check the playlist staleness
                    long ageMillisecs = now - playlistLoader.timestamp;
                    // check if the playlist exists and how fresh it is
                    if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                        // load the playlist
                        playlist = playlistLoader.getPlaylist(this);
                        // FRESH is set only after getPlaylist() returns. If it throws, the status
                        // becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // an error occurred
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent arrives, so a cancel can take effect while
        // onHandleIntent is still busy with earlier work.
        final String action = (intent != null) ? intent.getAction() : null;

        if (intent != null && ACTION_CANCEL.equals(action)) {
            // flag as cancelled and send a cancel request to the loader
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Asks the service to stop. onDestroy then also cancels any pending or running
            // expander, and the loader too unless the status is SAVING.
            stopSelf();
        }

        // super still queues the intent, including a cancel, and onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    // ---------- broadcast methods ----------

    /**
     * Broadcast that an error has occurred.
     * @param filename the filename of the playlist that had an error
     * @param playlistId the ID of the playlist that had an error
     */
    private void broadcastError(String filename, String playlistId)
    {
        // The status comes from the field, not from a parameter, so callers set it first. Filename
        // and playlist id are added only when non-null, so receivers must handle either extra
        // being absent.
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

    private void broadcastPlaylistSaved(String filename)
    {
        // broadcast the playlist saved data
        Intent intent = new Intent();
        // Sent only after SAVED has been written, and it carries just the filename.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
