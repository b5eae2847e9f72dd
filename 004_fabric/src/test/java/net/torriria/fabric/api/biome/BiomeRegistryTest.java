/*
 * Registers two biomes, one by identifier and one by ResourceKey. It checks that the id, the
 * identifier and the key each return the same instance, and that OSL's own biome registry sees the
 * entry too. It then checks the errors for unknown lookups and for duplicates.
 */
package net.torriria.fabric.api.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.unmapped.C_28105876;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

import org.junit.jupiter.api.Test;

class BiomeRegistryTest {

	@Test
	void registersBiomesAndFindsThemByIdIdentifierAndKey() {
		NamespacedIdentifier tundraId = new NamespacedIdentifier("test", "tundra");
		ResourceKey<C_28105876> marshKey = ResourceKey.of(BiomeRegistry.KEY, new NamespacedIdentifier("test", "marsh"));
		// register returns the very instance passed to it.
		C_28105876 tundra = BiomeRegistry.register(tundraId, new C_28105876("Tundra"));
		C_28105876 marsh = BiomeRegistry.register(marshKey, new C_28105876("Marsh"));

		for (C_28105876 biome : new C_28105876[] { tundra, marsh }) {
			assertSame(biome, BiomeRegistry.getBiome(BiomeRegistry.getId(biome)));
			assertSame(biome, BiomeRegistry.getBiome(BiomeRegistry.getIdentifier(biome)));
			assertSame(biome, BiomeRegistry.getBiome(BiomeRegistry.getKey(biome)));
		}
		assertEquals(tundraId, BiomeRegistry.getIdentifier(tundra));
		assertEquals(marshKey, BiomeRegistry.getKey(marsh));
		assertTrue(BiomeRegistry.identifierSet().contains(tundraId));
		// The wrapper's REGISTRY and OSL's BiomeRegistry give the same object for this identifier.
		assertSame(net.ornithemc.osl.biomes.api.BiomeRegistry.getBiome(tundraId), BiomeRegistry.REGISTRY.get(tundraId));

		assertThrows(IllegalArgumentException.class, () -> BiomeRegistry.getBiome(new NamespacedIdentifier("test", "desert")));
		// An instance that was never registered has no id.
		assertThrows(IllegalArgumentException.class, () -> BiomeRegistry.getId(new C_28105876("Unregistered")));
		// The identifier is already in use, so a different biome cannot take it.
		assertThrows(IllegalStateException.class, () -> BiomeRegistry.register(tundraId, new C_28105876("Tundra again")));
		// The same instance cannot be registered again under a second identifier.
		assertThrows(IllegalStateException.class, () -> BiomeRegistry.register(new NamespacedIdentifier("test", "tundra2"), tundra));
	}
}
