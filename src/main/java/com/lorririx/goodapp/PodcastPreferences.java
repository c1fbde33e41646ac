/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.lorririx.goodapp;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	// Stored by name in the default preferences; STREAM when none is stored
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored name matches no PlayerType.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
