package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import net.minecraft.class_1600;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Skips clearing the chat history on disconnect when the hook asks for it. */
@Mixin(class_1600.class)
abstract class ChatKeepMixin {

	/**
	 * Returning false skips only the method_895 call; the rest of method_2928 still runs.
	 */
	@WrapWithCondition(
		method = "method_2928",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/class_357;method_895()V"))
	private boolean allavel$keepChat(class_357 chat) {
		return !Hooks.keepChatOnDisconnect();
	}
}
