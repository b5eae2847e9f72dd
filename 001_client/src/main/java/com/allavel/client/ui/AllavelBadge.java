package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.anim.Animation;
import com.allavel.client.core.util.Colors;
import com.allavel.client.platform.Canvas;

/**
 * Paints Allavel's extras ON TOP of vanilla screens, never replacing them.
 *
 * The screen draws itself as usual, then this class draws over it and decides who
 * owns a click: ours first, the vanilla screen only if we let it through.
 *
 * Applies to the title screen, the pause menu, opened containers, and the death
 * recap / reconnect cards.
 */
public final class AllavelBadge {

    /**
     * Badge anchored 6 px from the top-left corner and 16 px tall; width comes from width().
     */
    private static final int X = 6, Y = 6, H = 16;
    /**
     * Hover blend between 0 and 1, used to lerp the badge colours.
     */
    private static final Animation HOVER = new Animation(0.0, 120);
    /**
     * Static, so the title-screen log line appears once per process, not once per frame.
     */
    private static boolean announced;

    private AllavelBadge() {}

    /** True when Allavel draws something over this screen. */
    public static boolean appliesTo(Object screen) {
        return AllavelClient.isReady() && (AllavelClient.platform().isTitleScreen(screen)
                || AllavelClient.platform().isPauseMenu(screen) || slotExtras(screen) || infoCard(screen));
    }

    // Helpers for opened containers: container view, search, item tooltips.
    private static boolean slotExtras(Object screen) {
        return AllavelClient.modules().containers.viewOf(screen) != null
                || AllavelClient.modules().containerSearch.appliesTo(screen)
                || AllavelClient.modules().itemTooltips.appliesTo(screen);
    }

    // Card screens: death recap and reconnect countdown, which draw and handle clicks themselves.
    private static boolean infoCard(Object screen) {
        return AllavelClient.modules().deathRecap.appliesTo(screen)
                || AllavelClient.modules().reconnect.appliesTo(screen);
    }

    private static boolean visible(Object screen) {
        if (!AllavelClient.isReady()) return false;
        return AllavelClient.platform().isPauseMenu(screen) || AllavelClient.modules().general.titleBadge.on();
    }

    private static int width() {
        // Padding, icon and text widths added up; a name 60 px wide gives 10 + 12 + 60 + 6 = 88.
        return 10 + 12 + Draw.textWidth(T.tr("enzonicclient.name")) + 6;
    }

    private static boolean inside(double mx, double my) {
        // Half-open bounds: the right and bottom edges at X + width and Y + H are outside.
        return mx >= X && mx < X + width() && my >= Y && my < Y + H;
    }

    /** Call this AFTER the vanilla screen has drawn itself. */
    public static void render(Object screen, Canvas c, int mouseX, int mouseY) {
        // Opened containers and info cards get their own helpers instead of the badge.
        if (AllavelClient.isReady() && slotExtras(screen)) {
            // Each later call draws over the earlier ones, so tooltips end up on top.
            AllavelClient.modules().containers.render(screen, c, mouseX, mouseY);
            AllavelClient.modules().containerSearch.render(screen, c, mouseX, mouseY);
            AllavelClient.modules().itemTooltips.render(screen, c, mouseX, mouseY);
            // Returning here means container screens never get the badge.
            return;
        }
        if (AllavelClient.isReady() && infoCard(screen)) {
            // Death recap takes precedence; if both cards apply, reconnect is not drawn.
            if (AllavelClient.modules().deathRecap.appliesTo(screen)) {
                AllavelClient.modules().deathRecap.render(screen, c, mouseX, mouseY);
            } else {
                AllavelClient.modules().reconnect.render(c, mouseX, mouseY);
            }
            return;
        }
        if (!announced && AllavelClient.isReady() && AllavelClient.platform().isTitleScreen(screen)) {
            announced = true;
            com.allavel.client.AllavelClient.LOGGER.info("Allavel Client: title screen reached");
        }
        // Checked after the container and card branches, so titleBadge has no effect on those.
        if (!visible(screen)) return;
        long now = System.nanoTime();
        // The target is set every frame and the animation eases toward it.
        HOVER.animateTo(inside(mouseX, mouseY) ? 1 : 0, now);
        double h = HOVER.value(now);
        int w = width();
        // New layer so the badge draws above the vanilla screen's contents.
        c.nextLayer();
        // badge background and border, blending towards the hover colours
        Draw.roundBox(c, X, Y, X + w, Y + H, 4,
                Colors.lerp(0xE00C0C0C, 0xF01A1A1A, h),
                Colors.lerp(0xFF262626, 0xFF15803D, h));
        c.icon("logo", X + 5, Y + 3, 10, 0xFF22C55E);
        c.text(T.tr("enzonicclient.name"), X + 5 + 10 + 5, Y + 4, Colors.lerp(0xFFA3A3A3, 0xFFF5F5F5, h), false);
        // Pause-menu action dock, drawn over the vanilla screen.
        if (AllavelClient.platform().isPauseMenu(screen)) PauseActions.render(c, mouseX, mouseY);
    }

    /** Call this BEFORE the vanilla screen sees the click. Returns true if we took it. */
    public static boolean click(Object screen, double mx, double my, int button) {
        // Same order as render. Search gets the click first; if it takes it, the container view
        // never sees it.
        if (AllavelClient.isReady() && slotExtras(screen)) {
            return AllavelClient.modules().containerSearch.click(screen, mx, my, button)
                    || AllavelClient.modules().containers.click(screen, mx, my, button);
        }
        // Same precedence as render, so clicks go to the card that is actually drawn.
        if (AllavelClient.isReady() && infoCard(screen)) {
            if (AllavelClient.modules().deathRecap.appliesTo(screen)) {
                return AllavelClient.modules().deathRecap.click(mx, my, button);
            }
            return AllavelClient.modules().reconnect.click(mx, my, button);
        }
        if (!visible(screen)) return false;
        // Pause actions are tried before the badge hitbox and win where they overlap.
        if (AllavelClient.platform().isPauseMenu(screen)
                && PauseActions.click(screen, mx, my, button)) return true;
        // Only button 0 opens the menu; the current screen is handed to MenuUi.
        if (button == 0 && inside(mx, my)) {
            AllavelClient.platform().setScreen(AllavelClient.platform().wrap(new MenuUi(screen)));
            return true;
        }
        return false; // not ours — the vanilla screen gets it
    }
}
