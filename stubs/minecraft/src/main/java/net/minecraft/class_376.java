// Stand-in for the game's multiplayer server list screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_376 extends class_388 {
    public class_376(class_388 parent) {
    }
}
