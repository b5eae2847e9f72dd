// Stand-in for Ornithe Standard Libraries' biome registry holder, for building and running here.
package net.ornithemc.osl.biomes.impl;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.biomes.api.BiomeEvents;
import net.ornithemc.osl.registries.api.registry.Registry;
import net.ornithemc.osl.registries.api.registry.RegistryKeys;

public final class BiomeRegistryImpl {

	public static final Registry<C_28105876> REGISTRY = new Registry<>(RegistryKeys.BIOME);

	private BiomeRegistryImpl() {
	}

	/**
	 * The game's biome registration step: lets every REGISTER_BIOMES listener add its biomes.
	 */
	public static void registerBiomes() {
		BiomeEvents.REGISTER_BIOMES.invoker().run();
	}
}
