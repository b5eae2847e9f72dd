// Stand-in for the game's text field widget (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_367 {
    public String text = "";

    public void method_922(String text) {
        this.text = text;
    }

    public String method_924() {
        return text;
    }
}
