// Stand-in for the game's server world (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_795 extends class_1150 {
    /** Saving turned off. */
    public boolean field_2822;
    /** How often the chunks were saved. */
    public int saves;

    /** Saves the chunks (counted here) unless saving is turned off. */
    public void method_8133(boolean all, class_841 progress) {
        if (!field_2822) saves++;
    }
}
