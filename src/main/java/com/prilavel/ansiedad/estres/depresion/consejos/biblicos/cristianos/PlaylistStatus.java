/*
 * Load, expand and save outcomes of a playlist job; because they are stored by name, renaming a
 * constant breaks stored values.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * Where a playlist manager's last job stands; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
