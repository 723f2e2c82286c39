/*
 * Runs playlist work (load from a file, expand with track data from string-array resources, save
 * to a file, cancel) on the worker thread of an IntentService, one queued intent at a time. Each
 * step records a status in this class's shared preferences, so other components can poll it
 * through the static helpers, and reports the outcome as a local broadcast. The static
 * currentPlaylist links the actions: a load or expand replaces it, an expand reads it as the
 * source, and a save writes it out. A cancel intent is caught in onStartCommand so that it can
 * stop the loader or expander while an earlier intent is still running.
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
 * The PlaylistManager class will load playlists from the file system.
 * 
 */
public class Audioplayer_1588870603_e86f1b7ac0_PlaylistManager extends IntentService {
	private static final String SHARED_PREFS = "com.meldalix.songs.amardig"
			+ ".Audioplayer_1588870603_e86f1b7ac0.PlaylistManager";
	/**
	 * Key under which setStatus stores the status enum name and readStatus reads it back.
	 */
	private static final String SHARED_PREF_STATUS = "STATUS";
	private static final String ACTION = "com.meldalix.songs.amardig"
			+ ".Audioplayer_1588870603_e86f1b7ac0.PlaylistManager.action.";
	private static final String BROADCAST = "com.meldalix.songs.amardig"
			+ ".Audioplayer_1588870603_e86f1b7ac0.PlaylistManager.broadcast.";

	// Actions this IntentService can handle
	private static final String ACTION_LOAD = ACTION + "LOAD";
	private static final String ACTION_EXPAND = ACTION + "EXPAND";
	private static final String ACTION_SAVE = ACTION + "SAVE";
	private static final String ACTION_CANCEL = ACTION + "CANCEL";

	// Broadcasts sent by this Service
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	private static final String EXTRA_FILENAME = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldalix.songs.amardig"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always sets 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24 * 60 * 60 * 1000; // 24
																					// hours

	/**
	 * The status of the PlaylistManager is written to shared preferences to
	 * make it available to activities that want to find out whether the
	 * playlist is loaded. Use the static helper methods (e.g.
	 * isLoadingOrExpanding) in the PlaylistManager to easily access the status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Local broadcast manager */
	private LocalBroadcastManager broadcaster;

	/** Playlist loader object */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander for the expand action; volatile because onStartCommand and onDestroy cancel it from
	 * a thread other than the worker.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set in onStartCommand when a cancel intent arrives; onHandleIntent checks it to report a
	 * cancelled load or expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an PlaylistManager (PlaylistManager). This class extends
	 * IntentService which will process intents on a worker thread.
	 */
	public Audioplayer_1588870603_e86f1b7ac0_PlaylistManager() {
		super(Audioplayer_1588870603_e86f1b7ac0_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that loads a playlist from file without checking its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1588870603_e86f1b7ac0_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist that matches the filename. This method should be called
	 * on a different thread than the main Activity, because it will perform
	 * potentially lengthy operations.
	 * 
	 * @param filename file to load
	 * @param maxAge maximum age of the playlist in milliseconds. If the load 
	 * receives a playlist that was generated more than maxAge milliseconds ago
	 * it will return null
	 * @return the loaded playlist, or null
	 * @see PlaylistStatus for the status of the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Assigned to the field rather than a local so that onStartCommand and onDestroy can mark
		// this load as cancelled.
		loader = new Playlist.PlaylistLoader();
		if ((loader != null)) {
			try {
				// The time is taken before loading, so age is measured from the start of the load
				// rather than its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled or failed load returns null here; onHandleIntent then reports it, as
				// CANCELLED_LOADING if the cancel flag is set and otherwise as not loaded.
				Playlist result = null;
				// On cancel this returns null without touching the status; onHandleIntent
				// decides what to report.
				if (loader.isCancelled() || loader.hasFailed()) { // loading was cancelled
					return result;
				}
				long timestamp = loader.timestamp;
				long age = now - timestamp;
				// A maxAge of 0 or less skips the check. For example, with maxAge 86400000 and a
				// timestamp 90000000 ms before now, age exceeds maxAge and the result is STALE; a
				// timestamp in the future gives a negative age, which is also STALE.
				if (maxAge > 0) {
					if ((age < 0) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Reads the status of the PlaylistManager from this class's shared
	 * preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(SHARED_PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
			// a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN
				.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		// Returns the part shared by the ACTION and BROADCAST constants, ending just before
		// "action." or "broadcast.", so receivers can match either kind of name.
		return "com.meldalix.songs.amardig.Audioplayer_1588870603_e86f1b7ac0.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves PLAYLIST to FILENAME.
	 */
	private void savePlaylist(Playlist playlist, String toFile) {
		// A null playlist, a null file name or an empty file name skips the save and ends in
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (toFile != null) && !"".equals(toFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for saving; onDestroy checks for SAVING status so that it
			// does not cancel this loader while a save is running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, toFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(toFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(toFile, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is read by onDestroy and by the broadcasts; the preference is what other
		// components see through readStatus.
		saveStatusPref(SHARED_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String toFile) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, toFile);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so a receiver can tell which failure or cancellation
		// caused this error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel loading or building the playlist, if any
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the max-age extra gets the 24-hour default; one built by
				// createLoadIntent has 0, so the age is not checked.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_IN_MILLISECS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a load cancelled mid-way is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) 
							|| ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) { // file was loaded
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							// Broadcast the loaded playlist
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Covers stale, missing and failed loads; the status name set inside
						// loadPlaylist tells the receiver which one it was.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = currentPlaylist;
				if (original != null) {
					String originalPlaylistId = original.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes= null;
					// Each of the four ids defaults to 0 when the extra is absent; callers are
					// expected to supply all of them, since every one is passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String toFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still makes this true if the save flag is set; savePlaylist
					// then ends in ERROR_SAVING.
					boolean saveFile = !"".equals(toFile)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist resultingPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistExpander(original.id, original.name);
							if (builder != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander builder1 = builder;
								builder1.author = original.author;
								builder1.coverArt = original.coverArt;
								builder1.description = original.description;
								builder1.copyright = original.copyright;
								resultingPlaylist = builder1.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expansion, so a cancel that arrives while the expander is
					// running is reported as CANCELLED_EXPANDING rather than as a success.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (resultingPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultingPlaylist);
						if (resultingPlaylist != null) { // playlist was
							// expanded
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the playlist loaded earlier, so a later save or expand
							// works on the expanded version.
							currentPlaylist = resultingPlaylist;

							// Broadcast the expanded playlist
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									resultingPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers hear of the expansion first and then of the save or its error.
						if (saveFile) {
							savePlaylist(resultingPlaylist, toFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 *      int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a running load or expand at once instead of waiting its turn.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued; when it reaches onHandleIntent, that
		// method does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
