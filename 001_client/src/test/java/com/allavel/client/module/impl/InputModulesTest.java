/*
 * Drives toggle sprint and sneak, key latches, zoom and freelook through the same key path the
 * game uses. It then reads key-binding pressed flags, FOV, sensitivity and camera angles back.
 * key() sends each event to Hooks.onKey by key name and then to the host's bindings; tap()
 * presses, releases and runs one tick. A new host starts before each test, and options holds the
 * client's game options whose binding flags and perspective value the tests check.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.core.config.Setting;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.Module;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.platform.LegacyKeys;
import net.minecraft.class_347;
import net.minecraft.class_485;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.input.Keyboard;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Sprint and key latches, zoom and freelook, driven by keys as the game reports them. */
class InputModulesTest {

    @TempDir
    Path dir;
    GameHost host;
    class_347 options;

    @BeforeEach
    void start() {
        host = new GameHost(dir).start();
        options = host.client.field_3823;
    }

    /**
     * The cast is unchecked, so the caller must pass a value of the setting's own type; this lets
     * one helper set boolean, number or choice settings.
     */
    @SuppressWarnings("unchecked")
    static <T> void set(Module m, String key, T value) {
        ((Setting<T>) m.state().setting(key)).set(value);
    }

    static int code(String key) {
        // LWJGL's key index for a key name such as "LCONTROL" or "LMENU".
        return Keyboard.getKeyIndex(key);
    }

    /** A key held or let go with no screen open: the key binding hook, then the bindings themselves. */
    void key(int code, boolean down) {
        // The hook sees the key before the bindings are updated; '\0' means the event types no
        // character.
        Hooks.onKey(LegacyKeys.name(code), down);
        host.key(code, down, '\0');
    }

    /** Taps a key, then runs a tick. */
    void tap(int code) {
        key(code, true);
        // The key is released before the tick, so a latch must react to the press and not to the
        // key being held.
        key(code, false);
        host.tick(1);
    }

    @Test
    void tappingSprintKeepsSprintingUntilTappedAgain() {
        AllavelClient.modules().toggleSprint.setEnabled(true);
        tap(code("LCONTROL"));
        // The sprint binding stays pressed after the key was let go.
        assertTrue(options.field_7657.field_908);
        assertTrue(host.renderHud().contains("Sprinting (toggled)"));
        tap(code("LCONTROL"));
        assertFalse(options.field_7657.field_908);
    }

    @Test
    void pressesWhileALatchIsOffNeverFlipItLater() {
        ToggleSprintModule toggle = AllavelClient.modules().toggleSprint;
        // Tapped while the module is off; enabling it and ticking afterwards must leave sprint
        // off, so the earlier press is not queued.
        tap(code("LCONTROL"));
        toggle.setEnabled(true);
        host.tick(1);
        assertFalse(options.field_7657.field_908, "sprint tapped while the module was off");
        tap(code("LSHIFT"));
        set(toggle, "toggleSneak", true);
        host.tick(1);
        assertFalse(options.field_939.field_908, "sneak tapped while its toggle was off");
        tap(code("LSHIFT"));
        assertTrue(options.field_939.field_908);
    }

    @Test
    void latchedForwardWalksUntilTappedAgainOrTheRunEnds() {
        AllavelClient.modules().keyToggles.setEnabled(true);
        set(AllavelClient.modules().keyToggles, "latchForward", true);
        host.tick(1);
        // Each tap of W flips forward: on, off, on.
        tap(code("W"));
        assertTrue(options.field_993.field_908);
        tap(code("W"));
        assertFalse(options.field_993.field_908);
        tap(code("W"));
        assertTrue(options.field_993.field_908);
        // Health 0 ends the run, and the next tick releases the forward latch.
        host.player.health = 0;
        host.tick(1);
        assertFalse(options.field_993.field_908);
    }

    @Test
    void holdingCZoomsAndSlowsTheMouseAndTheWheelZoomsFurther() {
        set(AllavelClient.modules().zoom, "smooth", false);
        // With smoothing off, zoom changes take effect at once; before C is held the FOV of 70
        // passes through unchanged.
        assertEquals(70, Hooks.fov(70));
        key(code("C"), true);
        // Holding C divides the FOV by 4, so 70 becomes 17.5, and sensitivity 0.5 becomes about
        // 0.1916.
        assertEquals(17.5, Hooks.fov(70), 1e-9);
        assertEquals(0.1916, Hooks.sensitivity(0.5), 1e-4);
        // The wheel step is taken from the hotbar.
        assertTrue(Hooks.onScroll(1));
        assertEquals(70 / 4.6, Hooks.fov(70), 1e-9);
        // On release the FOV and sensitivity return to their inputs, and scrolling is no longer
        // taken.
        key(code("C"), false);
        assertEquals(70, Hooks.fov(70));
        assertEquals(0.5, Hooks.sensitivity(0.5));
        assertFalse(Hooks.onScroll(1));
    }

    @Test
    void holdingAltOrbitsTheCameraExceptOnACompetitiveServer() {
        FreelookModule freelook = AllavelClient.modules().freelook;
        freelook.setEnabled(true);
        set(freelook, "smoothReturn", false);
        key(code("LMENU"), true);
        host.tick(1);
        // While Alt is held the perspective value goes from 0 to 1.
        assertEquals(1, options.field_949);
        // The mouse turn steers the camera, not the player, and the vanilla crosshair is hidden.
        assertTrue(Hooks.freelookTurn(30, -10));
        // The turn of 30 and -10 is added to the camera: yaw 180 becomes 210 and pitch 0 becomes
        // -10.
        assertEquals(210f, Hooks.cameraYaw(180f));
        assertEquals(-10f, Hooks.cameraPitch(0f));
        // A true result means the vanilla crosshair is not drawn.
        assertTrue(Hooks.crosshair(new CanvasImpl()));
        key(code("LMENU"), false);
        host.tick(1);
        assertEquals(0, options.field_949);
        // After release the yaw passes through unchanged.
        assertEquals(180f, Hooks.cameraYaw(180f));

        // On this competitive server address, freelook stays off: the perspective remains 0, the
        // turn is not taken and an INFO line is logged.
        host.client.serverInfo = new class_485("Competitive", "mc.hypixel.net", false);
        key(code("LMENU"), true);
        host.tick(1);
        assertEquals(0, options.field_949);
        assertFalse(Hooks.freelookTurn(30, -10));
        assertTrue(GameHost.log().stream().anyMatch(l -> l.startsWith("INFO Freelook is disabled on this server")));
    }
}
