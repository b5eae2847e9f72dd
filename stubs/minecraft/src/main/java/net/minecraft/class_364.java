// Stand-in for the game's death screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_364 extends class_388 {
}
