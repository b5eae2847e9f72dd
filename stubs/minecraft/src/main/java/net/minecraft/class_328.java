// Stand-in for the game's item lighting switch (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_328 {
    public static void method_843() {
    }

    public static void method_847() {
    }
}
