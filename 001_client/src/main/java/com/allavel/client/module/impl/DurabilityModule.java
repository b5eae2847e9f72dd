/*
 * Every tenth qualifying tick, collects the damageable held items and armour as pieces with their
 * remaining and maximum durability, hands them with the threshold percentage to a DurabilityWatch,
 * and toasts the first warning it returns, with an optional alert sound. The watch is reset when
 * the module is toggled and when the world key changes, so warnings re-arm per world. The static
 * counter adds every fired warning, not only the one shown.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.info.DurabilityWatch;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.ItemView;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Warns before a tool or armour piece breaks: a toast and an optional sound.
 * Held items and armour can each be excluded from the check.
 */
public final class DurabilityModule extends Module {

    private static final int CHECK_TICKS = 10;
    private static final long TOAST_MS = 3_500;

    /** Cumulative durability warnings raised. */
    public static int warnings;

    private final NumberSetting threshold = setting(new NumberSetting("durabilityThreshold", 10, 1, 50, 1, "%"));

    private final BoolSetting sound = setting(new BoolSetting("durabilitySound", true));

    private final BoolSetting heldItems = setting(new BoolSetting("durabilityHeld", true));

    private final BoolSetting armor = setting(new BoolSetting("durabilityArmor", true));

    private final DurabilityWatch watch = new DurabilityWatch();
    private String worldKey;
    private int ticks;

    public DurabilityModule() {
        super("durability", Category.GAMEPLAY, "armor", false, null);
    }

    @Override
    protected void onToggle(boolean on) {
        // Re-arm everything so enabling straight on top of a broken tool warns.
        watch.reset();
    }

    @Override
    public void tick(Game game) {
        // The counter only advances once the earlier checks pass, so while disabled, playerless or
        // spectating the count is frozen rather than reset.
        if (!enabled() || !game.hasPlayer() || game.spectator() || ++ticks < CHECK_TICKS) return;
        ticks = 0;
        String key = game.worldKey();
        // Objects.equals handles a null world key; entering a different world resets the watch.
        if (!Objects.equals(key, worldKey)) {
            worldKey = key;
            watch.reset();
        }

        List<DurabilityWatch.Piece> pieces = new ArrayList<>(6);
        if (heldItems.on()) {
            add(pieces, game, "mainhand", game.mainHand());
            add(pieces, game, "offhand", game.offHand());
        }
        if (armor.on()) for (ItemView piece : game.armor()) add(pieces, game, "armor", piece);

        List<DurabilityWatch.Warning> fired = watch.update(pieces, threshold.get().doubleValue());
        if (fired.isEmpty()) return;
        warnings += fired.size();

        // Only the first fired warning is toasted, even when several pieces cross the threshold in
        // the same check.
        DurabilityWatch.Warning w = fired.get(0);
        String name = w.piece.name.isEmpty() ? T.tr("enzonicclient.durability.item") : w.piece.name;
        Toast.show(w.critical
                ? T.tr("enzonicclient.durability.critical", name, w.piece.left)
                : T.tr("enzonicclient.durability.low", name, w.percent()), TOAST_MS);
        if (sound.on()) AllavelClient.platform().playAlert(w.critical ? 0.5f : 0.8f);
    }

    private static void add(List<DurabilityWatch.Piece> pieces, Game game, String slot, ItemView item) {
        // Null or non-damageable items are skipped; remaining durability is maxDamage minus
        // damage, e.g. a maximum of 250 with 240 damage leaves 10.
        if (item == null || !item.damageable()) return;
        String name = game.itemName(item);
        pieces.add(new DurabilityWatch.Piece(slot, name, item.maxDamage - item.damage, item.maxDamage));
    }
}
