/*
 * Uses ScreenHost to open Audio286070 from the launcher, tap its row 1 and let playback run, then
 * closes each screen and opens the next one, tapping row 0. For every screen it prints the title,
 * the track count and the track playing, with the path of a PNG snapshot of its window. Native
 * graphics mode is needed so that drawing the window into a Bitmap produces real pixels.
 * host.stop() runs in a finally block, so services and the feed server are shut down even after a
 * failure.
 */
package com.lorririx.goodapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the app with Robolectric as its host (see README): the launcher, then each screen opened
 * from it, written as PNGs under target/. Not a test: plain mvn test skips it by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		ScreenHost host = new ScreenHost();
		try {
			// open() with no class opens Audio286070, the launcher's row 0.
			Audio286070 screen = host.open();
			ListView screens = (ListView) host.launcher.findViewById(android.R.id.list);
			System.out.println("Launcher " + host.launcher.getTitle() + ": " + screens.getCount() + " screens, opened "
					+ screens.getItemAtPosition(0) + " -> " + snap(host.launcher, "launcher"));
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			System.out.println(screen.getTitle() + ": " + list.getAdapter().getItemCount() + " tracks, playing "
					+ text(screen, R.id.track_title));
			// Tapping row 1 starts that track through the player service, which run() then
			// delivers.
			list.findViewHolderForAdapterPosition(1).itemView.performClick();
			host.run();
			// A further 1000 ms of looper time lets playback move forward, so the time labels show
			// elapsed and total time.
			host.idle(1000);
			System.out.println("Tapped row 1: playing " + text(screen, R.id.track_title) + " " + text(screen, R.id.time_current) + " / "
					+ text(screen, R.id.time_total) + " -> " + snap(screen, "Audio286070"));
			// the other screens, each opened from the launcher in turn
			for (Class<? extends AndromoActivity> type : Arrays.asList(Audio286071.class, Audio286073.class, Audio286074.class, Audio286075.class,
					Audio286077.class)) {
				// The previous screen is destroyed first; open() then replaces host.screen with
				// the new one.
				host.screen.pause().stop().destroy();
				AndromoActivity other = host.open(type);
				RecyclerView rows = (RecyclerView) other.findViewById(R.id.recycler);
				rows.findViewHolderForAdapterPosition(0).itemView.performClick();
				host.run();
				host.idle(1000);
				System.out.println(other.getTitle() + ": " + rows.getAdapter().getItemCount() + " tracks, tapped row 0: playing "
						+ text(other, R.id.track_title) + " -> " + snap(other, type.getSimpleName()));
			}
		} finally {
			host.stop();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String snap(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps the full colour of
		// the rendered screen.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the files land in the build's target
		// folder when run from the project root.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}
