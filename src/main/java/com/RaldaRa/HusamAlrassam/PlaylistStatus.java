/*
 * Names each stage and outcome of loading, expanding and saving a playlist, plus UNKNOWN.
 */
package com.RaldaRa.HusamAlrassam;

/** Where the playlist manager's current request stands. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
