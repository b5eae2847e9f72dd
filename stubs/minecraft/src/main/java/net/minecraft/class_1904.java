// Stand-in for the game's music tracker (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1904 {
    public final class_1600 client;
    /** The music playing, or null. */
    public class_1900 field_8173;
    /** Ticks until the next song starts. */
    public int field_8174 = 100;

    public class_1904(class_1600 client) {
        this.client = client;
    }

    /** Stops the current song. */
    public void method_10432() {
        if (field_8173 != null) {
            client.method_6630().stop(field_8173);
            field_8173 = null;
            field_8174 = 0;
        }
    }

    /** Starts a song of this kind; the next one waits until it ends. */
    public void method_10433(class_1905 type) {
        field_8173 = new class_1895(type.method_7086(), 1.0f, 0, 0, 0, class_1900.class_1901.field_8162);
        client.method_6630().method_7121(field_8173);
        field_8174 = Integer.MAX_VALUE;
    }

    /** A kind of music: its sound event and the delay range before it plays again. */
    public static class class_1905 {
        /** In-game music. */
        public static final class_1905 field_8176 = new class_1905(new class_1653("minecraft:music.game"), 12000, 24000);

        public final class_1653 id;
        public final int minDelay;
        public final int maxDelay;

        public class_1905(class_1653 id, int minDelay, int maxDelay) {
            this.id = id;
            this.minDelay = minDelay;
            this.maxDelay = maxDelay;
        }

        public class_1653 method_7086() {
            return id;
        }

        public int method_7087() {
            return minDelay;
        }

        public int method_7088() {
            return maxDelay;
        }
    }
}
