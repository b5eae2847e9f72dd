package com.allavel.client.platform;

/**
 * The drawing + rendering surface a port implements: every operation a rendered screen or the HUD
 * needs. Coordinates are in GUI-scaled screen space.
 */
public interface Canvas {

    /**
     * In GUI-scaled units, the same space as every coordinate below.
     */
    int width();

    int height();

    /** Solid color fill, axis-aligned, ARGB. */
    void fill(int x1, int y1, int x2, int y2, int argb);

    /**
     * Draw a list of solid fills. {@code rects} is groups of five ints each —
     * {@code x1,y1,x2,y2,argb} — the same model {@link #fill} paints. A port may emit every rect into
     * a single vertex stream and submit once, instead of one draw call per {@link #fill}.
     *
     * <p>Default: loops {@link #fill}. A no-op for an empty list.
     */
    default void fills(int[] rects, int count) {
        // rects must hold at least count × 5 ints; ints past that are ignored. For example, count
        // 3 reads indices 0 to 14.
        for (int i = 0; i < count; i++) {
            int o = i * 5;
            fill(rects[o], rects[o + 1], rects[o + 2], rects[o + 3], rects[o + 4]);
        }
    }

    /** Vertical gradient rect, ARGB from {@code top} to {@code bottom}. */
    void gradient(int x1, int y1, int x2, int y2, int top, int bottom);

    /** Draw {@code text} with its top-left at ({@code x},{@code y}) in ARGB. */
    void text(String text, int x, int y, int argb, boolean shadow);

    /** An Allavel overlay icon, drawn {@code size}×{@code size} from 32×32 art. Default: the
     *  {@link #sprite} primitive. */
    default void icon(String name, int x, int y, int size, int argb) {
        // The art is always read as 32×32, so size 16 draws it at half scale and size 64 at
        // double.
        sprite(name, x, y, size, size, 32, argb);
    }

    /** Draw a sprite texture — {@code textures/gui/icons/<name>.png} in the enzonicclient namespace —
     *  tinted by {@code argb}, scaled to {@code w}×{@code h}, where {@code textureSize} is the source
     *  file's pixel size. */
    void sprite(String name, int x, int y, int w, int h, int textureSize, int argb);

    /**
     * Draw a map texture over (x1,y1)-(x2,y2). {@code handle} identifies the texture to the port;
     * {@code size} is the texture's edge in pixels. Default: draws nothing.
     */
    default void mapTexture(Object handle, int x1, int y1, int x2, int y2, int size) {}

    /** Draw an item's sprite with its top-left at ({@code x},{@code y}) — the inventory slot icon size.
     *  No count; that is the overlay's job. */
    void item(ItemView item, int x, int y);

    /** The durability bar and stack count a slot draws over its item. */
    void itemOverlay(ItemView item, int x, int y);

    /** A potion effect's vanilla inventory icon, drawn {@code size}×{@code size}. */
    void effectIcon(EffectView effect, int x, int y, int size);

    /** Save the current transform. Must be balanced with {@link #pop}. Push before {@link #translate}/
     *  {@link #scale}/{@link #rotate} and pop after, so the transform never bleeds into later drawing. */
    void push();

    /** Restore the matching saved transform. */
    void pop();

    /** Translate subsequent drawing by (dx, dy). Inside {@link #push}/{@link #pop}. */
    void translate(float dx, float dy);

    /** Uniformly scale subsequent drawing. Inside {@link #push}/{@link #pop}. */
    void scale(float s);

    /**
     * Rotate subsequent drawing by {@code degrees} about the origin. Inside {@link #push}/{@link #pop}.
     */
    void rotate(float degrees);

    /** Draw a rich-text value: a game text component, or anything else by its string form. */
    void richText(Object text, int x, int y, int argb, boolean shadow);

    /** Clip subsequent drawing to a rect ({@code x1,y1,x2,y2}), nesting by intersection. Balanced by
     *  {@link #endScissor}. A rect that is empty after clipping draws nothing. */
    void scissor(int x1, int y1, int x2, int y2);

    /** Drop the most recent {@link #scissor}. Must be balanced with it. */
    void endScissor();

    /** Advance to a higher draw layer, so later drawing lands over earlier drawing. */
    void nextLayer();

    /** Raise subsequent drawing towards the camera, along the z axis. Default: a no-op. */
    default void raise(float levels) {}

    /**
     * Batch fills into one vertex stream until the end of {@code fillsOnly}, which should draw
     * nothing but {@link #fill}/{@link #fills}. {@link #push}/{@link #pop} and the transforms may be
     * used inside.
     *
     * <p>Nested calls run inside the batch already open. Default: runs the block with plain
     * painter-ordered fills.
     */
    default void batch(Runnable fillsOnly) {
        // The same plain run serves nested calls, because there is no batch state to share.
        fillsOnly.run();
    }

    /** Draw the head of the player with {@code uuid}. False when it could not be drawn; by default it
     *  never is. */
    default boolean playerHead(String uuid, int x, int y, int size) {
        // A false result lets the caller draw something else in the head's place.
        return false;
    }
}
