package com.allavel.client.platform;

import com.allavel.client.core.text.TextEdit;

import java.util.List;

/**
 * What the core needs from the game: screens, input, text measurement, chat and the optional
 * feature views. One implementation per target version; core code never sees what backs it.
 */
public interface Platform {
    Game game();

    /** Wraps a core view in a host screen. */
    Object wrap(UiRoot root);

    Object currentScreen();

    void setScreen(Object screen);

    default void textInput(boolean on) {}

    boolean isTitleScreen(Object screen);

    boolean isPauseMenu(Object screen);

    boolean consumeMenuKey();

    String menuKeyName();

    boolean isKeyboardKeyDown(String keyName);

    String mouseButtonName(int button);

    String keyDisplayName(String keyName);

    String translate(String key, Object... args);

    int textWidth(String s);

    boolean hudHidden();

    void copyToClipboard(String text);

    String clipboardText();

    /** Clipboard access for text fields; platform errors read as an empty clipboard or a skipped copy. */
    default TextEdit.Clipboard clipboard() {
        // Captured because, inside the anonymous class, "this" would refer to the clipboard object
        // rather than the platform.
        Platform platform = this;
        return new TextEdit.Clipboard() {
            public String get() {
                try {
                    return platform.clipboardText();
                } catch (RuntimeException e) {
                    // A failed read is indistinguishable from an empty clipboard.
                    return "";
                }
            }

            public void set(String text) {
                try {
                    platform.copyToClipboard(text);
                } catch (RuntimeException ignored) {
                }
            }
        };
    }

    /** Pixel width of a rich text object. */
    int richTextWidth(Object text);

    /** A rich text object rendered to plain text. */
    String plainText(Object text);

    boolean isChatScreen(Object screen);

    String chatInput();

    void setChatInput(String text);

    Object decorateChat(Object message, String label, String hover, String clipboardValue);

    default void refreshHitTint() {}

    default float lavaFogWithFireResistance() {
        return 5.0F;
    }

    /** Texture backing for the world map, or null where unavailable. */
    default MapTextures mapTextures() {
        return null;
    }

    /** The loaded world and the local player, or null. */
    default LocalWorld localWorld() {
        return null;
    }

    /** Slot cells of an open container screen, or null where the screen is not a slotted container. */
    default ContainerView containerView(Object screen) {
        return null;
    }

    /** Slot layout of an open inventory screen for mouse tweaks, or null. */
    default TweakView tweakView(Object screen) {
        return null;
    }

    /** Music playback control, or null where no engine is reachable. */
    default MusicControl music() {
        return null;
    }

    boolean removeNewestChat(Object message);

    /** Returns the message with a clickable element appended; by default the message unchanged. */
    default Object chatLink(Object message, String label, String hover, String clipboardValue) {
        return message;
    }

    /** Opens the chat screen pre-filled with text, without sending. */
    default void openChat(String prefill) {}

    default boolean slotScreen(Object screen) {
        return false;
    }

    default ItemView hoveredItem(Object screen) {
        return null;
    }

    default void playAlert(float pitch) {}

    /** Whether the open screen is the death screen. */
    default boolean isDeathScreen(Object screen) {
        return false;
    }

    /** The death message of the open death screen, or null. */
    default String deathMessage(Object screen) {
        return null;
    }

    default boolean listenSounds() {
        return true;
    }

    /** Connects to a server address. */
    default boolean connectTo(String address) {
        return false;
    }

    /** Translation keys of the open screen's buttons. */
    default java.util.List<String> disconnectKeys(Object screen) {
        return null;
    }
}
