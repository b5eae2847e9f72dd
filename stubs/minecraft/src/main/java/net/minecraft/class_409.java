// Stand-in for the game's container (handled) screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_409 extends class_388 {
    public class_1002 field_1349;
    /** Left and top of the background, set by {@link #method_1044()}. */
    public int field_1350;
    public int field_1351;
    public int field_1347 = 176;
    public int field_1348 = 166;
    public boolean field_5725;
    public Set<class_1026> field_5724 = new HashSet<>();
    public boolean field_5717;
    /** The slot under the mouse. */
    public class_1026 field_5095;

    public class_409(class_1002 handler) {
        this.field_1349 = handler;
    }

    /** Centres the background on the screen. */
    @Override
    public void method_1044() {
        super.method_1044();
        field_1350 = (field_1230 - field_1347) / 2;
        field_1351 = (field_1231 - field_1348) / 2;
    }
}
