// Stand-in for the game's chat HUD line (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_326 {
    public class_1982 text;

    public class_326(class_1982 text) {
        this.text = text;
    }

    public class_1982 method_6615() {
        return text;
    }
}
