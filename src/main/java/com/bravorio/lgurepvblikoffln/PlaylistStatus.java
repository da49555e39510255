/*
 * Groups the states by phase: loading, expanding and saving, each with its running, outcome and
 * failure states.
 */
package com.bravorio.lgurepvblikoffln;

/**
 * The states of the PlaylistManager, as stored in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
