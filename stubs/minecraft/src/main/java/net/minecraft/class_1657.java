// Stand-in for the game's resource pack list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1657 {
    /** The selected packs; a caller fills it. */
    public List<class_1659> selected = new ArrayList<>();

    public List<class_1659> method_5905() {
        return selected;
    }

    public static class class_1659 {
        /** The pack's file name, e.g. "pack.zip". */
        public String name;

        public class_1659(String name) {
            this.name = name;
        }

        public String method_5914() {
            return name;
        }
    }
}
