package net.torriria.fabric.impl.biome;

import net.torriria.fabric.api.biome.BiomeEvents;
import net.ornithemc.osl.entrypoints.api.ModInitializer;

/**
 * Until init runs, OSL biome registration does not reach legacy listeners.
 */
public class BiomeEventsImpl implements ModInitializer {

	@Override
	public void init() {
		// Forward OSL's biome registration event to the legacy API event
		net.ornithemc.osl.biomes.api.BiomeEvents.REGISTER_BIOMES.register(() -> BiomeEvents.REGISTER_BIOMES.invoker().run());
	}
}
