package com.lorririx.goodapp;

import android.content.Context;

// The default name shared when no track is playing: the app's label
public final class AppNameUtils {
	public static int getDefaultNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getDefaultName(Context context, int id) {
		return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
