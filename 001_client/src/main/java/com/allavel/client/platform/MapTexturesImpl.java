package com.allavel.client.platform;

import com.allavel.client.mixin.TextureManagerAccessor;

import net.minecraft.class_1532;
import net.minecraft.class_1600;
import net.minecraft.class_1636;
import net.minecraft.class_1653;

/** Uploads and frees world map tile textures without exposing vanilla types. */
public final class MapTexturesImpl implements MapTextures {
    private int next;

    @Override
    public Object create(int size) {
        // The counter is never reset, so each create() call on this instance makes a new id: the
        // first is "worldmap/tile_0", then tile_1, and an id is not reused after release.
        class_1653 id = new class_1653("enzonicclient", "worldmap/tile_" + next++);
        class_1636 texture = new class_1636(size, size);
        class_1600.method_2965().method_5570().method_5849(id, texture);
        // The handle is this two-element array: index 0 holds the id and index 1 holds the
        // texture. id() and upload() cast by these positions.
        return new Object[]{id, texture};
    }

    @Override
    public void upload(Object handle, int[] argb) {
        class_1636 texture = (class_1636) ((Object[]) handle)[1];
        int[] pixels = texture.method_5818();
        // Copies only as many pixels as both arrays hold. A shorter argb leaves the rest of the
        // texture's pixels unchanged, and a longer one is cut off.
        System.arraycopy(argb, 0, pixels, 0, Math.min(argb.length, pixels.length));
        texture.method_5817();
    }

    @Override
    public void release(Object handle) {
        class_1532 manager = class_1600.method_2965().method_5570();
        manager.method_7015(id(handle));
        // Destroying the texture leaves its key registered; drop it from the registry as well.
        ((TextureManagerAccessor) manager).allavel$textures().remove(id(handle));
    }

    /** World map tiles currently registered with the texture manager. */
    public static int registered() {
        // Counts registry keys that were built with the same two strings create() passes to the id
        // constructor.
        int n = 0;
        for (class_1653 id : ((TextureManagerAccessor) class_1600.method_2965().method_5570()).allavel$textures().keySet()) {
            if ("enzonicclient".equals(id.method_5891()) && id.method_5890().startsWith("worldmap/")) {
                n++;
            }
        }
        return n;
    }

    /**
     * The handle must be an array returned by create(); any other object fails the cast.
     */
    static class_1653 id(Object handle) {
        return (class_1653) ((Object[]) handle)[0];
    }
}
