package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.KeySetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.core.config.Setting;
import com.allavel.client.module.Module;
import com.allavel.client.module.ModuleRegistry;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.Platform;
import net.minecraft.class_1664;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/** Translations, toasts and widget input, drawn on a canvas that records its text. */
class UiToolkitTest {
    static final List<String> TEXTS = new ArrayList<>();
    static final Canvas CANVAS = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(),
            new Class<?>[]{Canvas.class}, (p, m, a) -> switch (m.getName()) {
                case "text" -> { TEXTS.add((String) a[0]); yield null; }
                case "width" -> 400;
                case "height" -> 300;
                case "batch" -> { ((Runnable) a[0]).run(); yield null; }
                default -> null;
            });
    static Field platform;
    static Object saved;

    /** A port that translates through the game's language table, as PlatformImpl does. */
    @BeforeAll
    static void port() throws Exception {
        platform = AllavelClient.class.getDeclaredField("platform");
        platform.setAccessible(true);
        saved = platform.get(null);
        platform.set(null, Proxy.newProxyInstance(Platform.class.getClassLoader(),
                new Class<?>[]{Platform.class, Game.class}, (p, m, a) -> switch (m.getName()) {
                    case "translate" -> class_1664.method_5934((String) a[0], (Object[]) a[1]);
                    case "textWidth" -> ((String) a[0]).length() * 6;
                    case "keyDisplayName" -> a[0];
                    case "game" -> p;
                    // Anything else answers its type's default: false, 0 or null.
                    default -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                            ? Array.get(Array.newInstance(m.getReturnType(), 1), 0) : null;
                }));
    }

    @AfterAll
    static void restore() throws Exception {
        platform.set(null, saved);
    }

    static List<String> draw() {
        TEXTS.clear();
        Toast.render(CANVAS);
        return new ArrayList<>(TEXTS);
    }

    @Test
    void translationsComeFromTheLanguageFileAndFallBackToTheKey() throws Exception {
        assertEquals("Version 1.2", T.tr("enzonicclient.ui.version", "1.2"));
        assertEquals("Sort order", T.setting("sortOrder"));
        assertEquals("By name", T.option("sortName"));
        // Online.errorText tells an unknown error code by getting the key back.
        assertEquals("enzonicclient.online.error.no_such", T.tr("enzonicclient.online.error.no_such"));
        platform.set(null, null);
        try {
            assertEquals("enzonicclient.ui.reset", T.tr("enzonicclient.ui.reset"));
        } finally {
            port();
        }
    }

    /** The menu lists every module, category, setting and option by an English label, never a raw key. */
    @Test
    void everyMenuLabelIsTranslated() {
        ModuleRegistry modules = new ModuleRegistry(true);
        List<String> missing = new ArrayList<>();
        List<Setting<?>> settings = new ArrayList<>(modules.general.state.settings());
        for (Module m : modules.all()) {
            for (String key : List.of("enzonicclient.module." + m.id(), "enzonicclient.module." + m.id() + ".desc",
                    "enzonicclient.category." + m.category().name().toLowerCase(java.util.Locale.ROOT))) {
                if (T.tr(key).equals(key)) missing.add(key);
            }
            settings.addAll(m.state().settings());
        }
        for (Setting<?> s : settings) {
            if (s.hidden()) continue;
            if (T.setting(s.key()).startsWith("enzonicclient.")) missing.add(s.key());
            if (s instanceof ChoiceSetting ch) {
                for (String o : ch.options()) if (T.option(o).startsWith("enzonicclient.")) missing.add(o);
            }
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void toastsExpireAfterTheirTime() throws Exception {
        Toast.show("short toast", 30);
        Toast.show("long toast", 400L);
        assertTrue(draw().containsAll(List.of("short toast", "long toast")));
        Thread.sleep(60);
        List<String> after = draw();
        assertFalse(after.contains("short toast"));
        assertTrue(after.contains("long toast"));
    }

    @Test
    void toastsShownFromManyThreadsWhileRendering() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> workers = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                int id = t;
                workers.add(pool.submit(() -> {
                    for (int i = 0; i < 2000; i++) Toast.show("worker " + id + "." + i, 20);
                }));
            }
            // The render thread prunes and copies while the workers add.
            while (!workers.stream().allMatch(Future::isDone)) draw();
            for (Future<?> f : workers) f.get();
        } finally {
            pool.shutdownNow();
        }
        assertTrue(draw().stream().anyMatch(s -> s.startsWith("worker ")));
        Thread.sleep(40);
        assertTrue(draw().stream().noneMatch(s -> s.startsWith("worker ")));
    }

    @Test
    void aWidgetPressChangesOnlyItsOwnSetting() {
        BoolSetting bool = new BoolSetting("b", false);
        NumberSetting number = new NumberSetting("n", 0, 0, 100, 1);
        ChoiceSetting choice = new ChoiceSetting("c", "a", "a", "b", "c");
        KeySetting key = new KeySetting("k", KeySetting.NONE);
        int[] changed = {0};
        Ui ui = new Ui();
        Runnable frame = () -> {
            ui.begin(CANVAS, 0, 0);
            // A panel-wide click registered first, as ColorPicker does: the widgets above it win.
            ui.click(0, 0, 400, 300, b -> { });
            Widgets.toggle(ui, "b", 10, 10, bool.on(), bool::toggle);
            Widgets.slider(ui, "n", 100, 40, 100, number, () -> changed[0]++);
            Widgets.choice(ui, "c", 10, 70, 96, choice, () -> changed[0]++);
            Widgets.keybind(ui, "k", 10, 100, 80, key, false, () -> key.set("key.keyboard.g"));
        };
        frame.run();
        assertTrue(ui.dispatchPress(50, 72, 0));
        assertEquals("b", choice.get());
        frame.run();
        ui.dispatchPress(50, 72, 1);
        assertEquals("a", choice.get());
        assertFalse(bool.on());
        assertEquals(0.0, number.get());
        assertEquals(KeySetting.NONE, key.get());

        // The slider applies on press and follows the drag beyond its track until the release.
        frame.run();
        assertTrue(ui.dispatchPress(175, 42, 0));
        assertEquals(75.0, number.get());
        assertTrue(ui.dispatchDrag(300, 0));
        assertEquals(100.0, number.get());
        assertTrue(ui.dispatchRelease());
        assertFalse(ui.dispatchDrag(120, 42));
        assertEquals(100.0, number.get());
        assertEquals(4, changed[0]);

        frame.run();
        ui.dispatchPress(15, 14, 0);
        ui.dispatchPress(20, 100, 0);
        assertTrue(bool.on());
        assertEquals("key.keyboard.g", key.get());
        assertEquals("a", choice.get());

        // With interaction off nothing registers: the press lands on the panel.
        ui.begin(CANVAS, 0, 0);
        ui.click(0, 0, 400, 300, b -> { });
        ui.interactive = false;
        Widgets.toggle(ui, "b", 10, 10, bool.on(), bool::toggle);
        assertTrue(ui.dispatchPress(15, 14, 0));
        assertTrue(bool.on());
    }
}
