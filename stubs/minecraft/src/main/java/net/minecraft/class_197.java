// Stand-in for the game's block (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_197 {
    public class_63 material;
    public class_65 mapColor;
    /** Whether the block is a full, normal cube. */
    public boolean normalCube;

    public class_197() {
        this(class_63.field_123, class_65.field_150);
    }

    public class_197(class_63 material, class_65 mapColor) {
        this.material = material;
        this.mapColor = mapColor;
    }

    public class_63 method_6456() {
        return material;
    }

    public boolean method_6458() {
        return normalCube;
    }

    public class_65 method_8680(class_2232 state) {
        return mapColor;
    }
}
