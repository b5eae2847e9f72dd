package net.torriria.fabric.impl.resource.loader;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class ModResourcePackUtil {

	private ModResourcePackUtil() {
	}

	/**
	 * Appends the root paths of every loaded mod, in mod order, to the game's list of resource pack
	 * roots; assets are then looked up under each root's assets/ folder.
	 */
	public static void appendModResourcePacks(List<Path> packs) {
		for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
			packs.addAll(mod.getRootPaths());
		}
	}
}
