// Stand-in for Ornithe Standard Libraries' biome extension interface, for building and running here.
package net.ornithemc.osl.biomes.api.biome;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.biomes.impl.BiomeRegistryImpl;
import net.ornithemc.osl.registries.api.registry.Registry;

public interface BiomeExtension {

	Registry<C_28105876> REGISTRY = BiomeRegistryImpl.REGISTRY;
}
