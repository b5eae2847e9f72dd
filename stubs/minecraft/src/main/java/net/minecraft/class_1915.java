// Stand-in for the game's single-sound set entry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1915 implements class_1914<class_621> {
    public final class_621 sound;

    public class_1915(class_621 sound) {
        this.sound = sound;
    }

    @Override
    public class_621 method_7137() {
        return sound;
    }
}
