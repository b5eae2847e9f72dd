package com.allavel.client.hud;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.Anchor;
import com.allavel.client.core.hud.HudLayout;
import com.allavel.client.core.hud.HudPlacement;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.host.GameHost;
import com.allavel.client.module.HudModule;
import com.allavel.client.ui.Toast;
import net.minecraft.class_1069;
import net.minecraft.class_1071;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The HUD pass drawn through the torriria HUD callback, and the layout that places its modules. */
class HudRendererTest {

    @TempDir
    Path dir;

    static HudModule hud(String id) {
        return AllavelClient.modules().hud().stream().filter(m -> m.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void hudFrameDrawsEnabledModulesAndToastsUnlessHidden() {
        GameHost host = new GameHost(dir).start();
        host.tick(1);
        Toast.show("Profile saved", 5000);
        assertTrue(host.renderHud().containsAll(List.of("60 FPS", "X", "North (-Z)", "Plains", "Profile saved")));

        // A module that breaks in layout is dropped and switched off; the others still draw.
        hud("pack").setEnabled(true);
        host.client.resourcePackLoader = null;
        assertTrue(host.renderHud().contains("60 FPS"));
        assertFalse(hud("pack").enabled());
        assertTrue(GameHost.log().stream().anyMatch(l -> l.startsWith("ERROR HUD module pack failed to lay out")));

        // F1 hides the whole HUD, toasts included.
        host.client.field_3823.field_948 = true;
        assertEquals(List.of(), host.renderHud());
    }

    @Test
    void defaultSlotsStackApartMovedOnesStayPut() {
        GameHost host = new GameHost(dir).start();
        HudModule coords = hud("coords"), session = hud("session"), fps = hud("fps");
        for (HudModule m : List.of(coords, session, fps)) assertTrue(m.layout(AllavelClient.game()));

        // Coordinates (y 40, 55 tall) and session stats (y 60) share a corner: the smaller one moves below.
        Map<HudModule, Rect> r = HudRenderer.arrange(List.of(coords, session, fps), 427, 240);
        assertEquals(40, r.get(coords).y);
        assertEquals(r.get(coords).bottom() + HudRenderer.STACK_GAP, r.get(session).y);
        assertEquals(4, r.get(fps).y);

        // A widget the player placed stays where it was put; the default ones flow around it.
        fps.placement().copyFrom(new HudPlacement(Anchor.TOP_LEFT, 4, 45, 1));
        r = HudRenderer.arrange(List.of(coords, session, fps), 427, 240);
        assertEquals(45, r.get(fps).y);
        assertFalse(HudLayout.overlaps(r.get(fps), r.get(coords)));
        assertFalse(HudLayout.overlaps(r.get(session), r.get(coords)));
        assertFalse(HudLayout.overlaps(r.get(session), r.get(fps)));

        // Placed past the screen edge, it is kept on screen at its scaled size.
        fps.placement().copyFrom(new HudPlacement(Anchor.BOTTOM_RIGHT, 50, 50, 2));
        Rect off = HudRenderer.bounds(fps, 427, 240);
        assertEquals(427 - fps.width() * 2, off.x);
        assertEquals(240 - 32, off.y);

        // Bottom-anchored widgets stack upward; with no room above they slide sideways past the other.
        class_1069 boots = new class_1069();
        boots.maxDamage = 65;
        for (int i = 0; i < 4; i++) host.player.field_3999.field_3965[i] = new class_1071(boots, 1, 10);
        HudModule armor = hud("armor"), counter = hud("itemcounter");
        assertTrue(armor.layout(AllavelClient.game()) && counter.layout(AllavelClient.game()));
        r = HudRenderer.arrange(List.of(armor, counter), 427, 100);
        assertEquals(0, r.get(armor).y);
        assertEquals(100 - 4 - 20, r.get(counter).y);
        assertEquals(r.get(armor).x - HudRenderer.STACK_GAP, r.get(counter).right());
    }
}
