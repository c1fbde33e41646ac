package com.lorririx.goodapp;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not rebuilt: the screens call it to show an ad in their
// ad layout, and it loads nothing.
public final class AdHelper {
	public static void load(Activity activity, LinearLayout layout) {
	}

	public static void resume() {
	}
}
