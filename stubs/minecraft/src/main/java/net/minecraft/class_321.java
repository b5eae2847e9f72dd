// Stand-in for the game's camera helper that finds the block at the camera (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_321 {
    /** The block at the entity's eye, its position interpolated by tickDelta. */
    public static class_197 method_9371(class_1150 world, class_864 entity, float tickDelta) {
        double x = entity.field_3249 + (entity.field_3252 - entity.field_3249) * tickDelta;
        double y = entity.field_3250 + (entity.field_3253 - entity.field_3250) * tickDelta + entity.method_2544();
        double z = entity.field_3251 + (entity.field_3254 - entity.field_3251) * tickDelta;
        class_2552.class_2553 pos = new class_2552.class_2553();
        pos.method_10512((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return world.method_8580(pos).method_9028();
    }
}
