/*
 * Resolves single attributes against a context's theme and builds themed contexts.
 */
package com.lorririx.goodapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

// Colours and resources of the current theme
public final class ThemeUtils {
	// -1 when the theme does not set the attribute
	public static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// The value is read before recycle, as the TypedArray must not be used after it.
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}

	// 0 when the theme does not set the attribute
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		values.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(Context context) {
		return getAttrColor(context, android.R.attr.textColorPrimary);
	}

	// The base colour at the alpha of the theme's secondary text colour
	public static int getSecondaryTextColor(Context context, int baseColor) {
		// Keeps the theme colour's alpha byte and the base colour's RGB, e.g. 0x8A000000 and
		// 0xFF336699 give 0x8A336699. An unset attribute's -1 keeps the base colour fully opaque.
		return (getAttrColor(context, android.R.attr.textColorSecondary) & 0xff000000) | (baseColor & 0x00ffffff);
	}
}
