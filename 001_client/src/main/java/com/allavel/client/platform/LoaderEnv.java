package com.allavel.client.platform;

import java.nio.file.Path;

/**
 * The loader-specific things Allavel needs: the loader's name, where the config lives, and mod
 * versions and presence. Installed by the loader entrypoint.
 */
public abstract class LoaderEnv {
	private static LoaderEnv current;

	/** The loader's name. */
	public abstract String name();

	public abstract Path configDir();

	public abstract String modVersion(String modId);

	public abstract boolean isModLoaded(String modId);

	/**
	 * Replaces any env installed before.
	 */
	public static void install(LoaderEnv env) { current = env; }

	public static LoaderEnv get() {
		// Any call made before install fails here.
		if (current == null) throw new IllegalStateException("LoaderEnv not installed: the loader entrypoint must call LoaderEnv.install first");
		return current;
	}
}
