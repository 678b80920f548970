/*
 * Lists the stages a playlist job passes through: loading, expanding and saving, each with its
 * outcomes.
 */
package com.ixdaren.acc;

/**
 * Progress of a playlist manager's last job, stored in its SharedPreferences.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
