// Stand-in for the game's world (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Holds the chunks and entities a caller puts in; chunks it lacks read as empty placeholders. */
public class class_1150 implements class_1158 {
    private static final class_2232 AIR = () -> class_1752.AIR;

    public List<class_864> field_4541 = new ArrayList<>();
    public class_1208 field_4558 = new class_1208(0);
    /** Loaded chunks by {@link #key}. */
    public final Map<Long, class_1196> chunks = new HashMap<>();
    /** The biome of columns whose chunk has none set. */
    public class_1170 defaultBiome;
    /** Set once the client told the server it is leaving. */
    public boolean quit;

    /** Tells the server the client is leaving (recorded here). */
    public void method_3577() {
        quit = true;
    }

    public static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    /** Adds a chunk (replacing one at the same place) and returns it. */
    public class_1196 putChunk(class_1196 chunk) {
        chunks.put(key(chunk.x, chunk.z), chunk);
        return chunk;
    }

    /** The loaded chunk, or an empty placeholder. */
    public class_1196 method_3688(int chunkX, int chunkZ) {
        class_1196 chunk = chunks.get(key(chunkX, chunkZ));
        if (chunk == null) {
            chunk = new class_1196(this, chunkX, chunkZ);
            chunk.empty = true;
        }
        return chunk;
    }

    @Override
    public class_2232 method_8580(class_2552 pos) {
        class_1196 chunk = chunks.get(key(pos.x >> 4, pos.z >> 4));
        class_2232 state = chunk == null ? null : chunk.getBlockState(pos.x, pos.y, pos.z);
        return state == null ? AIR : state;
    }

    /** Stored light; below the world reads as y 0, above it and in missing chunks the type's default. */
    public int method_8529(class_1161 type, class_2552 pos) {
        int y = Math.max(0, pos.y);
        class_1196 chunk = chunks.get(key(pos.x >> 4, pos.z >> 4));
        if (y > 255 || chunk == null) return type.defaultValue;
        return chunk.getLight(type, pos.x, y, pos.z);
    }

    public class_1170 method_8577(class_2552 pos) {
        class_1196 chunk = chunks.get(key(pos.x >> 4, pos.z >> 4));
        class_1170 biome = chunk == null ? null : chunk.biomes[(pos.z & 15) << 4 | (pos.x & 15)];
        return biome != null ? biome : defaultBiome;
    }

    /** Whether mobs can stand on the block: a solid, full cube. */
    public static boolean method_8489(class_1158 world, class_2552 pos) {
        class_197 block = world.method_8580(pos).method_9028();
        return block.method_6456().method_126() && block.method_6458();
    }

    /**
     * Walks the blocks on the segment from start to end (at most 200) and reports the first solid
     * one, or a liquid when stopOnLiquid; null when nothing is in the way (or a miss result when
     * returnLastMiss). Non-solid blocks have no collision box here, so they never stop the ray.
     */
    public class_234 method_3615(class_236 start, class_236 end, boolean stopOnLiquid, boolean ignoreWithoutBox,
                                 boolean returnLastMiss) {
        double dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        class_2552.class_2553 pos = new class_2552.class_2553()
                .method_10512(floor(start.x), floor(start.y), floor(start.z));
        int ex = floor(end.x), ey = floor(end.y), ez = floor(end.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = next(start.x, dx), ty = next(start.y, dy), tz = next(start.z, dz);
        for (int steps = 0; steps <= 200; steps++) {
            class_63 material = method_8580(pos).method_9028().method_6456();
            if (material.method_126() || stopOnLiquid && material.method_125()) {
                return new class_234(class_234.class_235.BLOCK);
            }
            if (pos.x == ex && pos.y == ey && pos.z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                tx += 1 / Math.abs(dx);
                pos.method_10512(pos.x + sx, pos.y, pos.z);
            } else if (ty <= tz) {
                if (ty > 1) break;
                ty += 1 / Math.abs(dy);
                pos.method_10512(pos.x, pos.y + sy, pos.z);
            } else {
                if (tz > 1) break;
                tz += 1 / Math.abs(dz);
                pos.method_10512(pos.x, pos.y, pos.z + sz);
            }
        }
        return returnLastMiss ? new class_234(class_234.class_235.field_7608) : null;
    }

    private static int floor(double v) {
        return (int) Math.floor(v);
    }

    /** The fraction of the segment at which the ray first crosses a block border on this axis. */
    private static double next(double from, double delta) {
        if (delta == 0) return Double.POSITIVE_INFINITY;
        double border = delta > 0 ? Math.floor(from) + 1 : Math.floor(from);
        return (border - from) / delta;
    }
}
