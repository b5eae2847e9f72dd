package com.allavel.client.input;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.KeySetting;

/**
 * Detects a single in-game press of a {@link KeySetting} by comparing the
 * in-game press counter kept in {@link Keys}.
 * Blocked while a Minecraft GUI is open.
 */
public final class KeyTrigger {

	private final KeySetting key;
	/** name + that key's counter are reset together whenever the bound name changes. */
	private String trackedName;
	private int seen;

	public KeyTrigger(KeySetting key) {
		this.key = key;
	}

	/** True once per press while bound and no GUI is open. */
	public boolean pressed() {
		String name = key.name();
		int current = Keys.inGamePressCount(name);
		// A new binding takes the current count as its baseline, so presses made under the old
		// name never fire.
		if (!name.equals(trackedName)) {
			trackedName = name;
			seen = current;
			return false;
		}
		boolean result = current != seen
			&& key.isBound()
			&& AllavelClient.platform().currentScreen() == null;
		// The baseline advances even when the result is false, so a press seen while unbound or
		// under a screen is dropped, not fired later.
		seen = current;
		return result;
	}
}
