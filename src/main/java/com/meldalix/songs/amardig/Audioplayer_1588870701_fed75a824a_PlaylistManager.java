/*
 * Runs playlist work (load, expand with bundled track lists, save, cancel) one request at a time
 * on the IntentService worker thread, and reports each outcome to in-process listeners through
 * local broadcasts. Progress is kept in two places: a volatile field read by this service's own
 * threads, and a SharedPreferences copy that other components read through the static status
 * helpers. The playlist that was last loaded or expanded sits in a static field, so an expand or
 * save request acts on whatever an earlier load or expand left there. Cancel requests act in
 * onStartCommand, ahead of the work queue, by flagging the active loader or expander.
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
 * Each request ends either in a success broadcast carrying the filename or playlist id, or in an
 * error broadcast whose status extra explains the failure.
 */
public class Audioplayer_1588870701_fed75a824a_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.meldalix.songs.amardig.Audioplayer_1588870701_fed75a824a.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.meldalix.songs.amardig.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * Set in onCreate; every broadcast goes through it, so no intent is handled before it exists.
	 */
	private LocalBroadcastManager broadcastManager;
	private static final String USER_PREFS_NAME = "com.meldalix.songs.amardig.Audioplayer_1588870701_fed75a824a.PlaylistManager";
	private static final String USER_PREF_KEY_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these helpers while
	 * the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it is never reset in this class, so later expand requests handled by the same
	 * instance stop early as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every caller in the process; a successful load or expand replaces it, and a save
	 * writes it out.
	 */
	private static Playlist current;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588870701_fed75a824a_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static Playlist getCurrent() {
		return current;
	}
	
	static void setCurrent(Playlist playlist) {
		current = playlist;
	}
	
	/**
	 * Reads the persisted status, so the answer holds across service instances; with no stored
	 * value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(USER_PREF_KEY_STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(USER_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	
	public Audioplayer_1588870701_fed75a824a_PlaylistManager() {
		super("Audioplayer_1588870701_fed75a824a_PlaylistManager");
	}


	/**
	 * The broadcast manager must be ready before onHandleIntent runs.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * A loader that is saving is left alone, so a write in progress is not stopped when the
	 * service is torn down.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
			
		}
		
		super.onDestroy();
	}

	
	/**
	 * commit writes synchronously, so the stored status is current by the time this method
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString(key, value.name());
				e.commit();
			}
		}
	}
	
	
	/**
	 * Updates the field first, because broadcastError and the not-loaded broadcast read the status
	 * from it, then persists the value for getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(USER_PREF_KEY_STATUS, newStatus);
	}
	

	/**
	 * Returns null for each outcome other than FRESH, leaving the reason in the status:
	 * ERROR_LOADING, STALE, NOT_FOUND, or a still-LOADING status when cancelled, which the caller
	 * then turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus newStatus;
		
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before loading, so the age does not include how long the load
				// itself took.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if(! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age exceeds maxAge and the result is STALE; a timestamp in the future gives
					// a negative age and is also STALE.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
				return p;
			} catch(FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch(IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		
		return p;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field is what lets onDestroy recognise a save through the SAVING
			// status and spare it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * The status extra copies the field, so callers must set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		String action = intent.getAction();
		Playlist p = null;
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 24 hours (86,400,000 ms); newLoadIntent always sends
			// 0 instead.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			p = loadPlaylist(filename, maxAge);				
			// A cancel can arrive during the load, so this check runs before the result is
			// reported and reports even a loaded playlist as cancelled.
			if(cancelled || 
			  (loader != null && loader.isCancelled()) || 
			  (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}				

			if(p != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced only when a load succeeds; after a failure the
				// earlier playlist stays in place.
				current = p;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(i);
			}
			else {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			// Expansion needs a playlist already in place from an earlier load or expand.
			setStatus(PlaylistStatus.EXPANDING);
			p = current;
			if(p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currentId = p.id;
			Playlist expanded = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, p.id);
				return;
			}
			else if(p != null) {
				Resources r = getResources();
				if(r != null) {
					// The expander starts from the current id and description and copies the
					// location, roots and repeat flag, so the expanded playlist keeps these
					// settings.
					expander = new Playlist.PlaylistExpander(p.id, p.description);
					if(expander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);					
						Playlist.PlaylistExpander e = expander;
						e.location = p.location;
						e.remoteRoot = p.remoteRoot;
						e.localRoot = p.localRoot;
						e.repeating = p.repeating;
						expanded = e.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// The id was captured before expanding, so a cancelled or failed expansion still
			// reports the playlist it started from.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentId);
				return;
			}
			
			if(expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if(expanded != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one before listeners hear of it,
					// so getCurrent already returns it when they react.
					current = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving runs only after the expanded broadcast has been sent, and its own saved
				// or error broadcast follows.
				if(save) savePlaylist(expanded, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, currentId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			p = current;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}


	/**
	 * Runs on the main thread for every start, so a cancel takes effect at once instead of waiting
	 * behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				// The intent is still passed to the superclass afterwards and queued, but
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
