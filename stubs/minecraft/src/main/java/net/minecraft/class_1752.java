// Stand-in for the game's block list (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1752 {
    private static final class_63 ROCK = new class_63(false, true);

    public static class_197 AIR = new class_197();
    /** Bedrock. */
    public static class_197 field_7426 = fullCube(new class_197(ROCK, new class_65(0x707070)));
    /** Barrier. */
    public static class_197 field_9321 = fullCube(new class_197(ROCK, class_65.field_150));

    private static class_197 fullCube(class_197 block) {
        block.normalCube = true;
        return block;
    }
}
