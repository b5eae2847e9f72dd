// Stand-in for the game's camera helper that finds the block at the camera (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_321 {
    /** The block at the entity's eye, its position interpolated by tickDelta. */
    public static class_197 method_9371(class_1150 world, class_864 entity, float tickDelta) {
        class_236 eye = entity.method_10958(tickDelta);
        class_2552 pos = new class_2552((int) Math.floor(eye.x), (int) Math.floor(eye.y), (int) Math.floor(eye.z));
        return world.method_8580(pos).method_9028();
    }
}
