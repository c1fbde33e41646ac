/*
 * Repeats a callback on the main thread at a fixed half-second period by reposting one shared
 * Runnable, and start clears any pending post first, so calling start twice never runs two loops
 * at once.
 */
package com.lorririx.goodapp;

import android.os.Handler;
import android.os.Looper;

// Runs the tick on the main thread every half second from start until stop
public class Blinker {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public final void run() {
			tick.run();
			handler.postDelayed(this, 500);
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
