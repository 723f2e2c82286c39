/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent action, and reports each outcome through in-process local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so static helpers such as getStatus and isLoadingOrExpanding can report
 * progress to other components without a service instance. The static currentPlaylist is the
 * shared working copy: a successful LOAD replaces it, EXPAND reads it and then replaces it, and
 * SAVE writes it out. A CANCEL intent takes effect in onStartCommand, on the calling thread, by
 * flagging the running loader or expander so the worker sees it.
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

public class Audioplayer_1588871199_565d2c6ea0_PlaylistManager extends IntentService {
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with the rest of the process
     * through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String fileName) {
        // The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of
        // any age loads. The action string matches the LOAD branch of onHandleIntent, while the
        // extras use the shorter PlaylistManager prefix.
        return new Intent("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0.PlaylistManager." + "action.LOAD", null, context, Audioplayer_1588871199_565d2c6ea0_PlaylistManager.class).putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME", fileName).putExtra( "com.meldalix.songs.amardig.PlaylistManager." + "extra.MAX_AGE_MILLISECS", 0L);
    }

    /**
     * Returns the playlist only when it loaded and is young enough; otherwise it returns null with
     * the reason left in status. A cancelled loader leaves status as the caller set it, LOADING
     * for the LOAD action; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filePath, long expiresAfterLength) {
    	this.loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                this.loader.load(this, filePath);
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Example: with startTime 1,000,000 and a saved timestamp of 900,000, the
                        // age is 100,000 ms. That is fresh under the default 86,400,000 but stale
                        // under a max of 50,000, and a timestamp later than startTime gives a
                        // negative age, which also counts as stale.
                        long savedAtAge = startTime - this.loader.timestamp;
                        // a non-positive max age disables the staleness check
                        if (expiresAfterLength > 0 && (savedAtAge < 0 || savedAtAge > expiresAfterLength)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = this.loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before onHandleIntent stores the result in
                            // currentPlaylist and broadcasts PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }
                }
            } catch (FileNotFoundException fe) {
                // Caught before IOException, which it extends, so a missing file gets its own
                // status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the value that putStatus committed, so it reflects the last step of any instance, even
     * after the service has stopped; with no stored value it gives UNKNOWN. valueOf throws if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains("STATUS")) {
                status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Shared by the action and broadcast strings; the extra keys use a different prefix and do
        // not start with this.
        return "com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void writePlaylist(Playlist playlist, String filePath) {
        PlaylistStatus status;
        // A null playlist or a null or empty path skips the save and drops through to ERROR_SAVING
        // below.
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filePath);
                    status = PlaylistStatus.SAVED;
                    setStatus(status);
                    broadcastSaved(filePath);
                    // The early return keeps a successful save from reaching the error status and
                    // broadcast below; an IOException falls through to them.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        // A null filePath is left out of the error broadcast.
        broadcastError(filePath, null);
    }

    /**
     * Updates the in-memory field and the stored copy together, so the status in a broadcast and
     * the one static callers read agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME", filePath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String property, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(property, status.name());
                // commit writes synchronously, so a getStatus call from another thread right after
                // this sees the new value.
                e.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status set just before the call, which tells receivers which failure or
        // cancellation happened.
        intent.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.PLAYLIST_ID", playlistId);
        }
        // The broadcast manager is set in onCreate, which runs before onHandleIntent, so it is
        // ready here.
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastSavedTime = getStatus(context);
        if (lastSavedTime == PlaylistStatus.SAVING || lastSavedTime == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public Audioplayer_1588871199_565d2c6ea0_PlaylistManager() {
        super("Audioplayer_1588871199_565d2c6ea0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when it is pending or running and no save is in
        // progress, so a save under way is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Default of 24 hours, used only when a LOAD intent carries no max-age extra.
        long maxAgeMillis = 86400000;
        if (intent != null) {
            String file;
            Playlist loadedPlaylist;
            String playlistId;
        	String action = intent.getAction();
            Intent broadcast;
            if (("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                file = intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME");
                maxAgeMillis = intent.getLongExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.MAX_AGE_MILLISECS", maxAgeMillis);
                // A missing or empty file name fails at once, without touching the loader.
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(file, maxAgeMillis);
                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // whatever status loadPlaylist left. An expander kept from an earlier EXPAND in
                // this instance also counts if it was cancelled.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                } else if (loadedPlaylist == null) {
                    broadcast = new Intent();
                    broadcast.setAction("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // STATUS carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.STATUS", this.status.name());
                    broadcast.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME", file);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } else if (loadedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Only a loaded playlist replaces currentPlaylist; stale, missing or failed
                    // loads keep the old one.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME", file);
                    broadcast.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                } else {
                    return;
                }
            } else if (("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist an earlier load or setPlaylist left; with
                // none it ends in ERROR_EXPANDING with no id in the broadcast.
                loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                	playlistId = loadedPlaylist.id;
                    int channelsArrayResId = 0;
                    int titlesArrayResId = 0;
                    int descriptionsArrayResId = 0;
                    int typesArrayResId = 0;
                    // The four extras name string-array resources; a missing extra leaves its id
                    // at 0, which is passed to getStringArray as is.
                    int tempIntVal = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILES_RES_ID", 0);
                    if (tempIntVal != 0) {
                        channelsArrayResId = tempIntVal;
                    }
                    titlesArrayResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.TITLES_RES_ID", 0);
                    descriptionsArrayResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID", 0);
                    typesArrayResId = intent.getIntExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.TRACK_TYPES_RES_ID", 0);
                    file = intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag set and a file
                    // name that is not empty.
                    boolean savePlaylist = !"".equals(file) && intent.getBooleanExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    String[] trackDescriptions;
                    String[] channels;
                    String[] titles;
                    String[] types;
                    Playlist expandedPlaylist;
                    // Checked before any work, so a CANCEL that arrived earlier stops the job
                    // before the arrays are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                    	resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                channels = resources.getStringArray(channelsArrayResId);
                                titles = resources.getStringArray(titlesArrayResId);
                                trackDescriptions = resources.getStringArray(descriptionsArrayResId);
                                types = resources.getStringArray(typesArrayResId);
                                // Copies the fields that the four arrays do not supply, so the
                                // expanded playlist keeps the original description, cover,
                                // category and metadata.
                                this.expander.description = loadedPlaylist.description;
                                this.expander.coverImage = loadedPlaylist.coverImage;
                                this.expander.category = loadedPlaylist.category;
                                this.expander.metadata = loadedPlaylist.metadata;
                                expandedPlaylist = this.expander.expand(channels, titles, trackDescriptions, types).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation wins over a result, so a playlist built while a cancel arrived
                    // is neither stored nor broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the optional save, so a later
                            // SAVE intent writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (savePlaylist) {
                            // writePlaylist moves the status on to SAVING, then SAVED or
                            // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                            writePlaylist(expandedPlaylist, file);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.action.SAVE").equals(action)) {
                // SAVE stores whatever currentPlaylist holds now; with none, writePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                writePlaylist(currentPlaylist, intent.getStringExtra("com.meldalix.songs.amardig.PlaylistManager." + "extra.FILENAME"));
            } else if (("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.action.CANCEL").equals(action)) {
                //nothing to do, canceling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here, not in onHandleIntent, because the worker thread runs intents one by
            // one and would reach a CANCEL only after the job it should stop. The cancelled flag
            // stays set for the rest of this instance's life.
            if (("com.meldalix.songs.amardig.Audioplayer_1588871199_565d2c6ea0." + "PlaylistManager.action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    // Setting the state directly lets the loader see it through isCancelled, which
                    // loadPlaylist and onHandleIntent check after load returns.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
