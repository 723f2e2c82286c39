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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Each status change is also written to shared preferences, so other components can read it
 * through readStatus() without a reference to the service.
 */
public class Audioplayer_1588871487_b1a2433448_PlaylistManager extends IntentService {

	// Status values
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by onStartCommand() on the main thread and read by the worker in onHandleIntent(). It is
	 * volatile so the worker sees the change.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each load or save, and read from the main thread in onDestroy() and
	 * onStartCommand().
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// The playlist most recently loaded through the most recent invocation of the service
	private static Playlist loadedPlaylist = null;

	/**
	 * Every action and broadcast name below starts with this prefix, so senders and receivers must
	 * build their names from it.
	 */
	static public String getActionPrefix() {
		return "com.example.songs.amardig.Audioplayer_1588871487_b1a2433448.PlaylistManager.";
	}

	private static final String PLAYLIST_MANAGER_PREFS =
		"com.example.songs.amardig.Audioplayer_1588871487_b1a2433448.PlaylistManager";

	// Action to load a playlist
	static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	// Action to expand the playlist
	static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Action to save a playlist
	static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Cancels the current operation; handled in onStartCommand()
	static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast actions
	// Broadcast action for playlist loaded
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	// Broadcast action for playlist not able to be loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action for playlist expanded after an expand
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Broadcast action for playlist saved
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";	

	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";	

	// Internal methods of IntentService
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate() runs before any onHandleIntent(), so broadcastManager is set before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During a save the loader field holds the writer, so it is left alone when status is SAVING.
	 * Otherwise a load that is still reading or parsing is told to abort.
	 */
	@Override
	public void onDestroy() {

		// If loading from file, set state to CANCELLED so loading will abort
		if (status != PlaylistStatus.SAVING  &&
				(loader != null && (loader.isPending() || loader.isRunning()))) {		
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Signal to expander to stop
		if (expander != null  &&  (expander.isRunning() || expander.isPending()))
			expander.cancel();			

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored and no status is written.
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent. createLoadIntent() always puts 0,
			// which turns off the age check.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
			// A missing or empty filename ends in ERROR_LOADING through BROADCAST_ERROR, not
			// BROADCAST_PLAYLIST_NOT_LOADED.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked only after loading returns. A cancelled load is reported as
			// CANCELLED_LOADING even if a playlist was read.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Send broadcast notifications
			// Check for cancellation
			if (cancelled  ||
					(loader != null && loader.isCancelled())  ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}				
			// Null means cancelled, failed, stale, not found or an I/O error. loadPlaylist() has
			// already set the status that goes out with the broadcast.
			if (playlist == null) {
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);			
			}			
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands the static playlist from the last successful load or expand. With none,
			// ERROR_EXPANDING is broadcast with no filename or id.
			final Playlist loadedPlaylist = getLoadedPlaylist();
			Playlist expandedPlaylist = null;
			if (loadedPlaylist != null) {
				final String loadedPlaylistID = loadedPlaylist.id;
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, and savePlaylist() then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Check for cancellation
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}				
				else if (loadedPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.name);
						if (expander != null) {
							// All four ids must name string-array resources. getStringArray()
							// throws Resources.NotFoundException otherwise, including for the
							// default 0.
							final String[] filePaths =
								resources.getStringArray(filesResID);
							final String[] titles =
								resources.getStringArray(titlesResID);
							final String[] descriptions =
								resources.getStringArray(descriptionsResID);
							final String[] trackTypes =
								resources.getStringArray(trackTypesResID);
							// Carries the loaded playlist's location, category, version and sort
							// order into the expanded one.
							expander.fileLocation = loadedPlaylist.fileLocation;
							expander.category = loadedPlaylist.category;
							expander.version = loadedPlaylist.version;
							expander.sortOrder = loadedPlaylist.sortOrder;
							expandedPlaylist = expander.expand(filePaths, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// expand() may be cancelled from onStartCommand() or onDestroy() while it runs. A
				// cancelled result is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistID);
					return;
				}				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also replaces the static
					// field below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast playlist expanded
					if (expandedPlaylist != null) {
						// The static playlist is replaced before sending, so receivers calling
						// getLoadedPlaylist() get the expanded playlist.
						final Intent dialogIntent = new Intent();
						// Set the action to BROADCAST_PLAYLIST_EXPANDED
						dialogIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the loaded playlist to the expanded playlist and pass
						// it out
						Audioplayer_1588871487_b1a2433448_PlaylistManager.loadedPlaylist =
							expandedPlaylist;
						dialogIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(dialogIntent);
					}
					// Save playlist if requested
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast and reports its own SAVED or ERROR
						// broadcast.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistID);					
					return;
				}
			}	
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}	
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist loadedPlaylist = getLoadedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches an operation
	 * already running on the worker. The cancel intent is still queued afterwards and does nothing
	 * in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If the intent is a cancel intent, handle and return
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Stays true for the rest of this service instance.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service and so leads to onDestroy().
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Extra keys for intents
	static final String EXTRA_FILENAME =
		"com.example.songs.amardig.PlaylistManager.extra.FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID =
		"com.example.songs.amardig.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID =
		"com.example.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_PLAYLIST_ID =
		"com.example.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS =
		"com.example.songs.amardig.PlaylistManager.extra.STATUS";
	

	/** The default value for the maximum age of a playlist's audio files, in milliseconds (24 hours = 24 * 60 * 60 * 1000 ms) */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;


	public Audioplayer_1588871487_b1a2433448_PlaylistManager() {
		// Name of the worker thread.
		super("Audioplayer_1588871487_b1a2433448_PlaylistManager");
	}

	/**
		Create intent to load playlist

		@param  context
		@param  filename Filename or URI of playlist file on device

		@return	Intent for loading playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_1588871487_b1a2433448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With 0, loadPlaylist() accepts the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException gives ERROR_SAVING. Success
	 * gives SAVED and BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
            final String filename) {

		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, which onDestroy() skips while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}


	/**
	 * Returns null when the read is cancelled or failed, stale, not found, or on an I/O error. On
	 * cancel the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {

		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		
			try {

				// Taken before the read, so time spent reading does not count toward the age.
				long timeBeforeLoad = System.currentTimeMillis();
				
				// Try to load the playlist file
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Check for cancellation
				if (loader.isCancelled() || loader.hasFailed()) {
					return loadedPlaylist;
				}				

				// Check the timestamp, unless maxAgeMillisecs is 0 (always load)
				final long loadTimestamp = loader.timestamp;
				// Example: with a max age of 86400000 ms and a timestamp 90000000 ms before
				// timeBeforeLoad, the age is 90000000 > 86400000, so STALE. A timestamp after
				// timeBeforeLoad gives a negative age, which is also STALE.
				final long ageMillisecs = timeBeforeLoad - loadTimestamp;
				if (maxAgeMillisecs > 0																	&& 
						(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}

				// Return the loaded playlist
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND without a stack trace. Other I/O errors become
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. Filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent dialogIntent = new Intent();
		// Set the action to BROADCAST_ERROR
		dialogIntent.setAction(BROADCAST_ERROR);
		dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dialogIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			dialogIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			dialogIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(dialogIntent);
	}
	
	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent dialogIntent = new Intent();
			// Set the action to BROADCAST_PLAYLIST_LOADED
			dialogIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the loaded playlist and pass it out to the caller
			// so it can be retrieved through getLoadedPlaylist()
			loadedPlaylist = playlist;
			dialogIntent.putExtra(EXTRA_FILENAME, filename);
			dialogIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(dialogIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {

		// The playlist was not loaded.  Broadcast to the user
		final Intent dialogIntent = new Intent();
		// Set the action to BROADCAST_PLAYLIST_NOT_LOADED
		dialogIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		dialogIntent.putExtra(EXTRA_STATUS, status.name());
		dialogIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(dialogIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent dialogIntent = new Intent();
		// Set the action to BROADCAST_PLAYLIST_SAVED
		dialogIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dialogIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(dialogIntent);
	}
	
	/**
	 * Static, so shared by every instance of the service in the process.
	 */
	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}	

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}	

	// Retrieve the playlist manager status
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = wrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			final String statusString = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException for a string that is not a PlaylistStatus
			// name, so this key must only be written through setStatus().
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	// Store the playlist manager status
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences preferences	=
			getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {						
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every transition goes through here so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
}
