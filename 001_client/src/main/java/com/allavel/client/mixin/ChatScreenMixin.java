package com.allavel.client.mixin;

import com.allavel.client.AllavelClient;
import com.allavel.client.Hooks;
import com.allavel.client.module.impl.ChatModule;
import com.allavel.client.platform.CanvasImpl;
import com.allavel.client.platform.LegacyKeys;
import com.allavel.client.ui.ChatSearch;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_1600;
import net.minecraft.class_1982;
import net.minecraft.class_326;
import net.minecraft.class_357;
import net.minecraft.class_359;
import net.minecraft.class_388;

import org.lwjgl.input.Mouse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chat screen: open/render/click/key/wheel hooks, and click-to-copy on chat
 * messages (resolved through the HUD's visible lines).
 */
@Mixin(class_359.class)
abstract class ChatScreenMixin {

	/**
	 * TAIL, so the hook runs after the vanilla setup of the screen.
	 */
	@Inject(method = "method_1044", at = @At("TAIL"))
	private void allavel$init(CallbackInfo ci) {
		Hooks.chatScreenOpened();
	}

	/** Custom chat-screen layers drawn after the vanilla screen. */
	@Inject(method = "method_1025", at = @At("TAIL"))
	private void allavel$render(int mouseX, int mouseY, float tickDelta,
		CallbackInfo ci) {
		// A fresh canvas is made for every frame.
		Hooks.chatScreenRender(new CanvasImpl(), mouseX, mouseY);
	}

	@Inject(method = "method_1026", at = @At("HEAD"), cancellable = true)
	private void allavel$click(int mouseX, int mouseY, int button,
		CallbackInfo ci) {
		// The hook sees every button first; a true result cancels vanilla handling.
		if (Hooks.chatScreenClick(mouseX, mouseY, button)) {
			ci.cancel();
			return;
		}
		// Only left clicks go further, and only once the client is ready, because the module set
		// is read below.
		if (button != 0 || !AllavelClient.isReady()) {
			return;
		}
		class_1600 mc = class_1600.method_2965();
		class_357 hud = mc.field_3820.method_983();
		// Uses raw LWJGL mouse coordinates, not the mouseX/mouseY parameters passed in.
		class_1982 clicked = hud.method_897(Mouse.getX(), Mouse.getY());
		// A component with a click event is offered to the clipboard hook first.
		if (clicked != null
				&& clicked.method_7470().method_7515() != null
				&& Hooks.clipboard(clicked.method_7470().method_7515().method_7462())) {
			ci.cancel();
			return;
		}
		ChatModule chat = AllavelClient.modules().chat;
		// With click-copy off, vanilla click handling proceeds.
		if (!chat.clickCopyEnabled()) {
			return;
		}
		// Parts that have a click event are never copied; they stay with vanilla once the
		// clipboard hook declines.
		if (clicked != null && clicked.method_7470().method_7515() == null) {
			// Find the visible line containing the clicked part and copy the whole line.
			for (class_326 line
				: ((ChatHudAccessor) hud).allavel$visibleMessages()) {
				for (class_1982 part : line.method_6615()) {
					// Matched by identity, so only the exact component object found by the HUD
					// counts.
					if (part == clicked) {
						// The whole line's text is copied with formatting codes stripped.
						chat.copy(ChatModule.stripFormatting(
							line.method_6615().method_7471()));
						ci.cancel();
						return;
					}
				}
			}
		}
	}

	/** The wheel scrolls the open search results instead of the chat; 0 leaves the chat still. */
	@ModifyExpressionValue(method = "method_1035", at = @At(value = "INVOKE",
		target = "Lorg/lwjgl/input/Mouse;getEventDWheel()I"))
	private int allavel$wheel(int wheel) {
		return wheel != 0 && ChatSearch.scrolled(wheel) ? 0 : wheel;
	}

	/** Key presses inside the chat screen, offered to the hook first. */
	@Inject(method = "method_1024", at = @At("HEAD"), cancellable = true)
	private void allavel$key(char id, int code, CallbackInfo ci) {
		if (Hooks.chatScreenKey(LegacyKeys.name(code), class_388.method_1041())) {
			ci.cancel();
		}
	}
}
