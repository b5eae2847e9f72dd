// Stand-in for the game's entity type list under its Calamus name (Minecraft 1.8.9), for building and running the client here.
package net.minecraft.unmapped;

public class C_72103717 {
}
