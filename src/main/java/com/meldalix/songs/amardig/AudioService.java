/*
 * Keeps the most recently loaded or expanded playlist in a volatile field readable from any
 * thread; both notifications simply replace it.
 */
package com.meldalix.songs.amardig;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
