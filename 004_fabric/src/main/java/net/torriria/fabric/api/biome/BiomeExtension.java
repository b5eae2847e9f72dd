/*
 * Deprecated alias of the OSL biome extension interface, re-exposing its registry under the old
 * BIOME_REGISTRY name along with a fixed constant.
 */
package net.torriria.fabric.api.biome;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.registries.api.registry.Registry;

@Deprecated
public interface BiomeExtension extends net.ornithemc.osl.biomes.api.biome.BiomeExtension {

	@Deprecated
	Registry<C_28105876> BIOME_REGISTRY = net.ornithemc.osl.biomes.api.biome.BiomeExtension.REGISTRY;

	@Deprecated
	int REGISTRY_AUTO_ASSIGN_ID = -172;

}
