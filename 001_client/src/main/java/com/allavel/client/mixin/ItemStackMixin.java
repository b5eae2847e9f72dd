/*
 * Adds lines to the tooltip list that method_4620 returns, editing that list in place when the
 * method returns. A food line from FoodOverlay goes in first, next to the first line. Only once
 * AllavelClient reports ready do the ItemTooltipsModule toggles decide whether enchantment lines
 * get a max-level suffix and whether a durability line is added at the end. enchantMax matches
 * entries against finished lines, so it must run after the vanilla lines are built.
 */
package com.allavel.client.mixin;

import com.allavel.client.AllavelClient;
import com.allavel.client.hud.FoodOverlay;
import com.allavel.client.module.impl.ItemTooltipsModule;
import com.allavel.client.platform.PlatformImpl;

import java.util.List;

import net.minecraft.class_1071;
import net.minecraft.class_1127;
import net.minecraft.class_1442;
import net.minecraft.class_1664;
import net.minecraft.class_1734;
import net.minecraft.class_322;
import net.minecraft.class_474;
import net.minecraft.class_988;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Item tooltip additions: the food line from {@link FoodOverlay#tooltip},
 * enchantment max levels and a durability line (ItemTooltipsModule).
 */
@Mixin(class_1071.class)
abstract class ItemStackMixin {

    /**
     * At RETURN the list from getReturnValue is the object handed back to the caller, so adding to
     * it or setting its lines changes what the caller shows.
     */
    @Inject(method = "method_4620", at = @At("RETURN"))
    private void allavel$tooltip(class_988 player, boolean advanced, CallbackInfoReturnable<List<String>> cir) {
        class_1071 stack = (class_1071) (Object) this;
        List<String> lines = cir.getReturnValue();

        FoodOverlay.TooltipLine line = FoodOverlay.tooltip(PlatformImpl.view(stack));
        // Math.min(1, size) puts the line at index 0 when the list is empty and at index 1
        // otherwise.
        if (line != null) {
            // Directly after the item name.
            lines.add(Math.min(1, lines.size()), class_1442.field_5490 + line.text);
        }

        // The food line is added even before the client is ready; only the module-driven lines
        // wait for readiness.
        if (!AllavelClient.isReady()) return;
        ItemTooltipsModule extras = AllavelClient.modules().itemTooltips;
        if (extras.enchantMax()) enchantMax(stack, lines);
        // Not in advanced mode, which already shows durability.
        if (extras.durability() && stack.method_3436() && !advanced) {
            // The remaining value is max minus used, e.g. method_3441 250 and method_3439 10 pass
            // 240 and 250 to the "item.durability" translation.
            lines.add(class_1442.field_5490 + class_1664.method_5934("item.durability",
                new Object[]{Integer.valueOf(stack.method_3441() - stack.method_3439()),
                Integer.valueOf(stack.method_3441())}));
        }
    }

    /**
     * Appends " / <max level>" to each enchantment line whose enchantment
     * has more than one level.
     */
    private static void enchantMax(class_1071 stack, List<String> lines) {
        // When the item is class_1734.field_7072, the entries come from that object's method_4611;
        // otherwise they come from the stack's own method_3447.
        class_474 data = stack.method_3421() == class_1734.field_7072
            ? class_1734.field_7072.method_4611(stack) : stack.method_3447();
        if (data == null) return;
        for (int i = 0; i < data.method_1219(); i++) {
            class_322 entry = data.method_7352(i);
            class_1127 ench = class_1127.method_8448(entry.method_823("id"));
            // Skips ids that method_8448 cannot resolve and enchantments whose max level is 1 or
            // less.
            if (ench == null || ench.method_3512() <= 1) continue;
            String name = ench.method_3516(entry.method_823("lvl"));
            for (int j = 0; j < lines.size(); j++) {
                // Both sides go through class_1442.method_5488 before comparing; break stops after
                // the first match, so a repeated line is suffixed once per entry.
                if (class_1442.method_5488(lines.get(j)).equals(class_1442.method_5488(name))) {
                    // For a max level of 5 the suffix uses the key "enchantment.level.5".
                    lines.set(j, lines.get(j) + class_1442.field_5491 + " / "
                        + class_1664.method_5934("enchantment.level." + ench.method_3512(), new Object[0]));
                    break;
                }
            }
        }
    }
}
