// Stand-in for the game's GL state manager (Minecraft 1.8.9); every call does nothing here.
package net.minecraft;

/**
 * Unlike the game's calls, which change OpenGL state and need a current context, these need none.
 */
public class class_2403 {
    public static void method_9788() {
    }

    public static void method_9789() {
    }

    public static void method_9791() {
    }

    public static void method_9792() {
    }

    public static void method_9800(float x, float y, float z) {
    }

    public static void method_9805(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
    }

    public static void method_9816(float x, float y, float z) {
    }

    public static void method_9817(float angle, float x, float y, float z) {
    }

    public static void method_9822() {
    }

    public static void method_9825(float red, float green, float blue, float alpha) {
    }

    public static void method_9828() {
    }

    public static void method_9841(int mode) {
    }

    public static void method_9843() {
    }

    public static void method_9855() {
    }

    public static void method_9856() {
    }
}
