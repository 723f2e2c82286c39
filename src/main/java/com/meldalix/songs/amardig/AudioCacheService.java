/*
 * Keeps one audio cache map as the current cache and drives separate loader, saver, downloader and
 * updater services with intents, then turns their local broadcasts into this service's own
 * AudioCache broadcasts for the rest of the app. The name fields currentFileName, loadingFileName,
 * savingFileName and queuedFileName record what is selected and what is in flight; requests that
 * match an in-flight name are dropped, and results are acted on only when their name matches. A
 * static map shares open cache maps by file name across service instances and the helper services.
 * Downloads are counted so the service stays in the foreground until the last one finishes, and a
 * save runs when lastChangeTime is newer than lastSaveTime. onCreate must run before any broadcast
 * can arrive, since it creates the broadcast manager and registers every receiver.
 */
package com.meldalix.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind and get a ServiceBinder wrapping this instance, or send action intents to
 * onStartCommand; both paths end up working on the single cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	/**
	 * Handles AudioCacheLoader results. A merge-and-delete load folds the loaded cache into the
	 * current one, while a normal load makes the loaded cache the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
      String intentAction = intent.getAction();
			if("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
      {
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName != null && fileName.length() > 0)
        {
          // For a merge-and-delete load, LOADED is broadcast and the change time is stamped only
          // when mergeAndDeleteCache reports that it merged, so the merged map is counted as
          // unsaved.
          if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.MERGE_AND_DELETE", false))
          {
            if(mergeAndDeleteCache(AudioCacheService.this, fileName))
            {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else if(fileName.equals(currentFileName) == true)
          {
            // Passing true lets setCurrentCache merge the flags of the in-memory map into the
            // stored map when the two differ; if no map is stored under the name, setCurrentCache
            // creates one and starts a new load.
            setCurrentCache(fileName, true);
            if(fileName.equals(queuedFileName) == true)
            {
              // Clearing it here stops the saver receiver from loading this same cache again when
              // a save ends.
              queuedFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // Reset after broadcasting because loadCache refuses a name equal to loadingFileName,
            // so a later reload of the same file would otherwise be ignored.
            loadingFileName = "";
          }
        }
      }
      else if("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction) ==
        true)
			{
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        // Only the load this service is tracking is reported as cancelled; cancellations for other
        // names are dropped.
        if(fileName != null && fileName.equals(loadingFileName) == true)
        {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      else if("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
      {
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        // When a merge source is missing, the name is recorded in preferences so that
        // mergeAndDelete skips it from then on; markNotFound ignores a null or empty name.
        if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if(fileName != null && fileName.equals(loadingFileName) == true)
        {
          broadcastError();
          loadingFileName = "";
        }
      }
      else if("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(intentAction) == true)
			{
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        // Errors from merge-and-delete loads are dropped silently; only the tracked normal load
        // reports an error.
        if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.MERGE_AND_DELETE",
          false) == false && fileName != null && fileName.equals(loadingFileName) == true)
        {
          broadcastError();
          loadingFileName = "";
        }
      }
		}
	}

	/**
	 * Handles AudioCacheSaver results. Each outcome for the tracked save clears savingFileName and
	 * then starts the load named in queuedFileName, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
      String intentAction = intent.getAction();
			if("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(intentAction) == true)
			{
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName != null && fileName.equals(savingFileName) == true)
        {
          // lastSaveTime is stamped only on success, so after an error or a cancel
          // hasUnsavedChanges stays true and saveIfChanged will try the save again.
          lastSaveTime = System.currentTimeMillis();
          Intent notificationIntent = new Intent();
          notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.SAVED");
          notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(notificationIntent);
          // Clearing it lets startSaver accept the same name again, because startSaver skips a
          // name equal to savingFileName.
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0)
          {
            // loadCache clears the queue itself when it starts a load; the explicit clear
            // afterwards also covers the case where loadCache skipped the name because it was
            // already loading.
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
			else if("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(intentAction) == true)
			{
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName != null && fileName.equals(savingFileName) == true)
        {
          broadcastError();
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0)
          {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
			else if("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction) ==
        true)
			{
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName != null && fileName.equals(savingFileName) == true)
        {
          broadcastCancelled(fileName);
          savingFileName = "";
          if(queuedFileName != null && queuedFileName.length() > 0)
          {
            loadCache(queuedFileName);
            queuedFileName = "";
          }
        }
      }
		}
	}

  /**
   * Handles AudioCacheUpdater results; the KEY extra holds the download's source URI and PATH
   * holds where the file was saved.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
		@Override
		public void onReceive(Context context, Intent intent)
		{  
      String intentAction = intent.getAction();
			if("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(intentAction) == true)
			{
        String key = intent.getStringExtra("com.meldalix.songs.amardig.extra.KEY");
        if(key != null && key.length() > 0)
        {
          String path = intent.getStringExtra("com.meldalix.songs.amardig.extra.PATH");
          // The autoplay PendingIntent carried along from the original download intent is fired
          // here; if the PendingIntent has been cancelled, the exception is swallowed and nothing
          // is played.
          if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.AUTOPLAY", false) ==
            true)
          {
            PendingIntent pendingIntent = intent.
              getParcelableExtra("com.meldalix.songs.amardig.extra.AUTOPLAY_INTENT");
            if(pendingIntent != null)
            {
              try
              {
                pendingIntent.send();
              }
              catch(PendingIntent.CanceledException pie)
              {
              }
            }
          }
          // Only keys this service counted as pending call finishDownload, which keeps the active
          // download count in step; other keys get just the DOWNLOADED broadcast.
          if(isPendingDownload(key) == true)
          {
            removePendingDownload(AudioCacheService.this, key);
            broadcastDownloaded(key, path);
            finishDownload(AudioCacheService.this);
          }
          else
          {
            broadcastDownloaded(key, path);
          }
        }
      }
			else if("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)
        == true)
			{
        // A cancel sends no broadcast; it only clears the pending entry and the foreground count.
        String key = intent.getStringExtra("com.meldalix.songs.amardig.extra.KEY");
        if(key != null && key.length() > 0)
        {
          if(isPendingDownload(key) == true)
          {
            removePendingDownload(AudioCacheService.this, key);
            finishDownload(AudioCacheService.this);
          }
        }
      }
			else if("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(intentAction) == true)
			{
        // As with a cancel, an update error only clears the pending bookkeeping and sends no
        // broadcast.
        String key = intent.getStringExtra("com.meldalix.songs.amardig.extra.KEY");
        if(key != null && key.length() > 0)
        {
          if(isPendingDownload(key) == true)
          {
            removePendingDownload(AudioCacheService.this, key);
            finishDownload(AudioCacheService.this);
          }
        }
      }
    }
  }

	/**
	 * Handles FileDownloader broadcasts, which may be about downloads started from this cache or
	 * from another one.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{  
      String intentAction = intent.getAction();
      String fileName = intent.getStringExtra(
        "com.meldalix.songs.amardig.extra.AUDIO_CACHE_FILENAME");
      // Worked out once per broadcast by comparing the cache name stored by download() with the
      // current cache. Example: a download started while cache "a" was selected and finishing
      // after a switch to "b" is not primary, so the item here is updated only if
      // cacheMap.isLoaded(fromUri), and the DOWNLOADED case still forwards the result to the
      // updater for "a".
      boolean isPrimaryCache = (fileName != null && fileName.equals(
        currentFileName) == true);

			if("com.meldalix.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(intentAction) == true)
			{
        String fromUri = intent.getStringExtra(
          "com.meldalix.songs.amardig.extra.FROM_URI");
        //we will only process downloads for which we have a corresponding
        //  cache entry. Any others (ie. secondary caches) will be saved
        //  in the other audio cache from which the download was initiated
        if(fromUri != null && fromUri.length() > 0 && (isPrimaryCache
          == true || cacheMap.isLoaded(fromUri) == true))
        {
          String toPath = intent.getStringExtra("com.meldalix.songs.amardig.extra.TO_PATH");
          // The pending set ignores duplicates, so a URI already added by download() stays one
          // entry; adding it here also covers downloads that reach this map but were not started
          // through download().
          cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          addPendingDownload(fromUri);
          Intent notificationIntent = new Intent();
          notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.DOWNLOADING");
          notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", fromUri);
          notificationIntent.putExtra("com.meldalix.songs.amardig.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(notificationIntent);
        }  
      }
      if("com.meldalix.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(intentAction) == true)
			{
        String fromUri = intent.getStringExtra(
          "com.meldalix.songs.amardig.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0)
        {
          //we will only process downloads for which we have a corresponding
          //  cache entry. Any others (ie. secondary caches) will be saved
          //  in the other audio cache from which the download was initiated
          if(isPrimaryCache == true || cacheMap.isLoaded(fromUri) == true)
          {
            String toPath = intent.getStringExtra(
              "com.meldalix.songs.amardig.extra.TO_PATH");
            // The cache flag is set before the status, so any status listener that fires already
            // sees the file as cached.
            cacheMap.setHasCache(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.AUTOPLAY", false) ==
              true)
            {
              PendingIntent pendingIntent = intent.
                getParcelableExtra("com.meldalix.songs.amardig.extra.AUTOPLAY_INTENT");
              if(pendingIntent != null)
              {
                try
                {
                  pendingIntent.send();
                }
                catch(PendingIntent.CanceledException pie)
                {
                }
              }
            }
            // Captured before removePendingDownload, because after the removal isPendingDownload
            // would always be false.
            boolean finishDownload = (isPrimaryCache == true || 
              isPendingDownload(fromUri) == true);
            removePendingDownload(AudioCacheService.this, fromUri);
            broadcastDownloaded(fromUri, toPath);
            if(finishDownload == true)
            {
              finishDownload(AudioCacheService.this);
            }
          }

          // Runs whether or not this map was also updated, so the cache that started the download
          // records the file even after the user has switched away from it.
          if(isPrimaryCache == false)
          {
            //this file was downloaded for another cache,
            //  so mark it as downloaded in that cache
            String path = intent.getStringExtra(
              "com.meldalix.songs.amardig.extra.TO_PATH");
            sendSetDownloaded(AudioCacheService.this, fileName, fromUri,
              path, intent);
          }
        }
			}
      else if("com.meldalix.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(intentAction) == true)
			{
        String fromUri = intent.getStringExtra(
          "com.meldalix.songs.amardig.extra.FROM_URI");
        //we will only process downloads for which we have a corresponding
        //  cache entry. Any others (ie. secondary caches) will be saved
        //  in the other audio cache from which the download was initiated
        if(fromUri != null && fromUri.length() > 0 && (isPrimaryCache
          == true || cacheMap.isLoaded(fromUri) == true))
        {
          // Progress broadcasts only refresh the shared notification; posting under the same id as
          // the foreground notification replaces its text and bar instead of adding a new one.
          long progressBytes = intent.getLongExtra(
            "com.meldalix.songs.amardig.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra(
            "com.meldalix.songs.amardig.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.meldalix.songs.amardig.extra.TO_PATH");
          String fileTitle = "";
          if(toPath != null)
          {
            // Only the last path segment is shown; for example "/files/cache/track.mp3" is shown
            // as "track.mp3".
            fileTitle = getFileName(toPath);
          }
          Notification notification = getNotificationBuilder().
            setContentText(fileTitle).setProgress((int)totalBytes,
            (int)progressBytes, false).build();
          notificationManager.notify(R.id.audio_download_notification,
            notification);
        }
			}
			else if("com.meldalix.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(intentAction)
        == true)
			{
        String fromUri = intent.getStringExtra(
          "com.meldalix.songs.amardig.extra.FROM_URI");
        //we will only process downloads for which we have a corresponding
        //  cache entry. Any others (ie. secondary caches) will be saved
        //  in the other audio cache from which the download was initiated
        if(fromUri != null && fromUri.length() > 0 && (isPrimaryCache
          == true || cacheMap.isLoaded(fromUri) == true))
        {
          // The status is updated before the pending bookkeeping, so listeners see CANCELLED even
          // when this map did not count the download.
          cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
          if(isPrimaryCache == true || isPendingDownload(fromUri) == true)
          {
            removePendingDownload(AudioCacheService.this, fromUri);
            finishDownload(AudioCacheService.this);
          }
        }
        else if(isPendingDownload(fromUri) == true)
        {
          removePendingDownload(AudioCacheService.this, fromUri);
          finishDownload(AudioCacheService.this);
        }
			}
      else if("com.meldalix.songs.amardig.FileDownloader.broadcast.ERROR".equals(intentAction) == true)
			{
        String fromUri = intent.getStringExtra(
          "com.meldalix.songs.amardig.extra.FROM_URI");
        //we will only process downloads for which we have a corresponding
        //  cache entry. Any others (ie. secondary caches) will be saved
        //  in the other audio cache from which the download was initiated
        if(fromUri != null && fromUri.length() > 0 && (isPrimaryCache == true || cacheMap.isLoaded(fromUri) == true))
        {
          cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

          String error = intent.getStringExtra(
            "com.meldalix.songs.amardig.extra.ERROR_MESSAGE");
          // A downloader message is passed on in the FILE extra of the ERROR broadcast; without
          // one, broadcastError sends ERROR with an empty FILE.
          if(error != null && error.length() > 0)
          {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.ERROR");
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILE", error);
            broadcastManager.sendBroadcast(notificationIntent);
          } 
          else
          {
            broadcastError();
          }
          if(isPrimaryCache == true || isPendingDownload(fromUri) == true)
          {
            removePendingDownload(AudioCacheService.this, fromUri);
            finishDownload(AudioCacheService.this);
          }
        }
        else if(isPendingDownload(fromUri) == true)
        {
          removePendingDownload(AudioCacheService.this, fromUri);
          finishDownload(AudioCacheService.this);
        }
			}
		}
	}
	
  /**
   * Open cache maps shared by file name across instances; putCacheMap creates it lazily, and
   * because it is static it outlives onDestroy.
   */
  private static Map<String, AudioCacheMap> caches;
  LocalBroadcastManager broadcastManager;
  /**
   * An empty string means no cache is selected yet, in which case selectCache switches without
   * saving first.
   */
  private String currentFileName = "";
  /**
   * Name of the save in flight, or empty when none; it stays null until onCreate sets it.
   */
  private String savingFileName;
  /**
   * Name of the load in flight, or empty when none; the loader receiver matches results against
   * it.
   */
  private String loadingFileName;
  /**
   * A load waiting to start once the current save ends; it is cleared whenever that load starts.
   */
  private String queuedFileName = "";
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Raised once for each foreground notification started by download() and lowered by
   * finishDownload; at zero the service saves and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Millisecond timestamps compared by hasUnsavedChanges; for example, a change at 1000 after a
   * save at 900 counts as unsaved.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Capacity given to every AudioCacheMap this service creates, and returned by getMaxCacheSize.
   */
  private static final int MAX_CACHE_SIZE = 1024;
  /**
   * URIs whose completion should call finishDownload; the field is null rather than empty when
   * nothing is pending.
   */
  private Set<String> pendingDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * Attached to each map this service adopts, so delete results from the map become DELETED or
   * ERROR broadcasts.
   */
  private final AudioCacheMap.DeleteListener deleteListener = new
    AudioCacheMap.DeleteListener()
  {	
    @Override
    public final void onDeleteResult(String key, String path,
      boolean deleted)
    {
      if(deleted == true)
      {
        broadcastDeleted(key, path);
      }
      else
      {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
          path)); 
      }
    }
  };

  /**
   * Created along with the instance; onCreate replaces it if it is null or the shared EMPTY map.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(
      Context.NOTIFICATION_SERVICE);
    
    // From API 26 on, notifications need a channel; "audio_cache" is created at low importance
    // with no lights, vibration, badge or lock-screen display, and the builder uses that channel
    // id.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel(
        "audio_cache", getString(
        R.string.audio_manager_notification_channel), NotificationManager.
        IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    {
      cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
    }
    // Installed here so that every status change marks the cache unsaved and is broadcast.
    cacheMap.statusListener = statusListener;

    if(fileDownloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldalix.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.meldalix.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.meldalix.songs.amardig.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.meldalix.songs.amardig.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.meldalix.songs.amardig.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if(fileDownloaderReceiver != null)
      {
        broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
      }
    }

    if(saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Set only after the receiver is registered, so the saver receiver and startSaver compare
        // names against an empty string from then on.
        savingFileName = "";
      }
    }

    if(loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Starting from an empty string lets the first loadCache call through.
        loadingFileName = "";
      }
    }

    if(updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.meldalix.songs.amardig.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null)
      {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are unregistered before the final save, so results for that save no longer reach
    // this destroyed instance.
    if(fileDownloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if(saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing it before saveIfChanged stops startSaver from skipping the final save because of
      // an earlier save still recorded for the same name.
      savingFileName = "";
    }
    if(loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if(updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Must run before cacheMap is set to null, since startSaver needs the map and also stores it
    // in the static caches map.
    saveIfChanged();

    if(cacheMap != null)
    {
      // The map may live on in the static caches map, so its listeners are detached to stop it
      // from calling into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Saves the current map under currentFileName only when something changed after the last
   * successful save.
   */
  private void saveIfChanged()
  {
    if(hasUnsavedChanges() == true)
    {
      System.currentTimeMillis();
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * START only brings the service up; the other actions act on the current cache, and an empty
   * FILENAME falls back to currentFileName. START_NOT_STICKY means Android does not restart the
   * service by itself after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if(!action.equals("com.meldalix.songs.amardig.AudioCache.action.START"))
    {
      if(action.equals("com.meldalix.songs.amardig.AudioCache.action.SAVE_CACHE") == true)
      {
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName == null || fileName.length() == 0)
        {
          if(currentFileName != null && currentFileName.length() > 0)
          {
            fileName = currentFileName;
          }
        }
        // With ONLY_IF_CHANGED set, a save happens only if hasUnsavedChanges is true; for example,
        // a change at 500 and a save at 800 means nothing is saved.
        if(intent.getBooleanExtra("com.meldalix.songs.amardig.extra.ONLY_IF_CHANGED", false)
          == false || hasUnsavedChanges() == true)
        {
          saveCache(fileName);
        }
      }
      else if(action.equals("com.meldalix.songs.amardig.AudioCache.action.LOAD_CACHE") == true)
      {
        String fileName = intent.getStringExtra("com.meldalix.songs.amardig.extra.FILENAME");  
        if(fileName == null || fileName.length() == 0)
        {
          if(currentFileName != null && currentFileName.length() > 0)
          {
            fileName = currentFileName;
          }
        }
        loadCache(fileName);
      }
      else if(action.equals("com.meldalix.songs.amardig.AudioCache.action.SET_ITEM") == true)
      {
      }
      else if(action.equals("com.meldalix.songs.amardig.AudioCache.action.DOWNLOAD") == true)
      {
        // OVERWRITE only decides whether an existing cached file is reused; the intent sent to the
        // downloader always carries false.
        String fromUri = intent.getStringExtra("com.meldalix.songs.amardig.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.meldalix.songs.amardig.extra.OVERWRITE",
          false);
        boolean autoplay = intent.getBooleanExtra("com.meldalix.songs.amardig.extra.AUTOPLAY",
          false);
        PendingIntent autoplayIntent = intent.getParcelableExtra(
          "com.meldalix.songs.amardig.extra.AUTOPLAY_INTENT");
        download(fromUri, overwrite, autoplay, autoplayIntent);
      }
      else if(action.equals("com.meldalix.songs.amardig.AudioCache.action.DELETE") == true)
      {
        String fromUri = intent.getStringExtra("com.meldalix.songs.amardig.extra.FROM_URI");
        deleteCachedFile(fromUri);
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Strictly greater, so a change and a save stamped in the same millisecond count as saved.
   */
  private boolean hasUnsavedChanges()
  {
    return (lastChangeTime > lastSaveTime);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes Android call onRebind instead of onBind when clients bind again after
    // all have unbound.
    return true;
  }

  static int getMaxCacheSize()
  {
    return MAX_CACHE_SIZE;
  }

  /**
   * Runs when a merge-and-delete load arrives: the map the loader stored under fileName gets the
   * current map's flags, becomes the current map and is stored under the current name. The source
   * file is then deleted, marked not found and dropped from caches. It returns true only when such
   * a map existed and fileName is not the current cache, and the receiver then broadcasts LOADED.
   */
  static boolean mergeAndDeleteCache(AudioCacheService service,
    String fileName)
  {
    if(fileName != null && fileName.length() > 0)
    {
      if(fileName.equals(service.currentFileName) == false)
      {
        AudioCacheMap cache = getCacheMap(fileName);
        if(cache != null)
        {
          if(cache != null)
          {
            cache.deleteListener = service.deleteListener;
            cache.statusListener = service.statusListener;
            if(cache != service.cacheMap && service.cacheMap != null)
            {
              //merge the current cache into the loaded one
              cache.mergeFlags(service.cacheMap);
            }
            service.cacheMap = cache;
            // Storing under currentFileName means the next save of the current cache writes out
            // the merged content.
            putCacheMap(service.currentFileName, service.cacheMap);
          }

	        // getFileStreamPath resolves the name inside the app's private files directory, which
	        // is where the source cache file is looked for.
	        File file = service.getFileStreamPath(fileName);
		      String path = file.getAbsolutePath();
			    if(file.exists() == true)
				  {
            // Deletion runs asynchronously through FileDeleteTask and its result is not used.
            new FileDeleteTask(new FileDeleteTask.Listener(){

              @Override
              public final void onDeleted(boolean deleted)
              {
                //the result of deleting the merged cache file is not used
              }
            }).execute(new String[]{path});
          }

          // Marking the name as not found stops mergeAndDelete from starting the same merge again
          // even if deleting the file fails.
          markNotFound(service, fileName);
          if(fileName != null && fileName.length() > 0 && AudioCacheService.
            caches != null)
          {
            AudioCacheService.caches.remove(fileName);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Stores "notfound_" plus the file name as true in the "AudioCacheService" preferences; apply
   * writes in the background, and a null or empty name is ignored.
   */
  private static void markNotFound(Context context, String fileName)
  {
    if(fileName != null && fileName.length() > 0)
    {
      SharedPreferences settings = context.getSharedPreferences(
        "AudioCacheService", Context.MODE_PRIVATE);
      if(settings != null)
      {
        SharedPreferences.Editor editor = settings.edit();
        if(editor != null)
        {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * This and the other broadcast helpers below send through LocalBroadcastManager only, with
   * CATEGORY_DEFAULT, so they reach receivers inside this app that were registered with a matching
   * filter.
   */
  final void broadcastDownloaded(String key, String path)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.DOWNLOADED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", key);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(notificationIntent);
	}

  /**
   * Sent by download() when an existing cached file is reused instead of fetched again.
   */
  private void broadcastAlreadyInCache(String key, String path)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", key);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(notificationIntent);
	}

  final void broadcastDeleted(String fromUri, String path)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.DELETED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", fromUri);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.LOADED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(notificationIntent);
	}

  final void broadcastCancelled(String fileName)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.CANCELLED");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(notificationIntent);
  }

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE; broadcastErrorMessage below fills in
	 * both.
	 */
	final void broadcastError()
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILE", "");
    broadcastManager.sendBroadcast(notificationIntent);
	}

	final void broadcastErrorMessage(String fileName, String error)
	{
		Intent notificationIntent = new Intent();
    notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.ERROR_MESSAGE", error);
		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILE", fileName);
    broadcastManager.sendBroadcast(notificationIntent);
	}

  /**
   * Built once and reused, so progress updates change only the text and progress bar of the same
   * builder.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if(notificationBuilder == null)
    {
      notificationBuilder = new NotificationCompat.Builder(
        getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Every call re-posts the foreground notification and adds one to the count that finishDownload
   * lowers.
   */
  private void startForegroundNotification(Notification notification)
	{
    ++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

  /**
   * Nulling the set when it becomes empty makes isPendingDownload return false at once, and
   * addPendingDownload creates a new set.
   */
  static void removePendingDownload(AudioCacheService service, String key)
  {
    if(service.pendingDownloads != null)
    {
      service.pendingDownloads.remove(key);
      if(service.pendingDownloads.isEmpty() == true)
      {
        service.pendingDownloads = null;
      }
    }
  }

  /**
   * At zero the changes are saved and stopForeground(true) removes the notification. The count is
   * clamped to zero, so an extra finish cannot push it below zero for later downloads.
   */
  static void finishDownload(AudioCacheService service)
  {
    --service.activeDownloads;
    if(service.activeDownloads <= 0)
    {
      service.activeDownloads = 0;
      service.saveIfChanged();
      service.stopForeground(true);
    }
  }

  private void addPendingDownload(String fromUri)
  {
    if(pendingDownloads == null)
    {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  final boolean isPendingDownload(String fromUri)
  {
    return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri) == true);
  }

  /**
   * Takes the text after the last '/', and checks '\' only when there is no '/'. For example,
   * "/a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", a name with no separator is returned as
   * is, and null gives "".
   */
  static String getFileName(String toPath)
  {
    String fileName = "";
    if(toPath != null)
    {
      int slashPos = toPath.lastIndexOf('/');
      if(slashPos < 0)
      {
        slashPos = toPath.lastIndexOf('\\');
      }
      fileName = (slashPos < 0 ? toPath : toPath.substring(slashPos + 1));
    }
    return fileName;
  } 

  /**
   * fileName must not be null. When switching away from a selected cache, the old map is stored
   * and saved before the switch, and the new cache is then selected without merging flags.
   */
  public final void selectCache(String fileName)
  {
    if(fileName.length() > 0)
    {
      if(cacheMap != null)
      {
        if(fileName.equals(currentFileName) == true)
        {
          //no change
          return;
        }
        if(currentFileName == null || currentFileName.length() <= 0)
        {
          // On the first selection there is nothing to save, and passing true merges the flags of
          // the in-memory map into the stored map when one is already open.
          setCurrentCache(fileName, true);
          return;
        }
        //save current cache before changing the map
        //  so events fired as the cache is
        //  saved don't clobber the new map
        putCacheMap(currentFileName, cacheMap);
        saveCache(currentFileName); 
      }
      setCurrentCache(fileName, false);
    }
  }

  /**
   * Returns null for a null or empty name, or before any map has been stored.
   */
  public static AudioCacheMap getCacheMap(String fileName)
  {
    return ((fileName != null && fileName.length() > 0 && caches != null)
      ? caches.get(fileName) : null);
  }

  /**
   * Passing a null cache removes the entry; a null or empty name does nothing.
   */
  public static void putCacheMap(String fileName, AudioCacheMap cache)
  {
    if(fileName != null && fileName.length() > 0)
    { 
      if(caches == null)
      {
        caches = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if(caches != null)
      {
        if(cache != null)
        {
          caches.put(fileName, cache);
        }
        else
        {
          caches.remove(fileName);
        }
      }
    }
  }

  /**
   * If no map is open under the name, a fresh empty map becomes current at once and a load is
   * started to fill it. If one is open, it is adopted, and with loadCache true the flags of the
   * previous map are merged into it.
   */
  private void setCurrentCache(String fileName, boolean loadCache)
  {
    AudioCacheMap cache = getCacheMap(fileName);
    if(cache == null)
    {
      //the cache is not open
      cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
      cacheMap.statusListener = statusListener;
      putCacheMap(fileName, cacheMap);
      loadCache(fileName);
    }
    else
    {
      //the cache is already open
      cache.deleteListener = deleteListener;
      cache.statusListener = statusListener;
      if(loadCache == true && cacheMap != null && cache != cacheMap)
      {
        cache.mergeFlags(cacheMap);
      }
      cacheMap = cache;
    }
    currentFileName = fileName;
  }

  /**
   * Ignores a name that is already loading. loadingFileName is set before the loader starts so
   * that the LOADED broadcast can be matched against it.
   */
  final void loadCache(String fileName)
  {
    if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
      loadingFileName = fileName;
      startService(intent);
      if(fileName.equals(queuedFileName) == true)
      {
        queuedFileName = "";
      }
    }
  }

  /**
   * Each status change stamps lastChangeTime, which is what makes saveIfChanged save, then
   * broadcasts STATUS_CHANGE with the enum name and passes the change on to listener.
   */
  private AudioCacheController.Listener statusListener = new AudioCacheController.Listener()
  {	
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status)
    {
      lastChangeTime = System.currentTimeMillis();

		  Intent notificationIntent = new Intent();
      notificationIntent.setAction("com.meldalix.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
		  notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  notificationIntent.putExtra("com.meldalix.songs.amardig.extra.STATUS", status.name());
  		notificationIntent.putExtra("com.meldalix.songs.amardig.extra.FILE", key);
      broadcastManager.sendBroadcast(notificationIntent);

      if(listener != null)
      {
        listener.onStatusChanged(key, status); 
      }
    }
  };

  /**
   * Receives every status change after the broadcast, whenever it is non-null.
   */
  private AudioCacheController.Listener listener;

  /**
   * Always saves cacheMap, whatever name is given, so callers must call it before switching maps.
   */
  private void saveCache(String fileName)
  {
    startSaver(fileName, cacheMap);
  }

  /**
   * Skips a name whose save is already in flight. Only the name travels in the intent; the map is
   * stored in caches under that name before the saver starts.
   */
  private void startSaver(String fileName, AudioCacheMap map)
  {
    if(fileName != null && fileName.length() > 0 && map != null && fileName.equals(savingFileName) == false)
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(fileName, map);
      intent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
      savingFileName = fileName; 
      ContextCompat.startForegroundService(this, intent);
    }    
  }

  /**
   * Plain download: reuses an existing cached file, has no autoplay and no PendingIntent.
   */
  public final boolean downloadFile(String uri)
  {
    return download(uri, false, false, null);
  }
  
	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued. It returns false when there is no map, the URI is empty or no network is available.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
    if(isPendingDownload(fromUri) == true)
    {
      //don't re-download something that is already in the queue
      return true;
    }

    if(cacheMap != null && fromUri != null && fromUri.length() > 0)
    {
      // Example: with overwrite false and a cache entry whose file still exists, the item is set
      // to READY and ALREADY_IN_CACHE is sent with no download; if the file is gone, the download
      // goes ahead.
      if(overwrite == false && cacheMap.hasCache(fromUri) == true)
      {
        String path = cacheMap.getPath(fromUri);
        File file = new File(path);
        if(file.exists() == true)
        {
          cacheMap.setStatus(fromUri, CacheItem.Status.READY);
          broadcastAlreadyInCache(fromUri, path);
          return true;
        }
      }

      if(NetworkUtils.isNetworkAvailable() == true)
      {
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
        // Makes sure the cache directory exists before createCache picks a path inside it.
        File file = new File(cacheMap.getPath());
        file.mkdirs();
        String path = cacheMap.createCache(fromUri);
  	    cacheMap.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldalix.songs.amardig.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.meldalix.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.meldalix.songs.amardig.extra.AUTOPLAY", autoplay);
        // Records which cache started the download, so the downloader receiver can tell primary
        // results from ones that belong to another cache.
        intent.putExtra("com.meldalix.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.meldalix.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
        {
          intent.putExtra("com.meldalix.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.meldalix.songs.amardig.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMime = new ArrayList<String>();
        unacceptableMime.add("text/html");
        intent.putStringArrayListExtra("com.meldalix.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
        Notification notification = getNotificationBuilder().
            setContentText("").build();
        // The service goes into the foreground and the count rises before the downloader starts;
        // the URI is added to pending afterwards so its completion will lower the count.
        startForegroundNotification(notification);
        startService(intent);
        addPendingDownload(fromUri);
        return true;
      }
    }
    return false;
	}

  /**
   * Starts AudioCacheUpdater with all extras of the original download intent, so AUTOPLAY and
   * AUTOPLAY_INTENT carry over, then sets the cache name, key and path. Nothing is sent if any of
   * them is null or empty.
   */
  static void sendSetDownloaded(AudioCacheService service, String fileName,
		String fromUri, String path, Intent downloadItent)
	{
    if(fileName != null && fileName.length() > 0 && fromUri != null &&
      fromUri.length() > 0 && path != null && path.length() > 0)
		{
			Intent intent = new Intent(
				"com.meldalix.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, service.getApplicationContext(),
				AudioCacheUpdater.class);
      if(downloadItent != null)
      {
        intent.putExtras(downloadItent.getExtras());
      }
      //mark the downloaded file as being available in the source cache
			intent.putExtra("com.meldalix.songs.amardig.extra.AUDIO_CACHE_FILENAME", fileName);
			intent.putExtra("com.meldalix.songs.amardig.extra.KEY", fromUri);
			intent.putExtra("com.meldalix.songs.amardig.extra.PATH", path);
      ContextCompat.startForegroundService(service, intent);
		}		
	}

  /**
   * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a FileDownloader
   * CANCELLED broadcast handled by the receiver above.
   */
  public final void cancelDownload(String uri)
	{
    if(cacheMap != null && uri != null && uri.length() > 0)
    {
      CacheItem.Status status = cacheMap.getStatus(uri);
      if(status == CacheItem.Status.QUEUED || status ==
        CacheItem.Status.DOWNLOADING)
      {
	      Intent intent = new Intent(
          "com.meldalix.songs.amardig.FileDownloader.action.CANCEL", null, getApplicationContext(),
          FileDownloader.class);
        intent.putExtra("com.meldalix.songs.amardig.extra.FROM_URI", uri);
        intent.putExtra("com.meldalix.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.meldalix.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFileName);
	      startService(intent);
      }
    }
	}

  /**
   * Returns true whenever the map reports a cached entry, even if the path is empty or the
   * asynchronous delete fails later. A file that is already missing just has its cached flag
   * cleared and its status reset at once.
   */
  public final boolean deleteCachedFile(String uri)
  {
    if(cacheMap != null && uri != null && uri.length() > 0)
    {
        if(cacheMap.hasCache(uri) == true)
        {
          final String path = cacheMap.getPath(uri);
          if(path != null && path.length() > 0)
          {
            File file = new File(path);
            if(file.exists() == true)
            {
              new FileDeleteTask(new FileDeleteTask.Listener(){

                @Override
                public final void onDeleted(boolean deleted)
                {
                  // Flags are cleared only after a successful delete, so a failed delete leaves
                  // the entry marked as cached and sends an error message instead.
                  if(deleted == true)
                  {
                    cacheMap.setHasCache(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastDeleted(uri, path);
                  } 
                  else
                  {
                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
                      path)); 
                  }
                }
              }).execute(new String[]{path});
            }
            else
            {
              cacheMap.setHasCache(uri, false);
              cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
          }
          return true;
        }
    }
    return false;
  }

  /**
   * This and the accessors below return a neutral value (false, empty string or CacheItem.empty())
   * when cacheMap is null, as it is after onDestroy.
   */
  public final boolean hasCachedFile(String uri)
  {
    return (cacheMap != null ? cacheMap.hasCache(uri) : false);
  }
  
  public final CacheItem getCacheItem(String uri)
  {
    return (cacheMap != null ? cacheMap.get(uri) : CacheItem.empty());
  }

  public final String getCacheDirPath()
  {
    return (cacheMap != null ? cacheMap.getPath() : "");
  }

  public final String getCachedPath(String uri)
  {
    return (cacheMap != null ? cacheMap.getPath(uri) : "");
  }

  public final boolean isLoaded(String uri)
  {
    return (cacheMap != null ? cacheMap.isLoaded(uri) : false);
  }

  public final String getItemName(String uri)
  {
    return (cacheMap != null ? cacheMap.getName(uri) : "");
  }

  /**
   * Changes made through these setters reach statusListener through the map, which stamps
   * lastChangeTime.
   */
  public final void updateItem(String key, int flags, CacheItem.Status status)
  {
    if(cacheMap != null)
    {
      cacheMap.updateItem(key, flags, status);
    }
  }

  public final void setItemStatus(String uri, CacheItem.Status status)
  {
    if(cacheMap != null)
    {
      cacheMap.setStatus(uri, status);
    }
  }

  public final void setItemFlag(String key, boolean downloaded)
  {
    if(cacheMap != null)
    {
      cacheMap.setHasCache(key, downloaded);
    }
  }

  public final void setItemProgress(String key, int progressPct)
  {
    if(cacheMap != null)
    {
      cacheMap.setProgress(key, progressPct);
    }
  }

  /**
   * Skips names already recorded as not found and the current cache, then starts a
   * merge-and-delete load whose result is handled by the loader receiver and mergeAndDeleteCache.
   * fileName must not be null.
   */
  public final void mergeAndDelete(String fileName)
  {                                
    if(fileName.length() > 0)
    {
      boolean notFound = false;
      if(fileName.length() > 0)
      {
        SharedPreferences settings = getSharedPreferences(
          "AudioCacheService", Context.MODE_PRIVATE);
        if(settings != null)
        {
          notFound = settings.getBoolean("notfound_" +
            fileName, false);
        }
      }

      if(notFound == false && fileName.equals(currentFileName) == false)
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.meldalix.songs.amardig.extra.FILENAME", fileName);
        intent.putExtra("com.meldalix.songs.amardig.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

}
