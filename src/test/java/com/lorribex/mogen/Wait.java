/*
 * Polls a condition while alternately advancing the paused main looper and sleeping for real, so
 * that both posted UI work and background threads make progress.
 */
package com.lorribex.mogen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the app's background threads work: runs the main looper until a condition holds. */
public final class Wait {

	/** Idles the main looper in 50 ms steps (real and Android time) until done holds; fails after 20 s. */
	public static void until(BooleanSupplier done) {
		// 400 steps of 50 ms give the 20 s limit. The looper idles before each check so posted
		// results are applied first. An interrupt becomes an AssertionError.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}
}
