// Stand-in for the game's literal text (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1989 extends class_1977 {
    public final String text;

    public class_1989(String text) {
        this.text = text;
    }

    @Override
    public String ownText() {
        return text;
    }
}
