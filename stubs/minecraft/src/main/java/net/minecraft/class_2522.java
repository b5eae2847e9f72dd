// Stand-in for the game's vertex format (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2522 {
}
