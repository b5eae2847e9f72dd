// Stand-in for the game's enchanted book item (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_1428 extends class_1069 {
    public class_474 method_4611(class_1071 stack) {
        return stack.storedEnchantments;
    }
}
