package com.mivorio.dev662530.app850641;

/**
 * The state of a playlist manager's last job. The managers store it by name() in their
 * preferences and read it back with valueOf, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
