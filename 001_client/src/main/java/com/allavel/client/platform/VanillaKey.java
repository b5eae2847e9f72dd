package com.allavel.client.platform;

/** The vanilla control roles the feature layer reads. */
public enum VanillaKey {
    /**
     * Reordering or inserting constants changes ordinal() and the order of values().
     */
    FORWARD, LEFT, BACK, RIGHT, JUMP, SNEAK, SPRINT, ATTACK, USE, SCREENSHOT, PLAYER_LIST
}
