// Stand-in for the game's screen base class (Minecraft 1.8.9), for building and running the client here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class class_388 extends class_372 {
    /** The system clipboard, kept here. */
    private static String clipboard = "";

    public class_1600 field_1229;
    /** Scaled width. */
    public int field_1230;
    /** Scaled height. */
    public int field_1231;
    public List<class_356> field_1232 = new ArrayList<>();
    /** Button held since the last press, -1 when none. */
    private int heldButton = -1;
    private long pressedAt;

    /** Init, after the client set the size. */
    public void method_1044() {
    }

    /** Render. */
    public void method_1025(int mouseX, int mouseY, float tickDelta) {
    }

    protected void method_1026(int mouseX, int mouseY, int button) {
    }

    protected void method_1032(int mouseX, int mouseY, int button) {
    }

    protected void method_4259(int mouseX, int mouseY, int button, long heldMillis) {
    }

    /** Handles the current LWJGL mouse event: press, release, or drag while a button is held. */
    public void method_1035() {
        int x = Mouse.getEventX() * field_1230 / field_1229.field_3801;
        int y = field_1231 - Mouse.getEventY() * field_1231 / field_1229.field_3802 - 1;
        int button = Mouse.getEventButton();
        if (Mouse.getEventButtonState()) {
            heldButton = button;
            pressedAt = System.currentTimeMillis();
            method_1026(x, y, button);
        } else if (button != -1) {
            heldButton = -1;
            method_1032(x, y, button);
        } else if (heldButton != -1 && pressedAt > 0L) {
            method_4259(x, y, heldButton, System.currentTimeMillis() - pressedAt);
        }
    }

    /** Handles the current LWJGL key event: a press goes to {@link #method_1024}. */
    public void method_6755() {
        if (Keyboard.getEventKeyState()) {
            method_1024(Keyboard.getEventCharacter(), Keyboard.getEventKey());
        }
    }

    protected void method_1024(char character, int code) {
    }

    /** Tick. */
    public void method_1033() {
    }

    /** Removed (closed). */
    public void method_1030() {
    }

    /** Whether the game pauses while the screen is open. */
    public boolean method_1037() {
        return true;
    }

    public static void method_1036(String text) {
        clipboard = text;
    }

    public static String method_1038() {
        return clipboard;
    }

    /** Control held (either side). */
    public static boolean method_1041() {
        return Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157);
    }

    /** Shift held (either side). */
    public static boolean method_1042() {
        return Keyboard.isKeyDown(42) || Keyboard.isKeyDown(54);
    }
}
