package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.info.SoundRadar;
import com.allavel.client.host.GameHost;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.LegacyView;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1127;
import net.minecraft.class_1161;
import net.minecraft.class_1196;
import net.minecraft.class_1442;
import net.minecraft.class_1664;
import net.minecraft.class_1699;
import net.minecraft.class_322;
import net.minecraft.class_474;
import net.minecraft.class_601;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.allavel.client.module.impl.InputModulesTest.set;
import static org.junit.jupiter.api.Assertions.*;

/** Fullbright, crosshair, render tweaks, tab list, light levels, sound radar and tooltip extras. */
class VisualModulesTest {

    @TempDir
    Path dir;
    GameHost host;
    final List<int[]> fills = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    /** A 400x300 canvas keeping fills {x1, y1, x2, y2, argb} and texts "text@x,y#argb". */
    final Canvas canvas = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[]{Canvas.class},
            (p, m, a) -> switch (m.getName()) {
                case "width" -> 400;
                case "height" -> 300;
                case "fill" -> fills.add(new int[]{(int) a[0], (int) a[1], (int) a[2], (int) a[3], (int) a[4]});
                case "text" -> texts.add(a[0] + "@" + a[1] + "," + a[2] + "#" + Integer.toHexString((int) a[3]));
                default -> m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
            });

    @BeforeEach
    void start() {
        host = new GameHost(dir).start();
    }

    boolean filled(int x1, int y1, int x2, int y2, int argb) {
        return fills.stream().anyMatch(f -> f[0] == x1 && f[1] == y1 && f[2] == x2 && f[3] == y2 && f[4] == argb);
    }

    @Test
    void fullbrightKeyRaisesGammaToTheStrength() {
        assertEquals(0.5, Hooks.gamma(0.5));
        set(AllavelClient.modules().fullbright, "toggleKey", "key.keyboard.g");
        host.tick(1);
        Hooks.onKey("key.keyboard.g", true);
        host.tick(1);
        assertEquals(10.0, Hooks.gamma(0.5));
    }

    @Test
    void crosshairReplacesVanillaAndIsHiddenInThirdPerson() {
        assertFalse(Hooks.crosshair(canvas));
        AllavelClient.modules().crosshair.setEnabled(true);
        assertTrue(Hooks.crosshair(canvas));
        // The default cross: 1 px arms of 5 px, 2 px from the centre, white over a dark outline.
        assertTrue(filled(200, 143, 201, 148, 0xFFFFFFFF));
        assertTrue(filled(199, 142, 202, 149, 0xB0000000));
        fills.clear();
        host.client.field_3823.field_949 = 1;
        assertTrue(Hooks.crosshair(canvas));
        assertEquals(List.of(), fills);
    }

    /** Calls one of a mixin's static handlers, as the applied mixin would. */
    static Object handler(String mixin, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Class.forName("com.allavel.client.mixin." + mixin).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The hurt tint's red, green, blue and strength as the renderer mixin leaves vanilla's 1, 0, 0, 0.3. */
    static List<Object> hurtTint() throws Exception {
        List<Object> tint = new ArrayList<>();
        float[] vanilla = {1f, 0f, 0f, 0.3f};
        String[] names = {"Red", "Green", "Blue", "Strength"};
        for (int i = 0; i < 4; i++) {
            tint.add(handler("LivingEntityRendererMixin", "allavel$hit" + names[i], new Class<?>[]{float.class}, vanilla[i]));
        }
        return tint;
    }

    @Test
    void visualTweaksChangeOutlineFireHeldItemFluidFogAndHitColour() throws Exception {
        assertEquals(0x66000000, Hooks.outlineColor(0x66000000));
        AllavelClient.modules().visuals.setEnabled(true);
        assertEquals(0xCC22C55E, Hooks.outlineColor(0x66000000));
        assertEquals(0x12345678, Hooks.outlineColor(0x12345678));
        assertEquals(2.5f, Hooks.outlineWidth(2f, 0x66000000));
        assertEquals(-0.46f, Hooks.fireOffset(-0.3f), 1e-6);
        assertEquals(1f, Hooks.heldItemScale());
        assertFalse(Hooks.noHurtCam());
        // Water fog is thinned in multiplayer, lava fog only in singleplayer.
        assertEquals(0.01f, Hooks.fluidFogDensity(false, 0.1f));
        assertEquals(2f, Hooks.fluidFogDensity(true, 2f));
        host.client.server = new class_601("world1", "My World");
        assertEquals(0.004f, Hooks.fluidFogDensity(false, 0.1f));
        assertEquals(0.15f, Hooks.fluidFogDensity(true, 2f));
        assertEquals(List.of(1f, 0f, 0f, 0.3f), hurtTint());
        set(AllavelClient.modules().visuals, "customHitColor", true);
        set(AllavelClient.modules().visuals, "hitColor", 0x6633CCFF);
        assertEquals(List.of(0.2f, 0.8f, 1f, 0.4f), hurtTint());
    }

    @Test
    void tabListShowsColouredPingNumbersAndHeadsAndTheOwnNametag() throws Exception {
        assertFalse(Hooks.tabPing(canvas, 80, 10, 20, 42));
        assertEquals(13, Hooks.tabEntryPadding(13, 1000));
        AllavelClient.modules().nametags.setEnabled(true);
        assertTrue(Hooks.tabPing(canvas, 80, 10, 20, 42));
        assertTrue(Hooks.tabPing(canvas, 80, 10, 30, 700));
        assertEquals(List.of("42@77,20#ff55ff55", "700@71,30#ffff5555"), texts);
        // "1000" is 24 px: 14 more than the vanilla bars, plus a 2 px gap.
        assertEquals(29, Hooks.tabEntryPadding(13, 1000));
        assertTrue(Hooks.tabHeads(false));

        // The renderer's label check: the client's own player only outside first person and with the HUD shown.
        Class<?>[] label = {boolean.class, class_1699.class};
        assertEquals(false, handler("LivingEntityRendererMixin", "allavel$ownNametag", label, false, host.player));
        host.client.field_3823.field_949 = 1;
        assertEquals(true, handler("LivingEntityRendererMixin", "allavel$ownNametag", label, false, host.player));
        assertEquals(false, handler("LivingEntityRendererMixin", "allavel$ownNametag", label, false, new class_1699()));
        host.client.field_3823.field_948 = true;
        assertEquals(false, handler("LivingEntityRendererMixin", "allavel$ownNametag", label, false, host.player));
    }

    @Test
    void spawnSpotsAreMarkedByTheirLightVerdict() {
        class_1196 chunk = host.world.method_3688(0, 0);
        chunk.setLight(class_1161.field_9219, 10, 64, 8, 0); // no sky light: mobs spawn there always
        chunk.setLight(class_1161.field_9220, 6, 64, 8, 8);  // a torch: no spawning
        AllavelClient.modules().lightLevels.setEnabled(true);
        host.tick(1);
        // The world render ends looking straight down on the player, 16 blocks to the screen edge.
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        GL11.setFloats(GL11.GL_PROJECTION_MATRIX, identity);
        GL11.setFloats(GL11.GL_MODELVIEW_MATRIX, new float[]{1 / 16f, 0, 0, 0, 0, 0, 0, 0, 0, -1 / 16f, 0, 0, 0, 0, 0, 1});
        LegacyView.capture(1f);

        AllavelClient.modules().lightLevels.render(canvas);
        // On the 427x240 GUI the dark block 2 east of the player is at (240, 120), the torch-lit
        // one 2 west at (187, 120); every other block around is dark only at night.
        assertTrue(filled(238, 118, 242, 122, 0xD0FF3B3B));
        assertEquals(1, fills.stream().filter(f -> f[4] == 0xD0FF3B3B).count());
        assertTrue(fills.stream().noneMatch(f -> f[0] + f[2] == 2 * 187 && f[1] + f[3] == 2 * 120));
        assertTrue(filled(212, 118, 216, 122, 0xD0FFD23B));
        fills.clear();
        set(AllavelClient.modules().lightLevels, "lightLevelNight", false);
        AllavelClient.modules().lightLevels.render(canvas);
        assertEquals(2, fills.size());
    }

    @Test
    void aHissBehindThePlayerPointsBelowTheCentre() {
        AllavelClient.modules().soundRadar.setEnabled(true);
        host.tick(1);
        // The player at (8.5, 64, 8.5) faces north (last tick too); the creeper is 8 blocks south.
        host.player.field_3194 = 180f;
        Hooks.soundPlayed(8.5, 64, 16.5, SoundRadar.classifyLegacy("mob.creeper.say"), null);
        AllavelClient.modules().soundRadar.render(canvas);
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Hostile@179,194#")), texts::toString);
    }

    @Test
    void enchantmentLinesGainTheirMaximumLevel() throws Exception {
        class_1664.translations.putAll(Map.of("enchantment.damage.all", "Sharpness",
                "enchantment.level.3", "III", "enchantment.level.5", "V"));
        new class_1127(16, "enchantment.damage.all", 5);
        class_322 sharpness = new class_322();
        sharpness.values.putAll(Map.of("id", 16, "lvl", 3));
        class_1071 sword = new class_1071(new class_1069());
        sword.enchantments = new class_474();
        sword.enchantments.values.add(sharpness);
        List<String> lines = new ArrayList<>(List.of("Iron Sword", "Sharpness III"));
        // The tooltip mixin asks the module, then extends the enchantment's line.
        assertFalse(AllavelClient.modules().itemTooltips.enchantMax());
        AllavelClient.modules().itemTooltips.setEnabled(true);
        assertTrue(AllavelClient.modules().itemTooltips.enchantMax());
        handler("ItemStackMixin", "enchantMax", new Class<?>[]{class_1071.class, List.class}, sword, lines);
        assertEquals(List.of("Iron Sword", "Sharpness III / V"), lines.stream().map(class_1442::method_5488).toList());
    }
}
