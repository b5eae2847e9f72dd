// Stand-in for the game's vertex buffer builder (Minecraft 1.8.9); it draws nothing.
package net.minecraft;

public class class_520 {
    public void method_9737(int drawMode, class_2522 format) {
    }

    public class_520 method_9742(double x, double y, double z) {
        return this;
    }

    public class_520 method_9747(int red, int green, int blue, int alpha) {
        return this;
    }

    public void method_9750() {
    }
}
