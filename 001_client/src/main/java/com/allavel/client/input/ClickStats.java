/*
 * Counts clicks per mouse button in two static counters, stamping each press and each read with
 * the same millisecond clock.
 */
package com.allavel.client.input;

import com.allavel.client.core.input.ClickCounter;

/** Per-button click counters for the left and right mouse buttons. */
public final class ClickStats {

	private static final ClickCounter LEFT = new ClickCounter();
	private static final ClickCounter RIGHT = new ClickCounter();

	private ClickStats() {}

	private static long now() {
		// Derived from nanoTime, so it only moves forward; its origin is arbitrary.
		return System.nanoTime() / 1_000_000L;
	}

	public static void press(int button) {
		// Button 0 is left and 1 is right; any other button is ignored.
		if (button == 0) LEFT.click(now());
		else if (button == 1) RIGHT.click(now());
	}

	public static int left() {
		return LEFT.count(now());
	}

	public static int right() {
		return RIGHT.count(now());
	}
}
