package com.lorvivex.fartsoundsprank;

/**
 * Status of a playlist manager's work, persisted by name in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming or removing a constant stops saved statuses from
     * being read back.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
