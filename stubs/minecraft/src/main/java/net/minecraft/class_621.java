// Stand-in for the game's sound file entry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_621 {
    public class_1653 id;

    public class_621(class_1653 id) {
        this.id = id;
    }

    public class_621(class_621 other) {
        this.id = other.id;
    }

    public class_1653 method_7089() {
        return id;
    }
}
