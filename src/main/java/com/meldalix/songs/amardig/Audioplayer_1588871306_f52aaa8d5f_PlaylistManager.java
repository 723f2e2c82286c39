/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by action
 * intents and answering through local broadcasts. onHandleIntent sends LOAD to loadPlaylist,
 * EXPAND to a PlaylistExpander fed from string-array resources, and SAVE to savePlaylist; an
 * expansion can chain straight into a save. The static currentPlaylist is replaced by each
 * successful load or expansion and is read by expansion and save. Every status change goes through
 * setStatus, which also stores it in shared preferences so the static helpers can read it from
 * other components. CANCEL is acted on in onStartCommand, on the main thread, so it can flag work
 * already running on the worker.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588871306_f52aaa8d5f_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.meldalix.songs.amardig.Audioplayer_1588871306_f52aaa8d5f.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.meldalix.songs.amardig.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String STATUS_PREF_FILE = "com.meldalix.songs.amardig.Audioplayer_1588871306_f52aaa8d5f.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance and is reachable through getCurrentPlaylist
	 * and setCurrentPlaylist without a running service.
	 */
	private static Playlist currentPlaylist;	// shared across loads, saves and expansions
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it stays set for the life of this instance, so any later load or expand handled by
	 * the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audioplayer_1588871306_f52aaa8d5f_PlaylistManager()
	{
		super("Audioplayer_1588871306_f52aaa8d5f_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			// The cancel is handled here rather than in onHandleIntent because the worker may be
			// busy inside load or expand; marking the loader and expander lets that running call
			// see the cancel.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					
				if(expander != null)		
					expander.cancel();
					
				// stopSelf() stops the service outright, which leads to onDestroy and the end of
				// the worker's queue.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass, but onHandleIntent has no branch
		// for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save also uses the loader field, so the SAVING check keeps an in-progress save from
		// being marked cancelled; loads are only cancelled while pending or running.
		if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(android.content.Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a file older than one day counts as stale; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if((filename != null) && !"".equals(filename))
				{
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// if cancelled whilst loading or expanding send an error, else report whether the playlist was loaded
					if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else if(newPlaylist != null)
					{
						if(newPlaylist != null)
						{
							android.content.Intent response = new android.content.Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = newPlaylist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(response);
						}
					}
					else
					{
						android.content.Intent response = new android.content.Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(response);
					}
				}
				else
				{
					// Reached for a null or empty filename, before any loader is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static reference is read once so the whole expansion works on one playlist
				// even if setCurrentPlaylist replaces it meanwhile.
				final Playlist playlist = currentPlaylist;
				
				if(playlist != null)
				{
					final String currentId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set it still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist newPlaylist = null;
				
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if(cancelled)
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);
						return;
					}
					else
					{
						android.content.res.Resources resources = getResources();
						
						if(resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if(expander != null)
							{	
								String[] fileUrls = resources.getStringArray(filesResId), titles = resources.getStringArray(titlesResId), descriptions = resources.getStringArray(descriptionsResId), trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied onto the expander so the built playlist
								// keeps the description, image, creator and link of the one it
								// replaces.
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.creator = playlist.creator;
								expander.link = playlist.link;
								newPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The error carries currentId, the id of the playlist as it was before
					// expansion, since no new playlist exists.
					if((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, currentId);
					}
					else if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if(newPlaylist != null)
						{
							android.content.Intent response = new android.content.Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = newPlaylist;
							response.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(response);
						}
						
						// Status then moves on from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING, so readers of the stored status see the save, not the
						// expansion.
						if(saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, currentId);
					}
				}
				else
				{
					// No playlist has been loaded or set yet, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	/**
	 * Returns null unless the file was read, was not cancelled or failed, and is within
	 * maxAgeMillisecs. Status is set for every outcome except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				final long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// After a failure the next test skips the age check, leaving ERROR_LOADING as the
				// final status.
				if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if(!(loader.isCancelled() || loader.hasFailed()))
				{
					final long ageMillisecs = currentMillisecs - loader.timestamp;
					
					// With maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the age
					// exceeds the limit and the status is STALE; a timestamp in the future gives a
					// negative age and is also STALE; a limit of 0 or less accepts any age.
					if((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field with a loader wrapping the playlist, which is why
			// onDestroy checks for SAVING before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		}
	}
	
	private void sendPlaylistSaved(String filename)
	{
		android.content.Intent response = new android.content.Intent();
		response.setAction(BROADCAST_PLAYLIST_SAVED);
		response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		response.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(response);
	}
	
	private void sendError(String filename, String playlistId)
	{
		android.content.Intent response = new android.content.Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed or was cancelled, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		response.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			response.putExtra(EXTRA_FILENAME, filename);
			
		if(playlistId != null)
			response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(response);
	}
	
	private void saveStatus(String prefName, PlaylistStatus status)
	{
		android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREF_FILE, android.content.Context.MODE_PRIVATE);
	    
	    if(prefs != null)
	    {
	    	android.content.SharedPreferences.Editor editor = prefs.edit();
	    	
	    	if(editor != null)
	    	{
	    		editor.putString(prefName, status.name());
	    		// commit() writes synchronously, so the status is stored before setStatus returns
	    		// and readStatus in another component sees it.
	    		editor.commit();
	    	}
	    }
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
	 * setStatus wrote.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs = wrapper.getSharedPreferences(STATUS_PREF_FILE, android.content.Context.MODE_PRIVATE);
	    
	    if((prefs != null) && prefs.contains(PREF_STATUS))
	    	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	
	    return status;
	}
	
	/**
	 * The three checks below read the stored status, so they answer for the service from any
	 * component without a reference to it.
	 */
	static boolean isSavingOrExpanding(android.content.ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(android.content.ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(android.content.ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Max age 0 disables the staleness check, so a load started through this intent accepts a file
	 * of any age.
	 */
	static android.content.Intent createLoadIntent(Context context, String filename)
	{
		android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, context, Audioplayer_1588871306_f52aaa8d5f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	} 
}
