/*
 * Exercises the API end to end from a plain main method. Two entity classes are registered and
 * read back by id, identifier and key. A biome listener is registered before the Ornithe init and
 * biome registration run, so it is in place when they run, and every biome identifier is then read
 * back. Last, the btw MixinCanceller is loaded and asked about a fixed list of mixin class names.
 * The lookups expected to fail go through refused, which prints an IllegalArgumentException's
 * message instead of ending the run.
 */
package net.torriria.fabric.example;

import java.util.List;
import java.util.ServiceLoader;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import net.minecraft.unmapped.C_28105876;
import net.minecraft.unmapped.C_42232651;
import net.ornithemc.osl.biomes.impl.BiomeRegistryImpl;
import net.ornithemc.osl.core.api.util.NamespacedIdentifier;
import net.ornithemc.osl.entrypoints.impl.EntrypointsImpl;
import net.ornithemc.osl.registries.api.registry.ResourceKey;
import net.torriria.fabric.api.biome.BiomeEvents;
import net.torriria.fabric.api.biome.BiomeRegistry;
import net.torriria.fabric.api.entity.EntityRegistry;

/**
 * What a mod using the API does: registers two entity classes and, when the game registers its
 * biomes, two biomes; looks each up again; and asks the btw canceller which API mixins it drops.
 */
public final class ApiExample {

	/**
	 * Squirrel and Owl are empty subclasses that serve only as two distinct class values to
	 * register.
	 */
	static class Squirrel extends C_42232651 {
	}

	static class Owl extends C_42232651 {
	}

	public static void main(String[] args) {
		System.out.println("== entities");
		EntityRegistry.register(new NamespacedIdentifier("example", "squirrel"), Squirrel.class);
		// Registers the same way as the line above, but with a full resource key built on
		// EntityRegistry.KEY rather than a bare identifier.
		EntityRegistry.register(ResourceKey.of(EntityRegistry.KEY, new NamespacedIdentifier("example", "owl")), Owl.class);
		for (Class<? extends C_42232651> type : List.of(Squirrel.class, Owl.class)) {
			// Each class's id, identifier and key are turned back into a class, so every printed
			// pair should name the same class.
			int id = EntityRegistry.getId(type);
			NamespacedIdentifier identifier = EntityRegistry.getIdentifier(type);
			ResourceKey<Class<? extends C_42232651>> key = EntityRegistry.getKey(type);
			System.out.printf("%s: id %d -> %s, identifier %s -> %s, key %s -> %s%n", type.getSimpleName(),
					id, EntityRegistry.getEntityType(id).getSimpleName(),
					identifier, EntityRegistry.getEntityType(identifier).getSimpleName(),
					key, EntityRegistry.getEntityType(key).getSimpleName());
		}
		// example:dragon was never registered, so this lookup is the one expected to be refused.
		refused(() -> EntityRegistry.getEntityType(new NamespacedIdentifier("example", "dragon")));

		System.out.println("== biomes");
		// Registered ahead of runInit and registerBiomes below, so the listener exists before
		// either of them runs.
		BiomeEvents.REGISTER_BIOMES.register(() -> {
			System.out.println("REGISTER_BIOMES listener: registering example:tundra and example:marsh");
			BiomeRegistry.register(new NamespacedIdentifier("example", "tundra"), new C_28105876("Tundra"));
			BiomeRegistry.register(ResourceKey.of(BiomeRegistry.KEY, new NamespacedIdentifier("example", "marsh")), new C_28105876("Marsh"));
		});
		// the Ornithe entrypoints run BiomeEventsImpl.init(), which forwards Ornithe's event to the API's
		EntrypointsImpl.runInit();
		BiomeRegistryImpl.registerBiomes();
		for (NamespacedIdentifier identifier : BiomeRegistry.identifierSet()) {
			C_28105876 biome = BiomeRegistry.getBiome(identifier);
			int id = BiomeRegistry.getId(biome);
			ResourceKey<C_28105876> key = BiomeRegistry.getKey(biome);
			// The identifier column prints biome.name for both sides, because biome was itself
			// looked up by that identifier.
			System.out.printf("%s: id %d -> %s, identifier %s -> %s, key %s -> %s%n", biome.name,
					id, BiomeRegistry.getBiome(id).name, identifier, biome.name, key, BiomeRegistry.getBiome(key).name);
		}
		// Id 99 is only expected to lie past the registered biomes.
		refused(() -> BiomeRegistry.getBiome(99));

		System.out.println("== mixins cancelled by the btw canceller (found through its service file)");
		// Takes the first MixinCanceller provider that ServiceLoader finds through
		// META-INF/services. orElseThrow ends main when there is none.
		MixinCanceller canceller = ServiceLoader.load(MixinCanceller.class).findFirst().orElseThrow();
		for (String mixin : List.of(
				"net.torriria.fabric.mixin.entity.event.LivingEntityMixin",
				"net.torriria.fabric.mixin.event.lifecycle.MinecraftServerMixin",
				"net.torriria.fabric.mixin.client.keybinding.ControlsOptionsScreenMixin",
				"net.torriria.fabric.mixin.entity.event.versioned.PlayerManagerMixin",
				"net.torriria.fabric.mixin.event.lifecycle.versioned.ServerChunkProviderMixin",
				"net.torriria.fabric.mixin.resource.loader.client.DefaultResourcePackMixin",
				"net.torriria.fabric.mixin.client.event.lifecycle.MinecraftClientMixin",
				"net.torriria.fabric.mixin.client.rendering.InGameHudMixin",
				"net.torriria.fabric.mixin.entity.EntitiesAccessor",
				"net.torriria.fabric.mixin.biome.BiomeMixin",
				"net.torriria.fabric.btw.mixin.lifecycle_events.MinecraftServerMixin")) {
			// Each name is asked about with an empty list of targets, and the line is prefixed
			// with cancel or apply.
			System.out.println((canceller.shouldCancel(List.of(), mixin) ? "cancel  " : "apply   ") + mixin);
		}
	}

	/**
	 * Catches only IllegalArgumentException; any other exception from the lookup still propagates
	 * out of main.
	 */
	private static void refused(Runnable lookup) {
		try {
			lookup.run();
			System.out.println("not refused?");
		} catch (IllegalArgumentException e) {
			System.out.println("refused: " + e.getMessage());
		}
	}
}
