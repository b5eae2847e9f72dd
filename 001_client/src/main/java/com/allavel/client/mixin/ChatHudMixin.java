package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1982;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** The chat-HUD pair: incoming message decoration and the history-cap literal. */
@Mixin(class_357.class)
abstract class ChatHudMixin {

	/** Lets the hook replace the message before it is added. */
	@ModifyVariable(
		method = "method_6691(Lnet/minecraft/class_1982;I)V",
		at = @At("HEAD"), argsOnly = true)
	private class_1982 allavel$decorate(class_1982 message) {
		// The cast throws ClassCastException if the hook returns anything other than a class_1982;
		// null passes through.
		return (class_1982) Hooks.chatMessage(message);
	}

	/** Replaces the 100-line history cap. */
	@ModifyConstant(
		method = "method_6692(Lnet/minecraft/class_1982;IIZ)V",
		constant = @Constant(intValue = 100))
	private int allavel$limit(int original) {
		// No ordinal is given, so every literal 100 in method_6692 goes through the hook.
		return Hooks.chatLimit(original);
	}

}
