package com.allavel.client.core.food;

/**
 * Food-bar arithmetic, kept free of game classes so it is testable without a
 * game. The bar shows ten shanks, each worth two food points. Saturation
 * gained by one item is its nutrition times its modifier times two.
 */
public final class FoodMath {
    public static final int MAX_FOOD = 20;
    public static final int ICONS = 10;
    public static final float EXHAUSTION_PER_POINT = 4.0F;

    private FoodMath() {}

    public enum Icon { EMPTY, HALF, FULL }

    /** Saturation shown on the bar in half shanks: rounded, at least one when positive, at most twenty. */
    public static int saturationHalfShanks(float saturation) {
        // Written as !(s > 0) so NaN is caught here and gives 0 alongside zero and negative
        // values.
        if (!(saturation > 0.0F)) return 0;
        int halfShanks = Math.round(saturation);
        // 0.4 rounds to 0 but shows one half shank; 25.0 shows twenty.
        return Math.max(1, Math.min(MAX_FOOD, halfShanks));
    }

    /** Paint state of one of the ten shanks from the displayed half-shank count. */
    public static Icon icon(int index, int halfShanks) {
        int value = Math.max(0, Math.min(MAX_FOOD, halfShanks));
        // Shank i covers half shanks 2i+1 and 2i+2. With seven, shank 3 is HALF and shank 4 is
        // EMPTY.
        if (value >= index * 2 + 2) return Icon.FULL;
        if (value == index * 2 + 1) return Icon.HALF;
        return Icon.EMPTY;
    }

    /** Post-eat projection: food clamps at twenty, saturation at the new food. */
    public static final class Prediction {
        public final int food;
        public final float saturation;
        Prediction(int food, float saturation) { this.food = food; this.saturation = saturation; }
    }

    public static Prediction predict(int food, float saturation, int foodGain, float saturationGain) {
        // Negative gains count as zero, so a prediction never lowers the bar. Example: 18 plus 4
        // gives 20.
        int nextFood = Math.max(0, Math.min(MAX_FOOD, food + Math.max(0, foodGain)));
        // Saturation is capped by the new food level. Food 20, saturation 15 plus 9.6 gives 20,
        // not 24.6.
        float nextSaturation = Math.max(0.0F, Math.min(saturation + Math.max(0.0F, saturationGain), nextFood));
        return new Prediction(nextFood, nextSaturation);
    }

    /** The saturation a stack adds, from its nutrition and modifier. */
    public static float saturationFromModifier(int nutrition, float modifier) {
        return nutrition * modifier * 2.0F;
    }

    /** Width of the exhaustion strip, its level relative to the four-point refill. */
    public static int exhaustionWidth(float exhaustion, int barWidth) {
        // Exhaustion 2.0 on a 40-pixel bar fills half, giving 20 pixels. Negative exhaustion gives
        // 0 and 4 or more fills the bar.
        float fill = Math.max(0.0F, Math.min(1.0F, exhaustion / EXHAUSTION_PER_POINT));
        return Math.round(fill * barWidth);
    }

    /**
     * Estimated health restored by regeneration until saturation runs out and
     * food falls below the regeneration threshold, capped at maxHealth.
     */
    public static float estimateRegeneration(float health, float maxHealth, int foodLevel, float saturationLevel, float exhaustion) {
        float simHealth = health;
        float simSaturation = saturationLevel;
        float simExhaustion = Math.max(0.0F, exhaustion);
        int simFood = foodLevel;
        // The 400-step cap bounds the loop. Every step either raises health or breaks.
        for (int step = 0; step < 400 && simHealth < maxHealth; step++) {
            if (simSaturation > 0.0F && simFood >= MAX_FOOD) {
                // At full food, up to six saturation is spent per step for spent/6 health. Three
                // saturation gives half a point.
                float spent = Math.min(simSaturation, 6.0F);
                simHealth += spent / 6.0F;
                simExhaustion += spent;
            } else if (simFood >= 18) {
                simHealth += 1.0F;
                simExhaustion += 6.0F;
            } else {
                break;
            }
            // Each four exhaustion drains one saturation, or one food once saturation is gone.
            // Falling below 18 food ends the next step.
            while (simExhaustion >= EXHAUSTION_PER_POINT) {
                simExhaustion -= EXHAUSTION_PER_POINT;
                if (simSaturation > 0.0F) simSaturation = Math.max(simSaturation - 1.0F, 0.0F);
                else simFood = Math.max(simFood - 1, 0);
            }
        }
        // The result is capped at the room left below maxHealth and is never negative. At 18 of 20
        // it is at most 2.
        return Math.max(0.0F, Math.min(simHealth, maxHealth) - health);
    }

    /** The same projection under the legacy cost: one health point per three exhaustion while food is 18 or more. */
    public static float estimateLegacyRegeneration(float health, float maxHealth, int foodLevel, float saturationLevel, float exhaustion) {
        float simHealth = health;
        float simSaturation = saturationLevel;
        float simExhaustion = Math.max(0.0F, exhaustion);
        int simFood = foodLevel;
        // Each step costs three exhaustion, so four steps (12 exhaustion) drain three points.
        for (int step = 0; step < 400 && simHealth < maxHealth && simFood >= 18; step++) {
            simHealth += 1.0F;
            simExhaustion += 3.0F;
            while (simExhaustion >= EXHAUSTION_PER_POINT) {
                simExhaustion -= EXHAUSTION_PER_POINT;
                if (simSaturation > 0.0F) simSaturation = Math.max(simSaturation - 1.0F, 0.0F);
                else simFood = Math.max(simFood - 1, 0);
            }
        }
        return Math.max(0.0F, Math.min(simHealth, maxHealth) - health);
    }
}
