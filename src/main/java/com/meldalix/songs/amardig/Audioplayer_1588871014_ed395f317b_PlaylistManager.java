/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps one shared current playlist in a static field, and reports each outcome through local
 * broadcasts. Every status change goes through setStatus, which updates the volatile in-memory
 * status and writes its name to private shared preferences. That lets the static isExpanding-style
 * queries read progress from any component that holds a context. A load replaces the current
 * playlist and notifies AudioService. An expand builds a new playlist from four string-array
 * resources plus the current playlist's metadata, replaces the current one and can then save it.
 * Cancel requests are acted on in onStartCommand, which marks the running loader and expander
 * cancelled and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588871014_ed395f317b_PlaylistManager extends IntentService {
	/**
	 * Created anew for each load or save. It is kept in a field so onStartCommand and onDestroy,
	 * on the main thread, can mark it cancelled while the worker thread is using it; volatile
	 * makes that change visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and read by load and expand on the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
		
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast put its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives one service instance and is reachable from the static getter. A
	 * successful load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static final String 
	ACTION_LOAD = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.action.LOAD",
	ACTION_SAVE = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.action.SAVE",
	ACTION_EXPAND = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.action.EXPAND",
	ACTION_CANCEL = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.action.CANCEL",
	
	EXTRA_FILENAME = "com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_FILES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String
	EXTRA_STATUS = "com.meldalix.songs.amardig.PlaylistManager.extra.STATUS";
	
	static final String
	BROADCAST_ACTION_PLAYLIST_LOADED = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_ACTION_PLAYLIST_SAVED = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.broadcast.PLAYLIST_SAVED",		
	BROADCAST_ACTION_ERROR = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager.broadcast.ERROR";

	static final String
	STATUS = "STATUS",
	PREFS_NAME = "com.meldalix.songs.amardig.Audioplayer_1588871014_ed395f317b.PlaylistManager";

	public Audioplayer_1588871014_ed395f317b_PlaylistManager() {
		super("Audioplayer_1588871014_ed395f317b_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so the file is accepted
	 * however old it is. An intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context appContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Audioplayer_1588871014_ed395f317b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file was read, was not cancelled and is fresh enough.
	 * Every other outcome returns null and leaves the reason in the status (ERROR_LOADING, STALE,
	 * NOT_FOUND); on cancellation it leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before
					// now, age is 90000000, which is above the limit, so the status becomes STALE
					// and null is returned. A timestamp after now gives a negative age and is also
					// stale.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						// too old (or dated in the future)
						setStatus(PlaylistStatus.STALE);
					
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The preferences file name followed by a dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage. Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and the matching
	 * broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
 
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call of any instance of this
	 * service, and UNKNOWN when nothing is stored. The stored text must be a PlaylistStatus
	 * constant name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;			
	}

	/**
	 * Callers set the status before calling broadcastError, because that method copies the current
	 * field into the intent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this in the same process
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus pstatus = getStatus(ctxWrapper);
		return (pstatus == PlaylistStatus.LOADING || pstatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus pstatus = getStatus(ctxWrapper);
		return (pstatus == PlaylistStatus.SAVING || pstatus == PlaylistStatus.EXPANDING);
	}


	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, so it is set here before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish. A pending or running load is cancelled by setting its
		// state directly, and a live expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand, save and cancel actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load, including the filename check.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// there's no point continuing if the user cancelled before the data was loaded
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Cancellation outranks any result: even a loaded playlist is dropped,
					// currentPlaylist stays unchanged, and the error broadcast carries
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; EXTRA_STATUS
						// tells receivers which one happened.
						Intent i = new Intent();
						i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				}
			
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a load or
				// setCurrentPlaylist must have set it first.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each of the four ids must name a string-array resource. The default 0 names
				// none, and getStringArray would then throw Resources.NotFoundException.
				int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename turns the save off. A null filename still lets the flag
				// through, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null) {
							String[] files = res.getStringArray(filesResource);
							String[] titles = res.getStringArray(titlesResource);
							String[] descriptions = res.getStringArray(descriptionsResource);
							String[] trackTypes = res.getStringArray(typesResource);
							// The expanded playlist reuses the current playlist's id and title
							// through the constructor, plus these metadata fields; the four arrays
							// are what expand works from.
							expander.description = playlist.description;
							expander.creator = playlist.creator;
							expander.location = playlist.location;
							expander.image = playlist.image;
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
				// A cancel that arrives during expansion outranks the result, so a built playlist
				// is discarded and currentPlaylist keeps the old one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(i);
						}
						// The save runs after the expanded broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing, cancelling is handled in onStartCommand
			} else if (ACTION_SAVE.equals(action)) {  
				// Intents are handled in order, so this saves whatever is current when the intent
				// is reached; an expansion queued earlier has already replaced it by then.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it reaches a job already
		// running in onHandleIntent. The intent is still passed to super and is later handled
		// there as a no-op.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();  // *** set service to stop as well so doesn't keep running ***
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
