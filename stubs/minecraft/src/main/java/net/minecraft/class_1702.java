// Stand-in for the game's entity attribute (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public interface class_1702 {
}
