// Stand-in for the game's pause menu screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_385 extends class_388 {
}
