/*
 * One-method hook through which the player's track-info helpers receive the metadata that was
 * read.
 */
package com.meldalix.songs.amardig;

/**
 * Takes the metadata read for a song's track info (null when none could be read) on the UI thread.
 */
interface DialogCallback {

    void onResult(TrackMetadata metadata);
}
