package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.hud.Rect;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Canvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The pause-menu action dock: one button per enabled module that offers an action, stacked under
 * the badge in its style. Actions open with the pause menu as their parent.
 */
public final class PauseActions {
    /** Same left edge and height as the badge; the first button sits 4px under it. */
    private static final int X = 6, TOP = 26, H = 16, GAP = 2;

    /** The buttons of the last render, tried by {@link #click}. */
    private static final List<Button> BUTTONS = new ArrayList<>();

    private record Button(Rect box, Module module) {}

    private PauseActions() {}

    /** Draws the dock; the caller has already moved to the badge's layer. */
    static void render(Canvas c, int mouseX, int mouseY) {
        BUTTONS.clear();
        // Modules sharing a label (the three that open the Online panel) get one button.
        Set<String> labels = new HashSet<>();
        int y = TOP;
        for (Module m : AllavelClient.modules().all()) {
            String label = m.enabled() ? m.actionLabel() : null;
            if (label == null || !labels.add(label)) continue;
            int w = 10 + 12 + Draw.textWidth(label) + 6;
            // Too wide to stay clear of the centred vanilla column: icon only.
            boolean compact = X + w > c.width() / 2 - 104;
            if (compact) w = 22;
            Button b = new Button(new Rect(X, y, w, H), m);
            BUTTONS.add(b);
            boolean hover = b.box().contains(mouseX, mouseY);
            Draw.roundBox(c, X, y, X + w, y + H, 4, hover ? 0xF01A1A1A : 0xE00C0C0C, hover ? 0xFF15803D : 0xFF262626);
            c.icon(m.icon(), X + (compact ? 6 : 5), y + 3, 10, 0xFF22C55E);
            if (!compact) c.text(label, X + 5 + 10 + 5, y + 4, hover ? 0xFFF5F5F5 : 0xFFA3A3A3, false);
            y += H + GAP;
        }
    }

    /** Runs the action under the pointer on a left click; anything else is left to the screen. */
    static boolean click(Object screen, double mx, double my, int button) {
        if (button != 0) return false;
        for (Button b : BUTTONS) {
            if (b.box().contains(mx, my)) {
                b.module().action(screen);
                return true;
            }
        }
        return false;
    }
}
