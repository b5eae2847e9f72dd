/*
 * Injects into four class_388 methods. After rendering, AllavelBadge draws where appliesTo allows.
 * At the head of click handling the badge may take the click. At the head of mouse-event handling,
 * button changes go to Hooks, and wheel turns on class_409 screens go to Hooks.tweakScroll. At the
 * head of keyboard-event handling, key changes go to Hooks, and a consumed key press or character
 * cancels the screen's own handling. Input is read from LWJGL's current event.
 */
package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.platform.LegacyKeys;
import com.allavel.client.ui.AllavelBadge;

import net.minecraft.class_1600;
import net.minecraft.class_388;
import net.minecraft.class_409;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Screen hooks: the Allavel badge on supported screens, and relaying mouse
 * and keyboard input to {@link Hooks} while a screen is open.
 */
@Mixin(class_388.class)
abstract class ScreenMixin {

    @Shadow public int field_1230; // width
    @Shadow public int field_1231; // height
    @Shadow protected class_1600 field_1229;

    @Inject(method = "method_1025", at = @At("TAIL"))
    private void allavel$renderBadge(int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (AllavelBadge.appliesTo(this)) AllavelBadge.render(this, new CanvasImpl(), mouseX, mouseY);
    }

    @Inject(method = "method_1026", at = @At("HEAD"), cancellable = true)
    private void allavel$clickBadge(int mouseX, int mouseY, int button, CallbackInfo ci) {
        // class_409 screens never pass clicks to the badge, though the render hook may still draw
        // it there.
        if (((Object) this) instanceof class_409 || !AllavelBadge.appliesTo(this)) return;
        if (AllavelBadge.click(this, mouseX, mouseY, button)) ci.cancel();
    }

    @Inject(method = "method_1035", at = @At("HEAD"))
    private void allavel$mouse(CallbackInfo ci) {
        int button = Mouse.getEventButton();
        // getEventButton is -1 for events without a button, such as pure moves or wheel turns.
        if (button >= 0) {
            Hooks.onMouseButton(button, Mouse.getEventButtonState());
        }

        int wheel = Mouse.getEventDWheel();
        // The positive window sizes guard the divisions below against zero.
        if (wheel != 0
            && ((Object) this) instanceof class_409
            && field_1229 != null && field_1229.field_3801 > 0 && field_1229.field_3802 > 0) {
            // Window pixels to scaled screen coordinates; one wheel notch is 120.
            int mx = Mouse.getEventX() * field_1230 / field_1229.field_3801;
            // LWJGL's y grows upward, so it is flipped: window height 1080 and scaled height 270
            // map event y 0 to 270 - 0 - 1 = 269.
            int my = field_1231 - Mouse.getEventY() * field_1231 / field_1229.field_3802 - 1;
            // A wheel delta of 240 becomes 2.0 and -120 becomes -1.0.
            Hooks.tweakScroll(this, mx, my, wheel / 120.0);
        }
    }

    @Inject(method = "method_6755", at = @At("HEAD"), cancellable = true)
    private void allavel$keyboard(CallbackInfo ci) {
        int code = Keyboard.getEventKey();
        boolean down = Keyboard.getEventKeyState();
        // Key code 0 is never forwarded; releases are forwarded but never cancel anything.
        if (code != 0) Hooks.onKey(LegacyKeys.name(code), down);
        if (!down) return;
        // Cancel the screen's own handling when a hook consumed the key or character.
        boolean took = code != 0 && Hooks.screenKey(LegacyKeys.name(code), class_388.method_1041());
        char ch = Keyboard.getEventCharacter();
        // Characters below the space, i.e. control characters, are not offered to screenChar.
        if (ch >= ' ' && Hooks.screenChar(ch)) took = true;
        if (took) ci.cancel();
    }
}
