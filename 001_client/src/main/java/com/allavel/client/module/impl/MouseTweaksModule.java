package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.container.MouseTweaks;
import com.allavel.client.input.Keys;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.TweakView;
import com.allavel.client.ui.T;

/**
 * Mouse Tweaks style click/drag/scroll handling as its own module. The behaviour lives in the
 * {@link MouseTweaks} core; this class only adapts toggles and per-screen lifetime.
 */
public final class MouseTweaksModule extends Module {

    /** Mod id of the Mouse Tweaks mod. */
    public static final String MOD_ID = "mousetweaks";

    private final BoolSetting rmb = setting(new BoolSetting("rmbTweak", true));
    private final BoolSetting lmbWithItem = setting(new BoolSetting("lmbTweakWithItem", true));
    private final BoolSetting lmbWithoutItem = setting(new BoolSetting("lmbTweakWithoutItem", true));
    private final BoolSetting wheel = setting(new BoolSetting("wheelTweak", true));
    private final ChoiceSetting order = setting(new ChoiceSetting("wheelSearchOrder",
        MouseTweaks.SearchOrder.LAST_TO_FIRST.id, MouseTweaks.SearchOrder.LAST_TO_FIRST.id, MouseTweaks.SearchOrder.FIRST_TO_LAST.id));
    private final ChoiceSetting direction = setting(new ChoiceSetting("wheelScrollDirection",
        MouseTweaks.Direction.NORMAL.id, MouseTweaks.Direction.NORMAL.id, MouseTweaks.Direction.INVERTED.id,
        MouseTweaks.Direction.POSITION_AWARE.id, MouseTweaks.Direction.POSITION_AWARE_INVERTED.id));
    private final ChoiceSetting scaling = setting(new ChoiceSetting("scrollItemScaling",
        MouseTweaks.Scaling.PROPORTIONAL.id, MouseTweaks.Scaling.PROPORTIONAL.id, MouseTweaks.Scaling.ALWAYS_ONE.id));

    private final MouseTweaks tweaks = new MouseTweaks();
    /** Tweak view for the current screen instance; the gesture state resets when the screen changes. */
    private Object viewScreen;
    private TweakView view;
    /** Whether the Mouse Tweaks mod is loaded; probed once. When present, this module stays off. */
    private Boolean otherMod;
    private Object skipLogged;

    public MouseTweaksModule() {
        super("mousetweaks", Category.GAMEPLAY, "cps", true, null);
    }

    /** Whether the Mouse Tweaks mod is installed. */
    public boolean yieldsToMouseTweaks() {
        if (otherMod == null) {
            boolean loaded;
            // A failing probe counts as not installed, and that answer is cached as well.
            try { loaded = LoaderEnv.get().isModLoaded(MOD_ID); } catch (RuntimeException fallback) { loaded = false; }
            otherMod = loaded;
            if (loaded) AllavelClient.LOGGER.info("Allavel Client: Mouse Tweaks ({}) is installed; the Mouse Tweaks module stays off", MOD_ID);
        }
        return otherMod;
    }

    @Override
    public String description() {
        return yieldsToMouseTweaks() ? T.tr("enzonicclient.module.mousetweaks.desc_yield") : super.description();
    }

    @Override
    protected void onToggle(boolean enabled) {
        // Any toggle drops an unfinished gesture.
        tweaks.reset();
    }

    private MouseTweaks.Settings settings() {
        // Built per event, so a changed setting applies from the next click, drag or scroll.
        return new MouseTweaks.Settings(rmb.on(), lmbWithItem.on(), lmbWithoutItem.on(), wheel.on(),
            MouseTweaks.SearchOrder.of(order.get()), MouseTweaks.Direction.of(direction.get()),
            MouseTweaks.Scaling.of(scaling.get()));
    }

    /** The tweak view for {@code screen}, or null when tweaks should not apply (disabled, blocked or covered). */
    public TweakView viewOf(Object screen) {
        // Returns null while disabled or before the client is ready.
        if (!enabled() || !AllavelClient.isReady() || screen == null) return null;
        //the Mouse Tweaks mod is installed and handles this itself
        if (yieldsToMouseTweaks()) return null;
        // Compared by identity: a new screen instance gets a fresh view and gesture state, even if
        // it is the same screen type.
        if (screen != viewScreen) {
            viewScreen = screen;
            view = AllavelClient.platform().tweakView(screen);
            tweaks.reset();
        }
        // A null view means the platform gave none for this screen; a busy container module also
        // suspends tweaks.
        if (view == null || !view.stillOpen() || view.covered() || AllavelClient.modules().containers.busy()) {
            logSkip(screen);
            return null;
        }
        return view;
    }

    /** Trace why tweaks are skipped once per screen, so a silent gesture is diagnosable from the log. */
    private void logSkip(Object screen) {
        // Holds the last logged screen instance, so reopening a screen logs again.
        if (screen == skipLogged) return;
        skipLogged = screen;
        AllavelClient.LOGGER.info("Allavel Client: Mouse Tweaks skips {}: view={} open={} covered={} busy={}",
            screen.getClass().getSimpleName(), view != null, view != null && view.stillOpen(),
            view != null && view.covered(), AllavelClient.modules().containers.busy());
    }

    /** Button press on the slot under (x, y). */
    public void press(Object screen, double x, double y, int button) {
        TweakView v = viewOf(screen);
        if (v == null) return;
        tweaks.press(v, v.slotAt(x, y), button, settings());
    }

    /** Held-button drag over the slot under (x, y), passing the current shift state. */
    public void drag(Object screen, double x, double y, int button) {
        TweakView v = viewOf(screen);
        if (v == null) return;
        // Shift is read on each drag step, not only when the button was pressed.
        tweaks.drag(v, v.slotAt(x, y), button, Keys.isShiftDown(), settings());
    }

    /** End the current mouse gesture. */
    public void resetGesture() {
        tweaks.reset();
    }

    /** A button was released; passed on to the tweak core for that button. */
    public void release(int button) {
        // Unlike the other handlers, this passes through without the viewOf checks.
        tweaks.release(button);
    }

    /** Mouse wheel over the slot under (x, y). Returns true when consumed. */
    public boolean scroll(Object screen, double x, double y, double amount) {
        TweakView v = viewOf(screen);
        // False, meaning not consumed, whenever there is no view.
        return v != null && tweaks.scroll(v, v.slotAt(x, y), amount, settings());
    }

    public int clicks() { return tweaks.clicks(); }
}
