/*
 * Plain mutable holder that the dialog callback reads from; it has no constructor or checks, so
 * every field starts null.
 */
package com.meldalix.songs.amardig;

/**
 * What the track info dialog shows of a song beyond the item's own fields: its tags (artist,
 * album, genre, year), a stream's icy- headers (name, description, genre where the tags name none,
 * web page) and the details of its content. A field the song does not give is null.
 */
final class TrackMetadata {

    String artist;
    String album;
    String genre;
    String year;
    String name;
    String description;
    String webpage;
    String details;
}
