/*
 * Runs playlist load, expand, save and cancel requests as a background IntentService: intents are
 * handled one at a time on its worker thread, except cancel, which also acts at once on the main
 * thread. Each step records a PlaylistStatus in the volatile field and in private shared
 * preferences, so other components can poll it through readStatus and its helpers. Outcomes are
 * announced as local broadcasts whose actions start with the broadcast prefix. A loaded or
 * expanded playlist is kept in a static field, so an expand or save request works on whatever the
 * last load or expand left there.
 */
package com.meldalix.songs.amardig;

import static com.meldalix.songs.amardig.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588870275_bef01cb980_PlaylistManager extends IntentService {
    /**
     * Shared by the request actions and the outgoing broadcast actions, and returned by
     * getActionPrefix so receivers can build matching filters.
     */
    private static final String PREFIX = "com.meldalix.songs.amardig.Audioplayer_1588870275_bef01cb980.PlaylistManager.";
    /**
     * Name of the private preferences file; the shown code writes only the "STATUS" key in it,
     * through saveStatus.
     */
    private static final String PREFS_NAME = "com.meldalix.songs.amardig.Audioplayer_1588870275_bef01cb980.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * The extra keys are used both in incoming request intents and in the broadcasts this service
     * sends (filename, status and playlist id).
     */
    private static final String EXTRA_FILENAME = "com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.meldalix.songs.amardig.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Kept equal to the last value written to preferences; volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is reachable through the static
     * accessors from anywhere in the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request on the main thread and read by the worker between steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader from the latest load or save; onDestroy looks at status to tell which kind
     * it currently is.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an {@link Intent Intent} that loads a playlist file without an age limit.
     * @param context the context used to address this service
     * @param filename the name of the playlist file to load
     * @return an {@link Intent Intent} for loading a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588870275_bef01cb980_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, which treats any maximum age of zero
        // or less as unlimited.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix used in the names of playlist-manager-related intent actions.
     * @return the prefix used in the names of playlist-manager-related intent actions
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Reads the playlist-manager status from shared preferences.
     * @param ctx the context to use for accessing the shared preferences
     * @return the status of the playlist manager, or UNKNOWN if no status
     *         has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only names written by saveStatus are stored, so valueOf finds a matching constant; an
        // absent key yields UNKNOWN.
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns whether a playlist is currently being expanded.
     * @param ctx the context to use for accessing the shared preferences
     * @return true if a playlist is currently being expanded, otherwise false
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads preferences on each call, so it reflects the last stored status even after the
        // service has stopped; a finished expand leaves EXPANDED and gives false.
        return (readStatus(ctx) == EXPANDING);
    }

    /**
     * Returns whether a playlist is currently being loaded or expanded.
     * @param ctx the context to use for accessing the shared preferences
     * @return true if a playlist is currently being loaded or expanded, otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return ((status == LOADING) || (status == EXPANDING));
    }

    /**
     * Returns whether a playlist is currently being saved or expanded.
     * @param ctx the context to use for accessing the shared preferences
     * @return true if a playlist is currently being saved or expanded, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return ((status == SAVING) || (status == EXPANDING));
    }

    public Audioplayer_1588870275_bef01cb980_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audioplayer_1588870275_bef01cb980_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts below go through this manager, so only receivers inside this process get
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save runs, loader holds the save loader, so it is not marked cancelled in that
        // case; the expander is cancelled regardless of status.
        if (status != SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by setting its state directly, unlike the expander,
                    // which has a cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each action stores its in-progress status first, so pollers see the work before
                // it finishes.
                updateStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name ends the load with ERROR_LOADING; broadcastError leaves out
                // the filename extra when it is null.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any cancellation flag wins over a successful load: the status becomes
                // CANCELLED_LOADING and the loaded playlist is not made current.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    updateStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // Expansion needs a current playlist; when none is set, the else branch reports
                // ERROR_EXPANDING without a playlist id.
                final Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    final String id = playlistToExpand.id;
                    final Resources resources = getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // still runs and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ((!"".equals(filename))
                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                    if (cancelled) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand == null) {
                            expanded = null;
                        } else {
                            if (resources != null) {
                                // Stored in the field before expanding so onStartCommand or
                                // onDestroy can cancel it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    final String[] tracks =
                                        resources.getStringArray(filesResId);
                                    final String[] titles =
                                        resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                        resources.getStringArray(typesResId);
                                    // Copies the source playlist's metadata into the expander so
                                    // the built playlist keeps it alongside the tracks from the
                                    // four resource arrays.
                                    expander.description = playlistToExpand.description;
                                    expander.artwork = playlistToExpand.artwork;
                                    expander.author = playlistToExpand.author;
                                    expander.genre = playlistToExpand.genre;
                                    expanded =
                                        expander.expand(tracks, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked only after expand returns; a cancelled result is
                    // dropped and not made current.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expanded != null) {
                        // When a save follows, the status moves on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final stored status.
                        updateStatus(EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    updateStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current static playlist; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent reaches the queue, so the flags change
            // while the worker may still be busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // loader or expander again.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, cancel intents included, where they
        // do nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the start of the load; with
                // timestamp 1000 and now 90000000, the age is 89999000, above one day (86400000),
                // so the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING and skips the age check; a cancelled load
                // leaves LOADING, which onHandleIntent then replaces with CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    updateStatus(ERROR_LOADING);
                }
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    final long ageMillis = now - loader.timestamp;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        // A playlist is returned only when it is fresh; every other path returns
                        // null, which makes onHandleIntent send PLAYLIST_NOT_LOADED.
                        playlist = loader.getPlaylist(this);
                        updateStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        updateStatus(STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            updateStatus(SAVING);
            // The save loader replaces the field, which is why onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                updateStatus(SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached after invalid input or an IOException; the early return above skips it on
        // success.
        updateStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set before the preferences are written, so code in this service sees the
        // new status even if the write fails.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,  newStatus.name());
                // commit writes synchronously, so readStatus in other components sees the value
                // once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell error kinds apart; callers
        // therefore set the status before calling.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Static, so other components can replace the playlist that later expand and save requests
     * use.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
