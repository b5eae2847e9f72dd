// Stand-in for the game's world settings (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1156 {
    /** Game modes. */
    public enum class_1157 {
        NOT_SET(-1), SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

        public final int id;

        class_1157(int id) {
            this.id = id;
        }

        /** The mode with this id; unknown ids give survival. */
        public static class_1157 method_3764(int id) {
            for (class_1157 mode : values()) {
                if (mode.id == id) return mode;
            }
            return SURVIVAL;
        }
    }
}
