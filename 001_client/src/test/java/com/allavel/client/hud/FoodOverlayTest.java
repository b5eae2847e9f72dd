package com.allavel.client.hud;

import com.allavel.client.host.GameHost;
import com.allavel.client.host.HostFood;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.PlatformImpl;
import net.minecraft.class_1071;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The food bar overlays and the food tooltip line, as the status-bar and tooltip mixins call them. */
class FoodOverlayTest {

    @TempDir
    Path dir;

    @Test
    void heldBreadPulsesTheShanksItWouldFillAndItsTooltipNamesItsFood() {
        GameHost host = new GameHost(dir).start();
        host.player.hungerManager.foodLevel = 14;
        host.player.hungerManager.saturation = 0;
        class_1071 bread = new class_1071(new HostFood(5, 0.6f), 1, 0);
        host.player.field_3999.main[0] = bread;
        List<String> sprites = new ArrayList<>();
        Canvas c = (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[]{Canvas.class},
                (p, m, a) -> {
                    if (m.getName().equals("sprite")) sprites.add(a[0] + "@" + a[1] + "," + a[2]);
                    return m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
                });

        // The food bar of a 427x240 GUI: its row at y 201, right edge at x 304, no shake.
        FoodOverlay.beforeFood(c, 201, 304);
        FoodOverlay.afterFood(c, 201, 304);
        // Its 6 saturation rings the three rightmost shanks; 14 + 5 food fills shanks 8 and 9 and half the 10th.
        assertEquals(List.of("shank_ring@295,201", "shank_ring@287,201", "shank_ring@279,201",
                "shank_fill@239,201", "shank_fill@231,201", "shank_fill_half@223,201"), sprites);

        FoodOverlay.TooltipLine line = FoodOverlay.tooltip(PlatformImpl.view(bread));
        assertEquals("Food 5, saturation 6.0", line.text);
        assertNull(FoodOverlay.tooltip(PlatformImpl.view(host.player.field_3999.main[1])));
    }
}
