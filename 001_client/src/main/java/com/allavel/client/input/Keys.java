package com.allavel.client.input;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.ui.T;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Down/label lookup by the shared key-name vocabulary. For mouse-button
 * names it tracks the state reported through {@link #event} instead of
 * reading the live source.
 */
public final class Keys {

	public static final String LEFT_SHIFT = "key.keyboard.left.shift";
	public static final String RIGHT_SHIFT = "key.keyboard.right.shift";

	/**
	 * Mouse-button state comes only from reported events; keyboard state is read live in isDown.
	 */
	private static final Set<String> MOUSE_DOWN = ConcurrentHashMap.newKeySet();
	/**
	 * Counters only grow; readers compare a later count with an earlier one rather than relying on
	 * absolute values.
	 */
	private static final Map<String, Integer> IN_GAME_PRESSES = new java.util.concurrent.ConcurrentHashMap<>();
	private static final Map<String, Integer> PRESSES = new java.util.concurrent.ConcurrentHashMap<>();

	private Keys() {}

	/**
	 * Record an input event. Every press bumps a per-key counter (GUI
	 * included); releases only clear mouse state. Only in-game presses bump
	 * {@link #IN_GAME_PRESSES}, which is what {@link KeyTrigger} reads.
	 */
	public static void event(String name, boolean pressed, boolean inGame) {
		// Mouse names track both press and release; keyboard names get no down state here.
		if (KeySetting.isMouse(name)) {
			if (pressed) MOUSE_DOWN.add(name);
			else MOUSE_DOWN.remove(name);
		}
		// merge starts an absent name at 1 and adds 1 otherwise.
		if (pressed && inGame) IN_GAME_PRESSES.merge(name, 1, Integer::sum);
		if (pressed) PRESSES.merge(name, 1, Integer::sum);
	}

	public static int inGamePressCount(String name) {
		return IN_GAME_PRESSES.getOrDefault(name, 0);
	}

	/** Raw press count, including GUI. */
	public static int pressCount(String name) {
		return PRESSES.getOrDefault(name, 0);
	}

	/** Whether a key is held, through the key-toggle module once the client is ready. */
	public static boolean held(String name) {
		// Until the client reports ready, the physical state is used instead of the key-toggle
		// module.
		return AllavelClient.isReady() ? AllavelClient.modules().keyToggles.held(name) : isDown(name);
	}

	/** Whether the key is currently physically down. */
	public static boolean isDown(String name) {
		// Null and the unknown-key name mean unbound, which is never down.
		if (name == null || "key.keyboard.unknown".equals(name)) return false;
		if (KeySetting.isMouse(name)) return MOUSE_DOWN.contains(name);
		try {
			return AllavelClient.platform().isKeyboardKeyDown(name);
		} catch (RuntimeException unknownHere) {
			return false; // a name the platform can't map simply isn't down
		}
	}

	/** Either shift key down. */
	public static boolean isShiftDown() {
		return isDown(LEFT_SHIFT) || isDown(RIGHT_SHIFT);
	}

	/** Human-readable label for a name, or the localized {@code enzonicclient.ui.key_none} for an unbound/unknown key. */
	public static String displayName(String name) {
		// Unbound names get the localized none label instead of reaching the platform.
		if (name == null || "key.keyboard.unknown".equals(name)) return T.tr("enzonicclient.ui.key_none");
		try {
			return AllavelClient.platform().keyDisplayName(name);
		} catch (RuntimeException unknownHere) {
			// A name the platform cannot label is shown as the raw name.
			return name;
		}
	}
}
