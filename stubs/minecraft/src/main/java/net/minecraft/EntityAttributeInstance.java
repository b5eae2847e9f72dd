// Stand-in for the game's entity attribute value (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class EntityAttributeInstance {
    public double value;

    public EntityAttributeInstance(EntityAttribute attribute) {
        this.value = attribute.defaultValue;
    }

    public double method_6196() {
        return value;
    }
}
