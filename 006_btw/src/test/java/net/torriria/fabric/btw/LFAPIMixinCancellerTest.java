/*
 * Checks that MixinSquared finds exactly one canceller through both of its lookup paths. It also
 * checks that the canceller drops named API mixins, and keeps this module's replacement and the
 * API's client mixins.
 */
package net.torriria.fabric.btw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ServiceLoader;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class LFAPIMixinCancellerTest {

	@Test
	void cancelsExactlyTheReplacedApiMixins() {
		// found the two ways MixinSquared looks: the service file and the mod's entrypoint
		MixinCanceller canceller = ServiceLoader.load(MixinCanceller.class).findFirst().orElseThrow();
		assertInstanceOf(LFAPIMixinCanceller.class, canceller);
		// The "mixinsquared" entrypoint lists exactly this one class.
		assertEquals(List.of(LFAPIMixinCanceller.class), FabricLoader.getInstance().getEntrypoints("mixinsquared", MixinCanceller.class).stream().map(Object::getClass).toList());

		List<String> targets = List.of("net.minecraft.server.MinecraftServer");
		assertTrue(canceller.shouldCancel(targets, "net.torriria.fabric.mixin.event.lifecycle.MinecraftServerMixin"));
		// Empty targets still lead to cancellation, so the mixin's class name settles the result.
		assertTrue(canceller.shouldCancel(List.of(), "net.torriria.fabric.mixin.resource.loader.client.DefaultResourcePackMixin"));
		// this module's replacement and the API's client mixins stay
		assertFalse(canceller.shouldCancel(targets, "net.torriria.fabric.btw.mixin.lifecycle_events.MinecraftServerMixin"));
		assertFalse(canceller.shouldCancel(List.of("net.minecraft.class_1600"), "net.torriria.fabric.mixin.client.event.lifecycle.MinecraftClientMixin"));
	}
}
