package com.allavel.client.module;

import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.core.config.Setting;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.platform.Game;
import com.allavel.client.ui.T;

/**
 * A module: an id, a category, and a {@link ModuleState} (enabled + placement + settings).
 * Identity and metadata stay here; every setting lives in {@link #state()}.
 */
public abstract class Module {

    /**
     * The id keys the module's state and ends every translation key for its labels.
     */
    private final String id;
    private final Category category;
    private final String icon;
    protected final ModuleState state;

    protected Module(String id, Category category, String icon, boolean defaultEnabled, HudPlacement defaultPlacement) {
        this.id = id;
        this.category = category;
        this.icon = icon;
        // The enabled flag and placement defaults live only in the state, and the module keeps no
        // copy.
        this.state = new ModuleState(id, defaultEnabled, defaultPlacement);
    }

    /** Register a setting so it is persisted with this module's config. */
    protected final <S extends Setting<?>> S setting(S s) {
        // This returns the same setting, so subclasses can register and assign a field in one
        // expression.
        return state.add(s);
    }

    public final String id() {
        return id;
    }

    public final Category category() {
        return category;
    }

    public final String icon() {
        return icon;
    }

    public final ModuleState state() {
        return state;
    }

    // --- localized labels -----------------------------------------------------------

    public String name() {
        // HudModule.usePlaceholderSize measures this label, so its length sets the placeholder
        // width.
        return T.tr("enzonicclient.module." + id);
    }

    public String description() {
        return T.tr("enzonicclient.module." + id + ".desc");
    }
    // -----------------------------------------------------------------------------------

    // --- lifecycle ------------------------------------------------------------------

    public final boolean enabled() {
        return state.enabled();
    }

    /**
     * onToggle fires only on a real change, after the state already holds the new value.
     */
    public final void setEnabled(boolean enabled) {
        // Setting the current value is a no-op, so no hook runs and nothing is marked dirty.
        if (enabled == state.enabled()) {
            return;
        }
        state.setEnabled(enabled);
        onToggle(enabled);
        ConfigManager.markDirty();   // persist the toggle
    }

    public final void toggle() {
        setEnabled(!enabled());
    }

    /** Marks the module as experimental. */
    public boolean beta() {
        return false;
    }

    /** Optional one-shot action shown as a button on the module's settings screen; null for none. */
    public String actionLabel() {
        return null;
    }

    /** Handle {@link #actionLabel()}'s button. {@code parent} is the screen it was clicked from. */
    public void action(Object parent) {
    }

    /** Hook for side effects when the module turns on/off. */
    protected void onToggle(boolean enabled) {
    }

    /** Called before the game tick (see {@link #tick}). */
    public void preTick(Game game) {
    }

    /** Called once per game tick. */
    public void tick(Game game) {
    }
}
