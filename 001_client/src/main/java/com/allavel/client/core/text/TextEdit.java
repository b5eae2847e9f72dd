package com.allavel.client.core.text;

import com.allavel.client.core.bridge.SafeText;

/**
 * A safe, single-line text buffer with select-all editing - the native half of
 * the touch text entry.
 *
 * <p>It owns the editor's memory safety: paste caps, the restricted character
 * set, the length limit.
 */
public final class TextEdit {

    public static final String BACKSPACE = "key.keyboard.backspace";
    public static final String DELETE = "key.keyboard.delete";

    /** Clipboard access, injected so this is testable. */
    public interface Clipboard {
        String get();
        void set(String value);
    }

    private final StringBuilder text = new StringBuilder();
    private final int max;

    /** Whether the whole value is selected, so typing replaces rather than appends. */
    private boolean selected;

    public TextEdit(final int max) {
        this.max = max;
    }

    public String text() { return text.toString(); }

    public boolean isEmpty() { return text.length() == 0; }

    public int length() { return text.length(); }

    /** Whether typing right now would replace the lot. */
    public boolean selected() { return selected && text.length() > 0; }

    public void set(final String value) {
        text.setLength(0);
        selected = false;
        if (value != null) insert(value);
        selected = false;
    }

    /** Drops the line entirely. */
    public void clear() {
        text.setLength(0);
        selected = false;
    }

    public void selectAll() {
        selected = text.length() > 0;
    }

    private int count() {
        return text.codePointCount(0, text.length());
    }

    /** Appends one typed character when it is typeable and fits. */
    public boolean type(final int codePoint) {
        if (!SafeText.typeable(codePoint)) return false;
        if (selected) clear();
        // Returns true even when the buffer is full, so the keystroke is consumed. A selection is
        // still cleared first.
        if (count() < max) text.appendCodePoint(codePoint);
        return true;
    }

    /** Removes the last character; a word with it held. */
    public boolean backspace(final boolean word) {
        if (text.length() == 0) return false;
        if (selected) { clear(); return true; }
        if (word) {
            // Trim the end, then cut back to just after the last space.
            final int end = text.toString().stripTrailing().lastIndexOf(' ') + 1;
            text.setLength(Math.max(0, end));
        } else {
            // Steps back one code point, so a surrogate pair goes as a whole.
            text.setLength(text.offsetByCodePoints(text.length(), -1));
        }
        return true;
    }

    /** Inserts pasted text, cleaned and capped to the length limit. */
    public void insert(final String value) {
        if (value == null || value.isEmpty()) return;
        // Clean first, then append only what fits.
        final String clean = SafeText.clean(value, 65_536);
        // A paste that cleans to nothing leaves the text and the selection untouched.
        if (clean.isEmpty()) return;
        if (selected) clear();
        int i = 0;
        while (i < clean.length()) {
            final int cp = clean.codePointAt(i);
            i += Character.charCount(cp);
            // The limit counts code points, not chars. Anything past it is dropped silently.
            if (count() >= max) break;
            text.appendCodePoint(cp);
        }
    }

    /**
     * A keyboard shortcut, by the key name a physical keyboard reports.
     *
     * @return true when the key meant something here and must not reach the game.
     */
    public boolean key(final String keyName, final boolean control, final Clipboard clipboard) {
        // Other control combinations fall through, so control plus backspace deletes a word.
        if (control) {
            switch (keyName) {
                case "key.keyboard.a":
                    selectAll();
                    return true;
                case "key.keyboard.c":
                    // Copy with nothing to copy is still consumed, so the key never reaches the
                    // game.
                    if (text.length() > 0 && clipboard != null) clipboard.set(text.toString());
                    return true;
                case "key.keyboard.x":
                    if (text.length() > 0 && clipboard != null) clipboard.set(text.toString());
                    clear();
                    return true;
                case "key.keyboard.v":
                    if (clipboard != null) insert(clipboard.get());
                    return true;
                default:
                    break;
            }
        }
        if (BACKSPACE.equals(keyName)) return backspace(control);
        if (DELETE.equals(keyName)) {
            // On an empty line delete means nothing here and passes through.
            if (text.length() == 0) return false;
            // No caret to aim at, so delete only clears a selection.
            if (selected) clear();
            return true;
        }
        return false;
    }
}
