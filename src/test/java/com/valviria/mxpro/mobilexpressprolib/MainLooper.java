package com.valviria.mxpro.mobilexpressprolib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for work on real threads (loaders, tasks, the splash's delay) whose results arrive on the main looper. */
final class MainLooper {

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		idle();
	}

	/** Runs what is due on the main looper now. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
