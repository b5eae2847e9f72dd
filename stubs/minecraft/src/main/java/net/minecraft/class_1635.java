// Stand-in for the game's living entity renderer (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1635 {
    /** Sets the hurt tint or colour overlay for the entity; nothing is tinted here. */
    protected boolean method_10252(class_1699 entity, float tickDelta, boolean combineTextures) {
        return false;
    }

    /** Whether the entity gets a label; nothing is labelled here. */
    protected boolean method_5781(class_1699 entity) {
        return false;
    }
}
