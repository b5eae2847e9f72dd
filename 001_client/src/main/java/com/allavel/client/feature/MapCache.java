/*
 * Caches shaded 16x16 map colours and heights per chunk around the player, for the surface or for
 * a given cave layer. Each tick samples at most three new chunks in rings spreading outward,
 * re-samples the player's chunk every tenth tick, refreshes one cached chunk in turn and evicts
 * chunks well outside the radius. generation rises on every change so readers such as CaveLayer
 * can tell when to redraw, and color memoises its last chunk lookup against it.
 */
package com.allavel.client.feature;

import com.allavel.client.core.map.MapMath;
import com.allavel.client.platform.Game;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MapCache {
    private static final int NEW_PER_TICK = 3;
    private static final int REFRESH_PER_TICK = 1;

    private static final class Chunk {
        final int[] argb = new int[256];
        final int[] height = new int[256];
    }

    private final Map<Long, Chunk> chunks = new HashMap<>();
    /**
     * Scratch buffers the game fills on each sample; heights are copied into the new Chunk and
     * colours are shaded into it.
     */
    private final int[] rawColors = new int[256];
    private final int[] rawHeights = new int[256];
    private String dimensionKey;
    /**
     * Integer.MIN_VALUE, the same value as SURFACE, selects surface sampling; any other value is a
     * cave layer.
     */
    private int layer = Integer.MIN_VALUE;
    private int refreshCursor;
    private int ticks;
    private int generation;
    private int lastCx, lastCz;
    private int lastGeneration = -1;
    private Chunk lastChunk;

    public static final int SURFACE = Integer.MIN_VALUE;

    /**
     * cx fills the high 32 bits and cz the low 32; the mask stops a negative cz from
     * sign-extending over cx. The eviction loop reverses this with a shift and an int cast.
     */
    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xffffffffL); }

    public void clear() {
        chunks.clear();
        generation++;
    }

    public void tick(Game game, int radiusChunks) {
        tick(game, radiusChunks, Integer.MIN_VALUE);
    }

    public void tick(Game game, int radiusChunks, int layer) {
        String dim = game.worldKey() + "|" + game.dimension();
        // A new world, dimension or layer drops every cached chunk.
        if (!dim.equals(dimensionKey) || layer != this.layer) {
            dimensionKey = dim;
            this.layer = layer;
            chunks.clear();
            generation++;
        }

        int pcx = (int) Math.floor(game.playerX()) >> 4;
        int pcz = (int) Math.floor(game.playerZ()) >> 4;

        int added = 0;
        // r is the ring's Chebyshev distance and inner cells are skipped. Only successful samples
        // count toward the limit, so unloaded chunks do not use it up.
        for (int r = 0; r <= radiusChunks && added < NEW_PER_TICK; r++) {
            for (int dx = -r; dx <= r && added < NEW_PER_TICK; dx++) {
                for (int dz = -r; dz <= r && added < NEW_PER_TICK; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    if (!chunks.containsKey(key(pcx + dx, pcz + dz))
                            && sample(game, pcx + dx, pcz + dz)) {
                        added++;
                    }
                }
            }
        }

        if (++ticks % 10 == 0) sample(game, pcx, pcz);

        int side = radiusChunks * 2 + 1;
        // The cursor walks the square row by row relative to the current player chunk; with radius
        // 8 that is 17 * 17 = 289 cells, so each cell is revisited every 289 ticks. Only chunks
        // already cached are re-sampled.
        for (int i = 0; i < REFRESH_PER_TICK; i++) {
            refreshCursor = (refreshCursor + 1) % (side * side);
            int dx = refreshCursor % side - radiusChunks;
            int dz = refreshCursor / side - radiusChunks;
            if (chunks.containsKey(key(pcx + dx, pcz + dz))) sample(game, pcx + dx, pcz + dz);
        }

        // Four chunks of margin keep recently left chunks around.
        int keep = radiusChunks + 4;
        Iterator<Long> it = chunks.keySet().iterator();
        while (it.hasNext()) {
            long k = it.next();
            int cx = (int) (k >> 32), cz = (int) k;
            if (Math.abs(cx - pcx) > keep || Math.abs(cz - pcz) > keep) {
                it.remove();
                generation++;
            }
        }
    }

    /**
     * Returns false and leaves any older entry in place when the game has no loaded data. Shading
     * gets the northern neighbour's last row, indices 240..255, when that chunk is cached.
     * generation rises even if the data did not change.
     */
    private boolean sample(Game game, int cx, int cz) {
        boolean loaded = layer == Integer.MIN_VALUE
                ? game.sampleChunk(cx, cz, rawColors, rawHeights)
                : game.sampleCaveChunk(cx, cz, layer, rawColors, rawHeights);
        if (!loaded) return false;
        Chunk c = new Chunk();
        Chunk north = chunks.get(key(cx, cz - 1));
        System.arraycopy(rawHeights, 0, c.height, 0, 256);
        int[] northRow = null;
        if (north != null) {
            northRow = new int[16];
            System.arraycopy(north.height, 240, northRow, 0, 16);
        }
        MapMath.shadeChunk(rawColors, rawHeights, northRow, c.argb);
        chunks.put(key(cx, cz), c);
        generation++;
        return true;
    }

    /**
     * Returns 0 for an uncached chunk; the memo is used only while generation is unchanged, since
     * any change may replace chunk objects.
     */
    public int color(int x, int z) {
        int cx = x >> 4, cz = z >> 4;
        Chunk c;
        if (lastChunk != null && cx == lastCx && cz == lastCz
                && lastGeneration == generation) {
            c = lastChunk;
        } else {
            c = chunks.get(key(cx, cz));
            lastCx = cx; lastCz = cz; lastChunk = c;
            lastGeneration = generation;
        }
        return c == null ? 0 : c.argb[(z & 15) * 16 + (x & 15)];
    }

    public boolean has(int x, int z) {
        return chunks.containsKey(key(x >> 4, z >> 4));
    }

    public int generation() { return generation; }

    public int size() { return chunks.size(); }
}
