/*
 * Checks that Ornithe's biome registration reaches REGISTER_BIOMES listeners, counted through an
 * AtomicInteger, only after the entrypoint initializer has run.
 */
package net.torriria.fabric.impl.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import net.ornithemc.osl.biomes.impl.BiomeRegistryImpl;
import net.ornithemc.osl.entrypoints.impl.EntrypointsImpl;
import net.torriria.fabric.api.biome.BiomeEvents;

import org.junit.jupiter.api.Test;

class BiomeEventsImplTest {

	@Test
	void ornitheBiomeRegistrationReachesListenersOnceInitRan() {
		AtomicInteger calls = new AtomicInteger();
		BiomeEvents.REGISTER_BIOMES.register(calls::incrementAndGet);

		BiomeRegistryImpl.registerBiomes();
		assertEquals(0, calls.get(), "not forwarded before the initializer ran");

		// the initializer is found under the entrypoint key of this mod's fabric.mod.json
		EntrypointsImpl.runInit();
		BiomeRegistryImpl.registerBiomes();
		// Exactly one call is counted, from the second registerBiomes; the first added nothing.
		assertEquals(1, calls.get());
	}
}
