/*
 * Status values of a playlist manager: each phase, loading, expanding and saving, has an
 * in-progress value and its possible outcomes.
 */
package com.callera.lagupophitsoff;

/**
 * What a playlist manager last did. The names are stored in shared preferences and read back
 * with valueOf, so a rename loses the stored value.
 */
public enum PlaylistManagerStatus {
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
