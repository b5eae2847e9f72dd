package com.allavel.client.hud;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.food.FoodMath;
import com.allavel.client.core.util.Colors;
import com.allavel.client.module.impl.SaturationModule;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.FoodValues;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;
import com.allavel.client.ui.T;

import java.util.Locale;

/** Food and health bar overlays driven by the {@link SaturationModule}: the exhaustion bar and
 * food/saturation predictions ({@link #beforeFood}/{@link #recordFoodShake}/{@link #afterFood}),
 * predicted heart fills ({@link #beforeHearts}/{@link #recordHeartJitter}/{@link #afterHearts})
 * and the food tooltip line ({@link #tooltip}). Feature switches are read on every call. */
public final class FoodOverlay {

    // Food-bar geometry. Icons are drawn at the unshaken x positions; the
    // recorded vertical shake of each slot is added to y.
    private static final int ICON = 9;
    /** Horizontal distance between icon slots. */
    private static final int STEP = 8;
    private static final int BAR_WIDTH = 81; // 10 shanks at an 8px advance, plus one
    /** Tint for risky foods. */
    private static final int TINT_RISKY = 0x9FD27A;

    /** Vertical food-bar shake for the current frame, reset by {@link #beforeFood}
     * and captured per slot by {@link #recordFoodShake}. */
    private static final int[] foodShake = new int[10];
    private static int foodShakeCount;

    /** Vertical heart offsets for the current frame, in the order they were recorded
     * by {@link #recordHeartJitter}; entries beyond the capacity are only counted. */
    private static final int[] heartJitter = new int[256];
    private static int heartJitterCount;

    private FoodOverlay() {}

    /**
     * Null until the client is ready; every entry point treats null as switched off.
     */
    private static SaturationModule module() {
        return AllavelClient.isReady() ? AllavelClient.modules().saturation : null;
    }

    /** Render the exhaustion backing bar behind the food bar, before the vanilla
     * icons ({@code y} = icon row, {@code rightX} = the row's right edge). Also
     * resets the per-frame shake log from {@link #recordFoodShake}. */
    public static void beforeFood(Canvas c, int y, int rightX) {
        // Cleared before the early returns, so a disabled bar still starts each frame with an
        // empty log.
        foodShakeCount = 0;
        SaturationModule m = module();
        if (m == null || !m.enabled() || !m.exhaustionBar.on() || !AllavelClient.game().hasPlayer()) return;
        float exhaustion = AllavelClient.game().exhaustion();
        if (Float.isNaN(exhaustion)) return; // exhaustion unknown: nothing to draw
        int w = FoodMath.exhaustionWidth(exhaustion, BAR_WIDTH);
        if (w > 0) c.fill(rightX - w, y, rightX, y + ICON, m.exhaustionColor.argb()); // right-anchored, growing leftward
    }

    /** Record a food icon's vertical shake offset and pass it through unchanged. */
    public static int recordFoodShake(int value) {
        // The kept offset is one less than the value passed in; the caller still gets the value
        // unchanged.
        if (foodShakeCount < foodShake.length) foodShake[foodShakeCount] = value - 1;
        // The count keeps rising past capacity, so an eleventh recording leaves it unequal to 10
        // and foodShake() then falls back to 0.
        foodShakeCount++;
        return value;
    }

    /** Offset added to food icon {@code index}'s y when drawing prediction icons; 0 unless
     * exactly one shake per slot was recorded this frame. */
    private static int foodShake(int index) {
        // Fewer or more than 10 recordings means slots can't be matched to offsets, so no shake is
        // applied.
        if (foodShakeCount != foodShake.length) return 0;
        return foodShake[index];
    }

    /** Draw the predicted food icons for the held item, and the saturation outline
     * (current level, plus the pulsing predicted gain) over the food bar. */
    public static void afterFood(Canvas c, int y, int rightX) {
        SaturationModule m = module();
        if (m == null || !m.enabled() || !AllavelClient.game().hasPlayer()) return;
        Game game = AllavelClient.game();
        int foodLevel = game.foodLevel();
        float saturation = game.saturation();
        SaturationModule.HeldFood held = m.foodPreview.on() ? m.heldFood(game) : null;
        FoodMath.Prediction after = held == null ? null
                : FoodMath.predict(foodLevel, saturation, held.values.nutrition, held.values.saturation);
        double pulse = pulse();
        int ring = m.overlayColor.argb();
        for (int i = 0; i < 10; i++) {
            // Slot 0 is rightmost: with rightX 100, slot 0 sits at x 91 and slot 9 at x 19,
            // spanning BAR_WIDTH (9*8 + 9 = 81).
            int x = rightX - i * STEP - ICON;
            int iy = y + foodShake(i);
            if (after != null) {
                FoodMath.Icon now = FoodMath.icon(i, foodLevel);
                FoodMath.Icon then = FoodMath.icon(i, after.food);
                // Only slots whose predicted icon ranks above the current one by ordinal get a
                // prediction icon; unchanged slots are left to the normal bar.
                if (then.ordinal() > now.ordinal()) {
                    int tint = held.risky ? TINT_RISKY : 0xFFFFFF;
                    c.sprite(then == FoodMath.Icon.FULL ? "shank_fill" : "shank_fill_half", x, iy, ICON, ICON, ICON, ghost(tint, pulse));
                }
            }
            if (m.saturationOverlay.on()) {
                // The saturation outline is drawn whether or not a food is held; only the pulsing
                // gain needs a prediction.
                FoodMath.Icon sat = FoodMath.icon(i, FoodMath.saturationHalfShanks(saturation));
                if (sat != FoodMath.Icon.EMPTY) c.sprite(sat == FoodMath.Icon.FULL ? "shank_ring" : "shank_ring_half", x, iy, ICON, ICON, ICON, ring);
                if (after != null) { // pulsing outline for the predicted saturation gain
                    FoodMath.Icon then = FoodMath.icon(i, FoodMath.saturationHalfShanks(after.saturation));
                    if (then.ordinal() > sat.ordinal()) c.sprite(then == FoodMath.Icon.FULL ? "shank_ring" : "shank_ring_half", x, iy, ICON, ICON, ICON, Colors.withAlpha(ring, (int) Math.round(255.0 * pulse)));
                }
            }
        }
    }

    // ---- per-container heart offsets ------------------------------------------

    /** Reset the heart offset log. */
    public static void beforeHearts() { heartJitterCount = 0; }

    /** Record a heart's vertical offset and pass it through unchanged. */
    public static int recordHeartJitter(int value) {
        // As with food, overflow is still counted so afterHearts sees a mismatch and drops the
        // offsets.
        if (heartJitterCount < heartJitter.length) heartJitter[heartJitterCount] = value;
        heartJitterCount++;
        return value;
    }

    /** Predicted heart filling: the health expected to regenerate once the held food is eaten,
     * drawn as pulsing hearts over the containers that would fill. Risky foods draw nothing. */
    public static void afterHearts(Canvas c, int x, int y, int rowHeight, int regenIndex, float maxHealth, int health, int absorption) {
        SaturationModule m = module();
        if (m == null || !m.enabled() || !m.foodPreview.on() || !m.healthPreview.on()) return;
        Game game = AllavelClient.game();
        if (!game.hasPlayer()) return;
        SaturationModule.HeldFood held = m.heldFood(game);
        if (held == null || held.risky) return;
        FoodMath.Prediction after = FoodMath.predict(game.foodLevel(), game.saturation(), held.values.nutrition, held.values.saturation);
        float current = game.health();
        // Predictions below 18 food add no hearts.
        if (after.food < 18 || current >= maxHealth) return; // below the regeneration threshold, or already full
        float exhaustion = game.exhaustion();
        if (Float.isNaN(exhaustion)) exhaustion = 0f; // unknown exhaustion counts as none
        float gain = game.supports(Game.Feature.SATURATION_REGEN)
                ? FoodMath.estimateRegeneration(current, maxHealth, after.food, after.saturation, exhaustion)
                : FoodMath.estimateLegacyRegeneration(current, maxHealth, after.food, after.saturation, exhaustion);
        // Capped at the rounded-up maximum: current 15.5 plus gain 3 gives 19, and with maxHealth
        // 20 the target stays 19.
        int target = Math.min((int) Math.ceil(maxHealth), (int) Math.ceil(current + gain));
        if (target <= health) return;
        // Half-heart containers, rounded up: 20 health gives 10, 21 gives 11.
        int containers = (int) Math.ceil(maxHealth / 2.0);
        // Absorption containers are included because their offsets are recorded in the same log,
        // so the count must match it.
        int total = containers + (int) Math.ceil(absorption / 2.0);
        // Offsets are used only if every container recorded exactly one and all fit in the array;
        // otherwise hearts are drawn unshaken.
        boolean jitterKnown = heartJitterCount == total && total <= heartJitter.length;
        double pulse = pulse();
        for (int i = 0; i < containers; i++) {
            FoodMath.Icon now = heartIcon(i, health);
            FoodMath.Icon then = heartIcon(i, target);
            if (then.ordinal() > now.ordinal()) {
                // Ten hearts per row, later rows stacked upward: i 13 gives x + 24 and y -
                // rowHeight.
                int hx = x + i % 10 * 8;
                int hy = y - i / 10 * rowHeight;
                // Offsets were recorded in reverse container order, so container i's is at total-1-i.
                if (jitterKnown) hy += heartJitter[total - 1 - i];
                if (i == regenIndex) hy -= 2; // the regenerating heart is drawn raised
                c.sprite(then == FoodMath.Icon.FULL ? "heart_fill" : "heart_fill_half", hx, hy, ICON, ICON, ICON, ghost(0xFFFFFF, pulse));
            }
        }
    }

    private static FoodMath.Icon heartIcon(int index, int halfHearts) {
        // Container i covers half-hearts 2i+1 and 2i+2: with 5 half-hearts, containers 0 and 1 are
        // full and 2 is half.
        if (halfHearts >= index * 2 + 2) return FoodMath.Icon.FULL;
        if (halfHearts == index * 2 + 1) return FoodMath.Icon.HALF;
        return FoodMath.Icon.EMPTY;
    }

    // ---- food item tooltip data -------------------------------------------

    /** One tooltip line: a food item's nutrition and saturation, sourced from {@link Game#foodValues}.
     * {@code glyphs} holds the icon characters when the build supports them (otherwise empty);
     * {@code text} is the translated line. */
    public static final class TooltipLine {
        public final String glyphs;
        public final String text;

        TooltipLine(String glyphs, String text) {
            this.glyphs = glyphs;
            this.text = text;
        }
    }

    /** The line for {@code stack}, or {@code null} to add nothing. */
    public static TooltipLine tooltip(ItemView stack) {
        SaturationModule m = module();
        if (m == null || !m.enabled() || !m.tooltips.on() || stack == null) return null;
        Game game = AllavelClient.game();
        FoodValues values = game.foodValues(stack, true);
        if (values == null) return null;
        // Glyphs only where the build supports them; the text line is always present.
        String glyphs = game.supports(Game.Feature.TOOLTIP_GLYPHS)
                ? glyphs(values.nutrition, '\uE290', '\uE291') + " "
                        + glyphs(Math.round(values.saturation), '\uE292', '\uE293') + " " : "";
        return new TooltipLine(glyphs, T.tr("enzonicclient.tooltip.food",
                values.nutrition, String.format(Locale.ROOT, "%.1f", values.saturation)));
    }

    /** {@code halfUnits} (clamped to 0..20) as full glyphs for each pair plus a trailing half glyph. */
    private static String glyphs(int halfUnits, char full, char half) {
        // Out-of-range values are clamped: 7 gives three full glyphs and one half, 25 gives ten
        // full, negatives give nothing.
        int units = Math.max(0, Math.min(20, halfUnits));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units / 2; i++) sb.append(full);
        if (units % 2 == 1) sb.append(half);
        return sb.toString();
    }

    /** 0.25–1.0 sine pulse with a one-second period, phase-locked to the system clock. */
    private static double pulse() {
        // nanoTime may be negative, making t fall in (-1, 0]; the sine is periodic, so the pulse
        // is unaffected.
        double t = (System.nanoTime() % 1_000_000_000L) / 1e9; // [0,1) once per second
        // At t 0 this is 0.625; it peaks at 1.0 at a quarter second and bottoms at 0.25 at three
        // quarters.
        return 0.25 + 0.75 * (0.5 + 0.5 * Math.sin(t * Math.PI * 2)); // sin-shaped for smooth turnarounds
    }

    private static int ghost(int rgb, double alpha) {
        // Alpha goes in the top byte: 0.25 becomes 64, 1.0 becomes 255, which makes the int
        // negative as an ARGB colour expects.
        return ((int) Math.round(255 * alpha) << 24) | (rgb & 0xFFFFFF);
    }
}
