package com.allavel.client.input;

import com.allavel.client.platform.Game;
import com.allavel.client.platform.VanillaKey;

/**
 * Physical state of a vanilla binding, read through {@link Keys} by the
 * binding's key name.
 */
public final class VanillaKeys {

	private VanillaKeys() {}

	/**
	 * The key name is looked up on every call, so a rebinding is followed; mouse bindings use the
	 * event-tracked state.
	 */
	public static boolean physicallyDown(Game game, VanillaKey key) {
		return Keys.isDown(game.keyName(key));
	}
}
