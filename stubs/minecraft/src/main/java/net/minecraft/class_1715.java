// Stand-in for the game's entity attribute list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1715 {
    /** Maximum health. */
    public static EntityAttribute field_6917 = new EntityAttribute(20.0);
}
