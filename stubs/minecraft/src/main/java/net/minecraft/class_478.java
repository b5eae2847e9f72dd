// Stand-in for the game's client world (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_478 extends class_1150 {
}
