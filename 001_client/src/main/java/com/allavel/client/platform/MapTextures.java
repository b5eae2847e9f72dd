package com.allavel.client.platform;

public interface MapTextures {
	/** Creates a texture of the given size and returns its handle. */
	Object create(int size);

	void upload(Object handle, int[] argbPixels);

	/**
	 * Takes a handle returned by create.
	 */
	void release(Object handle);
}
