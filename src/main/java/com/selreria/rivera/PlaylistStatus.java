package com.selreria.rivera;

/**
 * What a playlist manager is doing or last did. The managers store it by name in their preferences
 * and send it with their broadcasts, so a screen can ask for it without binding.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
