/*
 * Formats playback positions as minutes and seconds.
 */
package com.lorririx.goodapp;

import java.util.Locale;

public final class TimeFormat {
	// Milliseconds as minutes and seconds, e.g. 65000 gives "1:05"
	public static String format(int ms) {
		// Minutes are not capped at 60: 3725000 ms gives 62:05.
		return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
	}
}
