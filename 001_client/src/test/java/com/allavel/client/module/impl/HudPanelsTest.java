/*
 * Checks HUD panels for order, text and colour. Frame is a Canvas that records only fills, as
 * "fill #AARRGGBB", and texts, as the string plus its RGB; every other call does nothing. frame()
 * runs HudRenderer.renderAll straight onto a Frame, so colours can be checked. host.renderHud()
 * supplies the drawn strings and the item renderer's record. Each test starts a host, turns on one
 * module through on(), sets up player, effect, scoreboard or world state, and then reads a frame.
 * The keystrokes test waits in real time, because the press fade depends on the clock.
 */
package com.allavel.client.module.impl;

import com.allavel.client.Hooks;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.ModuleState;
import com.allavel.client.host.GameHost;
import com.allavel.client.hud.HudRenderer;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.EffectView;
import com.allavel.client.platform.ItemView;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1467;
import net.minecraft.class_1471;
import net.minecraft.class_1636;
import net.minecraft.class_1664;
import net.minecraft.class_1734;
import net.minecraft.class_860;
import net.minecraft.class_861;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.allavel.client.module.impl.HudReadoutsTest.on;
import static org.junit.jupiter.api.Assertions.*;

/** The shaped HUD panels, on the game stand-in; colours are read off a canvas that records them. */
class HudPanelsTest {

    @TempDir
    Path dir;

    /** A HUD frame's fills and texts as "fill #AARRGGBB" / "text #RRGGBB", in drawing order. */
    static final class Frame implements Canvas {
        final List<String> drawn = new ArrayList<>();
        public int width() { return 427; }
        public int height() { return 240; }
        /**
         * Coordinates are dropped and the full ARGB is kept, so a fill is matched only by its
         * colour.
         */
        public void fill(int x1, int y1, int x2, int y2, int argb) { drawn.add(String.format("fill #%08X", argb)); }
        public void gradient(int x1, int y1, int x2, int y2, int top, int bottom) { }
        /**
         * The alpha is masked off, so text colours compare as plain RRGGBB.
         */
        public void text(String text, int x, int y, int argb, boolean shadow) { drawn.add(String.format("%s #%06X", text, argb & 0xFFFFFF)); }
        public void sprite(String name, int x, int y, int w, int h, int textureSize, int argb) { }
        public void item(ItemView item, int x, int y) { }
        public void itemOverlay(ItemView item, int x, int y) { }
        public void effectIcon(EffectView effect, int x, int y, int size) { }
        public void push() { }
        public void pop() { }
        public void translate(float dx, float dy) { }
        public void scale(float s) { }
        public void rotate(float degrees) { }
        /**
         * Rich text falls back to its string form, so it is recorded the same way as plain text.
         */
        public void richText(Object text, int x, int y, int argb, boolean shadow) { text(String.valueOf(text), x, y, argb, shadow); }
        public void scissor(int x1, int y1, int x2, int y2) { }
        public void endScissor() { }
        public void nextLayer() { }
    }

    static List<String> frame() {
        Frame f = new Frame();
        // Drawing straight onto the Frame skips the host's HUD path, whose result carries only
        // strings.
        HudRenderer.renderAll(f);
        return f.drawn;
    }

    @Test
    void keystrokesFillTheHeldKey() throws Exception {
        GameHost host = new GameHost(dir).start();
        on("keystrokes");
        assertTrue(host.renderHud().containsAll(List.of("W", "A", "S", "D", "LMB", "RMB")));
        // No key is held yet, so no box can be fully filled.
        assertFalse(frame().contains("fill #E6FFFFFF"));
        host.key(Keyboard.getKeyIndex("W"), true, '\0');
        // This frame sees the fresh press, and the 100 ms wait then lets the fade finish before
        // the next frame.
        frame();
        Thread.sleep(100); // the 90 ms press fade
        List<String> held = frame();
        // Exactly one key box reaches the full fill, and its label turns black.
        assertEquals(1, held.stream().filter("fill #E6FFFFFF"::equals).count());
        assertTrue(held.contains("W #000000"));
    }

    @Test
    void armorShowsHeldItemThenHelmetFirstWithLowDurabilityInRed() {
        GameHost host = new GameHost(dir).start();
        on("armor");
        class_1069 boots = new class_1069(), helmet = new class_1069();
        boots.maxDamage = 65;
        helmet.maxDamage = 55;
        // Boots with damage 60 out of 65 keep 5 and are drawn red; the helmet in slot 3 is
        // undamaged at 55.
        host.player.field_3999.field_3965[0] = new class_1071(boots, 1, 60);
        host.player.field_3999.field_3965[3] = new class_1071(helmet, 1, 0);
        List<String> f = frame();
        int held = f.indexOf("32 #FFFFFF");
        // The held item's 32 comes first, then the helmet, then the boots.
        assertEquals(List.of("32 #FFFFFF", "55 #FFFFFF", "5 #EF4444"), f.subList(held, held + 3));
        host.renderHud();
        // One drawn item for each row: the held item, the helmet and the boots.
        assertEquals(3, host.client.itemRenderer.drawn.size());

        ((ChoiceSetting) on("armor").setting("durability")).set("percent");
        // In percent, the helmet shows 100% and the boots show 5/65, or 7.7%, rounded to 8%.
        assertTrue(host.renderHud().containsAll(List.of("100%", "8%")));
    }

    @Test
    void potionsListInfiniteFirstThenByTimeLeft() {
        GameHost host = new GameHost(dir).start();
        on("potions");
        // With no effects there is no infinite marker yet.
        assertFalse(host.renderHud().contains("**:**"));
        class_860 speed = new class_860(1, "potion.moveSpeed", 0);
        class_1664.translations.put("potion.moveSpeed", "Speed");
        class_1664.translations.put("potion.regeneration", "Regeneration");
        class_861 regen = new class_861(10, 32767, 0);
        regen.durationMax = true;
        // Amplifier 1 shows as "Speed II", and 1660 ticks / 20 = 83 s shows as 1:23. The regen
        // flagged with durationMax shows **:** and is listed first.
        host.player.effects.addAll(List.of(new class_861(speed.id, 1660, 1), regen));
        List<String> hud = host.renderHud();
        int first = hud.indexOf("Regeneration");
        assertEquals(List.of("Regeneration", "**:**", "Speed II", "1:23"), hud.subList(first, first + 4));
    }

    @Test
    void itemCounterTotalsTheChosenItemOverTheInventory() {
        GameHost host = new GameHost(dir).start();
        ModuleState counter = on("itemcounter");
        host.player.field_3999.main[20] = new class_1071(class_1734.field_7126, 64, 0);
        // The 64 added join the 32 already present, making 96.
        assertTrue(host.renderHud().contains("96"));
        // The counter's icon is the item being counted.
        assertSame(class_1734.field_7126, host.client.itemRenderer.drawn.get(0).method_3421());
        ((ChoiceSetting) counter.setting("item")).set("pearls");
        assertTrue(host.renderHud().contains("8"));
    }

    @Test
    void capturedSidebarIsRedrawnAsAWidget() {
        GameHost host = new GameHost(dir).start();
        class_1471 board = new class_1471();
        class_1467 objective = new class_1467(board, "stats");
        objective.displayName = "My Server";
        board.score("Kills", objective).score = 3;
        // The "#"-prefixed entry is left out of the widget.
        board.score("#hidden", objective).score = 9;
        board.score("Coins", objective).score = 7;
        // Off: the vanilla sidebar stays.
        assertFalse(Hooks.sidebar(objective));
        ModuleState scoreboard = on("scoreboard");
        // Once the module is on, the hook takes over the sidebar.
        assertTrue(Hooks.sidebar(objective));
        List<String> hud = host.renderHud();
        int title = hud.indexOf("My Server");
        // Coins at 7 is listed above Kills at 3, so higher scores come first.
        assertEquals(List.of("My Server", "Coins", "Kills"), hud.subList(title, title + 3));
        assertFalse(hud.contains("#hidden"));

        ((BoolSetting) scoreboard.setting("hideScores")).set(false);
        // With scores shown, the 7 carries the §c colour-code prefix.
        assertTrue(host.renderHud().contains("\u00a7c7"));
    }

    @Test
    void minimapPaintsTheSampledTerrain() {
        GameHost host = new GameHost(dir).start();
        on("minimap");
        // Four ticks give the map time to sample the terrain around the player.
        host.tick(4);
        assertTrue(host.renderHud().contains("N"));
        // The map texture is found by its worldmap/tile_ path among the registered textures.
        class_1636 map = (class_1636) host.client.textureManager.field_6575.entrySet().stream()
                .filter(e -> e.getKey().method_5890().startsWith("worldmap/tile_")).findFirst().orElseThrow().getValue();
        // 96 px map in a 98 px texture: grass under the player in the middle, unexplored beyond the chunks.
        assertEquals(98, map.width);
        int[] px = map.method_5818();
        // Row 49, column 49 of the 98 px wide texture is its centre pixel, under the player.
        assertEquals(0xFF6D9930, px[49 * 98 + 49]); // grass 0x7FB238 at the flat-ground shade, 220/255
        // Index 98 + 1 is row 1, column 1, near the corner and outside the sampled chunks.
        assertEquals(0xFF1A1A1A, px[98 + 1]);
    }
}
