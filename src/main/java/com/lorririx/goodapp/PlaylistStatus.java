/*
 * Lists the states a playlist manager's job passes through, from loading or expanding to saving,
 * with the outcomes of each.
 */
package com.lorririx.goodapp;

/**
 * The state of a playlist manager's last job. The names are stored in preferences and sent in the
 * STATUS extra, so they must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	CANCELLED_EXPANDING,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
