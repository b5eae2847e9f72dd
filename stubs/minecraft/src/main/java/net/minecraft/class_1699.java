// Stand-in for the game's living entity (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1699 extends class_864 {
}
