/*
 * Counts up from 1 atomically, so concurrent callers get distinct values: 1, 2, 3 and so on.
 */
package com.lorririx.goodapp;

import java.util.concurrent.atomic.AtomicInteger;

// Request codes that differ for every PendingIntent of the app
public final class IdGenerator {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
