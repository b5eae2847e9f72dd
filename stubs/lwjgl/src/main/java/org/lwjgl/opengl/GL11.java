// Stand-in for LWJGL 2's OpenGL 1.1 calls (the game's renderer), for building and running the client here.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/** Draws nothing. glGetFloat answers with the values the host set for that name, if any. */
public final class GL11 {
    public static final int GL_MODELVIEW_MATRIX = 0x0BA6;
    public static final int GL_PROJECTION_MATRIX = 0x0BA7;
    public static final int GL_SCISSOR_TEST = 0x0C11;

    private static final Map<Integer, float[]> floats = new HashMap<>();

    private GL11() {}

    /** Sets what glGetFloat(pname, ...) reads back, e.g. a 16-float column-major matrix. */
    public static void setFloats(int pname, float[] values) { floats.put(pname, values.clone()); }

    public static void glEnable(int cap) {}

    public static void glDisable(int cap) {}

    public static void glScissor(int x, int y, int width, int height) {}

    /** Writes from the buffer's position on without moving it, as GL does. */
    public static void glGetFloat(int pname, FloatBuffer params) {
        float[] values = floats.get(pname);
        if (values == null) return;
        for (int i = 0; i < values.length; i++) params.put(params.position() + i, values[i]);
    }
}
