// Stand-in for the game's server chunk provider (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_794 {
}
