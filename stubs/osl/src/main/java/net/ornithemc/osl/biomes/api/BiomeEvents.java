// Stand-in for Ornithe Standard Libraries' biome events, for building and running here.
package net.ornithemc.osl.biomes.api;

import net.ornithemc.osl.core.api.events.Event;

public final class BiomeEvents {

	/**
	 * Fired by BiomeRegistryImpl.registerBiomes(), when the game registers its biomes.
	 */
	public static final Event<Runnable> REGISTER_BIOMES = Event.runnable();

	private BiomeEvents() {
	}
}
