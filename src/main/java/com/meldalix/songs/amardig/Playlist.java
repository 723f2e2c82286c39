/*
 * Holds a serializable playlist and two helpers that produce one. PlaylistExpander collects songs
 * from four parallel arrays plus metadata fields, and build copies them into a new Playlist.
 * PlaylistLoader.save writes that Playlist behind a save timestamp. Its load reads back only the
 * timestamp and remembers the file name, and getPlaylist then reopens that file for the object.
 * Both helpers share the LoaderState values: once CANCELLED is set it is never overwritten, and it
 * stops any later start.
 */
package com.meldalix.songs.amardig;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its songs and the metadata the playlist managers carry from a
 * playlist to its expansion.
 */
class Playlist implements Serializable {

    /**
     * A fixed value keeps files written by save readable by getPlaylist as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    final String id;
    final String name;
    String title;
    String description;
    /**
     * Final but mutable: build fills it with addAll, and save writes it, with every AudioItem, as
     * part of the object graph.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    String artist;
    String album;
    String genre;
    String artwork;
    String author;
    String coverArt;
    String copyright;
    String location;
    String remoteRoot;
    String localRoot;
    boolean repeating;
    String category;
    String language;
    String creator;
    String image;
    String folder;
    String version;
    String coverImage;
    String metadata;
    String imageUrl;
    String link;
    /**
     * These four hold the expander's files, titles, descriptions and trackTypes strings as build
     * copied them.
     */
    String filesSource;
    String titlesSource;
    String descriptionsSource;
    String trackTypesSource;
    String fileLocation;
    String sortOrder;
    String source;
    String options;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist to a file of the app's files dir, or reads one back. The file holds the
     * time it was saved, then the playlist: load reads only that time, so a manager can check
     * the age first, and getPlaylist reads the playlist itself.
     */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to cancel; the loader then keeps that state.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file loaded was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Null when the no-argument constructor was used; save then writes a null object after the
         * timestamp.
         */
        private Playlist playlist;
        /**
         * Set only by a load that read the timestamp without error, so getPlaylist returns null
         * until then.
         */
        private String filename;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads when the file was saved. A missing file throws FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing, so filename stays as it was and timestamp keeps
            // its old value.
            if (!start()) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(
                    new FileInputStream(new File(context.getFilesDir(), filename)))) {
                // Only the leading long is read, so checking a file's age does not deserialize the
                // playlist.
                timestamp = in.readLong();
                this.filename = filename;
            } catch (IOException e) {
                // The state becomes FAILED, unless cancelled, before the caller sees the
                // exception.
                fail();
                throw e;
            }
            finish();
        }

        /**
         * Reads the playlist of the file that load read, with its tracks and metadata.
         */
        Playlist getPlaylist(Context context) throws IOException {
            if (filename == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(
                    new FileInputStream(new File(context.getFilesDir(), filename)))) {
                // Skips the timestamp that save wrote first, so the next read is the playlist
                // object.
                in.readLong();
                return (Playlist) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                fail();
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try (ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(context.getFilesDir(), filename)))) {
                // Taken after the file is opened, so it is the time of this write, and it stays in
                // timestamp for the caller.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        /**
         * Moves to RUNNING unless cancelled; false tells load and save to return without touching
         * the file.
         */
        private boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * fail and finish never overwrite CANCELLED, so a cancel set during a read or write
         * survives it.
         */
        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /**
     * Builds a playlist of the given id and name from four parallel arrays of songs, with the
     * metadata set on the expander.
     */
    static class PlaylistExpander {

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Shares the loader's states, but only RUNNING, DONE and CANCELLED are ever set here;
         * FAILED is never used.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        String description;
        String artist;
        String album;
        String genre;
        String artwork;
        String author;
        String coverArt;
        String copyright;
        String location;
        String remoteRoot;
        String localRoot;
        boolean repeating;
        String category;
        String language;
        String creator;
        String image;
        String folder;
        String version;
        String coverImage;
        String metadata;
        String imageUrl;
        String link;
        /**
         * build copies these into filesSource and the three fields after it; expand ignores them
         * and takes its arrays as arguments.
         */
        String files;
        String titles;
        String descriptions;
        String trackTypes;
        String fileLocation;
        String sortOrder;
        String source;
        String options;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one song for each entry of files, with the title, description and track type of
         * the same index. Stops early once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Once cancelled, the expander adds nothing more, and state stays CANCELLED across
            // later calls.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // titles, descriptions and trackTypes must be at least files.length long, or an
            // ArrayIndexOutOfBoundsException escapes with the earlier songs already added; an
            // empty files array adds nothing and ends DONE.
            for (int i = 0; i < files.length; i++) {
                // Checked before each song, so a cancel from another thread stops the loop before
                // the next add; songs added so far stay.
                if (state == PlaylistLoader.LoaderState.CANCELLED) {
                    return this;
                }
                // Repeated calls append, so expanding twice with the same arrays adds every song
                // twice.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        Playlist build() {
            // Can run in any state; after a cancel, the playlist carries only the songs added
            // before it.
            Playlist playlist = new Playlist(id, name);
            // The new playlist gets its own list, so a later expand does not change a built
            // playlist's tracks, though both lists hold the same AudioItem objects.
            playlist.tracks.addAll(tracks);
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.coverArt = coverArt;
            playlist.copyright = copyright;
            playlist.location = location;
            playlist.remoteRoot = remoteRoot;
            playlist.localRoot = localRoot;
            playlist.repeating = repeating;
            playlist.category = category;
            playlist.language = language;
            playlist.creator = creator;
            playlist.image = image;
            playlist.folder = folder;
            playlist.version = version;
            playlist.coverImage = coverImage;
            playlist.metadata = metadata;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.filesSource = files;
            playlist.titlesSource = titles;
            playlist.descriptionsSource = descriptions;
            playlist.trackTypesSource = trackTypes;
            playlist.fileLocation = fileLocation;
            playlist.sortOrder = sortOrder;
            playlist.source = source;
            playlist.options = options;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }
}
