package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.platform.CanvasImpl;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_1600;
import net.minecraft.class_2308;
import net.minecraft.class_2346;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tab list: entry padding for the ping column, custom ping drawing and the
 * player-head toggle, all decided by {@link Hooks}.
 */
@Mixin(class_2308.class)
abstract class PlayerListHudMixin {

    @Shadow @Final private class_1600 field_10401;

    /**
     * No ordinal is given, so every int constant 13 in method_9521 goes through this hook.
     */
    @ModifyConstant(method = "method_9521", constant = @Constant(intValue = 13))
    private int allavel$reservePing(int padding) {
        // Highest latency among the listed players, -1 when there are none.
        int max = -1;
        // With method_2960 null, max stays -1.
        if (field_10401.method_2960() != null) {
            for (class_2346 entry : field_10401.method_2960().method_9656()) {
                max = Math.max(max, entry.method_9683());
            }
        }
        return Hooks.tabEntryPadding(padding, max);
    }

    // Cancel only when our own ping was drawn.
    @Inject(method = "method_9520", at = @At("HEAD"), cancellable = true)
    private void allavel$ping(int width, int x, int y, class_2346 entry, CallbackInfo ci) {
        // Without a cancel, vanilla draws the ping as usual.
        if (Hooks.tabPing(new CanvasImpl(), width, x, y, entry.method_9683())) {
            ci.cancel();
        }
    }

    @ModifyExpressionValue(method = "method_9521", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/class_1957;method_10591()Z"))
    private boolean allavel$heads(boolean original) {
        // Hooks.tabHeads gets the vanilla decision and may override it either way.
        return Hooks.tabHeads(original);
    }
}
