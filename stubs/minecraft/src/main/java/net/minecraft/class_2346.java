// Stand-in for the game's tab-list entry (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_2346 {
    /** Latency in milliseconds. */
    public int latency;

    public class_2346(GameProfile profile) {
    }

    public int method_9683() {
        return latency;
    }
}
