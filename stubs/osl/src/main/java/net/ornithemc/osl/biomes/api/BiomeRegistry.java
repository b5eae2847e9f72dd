// Stand-in for Ornithe Standard Libraries' biome registry API, for building and running here.
package net.ornithemc.osl.biomes.api;

import java.util.Set;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.biomes.impl.BiomeRegistryImpl;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.RegistryKeys;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

/**
 * Static access to BiomeRegistryImpl.REGISTRY; refusals are the registry's.
 */
public final class BiomeRegistry {

	private BiomeRegistry() {
	}

	public static int getId(C_28105876 biome) {
		return BiomeRegistryImpl.REGISTRY.getId(biome);
	}

	public static NamespacedIdentifier getIdentifier(C_28105876 biome) {
		return BiomeRegistryImpl.REGISTRY.getIdentifier(biome);
	}

	public static ResourceKey<C_28105876> getKey(C_28105876 biome) {
		return BiomeRegistryImpl.REGISTRY.getKey(biome);
	}

	public static C_28105876 getBiome(int id) {
		return BiomeRegistryImpl.REGISTRY.get(id);
	}

	public static C_28105876 getBiome(NamespacedIdentifier identifier) {
		return BiomeRegistryImpl.REGISTRY.get(identifier);
	}

	public static C_28105876 getBiome(ResourceKey<C_28105876> key) {
		return BiomeRegistryImpl.REGISTRY.get(key);
	}

	public static Set<NamespacedIdentifier> identifierSet() {
		return BiomeRegistryImpl.REGISTRY.identifierSet();
	}

	public static Set<ResourceKey<C_28105876>> keySet() {
		return BiomeRegistryImpl.REGISTRY.keySet();
	}

	public static C_28105876 register(NamespacedIdentifier identifier, C_28105876 biome) {
		return register(ResourceKey.of(RegistryKeys.BIOME, identifier), biome);
	}

	public static C_28105876 register(ResourceKey<C_28105876> key, C_28105876 biome) {
		return BiomeRegistryImpl.REGISTRY.register(key, biome);
	}
}
