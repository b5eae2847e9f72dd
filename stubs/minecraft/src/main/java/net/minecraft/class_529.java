// Stand-in for the game's held item renderer (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_529 {
}
