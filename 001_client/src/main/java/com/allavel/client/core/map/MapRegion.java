package com.allavel.client.core.map;

import java.util.Arrays;

/**
 * Eine Weltkartenregion aus 256×256 Blöcken: je Block ARGB-Farbe und Höhe, dazu Erkundungsbits
 * je 16×16-Chunk. Ohne IO.
 */
public final class MapRegion {

    /** Blöcke je Regionskante. */
    public static final int SIZE = 256;
    /** Chunks je Regionskante. */
    public static final int CHUNKS = SIZE / 16;
    /** Wert für „Höhe unbekannt". */
    public static final short NO_HEIGHT = Short.MIN_VALUE;

    /** Regionskoordinate X (Blockkoordinate >> 8). */
    public final int rx;
    /** Farbe je Block (ARGB). */
    final int[] argb;
    /** Höhe je Block ({@link #NO_HEIGHT} = unbekannt). */
    final short[] height;
    /** Erkundungsbits je Chunk (Bit {@code lz * CHUNKS + lx}). */
    final long[] explored;

    /** Regionskoordinate Z (Blockkoordinate >> 8). */
    public final int rz;

    /** Wird bei jeder Änderung erhöht. */
    private int revision;

    public MapRegion(int rx, int rz) {
        this.rx = rx;
        this.rz = rz;
        this.argb = new int[SIZE * SIZE];
        this.height = new short[SIZE * SIZE];
        // 256 chunk bits fill (256 + 63) / 64 = 4 longs.
        this.explored = new long[(CHUNKS * CHUNKS + 63) / 64];
        // New regions start with every height unknown, not at 0.
        Arrays.fill(height, NO_HEIGHT);
    }

    /** Blockkoordinate → Regionskoordinate (auch für negative Werte korrekt). */
    public static int regionOf(int blockCoord) {
        // The arithmetic shift floors negatives: -1 and -256 give -1, and -257 gives -2.
        return blockCoord >> 8; // SIZE = 1<<8
    }

    /** Packt ein Regionspaar in einen long-Schlüssel. */
    public static long key(int rx, int rz) {
        // Masking rz stops a negative rz from sign-extending into rx's half. key(-1, -1) is all
        // ones, and keyX/keyZ return -1 and -1.
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    public static int keyX(long key) {
        return (int) (key >> 32);
    }

    public static int keyZ(long key) {
        return (int) key;
    }

    /** Änderungszähler der Region. */
    public int revision() {
        return revision;
    }

    public boolean explored(int lx, int lz) {
        int i = lz * CHUNKS + lx;
        // Bit i sits in word i >> 6 at position i & 63. lx and lz must be 0..15, since nothing
        // checks them.
        return (explored[i >> 6] & (1L << (i & 63))) != 0;
    }

    public boolean anyExplored() {
        for (long w : explored) {
            if (w != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Übernimmt die Pixel eines Chunks ({@code height256} null = Höhe unbekannt). Gibt true zurück,
     * wenn der Chunk neu erkundet wurde oder sich Pixel geändert haben.
     */
    public boolean setChunk(int lx, int lz, int[] argb256, int[] height256) {
        boolean firstVisit = !explored(lx, lz);
        int i = lz * CHUNKS + lx;
        // The bit is set even when no pixel changes, so a revisit still counts as explored.
        explored[i >> 6] |= 1L << (i & 63);
        boolean pixelsChanged = false;
        for (int dz = 0; dz < 16; dz++) {
            // Chunk rows are 16 wide inside a 256-wide region row. For chunk (1, 2), row 0 starts
            // at 32 * 256 + 16 = 8208.
            int dstRow = (lz * 16 + dz) * SIZE + lx * 16;
            for (int dx = 0; dx < 16; dx++) {
                int si = dz * 16 + dx;
                short v = height256 == null ? NO_HEIGHT : clampHeight(height256[si]);
                if (argb[dstRow + dx] != argb256[si] || height[dstRow + dx] != v) {
                    argb[dstRow + dx] = argb256[si];
                    height[dstRow + dx] = v;
                    pixelsChanged = true;
                }
            }
        }
        // revision changes only when the result is true, so an identical revisit leaves it
        // unchanged.
        if (firstVisit || pixelsChanged) {
            revision++;
        }
        return firstVisit || pixelsChanged;
    }

    /** Höhen außerhalb von ±4096 gelten als unbekannt. */
    private static short clampHeight(int v) {
        // The range ±4096 fits in a short, so the cast never wraps.
        return v < -4096 || v > 4096 ? NO_HEIGHT : (short) v;
    }

    public int color(int lx, int lz) {
        return argb[lz * SIZE + lx];
    }

    public int height(int lx, int lz) {
        return height[lz * SIZE + lx];
    }

    /**
     * Übernimmt aus einer älteren Fassung derselben Region die Chunks, die hier noch nicht erkundet
     * sind. Gibt zurück, ob etwas übernommen wurde.
     */
    public boolean mergeOlder(MapRegion older) {
        if (older == null || older.rx != rx || older.rz != rz) {
            return false;
        }
        boolean added = false;
        for (int lz = 0; lz < CHUNKS; lz++) {
            for (int lx = 0; lx < CHUNKS; lx++) {
                // Chunks already explored here are never overwritten by the older data.
                if (!explored(lx, lz) && older.explored(lx, lz)) {
                    int i = lz * CHUNKS + lx;
                    explored[i >> 6] |= 1L << (i & 63);
                    for (int dz = 0; dz < 16; dz++) {
                        int row = (lz * 16 + dz) * SIZE + lx * 16;
                        System.arraycopy(older.argb, row, argb, row, 16);
                        System.arraycopy(older.height, row, height, row, 16);
                    }
                    added = true;
                }
            }
        }
        if (added) {
            revision++;
        }
        return added;
    }

    /** Unabhängige Kopie einschließlich Revision. */
    public MapRegion copy() {
        MapRegion r = new MapRegion(rx, rz);
        System.arraycopy(argb, 0, r.argb, 0, argb.length);
        System.arraycopy(height, 0, r.height, 0, height.length);
        System.arraycopy(explored, 0, r.explored, 0, explored.length);
        r.revision = revision;
        return r;
    }

    /** Kopiert alle Farben nach {@code out}. */
    public void pixels(int[] out) {
        // out must hold SIZE * SIZE = 65536 entries.
        System.arraycopy(argb, 0, out, 0, argb.length);
    }
}
