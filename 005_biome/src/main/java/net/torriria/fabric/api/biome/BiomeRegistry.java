/*
 * A static facade that forwards every call unchanged to the OSL biomes BiomeRegistry API, and
 * re-exports the registry key constant and the registry held by BiomeRegistryImpl. It keeps no
 * state of its own.
 */
package net.torriria.fabric.api.biome;

import java.util.Set;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.biomes.impl.BiomeRegistryImpl;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.Registry;
import net.ornithemc.osl.registries.api.registry.RegistryKeys;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

@Deprecated
public final class BiomeRegistry {

	public static final ResourceKey<Registry<C_28105876>> KEY = RegistryKeys.BIOME;
	/**
	 * Holds the same reference as BiomeRegistryImpl.REGISTRY, read once when this class is
	 * initialised.
	 */
	public static final Registry<C_28105876> REGISTRY = BiomeRegistryImpl.REGISTRY;

	public static int getId(C_28105876 biome) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getId(biome);
	}

	public static NamespacedIdentifier getIdentifier(C_28105876 biome) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getIdentifier(biome);
	}

	public static ResourceKey<C_28105876> getKey(C_28105876 biome) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getKey(biome);
	}

	/**
	 * The three getBiome overloads differ only in lookup form (numeric id, identifier, resource
	 * key). Each passes its argument straight through, so behaviour on an unknown id comes from
	 * the OSL call.
	 */
	public static C_28105876 getBiome(int id) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getBiome(id);
	}

	public static C_28105876 getBiome(NamespacedIdentifier identifier) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getBiome(identifier);
	}

	public static C_28105876 getBiome(ResourceKey<C_28105876> key) {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.getBiome(key);
	}

	public static Set<NamespacedIdentifier> identifierSet() {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.identifierSet();
	}

	public static Set<ResourceKey<C_28105876>> keySet() {
		return net.ornithemc.osl.biomes.api.BiomeRegistry.keySet();
	}

	/**
	 * The result is cast back to T, so a caller registering a subclass instance gets that subclass
	 * type back without a cast of its own.
	 */
	public static <T extends C_28105876> T register(NamespacedIdentifier identifier, T biome) {
		return (T) net.ornithemc.osl.biomes.api.BiomeRegistry.register(identifier, biome);
	}

	/**
	 * Same as the identifier form, but keyed by ResourceKey.
	 */
	public static <T extends C_28105876> T register(ResourceKey<C_28105876> key, T biome) {
		return (T) net.ornithemc.osl.biomes.api.BiomeRegistry.register(key, biome);
	}
}
