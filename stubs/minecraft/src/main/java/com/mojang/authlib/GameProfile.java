// Stand-in for the game's account profile (Mojang authlib, as bundled with Minecraft 1.8.9), for building and running the client here.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final String name;

    public GameProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
