/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file through
 * Playlist.PlaylistLoader and reject it as stale when it is older than a maximum age. Expand
 * intents rebuild the loaded playlist from four string-array resources through
 * Playlist.PlaylistExpander, and save intents write the loaded playlist to a file. The current
 * playlist is shared through a static field, and each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences so readStatus can report progress from outside
 * the service. Results go out as local broadcasts carrying filename, playlist id and status
 * extras, while cancel intents act early in onStartCommand.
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

public class Audioplayer_1588870851_a561462b07_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot; with that dot removed it also names the SharedPreferences file that holds
	 * the status (see readStatus and saveStatus).
	 */
	private static final String _ACTION_PREFIX = "com.meldalix.songs.amardig.Audioplayer_1588870851_a561462b07.PlaylistManager.";
	private static final String _EXTRA_PREFIX = "com.meldalix.songs.amardig.PlaylistManager.extra";
	private static final String _BROADCAST_PREFIX = _ACTION_PREFIX + "broadcast";
	
	// Actions
	private static final String _ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
	private static final String _ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
	private static final String _ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
	private static final String _ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";
	
	// Intent extra keys
	private static final String _EXTRA_FILENAME = _EXTRA_PREFIX + ".FILENAME";
	private static final String _EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	private static final String _EXTRA_FILES_RES_ID = _EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String _EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String _EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String _EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String _EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	private static final String _EXTRA_STATUS = _EXTRA_PREFIX + ".STATUS";
	private static final String _EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + ".PLAYLIST_ID";
	
	// Local broadcasts
	private static final String _BROADCAST_PLAYLIST_LOADED = _BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String _BROADCAST_PLAYLIST_EXPANDED = _BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String _BROADCAST_PLAYLIST_SAVED = _BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String _BROADCAST_ERROR = _BROADCAST_PREFIX + ".ERROR";
	
	/**
	 * Static so it outlives a service instance; it is replaced after a successful load or expand
	 * and read by the expand and save actions.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A new loader is created for each load and each save, so a cancel from the main thread
	 * reaches whichever operation is current.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent; checked after a load and again before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audioplayer_1588870851_a561462b07_PlaylistManager()
	{
		super("Audioplayer_1588870851_a561462b07_PlaylistManager");
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return _ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent that, when started, will cause this service to load the specified playlist.
	 * @param file The file to load.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent res = new Intent(_ACTION_LOAD, null, context, Audioplayer_1588870851_a561462b07_PlaylistManager.class);
		res.putExtra(_EXTRA_FILENAME, file);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however
		// old it is; the one-day default in onHandleIntent applies only when this extra is absent.
		res.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
		return res;
	}
	
	/**
	 * Determines whether there is currently a playlist expand operation in progress.
	 * @param context App context.
	 * @return True if the service is performing playlist expansion; otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether there is currently a playlist load or expand operation in progress.
	 * @param context App context.
	 * @return True if the service is performing playlist loading or expansion; otherwise, false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Determines whether there is currently a playlist save or expand operation in progress.
	 * @param context App context.
	 * @return True if the service is performing playlist saving or expansion; otherwise, false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Reads the status last written by setStatus, so any component can query it even when the
	 * service is not running; it stays at the last value written, such as EXPANDED, until another
	 * operation writes a new one.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		
		// Strips the trailing dot, e.g. "...PlaylistManager." becomes "...PlaylistManager"; with
		// no stored status the result stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			res = PlaylistStatus.valueOf(statusStr);
		}
		return res;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops any expanding currently taking place, and any loading unless a save is in progress.
	 */
	@Override
	public void onDestroy()
	{
		// A running save keeps its loader going so the file write is not interrupted; the expander
		// is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// Load path: status becomes LOADING first, then loadPlaylist replaces it with FRESH,
			// STALE, NOT_FOUND or ERROR_LOADING.
			if (_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String file = intent.getStringExtra(_EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING through the general
				// error broadcast.
				if ((file != null) && (!"".equals(file)))
				{
					Playlist loadedPlaylist = loadPlaylist(file, maxAge);
					
					// Cancellation is checked first, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even if the loader returned a playlist.
					if (cancelled
							|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent msg = new Intent();
							msg.setAction(_BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting so receivers
							// calling getLoadedPlaylist already see the new one.
							setLoadedPlaylist(loadedPlaylist);
							msg.putExtra(_EXTRA_FILENAME, file);
							msg.putExtra(_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}
					}
					else
					{
						Intent msg = new Intent();
						// This action differs from the error broadcast, so listeners can tell a
						// missing or out-of-date file apart from a cancel or a bad request.
						msg.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						msg.putExtra(_EXTRA_STATUS, status.name());
						msg.putExtra(_EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(msg);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			}
			else if (_ACTION_EXPAND.equals(action))
			{
				// Expansion needs a playlist already loaded; without one it ends in
				// ERROR_EXPANDING with neither filename nor id in the broadcast.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;
					
					// Each resource id defaults to 0 when absent and is passed as is to
					// getStringArray in expandPlaylist.
					int res = intent.getIntExtra(_EXTRA_FILES_RES_ID, 0);
					int titleRes = intent.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
					int descriptionRes = intent.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int labelRes = intent.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(_EXTRA_FILENAME);
					// With the save flag true and filename "", the result is false; a false or
					// absent flag also gives false.
					boolean saveAfterExpand = (("".equals(filename)) || (!intent.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false))) ? false : true;
					
					Playlist expandedPlaylist;
					// A cancel received before expansion starts skips the expander entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else
					{
						expandedPlaylist = expandPlaylist(loadedPlaylist,
								getResources(),
								res,
								titleRes,
								descriptionRes,
								labelRes);
					}
					
					// A cancel during expansion outweighs any result the expander returned.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist. The static is replaced
						// below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent msg = new Intent();
							msg.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							msg.putExtra(_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}
						
						// The save runs in the same worker call, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (_ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the static field holds; savePlaylist turns a null
				// playlist or an empty filename into ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(_EXTRA_FILENAME));
			}
			else if (_ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread for each startService call before the intent is queued, so a cancel
	 * takes effect while onHandleIntent is still busy with an earlier intent; the cancel intent is
	 * still passed on to super and reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (_ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist loadPlaylist(String file, long maxAge)
	{
		Playlist res = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request. With maxAge 86400000 and a file timestamp 90000000 ms earlier, age is
				// 90000000, which exceeds maxAge, so status is STALE and null is returned. A
				// timestamp in the future gives a negative age and is also stale, while a maxAge
				// of 0 or less turns the check off.
				long millis = System.currentTimeMillis();
				playlistLoader.load(this, file);
				
				// A cancelled or failed load leaves res null; a failed one sets ERROR_LOADING.
				if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()))
				{
					// Cancelled or failed
					if (playlistLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					long age = millis - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						res = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh loads, and before the broadcast
						// sent by onHandleIntent.
						AudioService.onPlaylistLoaded(res);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return res;
	}
	
	/**
	 * Expansion builds a new Playlist from the four resource arrays with the old id and name, so
	 * the descriptive fields are copied across from the loaded playlist. Returns null when
	 * Resources is null.
	 */
	private Playlist expandPlaylist(Playlist playlist, Resources res, int filesRes, int titlesRes, int descriptionsRes, int labelsRes)
	{
		Playlist res2 = null;
		
		if (res != null)
		{
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (playlistExpander != null)
			{
				String[] filesArr = res.getStringArray(filesRes);
				String[] titlesArr = res.getStringArray(titlesRes);
				String[] descriptionsArr = res.getStringArray(descriptionsRes);
				String[] labelsArr = res.getStringArray(labelsRes);
				
				playlistExpander.description = playlist.description;
				playlistExpander.author = playlist.author;
				playlistExpander.category = playlist.category;
				playlistExpander.language = playlist.language;
				
				res2 = playlistExpander.expand(filesArr, titlesArr, descriptionsArr, labelsArr).build();
			}
		}
		
		return res2;
	}
	
	private void savePlaylist(Playlist playlist, String file)
	{
		// Starts true so every path that does not reach a successful save ends with ERROR_SAVING
		// and an error broadcast: a null playlist, a null or empty filename, or an IOException.
		boolean error = true;
		
		if ((playlist != null) && (file != null) && (!"".equals(file)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader is replaced with one wrapping this playlist, so onDestroy can see that a
			// save is running and a cancel from onStartCommand reaches it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(file);
					error = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}
	
	/**
	 * The field is set first so broadcasts read the new value. The persisted copy is what
	 * readStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(_ACTION_PREFIX.substring(0, _ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				prefEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent msg = new Intent();
		msg.setAction(_BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * The status extra is the current field value, so callers set the status before calling this.
	 * Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent msg = new Intent();
		msg.setAction(_BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(_EXTRA_STATUS, status.name());
		if (filename != null)
			msg.putExtra(_EXTRA_FILENAME, filename);
		if (playlistId != null)
			msg.putExtra(_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(msg);
	}
}
