package com.allavel.client.core.map;

/**
 * Whether light lets mobs spawn on a block. A spot is dark enough when its light is at most the
 * threshold (7 in this version: spawnable at 7, not at 8).
 */
public final class SpawnLight {
    /** Too much block light: mobs never spawn here. */
    public static final int NONE = 0;
    /** Dark except for daylight: at night sky light drops by 11 and mobs can spawn. */
    public static final int NIGHT = 1;
    /** Dark by day and by night. */
    public static final int ALWAYS = 2;

    private SpawnLight() {}

    /** {@link #NONE}, {@link #NIGHT} or {@link #ALWAYS} for the block's block and sky light. */
    public static int classify(int blockLight, int skyLight, int threshold) {
        if (blockLight > threshold) return NONE;
        return skyLight > threshold ? NIGHT : ALWAYS;
    }
}
