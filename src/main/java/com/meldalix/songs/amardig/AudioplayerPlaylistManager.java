/*
 * Runs playlist loading, expanding and saving as queued background jobs of an IntentService, and
 * reports each outcome through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistLoader, checks its age and stores the result in the static currentPlaylist;
 * EXPAND builds a larger playlist from the current one plus four string-array resources and can
 * then save it; SAVE writes currentPlaylist to a file. Every status change goes through setStatus,
 * which also writes the status name to private shared preferences, so the static helpers can read
 * it without a service instance. CANCEL is caught in onStartCommand on the calling thread, which
 * flags the running tasks so the worker reports a cancelled status.
 */
package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Created in onCreate; every broadcast from this class goes through it, so broadcasts reach only
   * receivers in the same app process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it, SAVE and EXPAND read
   * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent,
   * hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Kept in fields so onStartCommand and onDestroy can cancel whichever task the worker is
   * running; playlistTask holds a loader for both loads and saves.
   */
  private volatile Playlist.PlaylistLoader playlistTask;
  /**
   * In-memory copy of the last status; setError and the not-loaded broadcast read it to fill the
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    // The string becomes the name of the worker thread that IntentService creates.
    super("Audioplayer_1588870193_27d439f8fe_PlaylistManager");
  }
  
  /**
   * Builds a LOAD intent with max age 0, which turns off the staleness check because loadPlaylist
   * only tests age when maxAge > 0; an intent without this extra gets the one-day default in
   * onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancelled
   * loader leaves the status as the caller set it (LOADING); a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // Taken before loading, so the time spent reading the file does not count toward the
    // playlist's age.
    long now = System.currentTimeMillis();
    this.playlistTask = new Playlist.PlaylistLoader();
    if (this.playlistTask == null)
    {
      return null;
    }
    try
    {
      // Runs synchronously on the worker thread; onStartCommand may mark this loader cancelled
      // meanwhile, which is checked right after.
      this.playlistTask.load(this, filename);
      if (this.playlistTask.isCancelled()) {
        return null;
      }
      if (this.playlistTask.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // Example: with maxAge 86400000 and a timestamp 90000000 ms old, age > maxAge, so the result
      // is STALE. A timestamp in the future gives age < 0, which is also treated as stale.
      long age = now - this.playlistTask.timestamp;
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.playlistTask.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
  }
  
  /**
   * Wraps the playlist in a loader and writes it; on success status becomes SAVED and
   * PLAYLIST_SAVED is broadcast, otherwise ERROR_SAVING plus an ERROR broadcast. A null playlist
   * or a null or empty filename fails before any write.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      setError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Stored in playlistTask so a CANCEL can reach it, though onDestroy leaves it alone while the
    // status is SAVING.
    this.playlistTask = new Playlist.PlaylistLoader(playlist);
    if (this.playlistTask == null) {
      return;
    }
    try
    {
      this.playlistTask.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Reached only when save threw an IOException, since the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    setError(filename, null);
  }
  
  /**
   * commit writes synchronously, so the new status is in preferences by the time setStatus returns
   * and a static getStatus call from another thread sees it.
   */
  private void putPreference(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putPreference("STATUS", status);
  }
  
  /**
   * Common start of every action and broadcast name used here; the extra keys use a different
   * prefix and are not covered by it.
   */
  public static String getActionPrefix()
  {
    return "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the status mirrored by setStatus, so it works from any component without a running
   * service; it returns UNKNOWN if no status was ever stored. valueOf would throw on a name that
   * is not a PlaylistStatus constant, but only setStatus writes this key.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Broadcasts ERROR with the current status name; the filename and playlist id extras are added
   * only when non-null, so receivers must handle their absence.
   */
  private void setError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader found pending or running is marked cancelled unless a save is in progress, so an
    // interrupted save is not flagged; an active expander is cancelled in any status.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistTask != null) && (
      (this.playlistTask.isPending()) || (this.playlistTask.isRunning()))) {
      this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expandTask != null) && (
      (this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can pass null here, for example when the system restarts the service after its
    // process was killed.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set up front so isLoadingOrExpanding reports true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME");
      // Defaults to one day (86400000 ms) if the extra is missing; 0 or less disables the age
      // check.
      long maxAge = intent.getLongExtra("com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel flag set by onStartCommand wins over the load result, even a successful one, so
        // nothing is stored or broadcast as loaded.
        if ((this.cancelled) || ((this.playlistTask != null) && (this.playlistTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          setError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
      }
      else
      {
        // A null or empty filename touches no file, and the ERROR broadcast carries ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
        setError(filename, null);
        return;
      }
    }
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist; the local
      // copy stays fixed even if another thread replaces the static meanwhile.
      Playlist current = currentPlaylist;
      if (current != null)
      {
        String playlistId = current.id;
        // All four resource ids default to 0, so callers must supply each one; the four arrays are
        // passed to expand in this order.
        int filesResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Example: a null filename with the flag true still sets saveAfterExpanding, since
        // "".equals(null) is false; savePlaylist then rejects the null name with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.meldalix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A cancel received before the work starts stops here, before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          setError(null, current.id);
          return;
        }
        else if (current != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expandTask = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expandTask != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies artist, genre, album and artwork of the current playlist onto the expander
              // before expand and build run.
              this.expandTask.artist = current.artist;
              this.expandTask.genre = current.genre;
              this.expandTask.album = current.album;
              this.expandTask.artwork = current.artwork;
              expanded = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // Checked after building because onStartCommand may cancel the expander while expand runs;
        // a cancelled result is dropped even when it is non-null.
        if ((this.expandTask != null) && (this.expandTask.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          setError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // Order: status EXPANDED, AudioService notified, currentPlaylist switched, then the
          // broadcast; a requested save follows and moves the status on to SAVING and then SAVED
          // or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist; currentPlaylist is switched to it just below.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          setError(null, playlistId);
        }
        return;
      }
      // With no current playlist, ERROR_EXPANDING is broadcast with neither a filename nor a
      // playlist id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      setError(null, null);
      return;
    }
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.SAVE".equals(action))
    {
      // If currentPlaylist is null, savePlaylist replaces this SAVING status with ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are handled in onStartCommand.
    "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL acts at once on the job the
    // worker is running instead of waiting behind it.
    if ((intent != null) && ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistTask != null) {
        this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expandTask != null) {
        this.expandTask.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent still goes to super.onStartCommand, which queues it for the worker like
    // any other intent.
    return super.onStartCommand(intent, flags, startId);
  }
}
