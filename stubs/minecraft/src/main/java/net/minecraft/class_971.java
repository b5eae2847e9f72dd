// Stand-in for the game's hostile mob (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_971 extends class_1699 {
}
