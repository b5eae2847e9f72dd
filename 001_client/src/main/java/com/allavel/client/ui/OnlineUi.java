/*
 * Draws the Allavel Online panel as a centred box: a header with the connection state, then either
 * one friend's chat or a scrolling list of the open-world, backup, invite and friend sections.
 * Each section method takes the y where it starts, draws its rows and returns the y where the next
 * section begins. The header helper returns a negative y to tell its section to stop after a
 * reason line. The fields scroll, chatScroll, reporting, reportBlock and chatDraft persist between
 * frames and are changed by widget callbacks and key handlers. All actions go through Online.
 */
package com.allavel.client.ui;

import com.allavel.client.AllavelClient;
import com.allavel.client.config.ConfigManager;
import com.allavel.client.core.bridge.BridgeClient;
import com.allavel.client.core.bridge.OnlineDirectory;
import com.allavel.client.core.bridge.StreamerMask;
import com.allavel.client.core.text.TextEdit;
import com.allavel.client.module.Module;
import com.allavel.client.module.impl.OpenWorldModule;
import com.allavel.client.module.impl.StreamerModule;
import com.allavel.client.online.Online;
import com.allavel.client.platform.Canvas;
import com.allavel.client.platform.KeyInput;
import com.allavel.client.platform.UiRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Allavel Online panel: the launcher connection, opening this world to friends, friends with
 * their chat, invites, and world backups. Everything goes through {@link Online}; names, addresses
 * and messages pass the streamer filter at display.
 */
public final class OnlineUi implements UiRoot {

    /**
     * Height of a friend or invite row, and also the scroll step: one wheel notch moves the
     * section list by ROW_H pixels.
     */
    private static final int ROW_H = 20;
    /** Report reasons offered to the player; the launcher receives the id. */
    private static final String[] REASONS = {"spam", "harassment", "other"};

    /**
     * The screen handed back to the platform on close, passed on exactly as it was received.
     */
    private final Object parent;
    private final Ui ui = new Ui();
    /**
     * Set in init and used each frame to size and centre the panel.
     */
    private int width;
    private int height;

    /**
     * Pixels the section list is shifted up, kept within 0..maxScroll; maxScroll comes from the
     * previous frame's layout.
     */
    private int scroll;
    private int maxScroll;
    /** Chat scroll, counted up from the newest message. */
    private int chatScroll;
    /**
     * The chat input, capped at Online.MAX_MESSAGE; it is cleared when a chat opens and after each
     * send.
     */
    private final TextEdit chatDraft = new TextEdit(Online.MAX_MESSAGE);
    /** The friend a report is being written for, and whether it also blocks. */
    private String reporting;
    private boolean reportBlock;

    public OnlineUi(Object parent) {
        this.parent = parent;
    }

    private static StreamerModule streamer() {
        return AllavelClient.modules().streamer;
    }

    @Override
    public void init(int width, int height) {
        // Every init also asks Online for a fresh friend list.
        this.width = width;
        this.height = height;
        Online.refreshFriends();
    }

    @Override
    public void render(Canvas c, int mouseX, int mouseY, float partialTick) {
        ui.begin(c, mouseX, mouseY);
        c.fill(0, 0, width, height, 0xA0000000);

        // The panel is at most 440 by 300 and keeps a 12-pixel margin; a 400-pixel-wide window
        // gives pw 376 and px 12.
        int pw = Math.min(width - 24, 440);
        int ph = Math.min(height - 24, 300);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        Draw.roundBox(c, px, py, px + pw, py + ph, 6, 0xF20C0C0C, 0xFF262626);
        c.icon("server", px + 10, py + 8, 14, 0xFF22C55E);
        c.text(T.tr("enzonicclient.online.ui.title"), px + 29, py + 11, 0xFFF5F5F5, false);
        Widgets.iconButton(ui, "close", px + pw - 22, py + 9, 12, "close", this::close);

        // Connection state at the right of the header; the reason, when not ready, under it.
        BridgeClient.State state = Online.state();
        String stateText = T.tr("enzonicclient.online.ui.state." + state.name().toLowerCase(Locale.ROOT));
        // The state text is right-aligned, leaving 32 pixels for the close button, with its status
        // dot 7 pixels to its left.
        int sx = px + pw - 32 - Draw.textWidth(stateText);
        // Green when ready, red when rejected, yellow for every other state.
        Draw.circle(c, sx - 7, py + 15, 3, state == BridgeClient.State.READY ? 0xFF22C55E
                : state == BridgeClient.State.REJECTED ? 0xFFEF4444 : 0xFFFACC15);
        c.text(stateText, sx, py + 11, 0xFFA3A3A3, false);
        // The launcher's reason is shown only while not connected.
        String problem = Online.connected() ? null : Online.launcherProblem("friends");
        int top = py + 30;
        if (problem != null) {
            c.text(Draw.ellipsize(problem, pw - 20), px + 10, top, 0xFFEF4444, false);
            top += 14;
        }

        // An open chat replaces the section list entirely; returning here leaves scroll and
        // maxScroll untouched.
        if (Online.chatFriend() != null) {
            chat(c, px + 8, top, pw - 16, py + ph - 8 - top);
            return;
        }
        int bottom = py + ph - 8;
        // A positive wheel amount scrolls toward the top: scroll 60 with amount 1 becomes 40, and
        // amount -1 makes it 80, capped at maxScroll.
        ui.scroll(px, top, pw, bottom - top, amount ->
                scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(amount * ROW_H))));
        // Clamped again because maxScroll may have shrunk since the last frame, for example after
        // a friend left the list.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        c.scissor(px + 4, top, px + pw - 4, bottom);
        // Parts scrolled out of the band stay laid out but cannot be hit.
        boolean saved = ui.interactive;
        ui.interactive = saved && ui.my >= top && ui.my < bottom;
        int x = px + 10, w = pw - 20;
        // Content starts scroll pixels above the band, so scrolled-out parts are drawn but cut by
        // the scissor.
        int y = top - scroll;
        y = openWorld(c, x, y, w);
        // Sections are separated by 6-pixel gaps.
        y = backup(c, x, y + 6, w);
        y = invites(c, x, y + 6, w);
        y = friends(c, x, y + 6, w);
        // Restored so later widgets in this frame are hit-tested normally.
        ui.interactive = saved;
        c.endScissor();
        // Content height is y + scroll - top; minus the band height it gives the scroll limit, so
        // 500 pixels of content in a 262-pixel band allows 238, and content that fits allows 0.
        maxScroll = Math.max(0, y + scroll - top - (bottom - top));
    }

    // -- sections -------------------------------------------------------------

    /** A section title, then the launcher's or the module's reason when the section is off. */
    private int header(Canvas c, int x, int y, int w, String title, String feature, Module module) {
        // The title line is 16 pixels tall, including the divider at y + 11.
        c.text(T.tr("enzonicclient.online.ui." + title), x, y, 0xFFF5F5F5, false);
        c.fill(x, y + 11, x + w, y + 12, 0xFF262626);
        y += 16;
        // The launcher's reason is checked before the module state, so it wins when both apply.
        String problem = Online.launcherProblem(feature);
        if (problem != null) {
            c.text(Draw.ellipsize(problem, w), x, y, 0xFF6B6B6B, false);
            // Negated so the caller can tell the section stopped; the caller negates it back to
            // get the y below the 12-pixel reason line.
            return -y - 12;
        }
        if (!module.enabled()) {
            c.text(Draw.ellipsize(T.tr("enzonicclient.online.ui.module_off", module.name()), w - 26), x, y, 0xFF6B6B6B, false);
            // The toggle id carries the section title so each section's switch is distinct.
            Widgets.toggle(ui, "module:" + title, x + w - 20, y - 1, false, module::toggle);
            return -y - 12;
        }
        return y;
    }

    private int openWorld(Canvas c, int x, int y, int w) {
        OpenWorldModule m = AllavelClient.modules().openWorld;
        y = header(c, x, y, w, "open_world", "open", m);
        // A negative y means the section ended at its reason line.
        if (y < 0) return -y;
        boolean single = AllavelClient.game().singleplayer();
        // Before hosting, the row offers game mode, cheats and an open button; while hosting, it
        // shows the state, the address and a close button.
        if (!Online.hosting()) {
            c.text(T.tr("enzonicclient.online.ui.game_mode"), x, y + 2, 0xFFA3A3A3, false);
            int cx = x + 6 + Draw.textWidth(T.tr("enzonicclient.online.ui.game_mode"));
            // Changing the game mode or cheats calls ConfigManager.markDirty.
            Widgets.choice(ui, "gamemode", cx, y + 2, 90, m.gameMode, ConfigManager::markDirty);
            int tx = cx + 100;
            c.text(T.tr("enzonicclient.online.ui.cheats"), tx, y + 2, 0xFFA3A3A3, false);
            Widgets.toggle(ui, "cheats", tx + 6 + Draw.textWidth(T.tr("enzonicclient.online.ui.cheats")), y + 1,
                    m.cheats.on(), () -> {
                        m.cheats.toggle();
                        ConfigManager.markDirty();
                    });
            String open = T.tr(Online.opening() ? "enzonicclient.online.ui.opening" : "enzonicclient.online.ui.open");
            int bw = Draw.textWidth(open) + 20;
            Widgets.button(ui, "open", x + w - bw, y - 2, bw, 16, open, null,
                    single && !Online.opening(), () -> Online.openToFriends(m.gameModeId(), m.cheats.on()));
            y += 18;
            if (!single) {
                c.text(T.tr("enzonicclient.online.need_singleplayer"), x, y, 0xFF6B6B6B, false);
                y += 12;
            }
        } else {
            String address = Online.hostingAddress();
            // The hosting state is shown through label, so a state without a translation appears
            // as its raw name.
            String line = T.tr("enzonicclient.online.ui.hosting",
                    label("enzonicclient.online.ui.hosting." + Online.hostingState(), Online.hostingState()),
                    address == null ? "-" : streamer().address(address));
            c.text(Draw.ellipsize(line, w - 80), x, y + 2, 0xFF22C55E, false);
            String close = T.tr("enzonicclient.online.ui.close_world");
            int bw = Draw.textWidth(close) + 20;
            Widgets.button(ui, "closeworld", x + w - bw, y - 2, bw, 16, close, null, true, Online::closeToFriends);
            y += 18;
        }
        // The hosting message shows under either branch.
        if (Online.hostingMessage() != null) {
            c.text(Draw.ellipsize(Online.hostingMessage(), w), x, y, 0xFFFACC15, false);
            y += 12;
        }
        return y;
    }

    private int backup(Canvas c, int x, int y, int w) {
        y = header(c, x, y, w, "backup", "backup", AllavelClient.modules().worldBackup);
        if (y < 0) return -y;
        String now = T.tr("enzonicclient.online.ui.backup_now");
        int bw = Draw.textWidth(now) + 26;
        Widgets.button(ui, "backup", x, y - 2, bw, 16, now, "pack",
                AllavelClient.game().singleplayer() && !Online.backupRunning(), Online::backupNow);
        int bx = x + bw + 8;
        if (Online.backupRunning()) {
            // The launcher reports progress from 0 to 1.
            float p = Math.max(0f, Math.min(1f, Online.backupProgress()));
            Draw.roundRect(c, bx, y + 3, x + w, y + 7, 2, 0xFF333333);
            // The filled bar is at least 4 pixels wide so it stays visible at 0; a 200-pixel track
            // at 0.25 fills 50 pixels.
            Draw.roundRect(c, bx, y + 3, bx + Math.max(4, (int) ((x + w - bx) * p)), y + 7, 2, 0xFF22C55E);
        } else if (Online.backupResult() != null) {
            // The last result shows only when no backup is running, green on success and red
            // otherwise.
            c.text(Draw.ellipsize(Online.backupResult(), x + w - bx), bx, y + 2,
                    Online.backupOk() ? 0xFF22C55E : 0xFFEF4444, false);
        }
        return y + 18;
    }

    private int invites(Canvas c, int x, int y, int w) {
        List<OnlineDirectory.Invite> list = Online.invites();
        // Without invites, or while the friends feature has a launcher problem, the whole section
        // is skipped, header included.
        if (list.isEmpty() || Online.launcherProblem("friends") != null) return y;
        // Invites and friends are both gated by the overlay module.
        y = header(c, x, y, w, "invites", "friends", AllavelClient.modules().overlay);
        if (y < 0) return -y;
        for (OnlineDirectory.Invite i : list) {
            // The sender passes the streamer filter; the world and game are appended only when
            // present.
            String text = streamer().name(i.from) + (i.world == null ? "" : " - " + i.world)
                    + (i.game.isEmpty() ? "" : " (" + i.game + ")");
            String dismiss = T.tr("enzonicclient.online.ui.dismiss");
            String join = T.tr("enzonicclient.online.ui.join");
            int dw = Draw.textWidth(dismiss) + 10, jw = Draw.textWidth(join) + 10;
            c.text(Draw.ellipsize(text, w - dw - jw - 12), x, y + 6, 0xFFF5F5F5, false);
            // Dismiss sits at the far right and join 3 pixels left of it; both ids include the
            // invite id so each row's buttons stay distinct.
            Widgets.button(ui, "dismiss:" + i.id, x + w - dw, y + 3, dw, ROW_H - 6, dismiss, null, true,
                    () -> Online.dismiss(i.id));
            Widgets.button(ui, "join:" + i.id, x + w - dw - jw - 3, y + 3, jw, ROW_H - 6, join, null, true,
                    () -> Online.join(i.id));
            y += ROW_H;
            // The incompatibility line is drawn 4 pixels up into the row and adds 10 pixels below
            // it.
            if (!i.compatible) {
                String mods = T.tr("enzonicclient.online.ui.incompatible", i.modCount, String.join(", ", i.mods));
                c.text(Draw.ellipsize(mods, w), x + 8, y - 4, 0xFFFACC15, false);
                y += 10;
            }
        }
        return y;
    }

    private int friends(Canvas c, int x, int y, int w) {
        // Kept so the refresh icon lines up with the title rather than with the line under it.
        int top = y;
        y = header(c, x, y, w, "friends", "friends", AllavelClient.modules().overlay);
        if (y < 0) return -y;
        Widgets.iconButton(ui, "refresh", x + w - 10, top, 10, "reset", Online::refreshFriends);
        List<OnlineDirectory.Friend> list = Online.friends();
        if (list.isEmpty()) {
            c.text(T.tr("enzonicclient.online.ui.no_friends"), x, y + 2, 0xFF6B6B6B, false);
            y += 14;
        }
        for (OnlineDirectory.Friend f : list) {
            y = friend(c, f, x, y, w);
        }
        // A friend-list error shows after the rows, and after the empty notice when there are no
        // friends.
        if (Online.friendsError() != null) {
            c.text(Draw.ellipsize(Online.friendsError(), w), x, y + 2, 0xFFEF4444, false);
            y += 14;
        }
        return y;
    }

    private int friend(Canvas c, OnlineDirectory.Friend f, int x, int y, int w) {
        if (ui.hover(x - 4, y, w + 8, ROW_H)) Draw.roundRect(c, x - 4, y + 1, x + w + 4, y + ROW_H - 1, 3, 0xFF1F1F1F);
        Draw.circle(c, x + 3, y + ROW_H / 2, 2, f.online() ? 0xFF22C55E : 0xFF6B6B6B);
        String name = streamer().name(f.name, f.id);
        // The game the friend is in is preferred over their status text.
        String detail = f.game != null ? f.game : f.status;
        if (f.hosting) detail += " - " + T.tr("enzonicclient.online.ui.friend_hosting");
        int right = x + w;
        // While this friend is being reported, the reason buttons and the block switch replace the
        // row's own buttons.
        if (f.id.equals(reporting)) {
            // The reason buttons and the block switch replace the row's own buttons.
            right = rowButton("cancel:" + f.id, right, y, T.tr("enzonicclient.online.ui.cancel"), true,
                    () -> reporting = null);
            // Buttons are laid out right to left, so walking REASONS backwards makes them read in
            // array order from the left.
            for (int i = REASONS.length - 1; i >= 0; i--) {
                String reason = REASONS[i];
                right = rowButton("reason:" + reason, right, y, T.tr("enzonicclient.online.ui.report_" + reason), true,
                        () -> {
                            // The report sends the reason id and the current block choice, then
                            // leaves report mode.
                            Online.reportFriend(f.id, reason, reportBlock);
                            reporting = null;
                        });
            }
            String block = T.tr("enzonicclient.online.ui.report_block");
            // The block switch sits just left of the last reason button, with its label 24 pixels
            // further left.
            Widgets.toggle(ui, "reportblock", right - 20, y + 5, reportBlock, () -> reportBlock = !reportBlock);
            right -= 24 + Draw.textWidth(block);
            c.text(block, right, y + 6, 0xFFA3A3A3, false);
        } else {
            // Report and block are offered only when Online reports safety as enabled.
            if (Online.safetyEnabled()) {
                right = rowButton("report:" + f.id, right, y, T.tr("enzonicclient.online.ui.report"), true, () -> {
                    reporting = f.id;
                    // Each new report starts with blocking off.
                    reportBlock = false;
                });
                right = rowButton("block:" + f.id, right, y, T.tr("enzonicclient.online.ui.block"), true,
                        () -> Online.blockFriend(f.id));
            }
            // The unread count is appended only when above zero.
            String chat = T.tr("enzonicclient.online.ui.chat") + (f.unread > 0 ? " (" + f.unread + ")" : "");
            // Opening a chat clears the draft and shows the newest messages.
            right = rowButton("chat:" + f.id, right, y, chat, true, () -> {
                chatDraft.clear();
                chatScroll = 0;
                Online.openChat(f.id);
            });
            boolean invited = Online.invited(f);
            // Inviting needs a known hosting address and a friend not already invited.
            right = rowButton("invite:" + f.id, right, y, T.tr(invited ? "enzonicclient.online.ui.invited"
                    : "enzonicclient.online.ui.invite"), Online.hostingAddress() != null && !invited,
                    () -> Online.invite(f.id));
        }
        // The name gets at most half the room left of the buttons and the detail starts 6 pixels
        // after it; with 200 pixels of room the name is capped at 100.
        int room = right - x - 14;
        c.text(Draw.ellipsize(name, room / 2), x + 10, y + 6, 0xFFF5F5F5, false);
        int dx = x + 16 + Math.min(Draw.textWidth(name), room / 2);
        c.text(Draw.ellipsize(detail, right - dx - 4), dx, y + 6, 0xFF6B6B6B, false);
        return y + ROW_H;
    }

    /** A small text button hugging {@code right}; returns the x where the next one ends. */
    private int rowButton(String id, int right, int y, String label, boolean enabled, Runnable action) {
        // The button is 10 pixels wider than its label; the return value leaves a 3-pixel gap
        // before the next button.
        int w = Draw.textWidth(label) + 10;
        Widgets.button(ui, id, right - w, y + 3, w, ROW_H - 6, label, null, enabled, action);
        return right - w - 3;
    }

    // -- chat -----------------------------------------------------------------

    private void chat(Canvas c, int x, int y, int w, int h) {
        String friendId = Online.chatFriend();
        OnlineDirectory.Friend friend = null;
        // The friend is looked up by id on every frame; when none matches, the title shows "?".
        for (OnlineDirectory.Friend f : Online.friends()) if (f.id.equals(friendId)) friend = f;
        Widgets.iconButton(ui, "chatback", x + 2, y + 1, 10, "back", Online::closeChat);
        c.text(Draw.ellipsize(friend == null ? "?" : streamer().name(friend.name, friend.id), w - 20), x + 18, y + 2,
                0xFFF5F5F5, false);
        // The space below the title line and above the 24 pixels kept for the input holds the
        // messages.
        int top = y + 16, bottom = y + h - 24;

        // Lines are laid out newest last, wrapped to 70% of the width, mine on the right.
        boolean hide = streamer().hidesMessages();
        List<String> lines = new ArrayList<>();
        List<Boolean> mine = new ArrayList<>();
        // On a 424-pixel-wide chat, lines wrap at 296 pixels.
        int lw = w * 7 / 10;
        for (OnlineDirectory.Message m : Online.messages(friendId)) {
            // With messages hidden, every message becomes the mask; kinds other than "text" show a
            // translated label for that kind.
            String text = hide ? StreamerMask.HIDDEN
                    : "text".equals(m.kind) ? m.text : T.tr("enzonicclient.online.message_" + m.kind);
            for (String line : wrap(text, lw)) {
                lines.add(line);
                // mine runs parallel to lines, one entry per wrapped line, so a message's side
                // applies to all of its lines.
                mine.add(m.mine);
            }
        }
        // Each line is 10 pixels tall; chatScroll can reach the number of lines that do not fit.
        int visible = (bottom - top) / 10;
        int maxChat = Math.max(0, lines.size() - visible);
        chatScroll = Math.max(0, Math.min(chatScroll, maxChat));
        ui.scroll(x, top, w, bottom - top, amount ->
                chatScroll = Math.max(0, Math.min(maxChat, chatScroll + (int) Math.round(amount * 3))));
        if (lines.isEmpty()) {
            Draw.centeredText(c, T.tr("enzonicclient.online.ui.no_messages"), x + w / 2, top + 20, 0xFF6B6B6B, false);
        }
        // Drawing walks back from the newest unscrolled line upward from the bottom and stops at
        // the top edge.
        int end = lines.size() - chatScroll;
        int ly = bottom - 10;
        for (int i = end - 1; i >= 0 && ly >= top; i--, ly -= 10) {
            String line = lines.get(i);
            boolean m = mine.get(i);
            // The player's own lines are right-aligned and green.
            c.text(line, m ? x + w - 4 - Draw.textWidth(line) : x + 4, ly, m ? 0xFF86EFAC : 0xFFF5F5F5, false);
        }

        // The input, drawn by hand like the other text fields, and the send button.
        int iy = y + h - 20;
        String send = T.tr("enzonicclient.online.ui.send");
        int sw = Draw.textWidth(send) + 16;
        int fw = w - sw - 6;
        Draw.roundBox(c, x, iy + 1, x + fw, iy + 17, 3, 0xFF161616, 0xFF15803D);
        String shown = chatDraft.text();
        while (Draw.textWidth(shown) > fw - 8 && shown.length() > 1) shown = shown.substring(1);
        // While the draft is selected, the highlight covers all of the visible text.
        if (chatDraft.selected()) c.fill(x + 3, iy + 3, x + 5 + Draw.textWidth(shown), iy + 15, 0xFF15803D);
        c.text(shown, x + 4, iy + 5, 0xFFF5F5F5, false);
        // The caret blinks every 500 ms after the visible text and is hidden while the draft is
        // selected.
        if (!chatDraft.selected() && System.currentTimeMillis() / 500L % 2 == 0) {
            int caret = x + 4 + Draw.textWidth(shown) + 1;
            c.fill(caret, iy + 4, caret + 1, iy + 14, 0xFF22C55E);
        }
        Widgets.button(ui, "send", x + w - sw, iy + 1, sw, 16, send, null,
                !Online.sending() && !chatDraft.text().trim().isEmpty(), this::send);
    }

    private void send() {
        String friendId = Online.chatFriend();
        // These checks repeat the send button's conditions because Enter calls send directly.
        if (friendId == null || Online.sending() || chatDraft.text().trim().isEmpty()) return;
        // The draft is sent as typed; trimming is used only for the emptiness check.
        Online.sendMessage(friendId, chatDraft.text());
        chatDraft.clear();
        chatScroll = 0;
    }

    /** Word-wraps {@code text} to lines at most {@code width} pixels wide. */
    private static List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Splitting on single spaces makes a run of spaces produce empty words, which are joined
        // back with single spaces.
        for (String word : text.split(" ")) {
            String next = line.length() == 0 ? word : line + " " + word;
            if (Draw.textWidth(next) <= width) {
                line.setLength(0);
                line.append(next);
                continue;
            }
            // The full line is flushed before the word that overflowed it.
            if (line.length() > 0) out.add(line.toString());
            // A single word wider than the line is cut where it overflows.
            while (Draw.textWidth(word) > width && word.length() > 1) {
                int n = word.length();
                while (n > 1 && Draw.textWidth(word.substring(0, n)) > width) n--;
                out.add(word.substring(0, n));
                word = word.substring(n);
            }
            line.setLength(0);
            // The rest of the word starts the next line.
            line.append(word);
        }
        // Empty text still yields one empty line: wrap("") returns [""], so an empty message takes
        // up a row.
        if (line.length() > 0 || out.isEmpty()) out.add(line.toString());
        return out;
    }

    /** The translation of {@code key}, or {@code fallback} when there is none. */
    private static String label(String key, String fallback) {
        String tr = T.tr(key);
        // A translation equal to its key is taken as missing.
        return tr.equals(key) ? fallback : tr;
    }

    private void close() {
        AllavelClient.platform().setScreen(parent);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        return ui.dispatchPress(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Releases are dispatched without a position.
        return ui.dispatchRelease();
    }

    @Override
    public boolean mouseDragged(double x, double y, int button) {
        return ui.dispatchDrag(x, y);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double amount) {
        return ui.dispatchScroll(x, y, amount);
    }

    @Override
    public boolean keyPressed(KeyInput key) {
        // Escape backs out one level at a time: the report, then the chat, then the screen.
        if (key.is("key.keyboard.escape")) {
            if (reporting != null) reporting = null;
            else if (Online.chatFriend() != null) Online.closeChat();
            else close();
            return true;
        }
        if (Online.chatFriend() != null) {
            // Both Enter keys send; every other key goes to the draft with the control state and
            // clipboard.
            if (key.is("key.keyboard.enter") || key.is("key.keyboard.keypad.enter")) {
                send();
                return true;
            }
            return chatDraft.key(key.name, key.control, AllavelClient.platform().clipboard());
        }
        return false;
    }

    @Override
    public boolean charTyped(int codepoint) {
        // Typed characters reach the draft only while a chat is open.
        return Online.chatFriend() != null && chatDraft.type(codepoint);
    }

    @Override
    public void tick() {
    }

    @Override
    public void removed() {
        // Messages arriving after the panel closes are toasted rather than taken as read.
        Online.closeChat();
    }
}
