/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step stores a PlaylistStatus both in the status
 * field and in private SharedPreferences, and the static queries such as isLoadingOrExpanding read
 * the stored copy. A load or expand that succeeds puts its result in the static currentPlaylist,
 * which EXPAND and SAVE then use as input. CANCEL is handled on the main thread in onStartCommand,
 * which flags the loader, the expander and the cancelled field; onHandleIntent checks these after
 * each long step.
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
 * An {@link IntentService} subclass that performs load, expand and save operations on a {@link Playlist} in a worker thread and
 * broadcasts the outcome of each operation.
 * <p>
 * The service broadcasts a PLAYLIST_LOADED or PLAYLIST_EXPANDED intent when the operation is completed successfully.
 * All of these operations can be cancelled by a CANCEL intent.
 */
public class Audioplayer_1588870471_1b5b80351a_PlaylistManager extends IntentService {

	/**
	 * Used when a LOAD intent has no max-age extra; 86,400,000 ms = 24 × 60 × 60 × 1000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;   // 24h
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so it refers to whichever loader the worker used
     * last; CANCEL and onDestroy set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew by each EXPAND that gets past the cancelled check, and kept after that request
     * finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here resets this flag, so after a CANCEL every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which Android runs before any request reaches onHandleIntent; every
     * broadcast method sends through it.
     */
    private LocalBroadcastManager broadcaster;                // sends local broadcast intents

    /**
     * The only SharedPreferences key: setStatus stores the status name under it and readStatus
     * reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives this service instance. EXPAND and SAVE read it; successful
     * loads and expands replace it.
     */
    private static Playlist currentPlaylist;

	/**
	 * Root of the preferences name, the request actions and the broadcast actions built from it;
	 * getKeyPrefix returns the part that all of these actions start with.
	 */
	private static final String PACKAGE_NAME = "com.meldalix.songs.amardig.Audioplayer_1588870471_1b5b80351a";
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";

	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";

	/**
	 * onStartCommand and onHandleIntent compare the action with these by string equality, so an
	 * intent with any other action is queued and then ignored.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra names use a fixed prefix without this class's name; EXTRA_PREFIX and EXTRA_STATUS are
	 * package-visible so other classes can read the status extra.
	 */
	static final String EXTRA_PREFIX = "com.meldalix.songs.amardig.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Ids of string array resources; EXPAND reads all four and hands them to the expander
	 * together.
	 */
	private static final String EXTRA_FILES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Set on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on ERROR only when a playlist id is known.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


	/**
     * Create an Intent to be passed to this service's onHandleIntent() method to initiate loading a previously saved playlist.
     * @param packageContext An arbitrary context used for determing which package contains the Class this Intent is to be delivered to.
     * This is usually the context of the application or activity on whose behalf this intent is being created.
     * @param filename The local filename to load the playlist from.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {

		// The intent names this class explicitly, so it is delivered to this service, and its
		// action selects the LOAD branch of onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1588870471_1b5b80351a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist; without this extra the 24h default would
		// apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // if loading a previously saved playlist, don't check if too old

		return intent;
    }

    public Audioplayer_1588870471_1b5b80351a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588870471_1b5b80351a_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager keeps these broadcasts inside the app's own process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure that any lingering background tasks are stopped

		if (status != PlaylistStatus.SAVING && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
     * Handle background operations requested by the onStartCommand method in a separate worker thread.
     * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a worker
	 * thread that runs independently from other application logic.
	 * @param intent The load, expand, save or cancel request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent == null) {
			return;
		}

		final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
        	// From here until loadPlaylist or a check below stores another status,
        	// isLoadingOrExpanding reports true.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Zero means no age limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A null or empty filename is an error; broadcastError then omits the filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

            // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist
            // only on the FRESH path; a cancelled load returns null and leaves the status as it
            // was.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A CANCEL arrives on the main thread and only flips flags, so cancellation is checked
			// after the load returns. An expander from an earlier EXPAND that was cancelled also
			// counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

            if (playlist != null) {
                // Here status is FRESH; the playlist becomes current and PLAYLIST_LOADED carries
                // the filename and the playlist id.
                broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				// Without a cancel, a null result means STALE, NOT_FOUND or ERROR_LOADING, and it
				// is reported as PLAYLIST_NOT_LOADED rather than as ERROR.
				broadcastPlaylistNotLoaded(filename);
			}
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// This is a snapshot, because broadcastPlaylistExpanded later replaces
			// currentPlaylist.
			Playlist oldPlaylist = currentPlaylist;

			// EXPAND needs a playlist that is already current, from a LOAD, an earlier EXPAND or
			// setCurrentPlaylist; otherwise ERROR is sent with neither a filename nor an id.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = oldPlaylist.id;

			// All four array ids must be supplied; a missing extra reads as 0, which is not a
			// valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a filename. A null filename passes this test, but
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			// Expand playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else {
				// If getResources returns null, playlist stays null and the request ends as
				// ERROR_EXPANDING.
				Resources res = getResources();

				if (res != null) {
					// The new expander replaces the previous one before expanding starts, so a
					// CANCEL that arrives from now on reaches this one.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The old playlist's id and title go to the constructor and these four
						// fields are copied, so the expander starts from the old playlist's
						// details.
						expander.artist = oldPlaylist.artist;
						expander.description = oldPlaylist.description;
						expander.album = oldPlaylist.album;
						expander.artwork = oldPlaylist.artwork;

						// The old playlist stays current until broadcastPlaylistExpanded stores
						// this result.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// This is checked even after expand() returns, since a CANCEL may have arrived while
			// it ran.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				// EXPANDED is stored before the broadcast; when saveAfterExpanding holds, it is
				// then replaced by SAVING and later by SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// The callback receives the expanded playlist, which becomes current in
				// broadcastPlaylistExpanded.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);

				if (saveAfterExpanding) {
					// The save runs after the broadcast, so receivers see EXPANDED before the
					// status moves to SAVING or SAVED.
					savePlaylist(playlist, filename);
				}
			}
			else {
				// Reached when resources were null or no playlist was built; the error carries the
				// old playlist's id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored here and stored again inside savePlaylist when its inputs are
			// valid.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saves whatever playlist is current; if none is, the result is ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
    }

	/**
	 * Load a playlist unless it is older than the given maximum age.
	 * @param filename The name of the file storing it in local storage.
	 * @param maxAgeMillisecs The maximum age of the playlist, or 0 for no limit.
	 * @return The playlist if load was successful, null otherwise.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// The loader field is replaced before loading, so a CANCEL or onDestroy during load acts
    	// on this loader.
    	loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader == null) {
			return playlist;
		}

		try {
			// The time is taken before loading, so time spent loading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			// A FileNotFoundException or other IOException thrown by load goes to the catches
			// below, which leave playlist null.
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			// A cancel leaves the status unchanged here; the caller detects it through the flags.
			if (loader.isCancelled() || loader.hasFailed())    {
				return playlist;
			}

			// Example: saved 25h ago with the 24h default gives an age of 90,000,000 ms, which is
			// over 86,400,000 and so STALE. A negative age, from a timestamp ahead of the clock,
			// is also STALE.
			long playlistAge = now - loader.timestamp;

			// Check if the playlist is too old to load (if max age limit is specified)
			if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// getPlaylist is called only after the age check passes, so a stale file never yields
			// a Playlist.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The service callback receives the playlist before broadcastPlaylistLoaded makes it
			// current and notifies receivers.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// A missing file gives NOT_FOUND rather than ERROR_LOADING, and PLAYLIST_NOT_LOADED
			// carries that status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Any other I/O failure is logged and stored as ERROR_LOADING, which
			// PLAYLIST_NOT_LOADED then carries.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
    }

    /**
     * Save playlist to local storage.
     * @param playlist The playlist to save to file.
     * @param filename The name of the file storing it in local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a later CANCEL acts on this saver.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				// SAVED is stored only when save returns without throwing; after an IOException,
				// control falls through to ERROR_SAVING below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// ERROR carries the filename whenever it is not null, and never a playlist id.
		broadcastError(filename, null);
	}

	/**
	 * Update both status of the PlaylistManager and store it in a SharedPreferences file.
	 * The latter is needed for preserving status when the app is killed.
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, and every broadcast sent after this reads the new
		// status name.
		this.status = status;
		// The status is persisted on every change so that readStatus in other components sees it.
		writeStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		// Broadcast actions share getKeyPrefix; PLAYLIST_SAVED carries only the filename.
		broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Make the playlist current and broadcast a PLAYLIST_LOADED intent for it.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers calling getCurrentPlaylist get
		// the new one.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// playlist.id is read here, so the playlist must not be null; onHandleIntent checks that
		// before calling.
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason set in loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the expanded playlist becomes current before receivers are notified.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed or was cancelled, for example
		// ERROR_LOADING or CANCELLED_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

    /**
     * A CANCEL request stops any running load or expand operation and the service at once;
     * every request is then passed on to be handled by onHandleIntent().
     * @param intent The intent to start the service.
     * @param flags Additional starting information.
     * @param startId A unique integer representing this specific request to start.
     * @return Indicates what semantics the system should use for the service's
     * current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight on to IntentService.
        if (intent != null) {
        	final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy; the worker checks
				// this flag and the loader and expander states.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
        }

		// The intent is still queued, CANCEL included; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Retrieves status from a SharedPreferences file.
	 * @return The status of the last playlist operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS)) {
			String statusAsString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for an unknown name, so renaming a
			// PlaylistStatus constant breaks reading earlier stored values.
			status = PlaylistStatus.valueOf(statusAsString);
		}

		return status;
	}

	/**
	 * Update status stored in a SharedPreferences file that is private to the application.
	 * @param key The name that references the value that is to be saved.
	 * @param status The new status to be stored in the file.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		// The service's own context is used here; readStatus must open the same PREFS_NAME to see
		// the value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; it runs on the worker thread for every status
				// change.
				editor.commit();
			}
		}
	}

	// Getters

	static Playlist getCurrentPlaylist() {
		// Null until a load, an expand or setCurrentPlaylist stores a playlist.
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so a process killed mid-load still reports LOADING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Stays true through a save that follows an expand, since the status moves from EXPANDING
	 * through EXPANDED to SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	public static String getKeyPrefix() {
		// Every request action and broadcast action of this service starts with this prefix.
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	// Setters

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that a later EXPAND or SAVE will use.
		currentPlaylist = playlist;
	}
}
