/*
 * Processes each incoming chat component and returns the one to display. onMessage() passes the
 * raw text to FairPlayManager and strips formatting codes. It then lets ChatCoordsModule add its
 * link, and only when enabled does it log the message, merge repeats and add a timestamp, a repeat
 * count and copy text. lastDecorated carries the previous result from one call to the next, so
 * that a repeated line can replace the earlier copy. The remaining accessors combine enabled()
 * with a single setting.
 */
package com.allavel.client.module.impl;

import com.allavel.client.AllavelClient;
import com.allavel.client.core.chat.ChatLog;
import com.allavel.client.core.chat.Timestamps;
import com.allavel.client.core.config.BoolSetting;
import com.allavel.client.core.config.ChoiceSetting;
import com.allavel.client.core.config.NumberSetting;
import com.allavel.client.feature.FairPlayManager;
import com.allavel.client.module.Category;
import com.allavel.client.module.Module;
import com.allavel.client.platform.Platform;
import com.allavel.client.ui.T;
import com.allavel.client.ui.Toast;

import java.util.TimeZone;

public final class ChatModule extends Module {
    private final BoolSetting timestamps = setting(new BoolSetting("timestamps", true));
    private final ChoiceSetting timestampFormat = setting(new ChoiceSetting("timestampFormat", "24h", Timestamps.FORMATS));
    private final BoolSetting stack = setting(new BoolSetting("stackMessages", true));
    private final BoolSetting search = setting(new BoolSetting("chatSearch", true));
    private final BoolSetting clickCopy = setting(new BoolSetting("clickCopy", true));
    private final BoolSetting keepHistory = setting(new BoolSetting("keepHistory", true));
    private final NumberSetting history = setting(new NumberSetting("historyLimit", 500, 100, 2000, 50, ""));

    /**
     * Created at 2000, the highest historyLimit value; the live capacity is set from the setting
     * on each message.
     */
    private final ChatLog log = new ChatLog(2000);
    /**
     * The component returned by the previous onMessage call, or null before the first call.
     */
    private Object lastDecorated;

    public ChatModule() {
        super("chat", Category.GAMEPLAY, "chat", false, null);
    }

    @Override
    public boolean beta() {
        return true;
    }

    public ChatLog log() {
        return log;
    }

    public boolean searchEnabled() {
        return enabled() && search.on();
    }

    public boolean clickCopyEnabled() {
        return enabled() && clickCopy.on();
    }

    public String formatTime(long millis) {
        return Timestamps.format(millis, timestampFormat.get(), TimeZone.getDefault());
    }

    public Object onMessage(Object component) {
        Platform p = AllavelClient.platform();
        String raw = p.plainText(component);
        // FairPlayManager sees every message, with formatting codes still in, even when this
        // module is disabled.
        FairPlayManager.onChat(raw);
        String text = stripFormatting(raw);
        // The coordinate link is added before the enabled check, so it works even when this module
        // is off.
        component = AllavelClient.modules().chatCoords.decorate(component, text);
        if (!enabled()) return component;
        log.setCapacity(history.intValue());
        long now = System.currentTimeMillis();
        ChatLog.Entry entry = log.add(text, now, null, stack.on());

        String suffix = null;
        // A count above one comes back when log.add merges this text with an earlier entry.
        if (entry.count() > 1) {
            // Drop the previous copy so only the newest line with its count is shown.
            if (lastDecorated != null) p.removeNewestChat(lastDecorated);
            // E.g. the third identical message becomes "text (x3)".
            suffix = " (x" + entry.count() + ")";
        }
        String prefix = timestamps.on() ? "[" + formatTime(now) + "] " : null;
        // Click-to-copy carries the stripped text, or null when click copy is off.
        Object decorated = p.decorateChat(component, prefix, suffix, clickCopy.on() ? text : null);
        lastDecorated = decorated;
        return decorated;
    }

    /** Removes '§' formatting codes; null becomes an empty string. */
    public static String stripFormatting(String s) {
        // Fast path: a string without '§' is returned unchanged, and null becomes "".
        if (s == null || s.indexOf('§') < 0) return s == null ? "" : s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // A '§' and the character after it are both skipped, so "§aHi" becomes "Hi"; a '§' at
            // the very end has no code character and is kept, so "a§" stays "a§".
            if (ch == '§' && i + 1 < s.length()) {
                i++;
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }

    public int historyLimit(int original) {
        // Never lowers the caller's limit: an original of 100 with the setting at 500 gives 500,
        // and an original of 3000 stays 3000.
        return enabled() ? Math.max(original, history.intValue()) : original;
    }

    public boolean keepsHistory() {
        return enabled() && keepHistory.on();
    }

    public void onClipboardSet() {
        // The confirmation toast appears only while the chat screen is open.
        if (clickCopyEnabled() && AllavelClient.platform().isChatScreen(AllavelClient.platform().currentScreen())) {
            Toast.show(T.tr("enzonicclient.chat.copied"));
        }
    }

    public void copy(String text) {
        AllavelClient.platform().copyToClipboard(text);
        // Unlike onClipboardSet, this always shows the toast, whatever the settings.
        Toast.show(T.tr("enzonicclient.chat.copied"));
    }
}
