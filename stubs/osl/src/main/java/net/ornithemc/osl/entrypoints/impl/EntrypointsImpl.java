// Stand-in for Ornithe Standard Libraries' entrypoint runner, for building and running here.
package net.ornithemc.osl.entrypoints.impl;

import net.fabricmc.loader.api.FabricLoader;
import net.ornithemc.osl.entrypoints.api.ModInitializer;

public final class EntrypointsImpl {

	private EntrypointsImpl() {
	}

	/**
	 * Creates every mod's "init" entrypoint and runs it, in mod order.
	 */
	public static void runInit() {
		for (ModInitializer initializer : FabricLoader.getInstance().getEntrypoints("init", ModInitializer.class)) {
			initializer.init();
		}
	}
}
