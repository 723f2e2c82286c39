package com.meldalix.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * status change is written both to the field and to shared preferences, so the static getters can
 * read it from any ContextWrapper without holding this service. CANCEL takes effect from
 * onStartCommand instead.
 */
public class AudioplayerPlaylistManager
  extends IntentService
{
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives the service instance. It is replaced only after a successful,
   * uncancelled load or expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile Playlist.PlaylistLoader playlistTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1588870193_27d439f8fe_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.LOAD", null, paramContext, AudioplayerPlaylistManager.class);
    localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    // 0 turns off the age check in loadPlaylist, so a load started by this intent is never STALE.
    // Intents without this extra get a one-day limit (86400000 ms).
    localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancelled
   * loader leaves the status as the caller set it (LOADING); a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    long l1 = System.currentTimeMillis();
    this.playlistTask = new Playlist.PlaylistLoader();
    if (this.playlistTask == null)
    {
      return null;
    }
    try
    {
      this.playlistTask.load(this, paramString);
      if (this.playlistTask.isCancelled()) {
        return null;
      }
      if (this.playlistTask.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      // Example: with maxAge 86400000 and a timestamp 90000000 ms old, l2 > maxAge, so the result
      // is STALE. A timestamp in the future gives l2 < 0, which is also treated as stale.
      long l2 = l1 - this.playlistTask.timestamp;
      if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = this.playlistTask.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return localPlaylist;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return localPlaylist;
    }
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null filename is reported too; setError then leaves out the FILENAME extra.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      setError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces the load task, so a later cancel or onDestroy acts on this save.
    this.playlistTask = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.playlistTask == null) {
      return;
    }
    try
    {
      this.playlistTask.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    setError(paramString, null);
  }
  
  private void putPreference(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putPreference("STATUS", paramPlaylistStatus);
  }
  
  public static String getActionPrefix()
  {
    return "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored value is an enum name. Renaming a PlaylistStatus constant makes valueOf throw
      // for a value stored under the old name.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Reads this.status at call time, so every caller sets the status first.
   */
  private void setError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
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
    // A save in progress is not marked cancelled; load tasks and the expander are.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.LOAD".equals(str1))
    {
      // Set before the filename is checked, so isLoadingOrExpanding is true for the whole request.
      // An empty filename overwrites it with ERROR_LOADING below.
      setStatus(PlaylistStatus.LOADING);
      String str12 = paramIntent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.meldalix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str12 != null) && (!"".equals(str12)))
      {
        Playlist localPlaylist = loadPlaylist(str12, l);
        // Checked even when a playlist came back, so a cancelled load never replaces
        // currentPlaylist or produces a LOADED intent.
        if ((this.cancelled) || ((this.playlistTask != null) && (this.playlistTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          setError(str12, null);
          return;
        }
        if (localPlaylist != null)
        {
          if (localPlaylist != null)
          {
            Intent localIntent20 = new Intent();
            localIntent20.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent20.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist;
            localIntent20.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", str12);
            localIntent20.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent20);
          }
          return;
        }
        else
        {
          Intent localIntent19 = new Intent();
          localIntent19.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent19.addCategory("android.intent.category.DEFAULT");
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          localIntent19.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.STATUS", this.status.name());
          localIntent19.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME", str12);
          this.broadcastManager.sendBroadcast(localIntent19);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        setError(str12, null);
        return;
      }
    }
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expands the playlist kept from an earlier load. With none, the request ends as
      // ERROR_EXPANDING with no filename or id.
      Playlist localPlaylist3 = currentPlaylist;
      if (localPlaylist3 != null)
      {
        // Captured up front so the cancel and error intents below carry this playlist's id.
        String str2 = localPlaylist3.id;
        // All four ids default to 0. getStringArray(0) throws Resources.NotFoundException, which
        // nothing here catches, so callers must supply every id.
        int i = paramIntent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME");
        int n = 0;
        // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
        if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.meldalix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          n = 1;
        }
        Playlist localPlaylist5;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          setError(null, localPlaylist3.id);
          return;
        }
        else if (localPlaylist3 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expandTask = new Playlist.PlaylistExpander(localPlaylist3.id, localPlaylist3.name);
            if (this.expandTask != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.expandTask.artist = localPlaylist3.artist;
              this.expandTask.genre = localPlaylist3.genre;
              this.expandTask.album = localPlaylist3.album;
              this.expandTask.artwork = localPlaylist3.artwork;
              localPlaylist5 = this.expandTask.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist5 = null;
            }
          }
          else
          {
            localPlaylist5 = null;
          }
        }
        else
        {
          localPlaylist5 = null;
        }
        if ((this.expandTask != null) && (this.expandTask.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          setError(null, str2);
          return;
        }
        if (localPlaylist5 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Receives the expanded playlist; currentPlaylist is switched to it just below.
          AudioService.onPlaylistExpanded(localPlaylist5);
          if (localPlaylist5 != null)
          {
            Intent localIntent18 = new Intent();
            localIntent18.setAction("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent18.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist5;
            localIntent18.putExtra("com.meldalix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", localPlaylist5.id);
            this.broadcastManager.sendBroadcast(localIntent18);
          }
          if (n != 0)
          {
            // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            savePlaylist(localPlaylist5, str3);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          setError(null, str2);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      setError(null, null);
      return;
    }
    if ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      // currentPlaylist may be null here, which ends as ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are handled in onStartCommand.
    "com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.CANCEL".equals(str1);
  }
  
  /**
   * Runs on the main thread as soon as the intent arrives. A CANCEL queued for onHandleIntent
   * would have to wait until the running request had finished.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.meldalix.songs.amardig.Audioplayer_1588870193_27d439f8fe.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    // Still called for CANCEL, so the intent is queued like any other; onHandleIntent then ignores
    // that action.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
