// Stand-in for the game's chunk (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.Arrays;

/** A 16x256x16 column of block states, light and biomes; unset cells are air. */
public class class_1196 {
    public final int x;
    public final int z;
    /** States by {@code y << 8 | z << 4 | x}; null is air. */
    public final class_2232[] blocks = new class_2232[65536];
    /** Sky light by the same index; a new chunk is fully lit by the sky. */
    public final byte[] skyLight = new byte[65536];
    public final byte[] blockLight = new byte[65536];
    /** Biomes by {@code z << 4 | x}. */
    public final class_1170[] biomes = new class_1170[256];
    /** True for the placeholder a world hands out for chunks it has not loaded. */
    public boolean empty;

    public class_1196(class_1150 world, int x, int z) {
        this.x = x;
        this.z = z;
        Arrays.fill(skyLight, (byte) 15);
    }

    private static int index(int x, int y, int z) {
        return y << 8 | (z & 15) << 4 | (x & 15);
    }

    /** The state at chunk-local x, z (world x, z work too) and y 0..255; null is air. */
    public class_2232 getBlockState(int x, int y, int z) {
        return y < 0 || y > 255 ? null : blocks[index(x, y, z)];
    }

    public void setBlockState(int x, int y, int z, class_2232 state) {
        blocks[index(x, y, z)] = state;
    }

    public int getLight(class_1161 type, int x, int y, int z) {
        return (type == class_1161.field_9219 ? skyLight : blockLight)[index(x, y, z)];
    }

    public void setLight(class_1161 type, int x, int y, int z, int value) {
        (type == class_1161.field_9219 ? skyLight : blockLight)[index(x, y, z)] = (byte) value;
    }

    /** One above the highest non-air block of the column, 0 for an empty column. */
    public int method_3898(int x, int z) {
        for (int y = 255; y >= 0; y--) {
            class_2232 state = blocks[index(x, y, z)];
            if (state != null && state.method_9028().method_6456() != class_63.field_123) return y + 1;
        }
        return 0;
    }

    public boolean method_3914() {
        return empty;
    }
}
