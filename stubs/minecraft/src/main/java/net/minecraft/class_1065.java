// Stand-in for the game's food item (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1065 extends class_1069 {
    public int hunger;
    public float saturationModifier;
    /** Edible even when the player is not hungry. */
    public boolean field_4201;

    public class_1065(int hunger, float saturationModifier) {
        this.hunger = hunger;
        this.saturationModifier = saturationModifier;
    }

    public int method_6360(class_1071 stack) {
        return hunger;
    }

    public float method_6361(class_1071 stack) {
        return saturationModifier;
    }
}
