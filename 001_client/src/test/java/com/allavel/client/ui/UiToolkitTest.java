/*
 * Runs widget and toolkit checks against a started client, with each test building its own
 * GameHost on a fresh temporary directory. One test posts toasts from four worker threads while
 * the HUD is drawn, then waits for them to expire. Another checks that a translation fills in its
 * argument and that a missing key comes back unchanged. The last lays out three widgets and sends
 * presses to each one in turn.
 */
package com.allavel.client.ui;

import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.host.GameHost;
import com.allavel.client.platform.CanvasImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/** Toasts, translations and widget presses, on the running client. */
class UiToolkitTest {

    @TempDir
    Path dir;

    @Test
    void toastsFromManyThreadsShowInTheHudAndExpire() throws Exception {
        GameHost host = new GameHost(dir).start();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> workers = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                int id = t;
                workers.add(pool.submit(() -> {
                    // Each worker posts 2000 toasts, 8000 in all, each given a life of 60. The 100
                    // ms sleep further down has to outlast that life for the final check to pass.
                    for (int i = 0; i < 2000; i++) Toast.show("worker " + id + "." + i, 60);
                }));
            }
            // The HUD pass prunes and copies while the workers add.
            while (!workers.stream().allMatch(Future::isDone)) host.renderHud();
            // get() rethrows any exception a worker hit, wrapped in an ExecutionException, so a
            // Toast.show that failed under contention fails the test here.
            for (Future<?> f : workers) f.get();
        } finally {
            // This runs in finally so the pool's threads are stopped even when a HUD render throws
            // partway through the loop.
            pool.shutdownNow();
        }
        // Just after the workers finish, at least one of the newest toasts is still within its
        // life.
        assertTrue(host.renderHud().stream().anyMatch(s -> s.startsWith("worker ")));
        Thread.sleep(100);
        assertTrue(host.renderHud().stream().noneMatch(s -> s.startsWith("worker ")));
    }

    @Test
    void translationsFallBackToTheKey() {
        new GameHost(dir).start();
        // The "1.2" argument is placed into the translated text.
        assertEquals("Version 1.2", T.tr("enzonicclient.ui.version", "1.2"));
        // A key the language file lacks comes back as itself; Online.errorText relies on it.
        assertEquals("enzonicclient.online.error.no_such", T.tr("enzonicclient.online.error.no_such"));
    }

    @Test
    void aWidgetPressChangesOnlyItsOwnSetting() {
        new GameHost(dir).start();
        BoolSetting bool = new BoolSetting("b", false);
        NumberSetting number = new NumberSetting("n", 0, 0, 100, 1);
        ChoiceSetting choice = new ChoiceSetting("c", "a", "a", "b", "c");
        // The three widgets are stacked at y 0, 40 and 80. Only the toggle's callback changes its
        // setting; the slider and the choice pass no-op callbacks.
        Ui ui = new Ui();
        ui.begin(new CanvasImpl(), 0, 0);
        Widgets.toggle(ui, "t", 0, 0, bool.on(), () -> bool.set(!bool.on()));
        Widgets.slider(ui, "s", 0, 40, 100, number, () -> {});
        Widgets.choice(ui, "c", 0, 80, 60, choice, () -> {});
        // The point (50, 40) is halfway along the slider's 100 px track, so the number becomes
        // about 50, within 1. The toggle and the choice stay as they were.
        assertTrue(ui.dispatchPress(50, 40, 0));
        // The slider drag ends here, before the next press goes out.
        ui.dispatchRelease();
        assertEquals(List.of(false, "a"), List.of(bool.on(), choice.get()));
        assertEquals(50, number.get(), 1);
        // Button 1 on the choice moves it from "a" to "c", stepping back through a, b, c and
        // wrapping around.
        assertTrue(ui.dispatchPress(5, 80, 1));
        assertEquals(List.of(false, "c"), List.of(bool.on(), choice.get()));
        // A press on the toggle flips the bool, and the slider keeps its 50.
        assertTrue(ui.dispatchPress(5, 5, 0));
        assertEquals(List.of(true, "c"), List.of(bool.on(), choice.get()));
        assertEquals(50, number.get(), 1);
    }
}
