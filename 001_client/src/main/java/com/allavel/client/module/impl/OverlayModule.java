package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.input.KeyTrigger;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.online.Online;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.OnlineUi;
import com.allavel.client.ui.T;

/**
 * The in-game overlay: opens the Online (friends) panel with a key from within a
 * world, without going through the pause menu.
 *
 * <p>The key is polled through a {@link KeyTrigger} rather than a vanilla key
 * mapping, so it is gated by {@link #enabled()}. Since it is not listed in the
 * vanilla controls screen, the bound key is shown on the module card via
 * {@link #keyLabel}.
 */
public final class OverlayModule extends Module {
    private final KeySetting key = setting(new KeySetting("overlayKey", "key.keyboard.o"));

    /** Whether friends joining or leaving are shown as toasts. */
    private final BoolSetting friendToasts = setting(new BoolSetting("friendToasts", true));

    /**
     * Polls the key setting itself, so rebinding the setting changes the trigger key.
     */
    private final KeyTrigger trigger = new KeyTrigger(key);

    public OverlayModule() {
        super("overlay", Category.GAMEPLAY, "nametags", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    /** The opt-in gate for the join/leave toasts. */
    public boolean friendToasts() {
        return friendToasts.on();
    }

    /** The bound key as the game names it, or "-" when unbound. */
    public String keyLabel() {
        // key.name() is only read when the key is bound.
        return key.isBound() ? AllavelClient.platform().keyDisplayName(key.name()) : "-";
    }

    @Override
    public String actionLabel() {
        return T.tr("enzonicclient.online.open_panel");
    }

    @Override
    public void action(Object parent) {
        AllavelClient.platform().setScreen(
                AllavelClient.platform().wrap(new OnlineUi(parent)));
    }

    @Override
    public void tick(Game game) {
        boolean pressed = trigger.pressed(); // read every tick so KeyTrigger's edges hold
        // All gating comes after the read, so disabling the module or leaving the world never
        // skips a poll of the trigger.
        if (!enabled() || !pressed || !game.inWorld()) return;
        // Only from the world itself, never on top of another screen.
        if (AllavelClient.platform().currentScreen() != null) return;
        // Without an online bridge there is nothing to open.
        if (!Online.hasBridge()) return;
        // The parent is null because the checks above ensure no screen is open.
        action(null);
    }
}
