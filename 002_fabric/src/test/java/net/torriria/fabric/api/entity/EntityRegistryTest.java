/*
 * Registers two entity classes, one by a plain identifier and one by a ResourceKey. It then checks
 * that the numeric id, the identifier and the key each lead back to the same class. It also checks
 * which lookups and registrations the registry rejects, and which exception each one throws.
 */
package net.torriria.fabric.api.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.unmapped.C_42232651;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.registries.api.registry.ResourceKey;

import org.junit.jupiter.api.Test;

class EntityRegistryTest {

	static class Squirrel extends C_42232651 {
	}

	static class Owl extends C_42232651 {
	}

	@Test
	void registersEntityClassesAndFindsThemByIdIdentifierAndKey() {
		NamespacedIdentifier squirrelId = new NamespacedIdentifier("test", "squirrel");
		ResourceKey<Class<? extends C_42232651>> owlKey = ResourceKey.of(EntityRegistry.KEY, new NamespacedIdentifier("test", "owl"));
		// register returns the class it was given.
		assertSame(Squirrel.class, EntityRegistry.register(squirrelId, Squirrel.class));
		assertSame(Owl.class, EntityRegistry.register(owlKey, Owl.class));

		// The registry is static and outlives a single test, so the ids are compared with each
		// other rather than with fixed numbers. Owl gets the id right after Squirrel's.
		assertEquals(EntityRegistry.getId(Squirrel.class) + 1, EntityRegistry.getId(Owl.class));
		for (Class<? extends C_42232651> type : List.of(Squirrel.class, Owl.class)) {
			assertSame(type, EntityRegistry.getEntityType(EntityRegistry.getId(type)));
			assertSame(type, EntityRegistry.getEntityType(EntityRegistry.getKey(type)));
			assertSame(type, EntityRegistry.getEntityType(EntityRegistry.getIdentifier(type)));
		}
		assertEquals(squirrelId, EntityRegistry.getIdentifier(Squirrel.class));
		assertEquals(owlKey, EntityRegistry.getKey(Owl.class));
		assertTrue(EntityRegistry.keySet().contains(owlKey));

		// refused: unknown lookups, a taken identifier, a class registered twice, a key of another registry
		assertThrows(IllegalArgumentException.class, () -> EntityRegistry.getEntityType(new NamespacedIdentifier("test", "dragon")));
		// 9999 is used as an id that no class holds.
		assertThrows(IllegalArgumentException.class, () -> EntityRegistry.getEntityType(9999));
		// The base class itself was never registered.
		assertThrows(IllegalArgumentException.class, () -> EntityRegistry.getId(C_42232651.class));
		// The squirrel identifier is already taken, which gives an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> EntityRegistry.register(squirrelId, Owl.class));
		// Owl is already registered under test:owl, so a second identifier for it is refused.
		assertThrows(IllegalStateException.class, () -> EntityRegistry.register(new NamespacedIdentifier("test", "owl2"), Owl.class));
		// This key belongs to the minecraft:biome registry, not to EntityRegistry.KEY, so it is
		// rejected with an IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> EntityRegistry.register(new ResourceKey<>(new NamespacedIdentifier("minecraft", "biome"), squirrelId), C_42232651.class));
	}
}
