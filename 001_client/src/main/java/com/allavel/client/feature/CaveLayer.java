/*
 * Keeps a square texture of cave-layer map colours centred on the player's chunk. tick feeds the
 * MapCache with a layer taken from the player's height via MapMath.caveTop, and texture recomposes
 * the pixel buffer from that cache and uploads it. originX and originZ give the world block shown
 * at pixel 0,0, and release frees the texture and empties the cache.
 */
package com.allavel.client.feature;

import com.allavel.client.core.map.MapMath;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.MapTextures;

public final class CaveLayer {
    public static final int RADIUS = 8;

    /**
     * One pixel per block across 17 chunks: (8 * 2 + 1) * 16 = 272.
     */
    public static final int SIZE = (RADIUS * 2 + 1) * 16;

    private final MapCache cache = new MapCache();
    private Object texture;
    private int[] pixels;

    private int originX;
    private int originZ;
    /**
     * -1 forces a compose on the first call and after release.
     */
    private int composedGeneration = -1;
    private long composedAt;

    /**
     * Cache changes without movement are recomposed at most every 500 ms; a new origin recomposes
     * at once.
     */
    private static final long COMPOSE_MS = 500;

    // Colour for sampled pixels that have no cave colour
    private static final int ROCK = 0xFF141414;

    public void tick(Game game) {
        cache.tick(game, RADIUS, MapMath.caveTop((int) Math.floor(game.playerY())));
    }

    public Object texture(MapTextures textures, Game game) {
        if (texture == null) {
            texture = textures.create(SIZE);
            pixels = new int[SIZE * SIZE];
        }
        // Minus binds before the shift, so this is (player chunk - RADIUS) * 16. Example: x 100.5
        // gives chunk 6, then (6 - 8) << 4 = -32.
        int ox = ((int) Math.floor(game.playerX()) >> 4) - RADIUS << 4;
        int oz = ((int) Math.floor(game.playerZ()) >> 4) - RADIUS << 4;
        long now = System.currentTimeMillis();
        boolean moved = ox != originX || oz != originZ || composedGeneration < 0;
        if (moved || (cache.generation() != composedGeneration
                && now - composedAt >= COMPOSE_MS)) {
            originX = ox;
            originZ = oz;
            for (int z = 0; z < SIZE; z++) {
                for (int x = 0; x < SIZE; x++) {
                    int argb = cache.color(ox + x, oz + z);
                    // Cached colour first, ROCK for cached blocks without one, and transparent 0
                    // where the chunk is not cached.
                    pixels[z * SIZE + x] = argb != 0 ? argb
                            : cache.has(ox + x, oz + z) ? ROCK : 0;
                }
            }
            textures.upload(texture, pixels);
            composedGeneration = cache.generation();
            composedAt = now;
        }
        return texture;
    }

    public int originX() { return originX; }

    public int originZ() { return originZ; }

    public void release(MapTextures textures) {
        if (texture != null && textures != null) textures.release(texture);
        texture = null;
        pixels = null;
        composedGeneration = -1;
        cache.clear();
    }
}
