// Stand-in for LWJGL 2's keyboard (the game's input device), for building and running the client here.
package org.lwjgl.input;

import java.util.HashMap;
import java.util.Map;

/**
 * LWJGL 2 key codes and names; held keys and the current event are whatever the host last set.
 */
public final class Keyboard {
    public static final int KEY_ESCAPE = 1;
    public static final int KEY_RSHIFT = 54;

    private static final String[] NAMES = new String[256];
    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final boolean[] down = new boolean[256];
    private static int eventKey;
    private static boolean eventKeyState;
    private static char eventCharacter;

    static {
        names(1, "ESCAPE 1 2 3 4 5 6 7 8 9 0 MINUS EQUALS BACK TAB Q W E R T Y U I O P LBRACKET RBRACKET"
                + " RETURN LCONTROL A S D F G H J K L SEMICOLON APOSTROPHE GRAVE LSHIFT BACKSLASH Z X C V B N M"
                + " COMMA PERIOD SLASH RSHIFT MULTIPLY LMENU SPACE CAPITAL F1 F2 F3 F4 F5 F6 F7 F8 F9 F10"
                + " NUMLOCK SCROLL NUMPAD7 NUMPAD8 NUMPAD9 SUBTRACT NUMPAD4 NUMPAD5 NUMPAD6 ADD NUMPAD1"
                + " NUMPAD2 NUMPAD3 NUMPAD0 DECIMAL");
        names(87, "F11 F12");
        names(100, "F13 F14 F15 F16 F17 F18");
        names(113, "F19");
        names(141, "NUMPADEQUALS");
        names(156, "NUMPADENTER RCONTROL");
        names(181, "DIVIDE");
        names(183, "SYSRQ RMENU");
        names(197, "PAUSE");
        names(199, "HOME UP PRIOR");
        names(203, "LEFT");
        names(205, "RIGHT");
        names(207, "END DOWN NEXT INSERT DELETE");
        names(219, "LMETA RMETA APPS");
    }

    private Keyboard() {}

    /** Names consecutive codes from {@code first} on. */
    private static void names(int first, String names) {
        for (String name : names.split(" ")) {
            NAMES[first] = name;
            CODES.put(name, first++);
        }
    }

    /** The code for a name such as "A" or "RSHIFT"; 0 (KEY_NONE) when unknown. */
    public static int getKeyIndex(String name) {
        Integer code = CODES.get(name);
        return code == null ? 0 : code;
    }

    /** The name for a code, or null when the code has none. */
    public static String getKeyName(int code) { return code >= 0 && code < NAMES.length ? NAMES[code] : null; }

    public static void setKeyDown(int code, boolean isDown) { down[code] = isDown; }

    public static boolean isKeyDown(int code) { return down[code]; }

    /** Makes this the current event. */
    public static void setEvent(int key, boolean state, char character) {
        eventKey = key; eventKeyState = state; eventCharacter = character;
    }

    public static int getEventKey() { return eventKey; }
    public static boolean getEventKeyState() { return eventKeyState; }
    public static char getEventCharacter() { return eventCharacter; }

    /** Events come only from setEvent here, so there are no repeats to turn on or off. */
    public static void enableRepeatEvents(boolean enable) {}
}
