// Stand-in for LWJGL 2's mouse (the game's input device), for building and running the client here.
package org.lwjgl.input;

/** Cursor position and the current event are whatever the host last set. */
public final class Mouse {
    private static int x, y;
    private static int eventButton, eventX, eventY, eventDWheel;
    private static boolean eventButtonState;

    private Mouse() {}

    public static void setCursorPosition(int newX, int newY) { x = newX; y = newY; }

    /** Makes this the current event: button -1 for a move or wheel event, dwheel in 120ths of a notch. */
    public static void setEvent(int button, boolean state, int atX, int atY, int dwheel) {
        eventButton = button; eventButtonState = state; eventX = atX; eventY = atY; eventDWheel = dwheel;
    }

    public static int getX() { return x; }
    public static int getY() { return y; }
    public static int getEventButton() { return eventButton; }
    public static boolean getEventButtonState() { return eventButtonState; }
    public static int getEventX() { return eventX; }
    public static int getEventY() { return eventY; }
    public static int getEventDWheel() { return eventDWheel; }
}
