package com.allavel.client;

import com.allavel.client.feature.Benchmark;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.Game;
import com.allavel.client.platform.LoaderEnv;
import com.allavel.client.platform.Platform;
import com.allavel.client.ui.ChatSearch;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_1600;
import net.minecraft.class_864;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Frame capture driving the benchmark, and the chat screen's wheel reaching the chat search. */
class PortHooksTest {

    @TempDir
    static Path dir;

    static String chatInput = "";

    @BeforeAll
    static void start() {
        LoaderEnv.install(new LoaderEnv() {
            public String name() { return "test"; }
            public Path configDir() { return dir.resolve("config"); }
            public String modVersion(String id) { return "1"; }
            public boolean isModLoaded(String id) { return false; }
        });
        // In a world with no screen open; everything else answers zero.
        Platform platform = (Platform) Proxy.newProxyInstance(PortHooksTest.class.getClassLoader(),
                new Class<?>[]{Platform.class, Game.class}, (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "game": return proxy;
                        case "inWorld": case "hasPlayer": return true;
                        case "fps": return 60;
                        case "translate": return a[0];
                        case "textWidth": return ((String) a[0]).length() * 6;
                        case "chatInput": return chatInput;
                        case "setChatInput": chatInput = (String) a[0]; return null;
                        default: return zero(m.getReturnType());
                    }
                });
        AllavelClient.init(platform, (level, message, args) -> { });
    }

    static Object zero(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        if (t == double.class) return 0.0;
        return null;
    }

    /**
     * Benchmark's settings are read when the class loads, so it and the capture that calls it are
     * loaded afresh here, after the properties are set.
     */
    static Class<?> freshLegacyView() throws Exception {
        ClassLoader parent = PortHooksTest.class.getClassLoader();
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(Benchmark.class.getName()) && !name.startsWith("com.allavel.client.platform.LegacyView")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        }.loadClass("com.allavel.client.platform.LegacyView");
    }

    @Test
    void capturedFramesRunTheBenchmarkAndWriteItsResult() throws Exception {
        Path out = dir.resolve("bench/result.json");
        System.setProperty(Benchmark.PROP_OUT, out.toString());
        System.setProperty(Benchmark.PROP_SECONDS, "1");
        System.setProperty(Benchmark.PROP_WARMUP, "0");
        Files.writeString(dir.resolve("options.txt"), "renderDistance:8\nmaxFps:260\n");
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        GL11.setFloats(GL11.GL_PROJECTION_MATRIX, identity);
        GL11.setFloats(GL11.GL_MODELVIEW_MATRIX, identity);
        new class_1600().cameraEntity = new class_864();
        var capture = freshLegacyView().getMethod("capture", float.class);
        try {
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (!Files.exists(out) && System.nanoTime() < deadline) {
                capture.invoke(null, 0.5f);
                Thread.sleep(1);
            }
        } finally {
            System.clearProperty(Benchmark.PROP_OUT);
            System.clearProperty(Benchmark.PROP_SECONDS);
            System.clearProperty(Benchmark.PROP_WARMUP);
        }
        JsonObject result = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals(1, result.get("seconds").getAsInt());
        assertFalse(result.get("interrupted").getAsBoolean());
        assertEquals(8, result.get("renderDistance").getAsInt());
        assertEquals(260, result.get("maxFps").getAsInt());
        // About one frame per 1 ms sleep over the measured second, one per-second sample.
        assertTrue(result.getAsJsonObject("stats").get("frames").getAsInt() > 50);
        assertEquals(1, result.getAsJsonArray("perSecond").size());
    }

    @Test
    void wheelScrollsOpenSearchResultsOnly() {
        AllavelClient.modules().chat.setEnabled(true);
        for (int i = 1; i <= 3; i++) {
            AllavelClient.modules().chat.log().add("diamond " + i, i, null, false);
        }
        ChatSearch.reset();
        // Closed search: the wheel stays with the chat.
        assertFalse(ChatSearch.scrolled(120));
        assertTrue(Hooks.chatScreenKey("key.keyboard.f", true));
        chatInput = "diamond";
        String first = shownRow();
        assertTrue(ChatSearch.scrolled(120));
        String second = shownRow();
        assertNotEquals(first, second);
        assertTrue(ChatSearch.scrolled(-120));
        assertEquals(first, shownRow());
    }

    /** The one result row an 80 px tall chat screen has room for. */
    static String shownRow() {
        List<String> texts = new ArrayList<>();
        Canvas c = (Canvas) Proxy.newProxyInstance(PortHooksTest.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (proxy, m, a) -> {
                    switch (m.getName()) {
                        case "width": return 400;
                        case "height": return 80;
                        case "text": texts.add((String) a[0]); return null;
                        default: return zero(m.getReturnType());
                    }
                });
        ChatSearch.render(c, -1, -1);
        return texts.stream().filter(t -> t.startsWith("diamond")).reduce((x, y) -> x + "|" + y).orElse(null);
    }
}
