package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.input.VanillaKeys;
import com.allavel.client.module.Category;
import com.allavel.client.module.TextHudModule;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.VanillaKey;
import com.allavel.client.ui.T;

/**
 * Toggle sprint / toggle sneak. Press the key once to latch the action on, again to release.
 * Keys that vanilla already toggles itself are left alone.
 */
public final class ToggleSprintModule extends TextHudModule {
    private final BoolSetting sprint = setting(new BoolSetting("toggleSprint", true));
    private final BoolSetting sneak = setting(new BoolSetting("toggleSneak", false));
    private final BoolSetting showHud = setting(new BoolSetting("showHud", true));

    private boolean sprintToggled;
    private boolean sneakToggled;
    /**
     * Records whether this module held the key down last tick, so release and handle only restore
     * keys they forced.
     */
    private boolean sprintForced; // was the physical key forced last tick?
    private boolean sneakForced;

    public ToggleSprintModule() {
        super("togglesprint", Category.GAMEPLAY, "sprint", false, Anchor.BOTTOM_LEFT, 4, -100);
    }

    @Override
    protected void onToggle(boolean enabled) {
        // Disabling drops both latches and hands forced keys back to their physical state.
        if (!enabled) {
            this.sprintToggled = false;
            this.sneakToggled = false;
            release(AllavelClient.game());
        }
    }

    @Override
    public void preTick(Game game) {
        // Only forced keys are released here. Latches survive while there is no player, since
        // handle does not run.
        if (!game.hasPlayer()) {
            release(game);
            return;
        }
        boolean inGame = AllavelClient.platform().currentScreen() == null;
        // handle reads the previous sprintForced before this assignment overwrites it with the new
        // value. While the module is off, both latches are inactive.
        this.sprintForced = handle(game, VanillaKey.SPRINT, handles(game, VanillaKey.SPRINT), inGame, true);
        this.sneakForced = handle(game, VanillaKey.SNEAK, handles(game, VanillaKey.SNEAK), inGame, false);
    }

    /** Advances one latch and forces the physical key to match the resulting state. */
    private boolean handle(Game game, VanillaKey key, boolean active, boolean inGame, boolean isSprint) {
        boolean toggled = isSprint ? this.sprintToggled : this.sneakToggled;
        boolean wasForced = isSprint ? this.sprintForced : this.sneakForced;
        // An inactive latch is cleared and its queued clicks dropped, since the game never consumes
        // them and they would flip the latch once it is active; where the game's own toggle owns
        // the key, its clicks stay for the game. Otherwise each queued click flips the latch, so
        // two clicks in one tick cancel out.
        if (!active) {
            toggled = false; // feature off or vanilla owns the toggle
            if (!game.vanillaToggle(key)) while (game.consumeKeyClick(key)) { }
        } else {
            while (game.consumeKeyClick(key)) toggled = !toggled;
        }
        if (isSprint) this.sprintToggled = toggled; else this.sneakToggled = toggled;

        // With a screen open the latch is kept, but the key is not held down.
        boolean force = toggled && inGame; // only force while no screen is open
        if (force) {
            game.setKeyDown(key, true);
        } else if (wasForced) {
            game.setKeyDown(key, VanillaKeys.physicallyDown(game, key));
        }
        return force;
    }

    /** True iff this module currently manages {@code key}. */
    public boolean handles(Game game, VanillaKey key) {
        // Must match the conditions preTick passes to handle, or callers would disagree about who
        // owns the key.
        if (!enabled()) return false;
        if (key == VanillaKey.SPRINT) return this.sprint.on() && !game.vanillaToggle(key);
        if (key == VanillaKey.SNEAK) return this.sneak.on() && !game.vanillaToggle(key);
        return false;
    }

    private void release(Game game) {
        // Forced keys go back to their physical state.
        if (this.sprintForced) game.setKeyDown(VanillaKey.SPRINT, VanillaKeys.physicallyDown(game, VanillaKey.SPRINT));
        if (this.sneakForced) game.setKeyDown(VanillaKey.SNEAK, VanillaKeys.physicallyDown(game, VanillaKey.SNEAK));
        this.sprintForced = false;
        this.sneakForced = false;
    }

    @Override
    protected String text(Game game) {
        if (!this.showHud.on() || !game.hasPlayer()) return null;
        // Priority is sneak latch, held sneak, sprint latch, then vanilla sprint; null hides the
        // HUD.
        if (this.sneakToggled) return T.tr("enzonicclient.hud.sneak_toggled");
        if (game.sneaking()) return T.tr("enzonicclient.hud.sneak_held");
        if (this.sprintToggled) return T.tr("enzonicclient.hud.sprint_toggled");
        if (game.sprinting()) return T.tr("enzonicclient.hud.sprint_vanilla");
        return null;
    }
}
