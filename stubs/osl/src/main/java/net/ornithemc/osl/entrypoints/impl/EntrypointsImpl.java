// Stand-in for Ornithe Standard Libraries' entrypoint runner, for building and running here.
package net.ornithemc.osl.entrypoints.impl;

import net.fabricmc.loader.api.FabricLoader;
import net.ornithemc.osl.entrypoints.api.ModInitializer;

public final class EntrypointsImpl {

	/**
	 * The fabric.mod.json entrypoint key whose classes are ModInitializers.
	 */
	public static final String INIT_KEY = "init";

	private EntrypointsImpl() {
	}

	/**
	 * Creates every mod's "init" entrypoint and runs it, in mod order.
	 */
	public static void runInit() {
		for (ModInitializer initializer : FabricLoader.getInstance().getEntrypoints(INIT_KEY, ModInitializer.class)) {
			initializer.init();
		}
	}
}
