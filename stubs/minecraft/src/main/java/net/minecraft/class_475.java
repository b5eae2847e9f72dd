// Stand-in for the game's disconnected screen (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_475 extends class_388 {
    public String field_1638;
    public class_1982 field_7761;

    public class_475(class_388 parent, String titleKey, class_1982 reason) {
        this.field_1638 = titleKey;
        this.field_7761 = reason;
    }
}
