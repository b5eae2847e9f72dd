// Stand-in for the game's hunger manager (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1001 {
    public int foodLevel = 20;
    public float saturation = 5.0f;
    /** Exhaustion. */
    public float field_4083;

    public int method_3238() {
        return foodLevel;
    }

    public float method_3249() {
        return saturation;
    }
}
