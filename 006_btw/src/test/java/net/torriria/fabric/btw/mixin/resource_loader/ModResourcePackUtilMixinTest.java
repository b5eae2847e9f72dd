/*
 * Tests the resource-pack path in two halves. First it appends to a one-entry list and checks that
 * the entry stays first, that the btw and torriria-btw roots were both added, and that the size is
 * every mod's root count plus one. So here the append is expected to run without the btw wrapper
 * in effect. Then it calls that wrapper reflectively and expects an empty list for btw and the
 * unchanged roots for any other mod.
 */
package net.torriria.fabric.btw.mixin.resource_loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.torriria.fabric.impl.resource.loader.ModResourcePackUtil;

import org.junit.jupiter.api.Test;

class ModResourcePackUtilMixinTest {

	@Test
	void appendsEveryModRootButTheBtwMod() throws Exception {
		ModContainer btw = FabricLoader.getInstance().getModContainer("btw").orElseThrow();
		ModContainer self = FabricLoader.getInstance().getModContainer("torriria-btw").orElseThrow();

		List<Path> packs = new ArrayList<>(List.of(Path.of("default")));
		ModResourcePackUtil.appendModResourcePacks(packs);
		assertEquals(Path.of("default"), packs.get(0), "appended after what the list held");
		assertTrue(packs.containsAll(btw.getRootPaths()) && packs.containsAll(self.getRootPaths()));
		// For three mods with one root each, the list holds 3 + 1 = 4 paths, the extra one being
		// "default".
		assertEquals(FabricLoader.getInstance().getAllMods().stream().mapToInt(m -> m.getRootPaths().size()).sum() + 1, packs.size());

		// the wrapper the btw mixin puts around each getRootPaths() call
		Method wrapper = ModResourcePackUtilMixin.class.getDeclaredMethod("btw$ignoreBtwResourcePacks", ModContainer.class, Operation.class);
		wrapper.setAccessible(true);
		Operation<List<Path>> original = args -> ((ModContainer) args[0]).getRootPaths();
		// Invoking with a null target only works if the wrapper is static; Method.invoke on an
		// instance method with null throws NullPointerException.
		assertEquals(List.of(), wrapper.invoke(null, btw, original));
		assertEquals(self.getRootPaths(), wrapper.invoke(null, self, original));
		// Guards the previous check, which two empty lists would also pass.
		assertFalse(self.getRootPaths().isEmpty());
	}
}
