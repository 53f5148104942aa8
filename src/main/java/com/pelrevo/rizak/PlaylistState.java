package com.pelrevo.rizak;

/**
 * Status of Audio225248_PlaylistManager's last load, expand or save job, as kept in its shared
 * preferences and carried by its broadcasts (by name).
 */
public enum PlaylistState {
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
