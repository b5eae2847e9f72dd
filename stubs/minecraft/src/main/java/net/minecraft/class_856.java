// Stand-in for the game's damage source (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_856 {
    public class_864 attacker;

    public class_864 method_2425() {
        return attacker;
    }
}
