/*
 * Draws a search toggle button above the chat input and, while active, a panel of chat-log entries
 * matching the chat input text. All state is static and shared: render rebuilds the button
 * rectangle and the parallel hit lists each frame, and click, scrolled and key read them, so input
 * is tested against what was last drawn. While searching, the chat input field doubles as the
 * query box, which is why toggling clears it and Enter is swallowed.
 */
package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.chat.ChatLog;
import com.allavel.client.module.impl.ChatModule;
import com.allavel.client.platform.Canvas;

import java.util.ArrayList;
import java.util.List;

/** Raw chat-history search overlay behind a toggle button and the Ctrl+F shortcut. */
public final class ChatSearch {
    private static final int LINE = 10;
    private static final int MAX_RESULTS = 200;
    private static final String F = "key.keyboard.f";
    private static final String ENTER = "key.keyboard.enter";
    private static final String KEYPAD_ENTER = "key.keyboard.keypad.enter";
    private static boolean active;
    private static int scroll;
    /**
     * Button hit box as left, top, right, bottom; all zero until the first draw, so earlier clicks
     * miss it.
     */
    private static int[] button = new int[4];
    /**
     * rows and shown are parallel: the rectangle at index i belongs to the entry at index i.
     */
    private static final List<int[]> rows = new ArrayList<>();
    private static final List<ChatLog.Entry> shown = new ArrayList<>();

    private ChatSearch() {}

    private static ChatModule chat() {
        return AllavelClient.modules().chat;
    }

    public static void reset() {
        active = false;
        scroll = 0;
        rows.clear();
        shown.clear();
    }

    /**
     * Does nothing when the state is unchanged, so a repeated close leaves the chat input alone;
     * otherwise scroll resets and the input is emptied so the query and any typed chat do not
     * carry over.
     */
    private static void setActive(boolean on) {
        if (active == on) return;
        active = on;
        scroll = 0;
        AllavelClient.platform().setChatInput("");
    }

    public static void render(Canvas c, int mouseX, int mouseY) {
        // Raised so the overlay paints above the chat screen's own layers.
        c.push();
        c.raise(300.0F);
        // Popping in finally keeps the canvas stack balanced even if drawing throws.
        try {
            draw(c, mouseX, mouseY);
        } finally {
            c.pop();
        }
    }

    private static void draw(Canvas c, int mouseX, int mouseY) {
        // Cleared before the enabled check so a disabled search leaves nothing clickable;
        // disabling also forces the overlay closed.
        rows.clear();
        shown.clear();
        if (!chat().searchEnabled()) {
            active = false;
            return;
        }
        int w = c.width();
        int h = c.height();
        String label = T.tr(active ? "enzonicclient.chat.search_close" : "enzonicclient.chat.search");
        int bw = Draw.textWidth(label) + 20;
        int bx = w - bw - 2;
        // The button sits 29 px above the bottom edge, right-aligned with a 2 px margin; its width
        // is the label plus 20 px for icon and padding.
        int by = h - 29;
        button = new int[]{bx, by, bx + bw, by + 13};
        boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 13;
        c.nextLayer();
        Draw.roundBox(c, bx, by, bx + bw, by + 13, 3, hover ? 0xFF262626 : 0xFF161616, active ? 0xFF22C55E : 0xFF4A4A4A);
        c.icon("search", bx + 4, by + 3, 8, active ? 0xFF22C55E : 0xFFA3A3A3);
        c.text(label, bx + 15, by + 3, 0xFFF5F5F5, false);
        if (!active) return;

        String query = AllavelClient.platform().chatInput();
        List<ChatLog.Entry> results = chat().log().search(query == null ? "" : query, MAX_RESULTS);
        int pw = Math.min(330, w - 8);
        int bottom = h - 31;
        // Rows fit between 40 px from the top and the panel bottom; h = 240 gives bottom 209 and
        // (209 - 40) / 10 = 16 rows, with at least one row so an empty result still shows a panel.
        int maxRows = Math.max(1, (bottom - 40) / LINE);
        int visible = Math.min(maxRows, Math.max(1, results.size()));
        // Clamps to the last full page, which also absorbs overscroll from scrolled; 25 results
        // with 16 visible allow scroll 0 to 9.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, results.size() - visible)));
        int top = bottom - visible * LINE - 14;
        c.nextLayer();
        Draw.roundBox(c, 2, top, 2 + pw, bottom, 3, 0xF0101010, 0xFF4A4A4A);
        String header = query == null || query.trim().isEmpty()
                ? T.tr("enzonicclient.chat.search_hint")
                : T.tr("enzonicclient.chat.search_results", results.size());
        c.text(Draw.ellipsize(header, pw - 10), 7, top + 3, 0xFF22C55E, false);

        for (int i = 0; i < visible && i + scroll < results.size(); i++) {
            ChatLog.Entry e = results.get(i + scroll);
            // Row i sits i + 1 lines above the bottom, so the first shown result is lowest and
            // later ones stack upward.
            int y = bottom - (i + 1) * LINE - 1;
            boolean rowHover = mouseX >= 3 && mouseX < 1 + pw && mouseY >= y && mouseY < y + LINE;
            if (rowHover) c.fill(3, y, 1 + pw, y + LINE, 0x40FFFFFF);
            String time = chat().formatTime(e.time);
            c.text(time, 7, y + 1, 0xFF6B6B6B, false);
            int tx = 7 + Draw.textWidth(time) + 5;
            c.text(Draw.ellipsize(e.display(), pw - (tx - 2) - 6), tx, y + 1, 0xFFF5F5F5, false);
            rows.add(new int[]{3, y, 1 + pw, y + LINE});
            shown.add(e);
        }
    }

    public static boolean click(double x, double y, int button) {
        if (!chat().searchEnabled()) return false;
        // The toggle button is tested before the active check, so it works whether or not the
        // panel is open.
        if (x >= ChatSearch.button[0] && x < ChatSearch.button[2]
                && y >= ChatSearch.button[1] && y < ChatSearch.button[3]) {
            setActive(!active);
            return true;
        }
        if (!active) return false;
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            if (x >= r[0] && x < r[2] && y >= r[1] && y < r[3]) {
                chat().copy(shown.get(i).display());
                return true;
            }
        }
        return false;
    }

    public static boolean scrolled(double amount) {
        if (!active) return false;
        // One step per wheel event whatever the amount; only the lower bound is applied here, the
        // upper one on the next draw.
        scroll = Math.max(0, scroll + (amount > 0.0 ? 1 : -1));
        return true;
    }

    /**
     * Returns whether the key was consumed: Ctrl+F toggles whenever search is enabled, Escape
     * closes, and Enter or keypad Enter are swallowed while active so the query is not sent as
     * chat.
     */
    public static boolean key(String keyName, boolean control) {
        if (!chat().searchEnabled()) return false;
        if (control && F.equals(keyName)) {
            setActive(!active);
            return true;
        }
        if (!active) return false;
        if ("key.keyboard.escape".equals(keyName)) {
            setActive(false);
            return true;
        }
        return ENTER.equals(keyName) || KEYPAD_ENTER.equals(keyName);
    }

    public static boolean active() { return active; }
}
