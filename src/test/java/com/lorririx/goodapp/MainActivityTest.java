/*
 * Checks the launcher: the MAIN/LAUNCHER intent for the package resolves to MainActivity, its list
 * holds one row per screen showing that screen's title string, and tapping a row starts that
 * screen's activity.
 */
package com.lorririx.goodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void theLauncherListsTheSixScreensByTitleAndOpensTheTappedOne() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		String[] screens = { "Audio286070", "Audio286071", "Audio286073", "Audio286074", "Audio286075", "Audio286077" };
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			// The title resource is named after the screen plus _activity_title; if no such
			// resource exists, getIdentifier returns 0 and getString throws.
			int title = app.getResources().getIdentifier(screens[i] + "_activity_title", "string", app.getPackageName());
			assertEquals(app.getString(title), list.getItemAtPosition(i));
		}
		// Row 3 is Audio286074, so that class must be the next activity started.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		assertEquals("com.lorririx.goodapp.Audio286074", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
