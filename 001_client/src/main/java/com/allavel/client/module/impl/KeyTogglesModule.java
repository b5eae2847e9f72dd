package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.input.KeyLatch;
import com.allavel.client.input.Keys;
import com.allavel.client.input.VanillaKeys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.VanillaKey;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Vanilla key latches. Each enabled toggle records a press and holds the key down until it is
 * pressed again; death or world change releases everything.
 *
 * <p>Keys that {@link ToggleSprintModule} handles, or that vanilla already toggles, are left alone.
 */
public final class KeyTogglesModule extends Module {

    /**
     * One latch setting and one KeyLatch are created per key in this array.
     */
    private static final VanillaKey[] KEYS = {
            VanillaKey.FORWARD, VanillaKey.BACK, VanillaKey.LEFT, VanillaKey.RIGHT,
            VanillaKey.JUMP, VanillaKey.SNEAK, VanillaKey.SPRINT, VanillaKey.ATTACK, VanillaKey.USE
    };

    private final Map<VanillaKey, BoolSetting> toggles = new EnumMap<>(VanillaKey.class);
    private final BoolSetting moduleKeys;
    private final Map<VanillaKey, KeyLatch> latches;
    /** Keys this module is currently holding DOWN for the player. */
    private final Set<VanillaKey> forced;
    /**
     * Press-counting latches for {@link #held} — kept apart from {@link #latches} so feature
     * modules querying a key can't clobber the built-in toggles.
     */
    private final Map<String, KeyLatch> moduleLatches;

    /** Last world key seen; a change releases everything. */
    private String worldKey;

    public KeyTogglesModule() {
        super("keytoggles", Category.GAMEPLAY, "keystrokes", false, null);
        for (VanillaKey k : KEYS) {
            // FORWARD becomes "Forward", giving the setting id "latchForward".
            String name = k.name().charAt(0) + k.name().substring(1).toLowerCase(Locale.ROOT);
            toggles.put(k, setting(new BoolSetting("latch" + name, false)));
        }
        moduleKeys = setting(new BoolSetting("latchModuleKeys", false));
        latches = new EnumMap<>(VanillaKey.class);
        forced = EnumSet.noneOf(VanillaKey.class);
        moduleLatches = new HashMap<>();
        for (VanillaKey k : KEYS) {
            latches.put(k, new KeyLatch());
        }
    }

    @Override
    public boolean beta() {
        return true;
    }

    @Override
    protected void onToggle(boolean enabled) {
        // Disabling releases right away instead of waiting for the next preTick.
        if (!enabled) {
            releaseAll(AllavelClient.game());
        }
    }

    /**
     * Runs before gameplay, so every key forced here is read in the same tick's movement.
     * Module off / no player = release all.
     */
    @Override
    public void preTick(Game game) {
        if (!enabled() || !game.hasPlayer()) {
            releaseAll(game);
            return;
        }
        // death/world change drops every latch
        String world = game.worldKey();
        // worldKey is updated before releasing, so a world change releases only once. Death
        // releases on every tick the player is dead.
        if (game.dead() || !Objects.equals(world, worldKey)) {
            worldKey = world;
            releaseAll(game);
        }

        // latched keys are only held down while no screen is open
        boolean inGame = AllavelClient.platform().currentScreen() == null;
        ToggleSprintModule sprint = AllavelClient.modules().toggleSprint;
        for (VanillaKey k : KEYS) {
            KeyLatch latch = latches.get(k);
            // A key that is toggled off here, handled by ToggleSprintModule, or toggled by vanilla
            // has its latch released. That way a stale hold cannot resume later.
            boolean active = toggles.get(k).on() && !sprint.handles(game, k) && !game.vanillaToggle(k);
            boolean on;
            if (active) {
                String name = game.keyName(k);
                on = latch.update(name, Keys.inGamePressCount(name));
            } else {
                latch.release();
                on = false;
            }
            // With a screen open, the latch keeps its state but the key is let go. It is forced
            // down again once the screen closes.
            if (on && inGame) {
                game.setKeyDown(k, true);
                forced.add(k);
            } else if (forced.remove(k)) {
                // re-synced from the real physical state, not a flat false, so a key genuinely
                // held still reads held
                game.setKeyDown(k, VanillaKeys.physicallyDown(game, k));
            }
        }
    }

    private void releaseAll(Game game) {
        for (KeyLatch l : latches.values()) {
            l.release();
        }
        for (KeyLatch l : moduleLatches.values()) {
            l.release();
        }
        // Without a player, forced is cleared without touching key state.
        if (!forced.isEmpty() && game != null && game.hasPlayer()) {
            for (VanillaKey k : forced) {
                game.setKeyDown(k, VanillaKeys.physicallyDown(game, k));
            }
            forced.clear();
        } else {
            forced.clear();
        }
    }

    /**
     * The key read feature modules use instead of {@link Keys#isDown}. With module-key latching on,
     * each press of {@code keyName} flips the answer; otherwise it is a plain {@link Keys#isDown}.
     */
    public boolean held(String keyName) {
        // Unbound or null key names, or latching turned off, fall through to a plain isDown.
        if (!enabled() || !moduleKeys.on() || keyName == null
                || "key.keyboard.unknown".equals(keyName)) {
            return Keys.isDown(keyName);
        }
        // One latch is created per key name on first query and kept. releaseAll resets them but
        // never removes them.
        KeyLatch latch = moduleLatches.get(keyName);
        if (latch == null) {
            moduleLatches.put(keyName, latch = new KeyLatch());
        }
        // press counting, so each counted press maps to exactly one latch flip
        return latch.update(keyName, Keys.inGamePressCount(keyName));
    }
}
