// Stand-in for the game's raw fish item (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1732 extends class_1065 {
    public class_1732() {
        super(2, 0.1f);
        hasSubtypes = true;
    }

    /** The fish kinds, by the stack's data value. */
    public enum class_1733 {
        COD, SALMON, CLOWNFISH, field_6961;

        /** Data values without a kind count as the first one. */
        public static class_1733 method_6350(class_1071 stack) {
            int meta = stack.method_3440();
            return meta >= 0 && meta < values().length ? values()[meta] : COD;
        }
    }
}
