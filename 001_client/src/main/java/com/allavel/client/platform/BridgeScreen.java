package com.allavel.client.platform;

import net.minecraft.class_388;
import net.minecraft.class_901;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Adapts a {@link UiRoot} to the legacy-Fabric screen, so every screen routes through one canvas +
 *  key model. */
public final class BridgeScreen extends class_388 {
    /**
     * The root owns all layout, input and rendering; this class only forwards to it.
     */
    private final UiRoot root;

    public BridgeScreen(UiRoot root) {
        this.root = root;
    }

    public void method_1044() {
        Keyboard.enableRepeatEvents(true); // held keys repeat while the screen is open
        root.init(field_1230, field_1231);
    }

    public void method_1025(int mouseX, int mouseY, float tickDelta) {
        root.render(new CanvasImpl(), mouseX, mouseY, tickDelta);
    }

    protected void method_1026(int mouseX, int mouseY, int button) {
        root.mouseClicked(mouseX, mouseY, button);
    }

    protected void method_1032(int mouseX, int mouseY, int button) {
        root.mouseReleased(mouseX, mouseY, button);
    }

    protected void method_4259(int mouseX, int mouseY, int button, long heldMillis) {
        root.mouseDragged(mouseX, mouseY, button);
    }

    @Override
    public void method_1035() {
        super.method_1035();
        // the wheel is forwarded to the root in one-notch steps
        int wheel = Mouse.getEventDWheel();
        // Zero means the event carried no wheel motion. A delta of 240 scrolls 2.0 notches and
        // -120 scrolls -1.0.
        if (wheel != 0) {
            // GuiScreen scales by the COMPUTED resolution; we need the same scaled coords (not raw
            // pixels, whose magnitude changes with the GUI-scale setting)
            int x = Mouse.getEventX() * field_1230 / field_1229.field_3801;
            // Mouse y grows upward, so it is flipped. A bottom-row event on a 240-high screen
            // gives y 239.
            int y = field_1231 - Mouse.getEventY() * field_1231 / field_1229.field_3802 - 1;
            root.mouseScrolled(x, y, wheel / 120.0);
        }
    }

    protected void method_1024(char character, int code) {
        // A zero code carries only a character, so it sends no key press.
        if (code != 0) {
            // the key's name travels with the current shift and control state
            root.keyPressed(new KeyInput(LegacyKeys.name(code), method_1042(), method_1041()));
        }
        if (class_901.method_2756(character)) {
            root.charTyped(character);
        }
    }

    public void method_1033() {
        root.tick();
    }

    /**
     * Undoes the repeat switched on at open; otherwise held keys keep repeating after the screen
     * closes.
     */
    public void method_1030() {
        Keyboard.enableRepeatEvents(false);
        root.removed();
    }

    public boolean method_1037() {
        return false;
    }
}
