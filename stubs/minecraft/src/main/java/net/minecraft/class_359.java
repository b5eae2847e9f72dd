// Stand-in for the game's chat screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_359 extends class_388 {
    public class_367 field_1066 = new class_367();

    public class_359(String text) {
        field_1066.method_922(text);
    }
}
