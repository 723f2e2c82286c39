/*
 * Lists the loading, expanding and saving stages a request can pass through, each followed by the
 * values for its outcomes, plus UNKNOWN.
 */
package com.meldalix.songs.amardig;

/**
 * The state of a playlist manager's last request, stored by name in its shared preferences and
 * sent in the STATUS extra of its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
