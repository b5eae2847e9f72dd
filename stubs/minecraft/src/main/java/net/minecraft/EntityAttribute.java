// Stand-in for the game's entity attribute (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class EntityAttribute {
    public final double defaultValue;

    public EntityAttribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }
}
