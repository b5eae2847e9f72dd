// Stand-in for the game's world settings (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1157 {
    /** Game modes. */
    public enum class_1158 {
        NOT_SET(-1), SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

        public final int id;

        class_1158(int id) {
            this.id = id;
        }

        /** The mode with this id; unknown ids give survival. */
        public static class_1158 method_3765(int id) {
            for (class_1158 mode : values()) {
                if (mode.id == id) return mode;
            }
            return SURVIVAL;
        }
    }
}
