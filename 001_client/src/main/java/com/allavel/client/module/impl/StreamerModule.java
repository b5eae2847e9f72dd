package com.allavel.client.module.impl;

import com.allavel.client.core.bridge.StreamerMask;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.online.Online;

/**
 * Streamer mode: hides the player's own coordinates, the server address, names and messages
 * while the mask is active (see StreamerMask.active).
 */
public final class StreamerModule extends Module {
    /** Activation mode: "launcher" or "always". */
    private final ChoiceSetting when = setting(new ChoiceSetting("streamerWhen", "launcher", "launcher", "always"));

    /**
     * Each hide flag takes effect only while active() is true.
     */
    private final BoolSetting hideCoords = setting(new BoolSetting("hideCoords", true));
    private final BoolSetting hideServer = setting(new BoolSetting("hideServer", true));
    private final BoolSetting hideNames = setting(new BoolSetting("hideNames", true));
    private final BoolSetting hideMessages = setting(new BoolSetting("hideMessages", true));

    public StreamerModule() {
        super("streamer", Category.GAMEPLAY, "nametags", false, null);
    }

    /** True iff the mask is in effect, as decided by StreamerMask. */
    public boolean active() {
        // Passes the module toggle, whether the mode is "launcher", and the launcher's streamer
        // flag; StreamerMask combines them.
        return StreamerMask.active(enabled(),
                when.is("launcher"), Online.launcherStreamer());
    }

    public boolean hidesCoordinates() { return active() && this.hideCoords.on(); }
    public boolean hidesServer() { return active() && this.hideServer.on(); }

    /**
     * Name passthrough: the raw name, or the stream-safe replacement for account
     * {@code userId} when names are hidden.
     */
    public String name(String name, String userId) {
        // The replacement is derived from userId, so it can differ between accounts.
        return (active() && this.hideNames.on()) ? StreamerMask.name(userId) : name;
    }

    /** Masks a name without an account id: plain redaction, no generated stand-in. */
    public String name(String name) {
        // The same fixed placeholder is used for every name.
        return (active() && this.hideNames.on()) ? "•••" : name;
    }

    public boolean hidesMessages() { return active() && this.hideMessages.on(); }

    /** Server-address passthrough. */
    public String address(String address) { return hidesServer() ? "•••" : address; }
}
