/*
 * Shows the current playlist as a two-column grid and connects that grid to the services. It
 * starts and binds AudioCacheService, which then selects the app's cache file. It also asks the
 * playlist service to load the saved playlist, and builds and expands a new one from resources
 * when none exists. Taps send a DOWNLOAD intent to the cache service, and long presses start a
 * TrackInfoLoader thread whose result comes back through showTrackDetails to the UI thread.
 * Overridable factory methods let each subclass supply its own playlist service and track-info
 * helpers, while this class owns the dialogs and the fields they read.
 */
package com.meldalix.songs.amardig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player, and the launcher: a grid of the current playlist's songs. A tap downloads a song
 * into the audio cache, a long press shows its track info. A song's track info: showTrackInfo
 * shows dialog 3 (progress) while TrackInfoLoader reads the song on a background thread; then the
 * four helpers (listener, callback, fallback, error toast) show dialog 2 (the track info) or the
 * toast unable_to_get_track_info. Each generation's Audioplayer_&lt;time&gt;_&lt;hash&gt; subclass
 * makes its own four helpers and gives dialog 2 the text of the fields they set; it loads and
 * expands the playlist through its own generation's playlist service.
 */
public class AudioplayerActivity extends Activity {

    /**
     * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Set by the helpers AudioplayerTrackInfoListener, -Callback, -Fallback and -ErrorToast.
    String errorMessage;
    /**
     * Read by getTrackInfoText; a field left null or empty gives no line in dialog 2.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoLoaded;

    /** The text of dialog 2, built by updateTrackInfo. */
    String trackInfoText = "";

    /** The file the playlist is saved to and loaded from. */
    static final String PLAYLIST_FILENAME = "playlist";
    private static final String PLAYLIST_EXTRA = "com.meldalix.songs.amardig.PlaylistManager.extra.";
    /** The audio cache's file: AudioCacheService keeps the downloaded songs in it across starts. */
    static final String AUDIO_CACHE_FILENAME = "audio_cache";

    /**
     * Made once per activity, so onDestroy unregisters and unbinds the same receiver and
     * connection that onCreate used.
     */
    private final SongAdapter songAdapter = new SongAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final AudioCacheConnection audioCacheConnection = new AudioCacheConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.song_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(songAdapter);
        // Started as well as bound, so the cache service keeps running after this activity
        // unbinds.
        startService(new Intent("com.meldalix.songs.amardig.AudioCache.action.START", null, this,
                AudioCacheService.class));
        // Once the binding is up, the connection selects the cache file.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        String prefix = getPlaylistActionPrefix();
        // The receiver is registered before the load is started, so the load's answer cannot
        // arrive before anything is listening.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistReceiver
        // handles both.
        startService(newPlaylistLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding; the started cache service is not stopped
        // here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /** Once bound, the audio cache service saves and loads the app's cache. */
    private static final class AudioCacheConnection implements ServiceConnection {
        /**
         * The binder is cast to ServiceBinder<AudioCacheService> unchecked, and selectCache runs
         * on the main thread each time the binding is established.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ServiceBinder<AudioCacheService>) binder).getService().selectCache(AUDIO_CACHE_FILENAME);
        }

        /**
         * Nothing to undo, since no reference to the service is kept.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    // The generation's playlist service; each subclass overrides these with its own service's calls.

    Intent newPlaylistLoadIntent() {
        // PlaylistReceiver reuses this intent's component to aim the EXPAND intent at the same
        // service.
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    /** Begins the names of the service's actions and broadcasts. */
    String getPlaylistActionPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    String getPlaylistExtraPrefix() {
        return PLAYLIST_EXTRA;
    }

    Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /** A tap: the song is downloaded into the audio cache. */
    void downloadSong(AudioItem item) {
        // An explicit intent, so only AudioCacheService receives the song's path as FROM_URI.
        startService(new Intent("com.meldalix.songs.amardig.AudioCache.action.DOWNLOAD", null, this,
                AudioCacheService.class).putExtra("com.meldalix.songs.amardig.extra.FROM_URI", item.path));
    }

    /**
     * No saved playlist: a new one is made current and expanded from the app's song arrays, then
     * saved; a playlist loaded or expanded is shown.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix, so any generation's action prefix works; only NOT_LOADED builds a
            // new playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // The new playlist is named PLAYLIST_FILENAME, titled with the app name and made
                // current before EXPAND is sent.
                setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
                String extra = getPlaylistExtraPrefix();
                // The action carries this generation's prefix and the load intent's component, and
                // the extras name the resource arrays plus the file to save to after expanding.
                startService(new Intent(getPlaylistActionPrefix() + "action.EXPAND")
                        .setComponent(newPlaylistLoadIntent().getComponent())
                        .putExtra(extra + "FILES_RES_ID", R.array.files)
                        .putExtra(extra + "TITLES_RES_ID", R.array.titles)
                        .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.descriptions)
                        .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(extra + "FILENAME", PLAYLIST_FILENAME)
                        .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
            } else {
                // LOADED and EXPANDED both redraw the grid from the current playlist; a null
                // playlist empties the grid.
                Playlist playlist = getCurrentPlaylist();
                songAdapter.setSongs(playlist == null ? null : playlist.tracks);
            }
        }
    }

    /** The grid's cells: one a song, showing its title. */
    private final class SongAdapter extends RecyclerView.Adapter<SongHolder> {
        /**
         * A copy of the tracks, so later changes to the playlist's list only show after setSongs
         * runs again.
         */
        private final List<AudioItem> songs = new ArrayList<>();

        void setSongs(List<AudioItem> tracks) {
            songs.clear();
            if (tracks != null) {
                songs.addAll(tracks);
            }
            // Redraws every cell, since the whole list may have changed.
            notifyDataSetChanged();
        }

        @Override
        public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.song_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(SongHolder holder, int position) {
            // The holder keeps the bound item, so a tap or long press acts on the song shown now,
            // not the one the cell was first made for.
            holder.item = songs.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }
    }

    private final class SongHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        SongHolder(View view) {
            super(view);
            title = view.findViewById(R.id.song_title);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            downloadSong(item);
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(item);
            // Returning true consumes the long press, so it is not also taken as a tap.
            return true;
        }
    }

    /** Shows dialog 3 and reads the item's track info on a background thread. */
    void showTrackInfo(AudioItem item) {
        // The progress dialog goes up before the thread starts, so even a fast result finds it
        // there to take down.
        showDialog(DIALOG_TRACK_INFO_PROGRESS);
        // A new thread for each long press; each carries a listener bound to its own item, so
        // overlapping requests each report their own song.
        new Thread(new TrackInfoLoader(item.path, newTrackInfoListener(item)), "TrackInfoLoader").start();
    }

    // The four helpers; each subclass returns its own.

    TrackInfoLoader.TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new AudioplayerTrackInfoListener(this, item);
    }

    DialogCallback newTrackInfoCallback(AudioItem item) {
        return new AudioplayerTrackInfoCallback(this, item);
    }

    Runnable newTrackInfoFallback(AudioItem item) {
        return new AudioplayerTrackInfoFallback(this, item);
    }

    Runnable newTrackInfoErrorToast() {
        return new AudioplayerTrackInfoErrorToast(this);
    }

    /**
     * On the loader's thread: no details post the error toast; audio reads the metadata and gives
     * it to the metadata callback on the UI thread; anything else posts the fallback.
     */
    void showTrackDetails(AudioItem item, TrackDetails details) {
        if (details == null) {
            // This runs on the loader's thread, so every helper is posted to the UI thread.
            runOnUiThread(newTrackInfoErrorToast());
        } else if (details.isAudio()) {
            // The metadata is read on the loader's thread, since MediaMetadataRetriever reads the
            // file or stream; only the callback is posted.
            final TrackMetadata metadata = readTrackMetadata(item, details);
            final DialogCallback callback = newTrackInfoCallback(item);
            // metadata is null when nothing was found, and the callback handles that case.
            runOnUiThread(() -> callback.onResult(metadata));
        } else {
            runOnUiThread(newTrackInfoFallback(item));
        }
    }

    /**
     * The item's tags as MediaMetadataRetriever reads them, with a stream's icy- headers for name,
     * description, web page and a genre the tags lack; null when neither gives any.
     */
    TrackMetadata readTrackMetadata(AudioItem item, TrackDetails details) {
        TrackMetadata metadata = new TrackMetadata();
        // Any icy- header counts as found, even if the retriever fails below.
        boolean found = details.icyName != null || details.icyDescription != null
                || details.icyGenre != null || details.icyUrl != null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http path is passed as a uri with no extra request headers; any other path is
            // opened as a file.
            if (TrackInfoLoader.isHttp(item.path)) {
                retriever.setDataSource(item.path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(item.path);
            }
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Getting here means the source was readable, so the result is not null even when
            // every tag is null.
            found = true;
        } catch (RuntimeException e) {
            // the retriever cannot read the item: it has no tags
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // released all the same
            }
        }
        // A tag genre wins over the stream's icy-genre; e.g. a null tag and an icy-genre of Jazz
        // give Jazz.
        if (metadata.genre == null) {
            metadata.genre = details.icyGenre;
        }
        metadata.name = details.icyName;
        metadata.description = details.icyDescription;
        metadata.webpage = details.icyUrl;
        // A negative content length means unknown, and details is the content type alone;
        // otherwise it is the type, a comma and the size as formatShortFileSize writes it.
        metadata.details = details.contentLength < 0 ? details.contentType
                : details.contentType + ", " + Formatter.formatShortFileSize(this, details.contentLength);
        return found ? metadata : null;
    }

    /** Loading is over: its progress dialog goes. */
    void finishTrackInfoLoading() {
        // removeDialog also drops the saved dialog, so the next showDialog(3) builds a fresh one.
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
    }

    /** Builds the text of dialog 2 from the fields the helpers set. */
    void updateTrackInfo() {
        trackInfoText = getTrackInfoText();
    }

    /** Drops the dialog 2 of an earlier song, so that showDialog(2) builds it for this one. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Dialog 2's text from this activity's own fields; each subclass gives its own. */
    String getTrackInfoText() {
        // Labels and values pair by index, so every label needs a value in the same position.
        return infoLines(new int[] {R.string.track_info_title, R.string.track_info_artist,
                R.string.track_info_album, R.string.track_info_genre, R.string.track_info_comment,
                R.string.track_info_path},
                trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    /** A line "label: value" for each value that is neither null nor empty, in the order given. */
    final String infoLines(int[] labels, String... values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labels.length; i++) {
            // Null and empty values are both skipped, so the callback's empty strings leave out
            // those lines.
            if (values[i] != null && values[i].length() > 0) {
                // The newline goes before every line but the first, so the text has no trailing
                // newline.
                if (text.length() > 0) {
                    text.append('\n');
                }
                // Each label is a format string taking the value as its only argument, e.g. a
                // label of the form "Artist: %1$s" with X gives Artist: X.
                text.append(getString(labels[i], values[i]));
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Built with the text current at that moment; later showings reuse this dialog unless
        // removeDialog dropped it, and onPrepareDialog refreshes the text either way.
        case DIALOG_TRACK_INFO:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            // Indeterminate, since the loader reports no progress.
            progress.setIndeterminate(true);
            return progress;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // whatever order a helper took the steps in, dialog 2 shows the fields it set
            updateTrackInfo();
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }
}
