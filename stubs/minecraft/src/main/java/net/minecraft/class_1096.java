// Stand-in for the game's block item (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1096 extends class_1069 {
}
