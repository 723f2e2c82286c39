/*
 * Carries out playlist requests for the player. ACTION_LOAD reads a playlist file through
 * Playlist.PlaylistLoader, ACTION_EXPAND fills the current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it, and ACTION_SAVE writes the
 * current playlist out. Each outcome goes through setStatus, which updates the volatile field and
 * commits the same name to preferences before any broadcast follows. The static currentPlaylist
 * links the actions: a load or expansion sets it, and a later expand or save reads it.
 * ACTION_CANCEL only raises flags that the worker thread checks after each step.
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
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. The last status is also kept in shared preferences so
 * that other components can read it through getStatus().
 */
public class Audioplayer_1588871389_57be49bcc7_PlaylistManager extends IntentService {

  /**
   * This is also the shared-preferences file name. With a trailing dot it becomes the prefix of
   * every action and broadcast string below.
   */
  private static final String PREFS_NAME = "com.meldalix.songs.amardig.Audioplayer_1588871389_57be49bcc7.PlaylistManager";
  /**
   * getActionPrefix() hands this out, and every ACTION_ and BROADCAST_ string below begins with
   * it.
   */
  private static final String ACTION_PREFIX = PREFS_NAME + '.';
  static final String ACTION_LOAD =           ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND =         ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE =           ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL =         ACTION_PREFIX + "action.CANCEL";
  /**
   * Broadcast names add broadcast. to the shared prefix, so they never equal a request action,
   * which adds action.
   */
  static final String BROADCAST_PREFIX =      ACTION_PREFIX + "broadcast.";
  /**
   * One action covers failed and cancelled loads, expansions and saves; receivers tell them apart
   * by the KEY_STATUS extra.
   */
  static final String BROADCAST_ERROR =       BROADCAST_PREFIX + "ERROR";
  static final String BROADCAST_PLAYLIST_LOADED =   BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  /**
   * Sent when a load was not cancelled but read nothing; KEY_STATUS then holds NOT_FOUND, STALE or
   * ERROR_LOADING, as left by loadPlaylist().
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
  /**
   * Extras use a different prefix from the actions, so senders and receivers must use these
   * constants, not literals.
   */
  static final String KEY_PREFIX =            "com.meldalix.songs.amardig.PlaylistManager.";
  static final String KEY_FILENAME =          KEY_PREFIX + "extra.FILENAME";
  static final String KEY_FILES_RES_ID =      KEY_PREFIX + "extra.FILES_RES_ID";
  static final String KEY_TITLES_RES_ID =     KEY_PREFIX + "extra.TITLES_RES_ID";
  static final String KEY_DESCRIPTIONS_RES_ID   = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String KEY_TRACK_TYPES_RES_ID  = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
  /**
   * Holds a PlaylistStatus name(), which PlaylistStatus.valueOf() turns back into the constant.
   */
  static final String KEY_STATUS =            KEY_PREFIX + "extra.STATUS";
  /**
   * Read as a long; loadPlaylist() tests maxAgeMillis > 0, so negative values turn the age check
   * off just as 0 does.
   */
  static final String KEY_MAX_AGE_MILLISECS =   KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * Read only for ACTION_EXPAND, and only when KEY_FILENAME is not an empty string.
   */
  static final String KEY_SAVE_AFTER_EXPANDING =  KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Holds Playlist.id in loaded and expanded broadcasts, and in expand error broadcasts when a
   * playlist existed.
   */
  static final String KEY_PLAYLIST_ID =       KEY_PREFIX + "extra.PLAYLIST_ID";

  /**
   * Set in onCreate(), which runs before any intent is delivered, so the broadcast helpers use it
   * without a null check.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand() and onDestroy() read them on the main
   * thread while onHandleIntent() writes them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Each new instance starts at UNKNOWN, and only the preference copy outlives the instance, so
   * getStatus() reads preferences rather than this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * This is static, so it outlives a single service instance and is shared by every instance in
   * the process.
   */
  private static Playlist currentPlaylist;
  /**
   * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays set for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audioplayer_1588871389_57be49bcc7_PlaylistManager() {
    super("Audioplayer_1588871389_57be49bcc7_PlaylistManager");
  }

  /**
   * Builds an explicit intent for this service; it does nothing until passed to startService().
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audioplayer_1588871389_57be49bcc7_PlaylistManager.ACTION_LOAD, null, context,
            Audioplayer_1588871389_57be49bcc7_PlaylistManager.class);
    intent.putExtra(Audioplayer_1588871389_57be49bcc7_PlaylistManager.KEY_FILENAME, filename);
    // A value of 0 turns off the age check in loadPlaylist(), so a file of any age is read.
    // Without this extra the default is one day.
    intent.putExtra(Audioplayer_1588871389_57be49bcc7_PlaylistManager.KEY_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // LocalBroadcastManager delivers only within this process, so these broadcasts reach only
    // receivers registered with the same manager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader field is reused by savePlaylist(), so it is left alone while a save runs.
    if (this.status != PlaylistStatus.SAVING) {
      // Only a loader that is still running or pending is marked CANCELLED; one that has finished
      // keeps its state.
      if (loader != null && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander check does not depend on the status.
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  /*
   * Handles ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
   * ACTION_CANCEL is handled in onStartCommand().
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent does nothing and leaves the status untouched.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Load the playlist file.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(KEY_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);  // one day
        if (filename != null && !"".equals(filename)) {
          final Playlist result = loadPlaylist(filename, maxAgeMillis);
          // A cancel can arrive from onStartCommand() while loadPlaylist() runs, so this is
          // checked afterwards. A cancelled load reports an error even if a playlist was read.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // The file name goes into the error broadcast so receivers can tell which load was
            // cancelled.
            broadcastError(filename, null);
          } else if (result == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // No setStatus() call comes between loadPlaylist() and here, so this is the reason
            // loadPlaylist() recorded.
            broadcastIntent.putExtra(KEY_STATUS, status.name());
            broadcastIntent.putExtra(KEY_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            if (result != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before the broadcast is sent, so receivers calling
              // getCurrentPlaylist() see the new one.
              Audioplayer_1588871389_57be49bcc7_PlaylistManager.setCurrentPlaylist(result);
              broadcastIntent.putExtra(KEY_FILENAME, filename);
              broadcastIntent.putExtra(KEY_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // A null or empty file name is reported as a load error without touching any file.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand the current playlist from the string array resources named in the intent.
        // Broadcasts BROADCAST_PLAYLIST_EXPANDED on success.
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the static current playlist, so it needs an earlier load or
        // setCurrentPlaylist(); with none, the final else reports ERROR_EXPANDING.
        final Playlist playlist = getCurrentPlaylist();
        // playlistId stays null when there is no current playlist, so the error broadcast then
        // carries no playlist id.
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // A missing id stays 0, which getStringArray() below rejects with
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(KEY_FILENAME);
          boolean saveAfterExpanding = false;
          // An empty file name turns off saving after expansion. A null name does not, and
          // savePlaylist() then reports ERROR_SAVING.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
          final Playlist expandedPlaylist;
          // A cancel that arrived before this point ends the request without creating an expander
          // or reading any resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist == null) {
            expandedPlaylist = null;
          } else {
            final Resources resources = getResources();
            if (resources == null) {
              expandedPlaylist = null;
            } else {
              // The expander is kept in the field so that ACTION_CANCEL and onDestroy() can cancel
              // it while expand() runs.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander == null) {
                expandedPlaylist = null;
              } else {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander takes the playlist's source fields; the arrays read from resources
                // are passed to expand() separately.
                expander.files = playlist.filesSource;
                expander.titles = playlist.titlesSource;
                expander.descriptions = playlist.descriptionsSource;
                expander.trackTypes = playlist.trackTypesSource;
                // The expanded result is built into a new Playlist that, on success, replaces the
                // current one below.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked after expand() returns, because cancel() may be called from the main
          // thread during the expansion.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is given the expanded playlist.
              AudioService.onPlaylistExpanded(expandedPlaylist);

              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the one it was built from, so a later ACTION_SAVE
                // writes the expanded version.
                Audioplayer_1588871389_57be49bcc7_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              // The save runs after the expanded broadcast, so a save failure follows a success
              // broadcast.
              if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save the current playlist under the file name given in the intent.
        setStatus(PlaylistStatus.SAVING);
        // This saves whatever was last loaded or expanded; with none, savePlaylist() reports an
        // error.
        savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here; cancelling is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here on the main thread because onHandleIntent() runs queued intents one
    // by one. A cancel sent through the queue would arrive only after the work it should stop.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // The flag stays set, so every later load in this instance ends as CANCELLED_LOADING and
      // every later expand of an existing playlist ends as CANCELLED_EXPANDING; saves do not check
      // it.
      cancelled = true;  //  checked in onHandleIntent()
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Stopping the service leads to onDestroy(), which checks the loader and expander once more.
      stopSelf();
    }
    // The cancel intent still reaches onHandleIntent(), which ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist most recently loaded or expanded by Audioplayer_1588871389_57be49bcc7_PlaylistManager.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the playlist file. Returns null if it is not found, cannot be read, or is older than
   * maxAgeMillis (when maxAgeMillis is positive); the reason is recorded in the status.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    // The loader is stored in the field before load() runs, so a cancel from the main thread can
    // reach it during the read.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    Playlist result;
    try {
      // Taking the time before load() keeps the time spent loading out of the computed age.
      final long nowMillis = System.currentTimeMillis();
      loader.load(this, playlistFilename);
      // A failed load records ERROR_LOADING here; the null return below then becomes a
      // PLAYLIST_NOT_LOADED broadcast unless a cancel is seen.
      if (loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      // In this case nothing is read and null is returned; a cancel leaves the status LOADING.
      if (loader.isCancelled() || loader.hasFailed())
        return null;
      // For example, a file modified 25 hours ago with maxAgeMillis 86400000 (24 h) gives an age
      // of 90000000, which is stale. A negative age, from a modification time in the future, is
      // also stale.
      long age = nowMillis - loader.timestamp;
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        result = null;
      } else {
        // FRESH is set only after getPlaylist() succeeds; an IOException from it lands in the catch
        // below.
        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears of the playlist before onHandleIntent() sets it as current and
        // broadcasts it.
        AudioService.onPlaylistLoaded(result);
        return result;
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to give a
      // missing file its own NOT_FOUND status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Reached after a stale file or a caught exception; either way the reason is already in the
    // status.
    return null;
  }

  /**
   * Returns the last status stored in the preferences, or PlaylistStatus.UNKNOWN if there is none.
   * This is a static method so that callers outside of the intent service can use it.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // A stored name that is not a PlaylistStatus constant makes valueOf() throw
    // IllegalArgumentException.
    PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    // The file name must match the one putStatusPref() writes.
    final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // The key must match the "STATUS" that setStatus() passes to putStatusPref().
    if (prefs != null && prefs.contains("STATUS"))
      stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return stat;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    // Reads the stored status, so the answer reflects the last setStatus() of any instance, even
    // one already destroyed.
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as loading here, and also as saving in isSaving().
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The activity's getPlaylistActionPrefix() returns this value.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the value set here is seen by every service instance and by the
    // activity's getCurrentPlaylist().
    Audioplayer_1588871389_57be49bcc7_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Saves the playlist to the given file and broadcasts the result.
   */
  private void savePlaylist(Playlist playlist, String xmlFileFullPath) {

    // A null playlist or a null or empty path is reported as ERROR_SAVING; a null path is left out
    // of the error broadcast.
    if (playlist == null || xmlFileFullPath == null || "".equals(xmlFileFullPath)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(xmlFileFullPath, null);
    } else {
      // Set again here because the expand path calls savePlaylist() with the status at EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field, which is why onDestroy() skips cancelling it while the
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        // The saved status and broadcast follow only when save() returns normally; only
        // IOException is caught.
        loader.save(this, xmlFileFullPath);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(xmlFileFullPath);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(xmlFileFullPath, null);
      }
    }
  }

  private void broadcastPlaylistSaved(String xmlFileFullPath) {
    // Unlike broadcastError(), this carries no KEY_STATUS extra; the stored status is SAVED when
    // it is sent.
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(KEY_FILENAME, xmlFileFullPath);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Both arguments are optional; each null one is left out of the intent.
   */
  private void broadcastError(String xmlFileFullPath, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reports the current status, so setStatus() must be called before broadcastError().
    intent.putExtra(KEY_STATUS, status.name());
    if (xmlFileFullPath != null) {
      intent.putExtra(KEY_FILENAME, xmlFileFullPath);
    }
    if (playlistId != null) {
      intent.putExtra(KEY_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void setStatus(PlaylistStatus status) {
    // The field is written first, so a later broadcastError() on this thread reads the new status.
    this.status = status;
    putStatusPref("STATUS", status);
  }

  private void putStatusPref(String pref, PlaylistStatus status) {
    // This opens the same private file that getStatus() reads.
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(pref, status.name());
        // commit() writes synchronously on the worker thread, so the new value is stored before
        // setStatus() returns.
        editor.commit();
      }
    }
  }
}
