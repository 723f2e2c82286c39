/*
 * Immutable, serializable description of one playlist song; its path is what a tap sends to the
 * cache as FROM_URI and what track info reads.
 */
package com.meldalix.songs.amardig;

import java.io.Serializable;

/**
 * One song of a playlist: where it is, what it is called and its track type.
 */
class AudioItem implements Serializable {

    private static final long serialVersionUID = 1L;

    final String path;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
