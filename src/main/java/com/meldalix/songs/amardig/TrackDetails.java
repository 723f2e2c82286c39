/*
 * Immutable holder of what was learned about a song, with one check on its content type.
 */
package com.meldalix.songs.amardig;

import java.util.Locale;

/**
 * What TrackInfoLoader read of a song: its content type and length (-1 when unknown) and, for a
 * stream, its icy- headers (null where the response has none).
 */
final class TrackDetails {

    final String contentType;
    final long contentLength;
    final String icyName;
    final String icyDescription;
    final String icyGenre;
    final String icyUrl;

    TrackDetails(String contentType, long contentLength, String icyName,
            String icyDescription, String icyGenre, String icyUrl) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.icyName = icyName;
        this.icyDescription = icyDescription;
        this.icyGenre = icyGenre;
        this.icyUrl = icyUrl;
    }

    boolean isAudio() {
        // Lower-casing with Locale.ROOT makes the check independent of the locale, so Audio/MPEG
        // counts; a null type, such as from a file whose name gives no guess, is not audio.
        return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("audio/");
    }
}
