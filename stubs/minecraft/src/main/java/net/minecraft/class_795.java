// Stand-in for the game's server world (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_795 extends class_1150 {
    /** Saving turned off. */
    public boolean field_2824;
    /** How often the chunks were saved. */
    public int saves;

    /** Saves the chunks (counted here) unless saving is turned off. */
    public void method_2140(boolean all, Object progress) {
        if (!field_2824) saves++;
    }
}
