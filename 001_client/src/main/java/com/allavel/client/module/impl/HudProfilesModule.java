package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.core.hud.HudProfiles;
import com.allavel.client.module.Category;
import com.allavel.client.module.HudModule;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.ui.HudProfilesUi;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * HUD position profiles: save, switch and rename snapshots of every HUD module's on/off state and
 * placement, auto-loading the one bound to the server you join.
 *
 * <p>The module itself is a feature host (not a HUD display): its action button opens
 * {@link HudProfilesUi}. The store ({@link HudProfiles}) is created lazily on first use, so it only
 * touches the config directory once it is actually needed. The auto-switch tick loads the profile
 * bound to {@code game.serverAddress()} once on join; a toast confirms the swap.
 */
public final class HudProfilesModule extends Module {

    private final BoolSetting autoSwitch = setting(new BoolSetting("profileAutoSwitch", true));
    private final BoolSetting toast = setting(new BoolSetting("profileToast", true));

    /** Shared store (file {@code hud-profiles.json}), created lazily so it's disk-free until used. */
    private HudProfiles store;
    /**
     * Set once a read fails. store() then stops retrying and returns null for the rest of the
     * session, so save() never writes over the unread file.
     */
    private boolean storeFailed;
    /** Last world key seen, to detect join events for the auto-switch. */
    private String worldKey;
    /** Last profile name loaded (for the UI's "current" marker). */
    private String active;

    public HudProfilesModule() {
        super("hudprofiles", Category.HUD, "hud", false, null);
    }

    /** Label of the module's action button, which opens the profiles screen. */
    @Override
    public String actionLabel() {
        return T.tr("enzonicclient.profiles.manage");
    }

    @Override
    public void action(Object parent) {
        AllavelClient.platform().setScreen(AllavelClient.platform().wrap(new HudProfilesUi(parent)));
    }

    /** The shared profile store, created on first use. {@code null} if it can't be read. */
    public HudProfiles store() {
        // At most one successful load per session: success makes store non-null, and failure sets
        // storeFailed, which blocks any retry.
        if (store == null && !storeFailed) {
            HudProfiles s = new HudProfiles(
                    LoaderEnv.get().configDir().resolve("enzonicclient").resolve("hud-profiles.json"));
            try {
                s.load();
                // Assigned only after load() succeeds, so callers never see a store whose read
                // threw.
                store = s;
            } catch (IOException e) {
                // A failed read leaves the store unset; persisting an empty state would wipe the
                // user's profiles, so save() no-ops for the rest of the session.
                storeFailed = true;
                AllavelClient.LOGGER.error("Could not read HUD profiles ({}); not using or overwriting them this session",
                        e.getMessage());
            }
        }
        return store;
    }

    public void save() {
        // A null store means either store() was never called or its read failed; in both cases
        // nothing is written.
        if (store == null) {
            return;
        }
        try {
            store.save();
        } catch (IOException e) {
            // A write failure is only logged. The in-memory profiles stay as they are, and the
            // next save() tries again.
            AllavelClient.LOGGER.error("Failed to save HUD profiles to {}", store.file(), e);
        }
    }

    /** The profile most recently loaded or saved this session (for the UI marker), or {@code null}. */
    public String active() {
        return active;
    }

    /** Snapshots the current HUD under {@code name}. {@code true} on success. */
    public boolean saveCurrent(String name) {
        HudProfiles s = store();
        if (s == null) {
            return false;
        }
        List<ModuleState> states = new ArrayList<>();
        for (HudModule m : AllavelClient.modules().hud()) {
            states.add(m.state());
        }
        // A rejected capture leaves active and the file untouched.
        if (s.capture(name, states) == null) {
            return false; // rejected by the store
        }
        active = name;
        save();
        return true;
    }

    /** Renames {@code from} to {@code to}. {@code true} on success. */
    public boolean rename(String from, String to) {
        HudProfiles s = store();
        if (s == null || !s.rename(from, to)) {
            return false;
        }
        // Keeps the UI's "current" marker on the same profile under its new name.
        if (from.equals(active)) {
            active = to;
        }
        save();
        return true;
    }

    /**
     * Applies profile {@code name}: each saved module is enabled/disabled and repositioned. Modules
     * this jar has but the profile lacks are left alone (forward-compatible). {@code true} if found.
     */
    public boolean load(String name) {
        HudProfiles s = store();
        HudProfiles.Profile p = s == null ? null : s.get(name);
        if (p == null) {
            return false;
        }
        for (HudModule m : AllavelClient.modules().hud()) {
            HudProfiles.Entry e = p.modules().get(m.id());
            if (e == null) {
                continue;
            }
            m.setEnabled(e.enabled);
            m.placement().copyFrom(e.placement);
        }
        active = name;
        // Loading does not rewrite hud-profiles.json. Only the module config is marked for saving.
        ConfigManager.markDirty(); // placement and enabled state persist in the config
        return true;
    }

    @Override
    public void tick(Game game) {
        String key = game.inWorld() ? game.worldKey() : null;
        // Called every tick, but it only acts when the world key changes. Staying in the same
        // world returns here.
        if (Objects.equals(key, worldKey)) {
            return;
        }
        // Recorded before the enabled checks. A join seen while this module or auto-switch is off
        // is never acted on later in that same world.
        worldKey = key;
        // Fire only on entering a world (leaving returns null) and when enabled.
        if (key == null || !enabled() || !autoSwitch.on()) {
            return;
        }
        String address = game.serverAddress();
        // With no server address the store is not even created.
        HudProfiles s = address == null ? null : store();
        String name = s == null ? null : s.profileFor(address);
        // A profile that is already active is not reloaded, so rejoining the same server shows no
        // toast.
        if (name != null && !name.equals(active) && load(name)) {
            AllavelClient.LOGGER.info("HUD profile {} for {}", name, address);
            if (toast.on()) {
                Toast.show(T.tr("enzonicclient.profiles.switched", name), 2500L);
            }
        }
    }
}
