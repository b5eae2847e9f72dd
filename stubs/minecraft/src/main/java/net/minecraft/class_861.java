// Stand-in for the game's active status effect (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

public class class_861 {
    /** Id of the effect type in {@link class_860#field_3164}. */
    public int effectId;
    public int duration;
    public int amplifier;
    /** The duration is the "infinite" maximum. */
    public boolean durationMax;

    public class_861(int effectId, int duration, int amplifier) {
        this.effectId = effectId;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public int method_2450() {
        return effectId;
    }

    public int method_2453() {
        return duration;
    }

    public int method_2455() {
        return amplifier;
    }

    /** The effect type's translation key. */
    public String method_2456() {
        return class_860.field_3164[effectId].translationKey;
    }

    public boolean method_5376() {
        return durationMax;
    }
}
