// Stand-in for the game's custom payload packet from the server (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_2015 {
    private final String channel;
    private final class_1967 data;

    public class_2015(String channel, class_1967 data) {
        this.channel = channel;
        this.data = data;
    }

    public String method_7733() {
        return channel;
    }

    public class_1967 method_7734() {
        return data;
    }
}
