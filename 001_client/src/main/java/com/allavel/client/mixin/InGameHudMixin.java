package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.hud.FoodOverlay;
import com.allavel.client.hud.HudRenderer;
import com.allavel.client.platform.CanvasImpl;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_1600;
import net.minecraft.class_1715;
import net.minecraft.class_2403;
import net.minecraft.class_371;
import net.minecraft.class_389;
import net.minecraft.class_837;
import net.minecraft.class_860;
import net.minecraft.class_988;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In-game HUD hooks: per-frame HUD layers, the crosshair, and the food and
 * health bar overlays drawn around the vanilla status bars.
 */
@Mixin(class_371.class)
abstract class InGameHudMixin {

    @Shadow
    @Final
    private class_1600 field_1166;

    @Shadow private int field_1168;

    /** Set at the health profiler section, cleared once the hearts overlay has been drawn. */
    @Unique private boolean allavel$heartsPending;
    /**
     * Set before the first food pass and cleared at the air section, so the air section only
     * finishes a food overlay that was started this frame.
     */
    @Unique private boolean allavel$foodDrawn;

    /**
     * Runs before anything else in method_9420, so HudRenderer starts each frame before any layer
     * below is drawn.
     */
    @Inject(method = "method_9420", at = @At("HEAD"))
    private void allavel$hudFrame(float tickDelta, CallbackInfo ci) {
        HudRenderer.beginFrame();
    }

    /**
     * Draws the layers that sit beneath chat, shifted up by the window
     * height so they line up with the chat origin.
     */
    @Inject(method = "method_9420", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_357;method_896(I)V"))
    private void allavel$hudBeneathChat(float tickDelta, CallbackInfo ci) {
        int chatY = new class_389(field_1166).method_1046();
        class_2403.method_9791();
        // The shift is chatY minus 48, negated. A chatY of 240 moves the layers up by 192.
        class_2403.method_9816(0.0F, -(chatY - 48), 0.0F);
        HudRenderer.renderBeneathChat(new CanvasImpl());
        class_2403.method_9792();
    }

    /** Draws the same layers again just before the tab list. */
    @Inject(method = "method_9420", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2308;method_9521(ILnet/minecraft/class_1471;Lnet/minecraft/class_1467;)V"))
    private void allavel$hudBeneathTabList(float tickDelta, CallbackInfo ci) {
        HudRenderer.renderBeneathChat(new CanvasImpl());
    }

    // Skips the vanilla crosshair when our own one was drawn.
    @Inject(method = "method_9429", at = @At("HEAD"), cancellable = true)
    private void allavel$crosshair(CallbackInfoReturnable<Boolean> cir) {
        if (Hooks.crosshair(new CanvasImpl())) {
            cir.setReturnValue(false);
        }
    }

    @Unique
    private class_988 allavel$player() {
        // Null when method_9388 is not a class_988, null included, so callers must check.
        return field_1166.method_9388() instanceof class_988 ? (class_988) field_1166.method_9388() : null;
    }

    /**
     * With require = 0 the mixin still applies if this section string is absent. The hearts
     * overlay then just never becomes pending.
     */
    @Inject(method = "method_9434", at = @At(value = "INVOKE_STRING", target = "Lnet/minecraft/class_839;method_2360(Ljava/lang/String;)V", args = "ldc=health"), require = 0)
    private void allavel$beforeHearts(CallbackInfo ci) {
        FoodOverlay.beforeHearts();
        allavel$heartsPending = true;
    }

    @Inject(method = "method_9434", at = @At(value = "INVOKE_STRING", target = "Lnet/minecraft/class_839;method_2360(Ljava/lang/String;)V", args = "ldc=food"), require = 0)
    private void allavel$beforeFood(CallbackInfo ci) {
        // The food section follows health, so the hearts are closed first.
        allavel$afterHearts();
        CanvasImpl c = new CanvasImpl();
        // Set before drawing so the air section knows to run the second food pass.
        allavel$foodDrawn = true;
        // The anchor is 39 above the bottom and 91 right of centre. A 427x240 canvas gives y 201
        // and x 304.
        FoodOverlay.beforeFood(c, c.height() - 39, c.width() / 2 + 91);
    }

    /** Mounted: the food section is replaced by mount health, so close the hearts here. */
    @Inject(method = "method_9434", at = @At(value = "INVOKE_STRING", target = "Lnet/minecraft/class_839;method_2360(Ljava/lang/String;)V", args = "ldc=mountHealth"), require = 0)
    private void allavel$beforeMountHealth(CallbackInfo ci) {
        allavel$afterHearts();
    }

    @Inject(method = "method_9434", at = @At(value = "INVOKE_STRING", target = "Lnet/minecraft/class_839;method_2360(Ljava/lang/String;)V", args = "ldc=air"), require = 0)
    private void allavel$afterFood(CallbackInfo ci) {
        // This is the fallback close for the hearts when neither the food nor the mountHealth
        // section ran.
        allavel$afterHearts();
        if (allavel$foodDrawn) {
            CanvasImpl c = new CanvasImpl();
            FoodOverlay.afterFood(c, c.height() - 39, c.width() / 2 + 91);
            // method_5847 is called with class_371.field_6292 after the overlay, the same as after
            // the hearts, before vanilla drawing goes on.
            field_1166.method_5570().method_5847(class_371.field_6292);
        }
        // Cleared even when nothing was drawn, so a stale flag never carries into the next frame.
        allavel$foodDrawn = false;
    }

    // First random read in the status bars: the heart jitter.
    @ModifyExpressionValue(method = "method_9434", at = @At(value = "INVOKE", target = "Ljava/util/Random;nextInt(I)I", ordinal = 0), require = 0)
    private int allavel$heartJitter(int value) {
        // This depends on the order of nextInt calls in method_9434. Another call placed earlier
        // would shift which value lands here.
        return FoodOverlay.recordHeartJitter(value);
    }

    // Second random read in the status bars: the food shake.
    @ModifyExpressionValue(method = "method_9434", at = @At(value = "INVOKE", target = "Ljava/util/Random;nextInt(I)I", ordinal = 1), require = 0)
    private int allavel$foodShake(int value) {
        // This is ordinal 1 of the same nextInt calls. Any change in their order misattributes the
        // shake.
        return FoodOverlay.recordFoodShake(value);
    }

    // Draws the hearts overlay once, using the same row layout and regen
    // index that the vanilla hearts used this frame.
    @Unique
    private void allavel$afterHearts() {
        if (!allavel$heartsPending) return;
        // Cleared before the early returns, so the overlay is drawn at most once even though food,
        // mountHealth and air all call here.
        allavel$heartsPending = false;
        class_988 player = allavel$player();
        if (player == null) return;
        CanvasImpl c = new CanvasImpl();
        float hp = (float) player.method_6110(class_1715.field_6917).method_6196();
        float abs = player.method_6134();
        // The rows come from (hp + abs) / 2 / 10. For example, 20 health plus 4 absorption gives
        // 1.2 before method_2351.
        int rows = class_837.method_2351((hp + abs) / 2.0F / 10.0F);
        // One pixel less per row beyond two, never below 3. One row gives 11, two give 10, five
        // give 7, nine or more give 3.
        int rowHeight = Math.max(10 - (rows - 2), 3);
        // A value of -1 means no highlighted heart. Otherwise it is field_1168 modulo
        // method_2351(hp + 5).
        int regenIndex = player.method_6107(class_860.field_3175) ? field_1168 % class_837.method_2351(hp + 5.0F) : -1;
        FoodOverlay.afterHearts(c, c.width() / 2 - 91, c.height() - 39, rowHeight,
            regenIndex, hp, class_837.method_2351(player.method_6122()), class_837.method_2351(abs));
        field_1166.method_5570().method_5847(class_371.field_6292);
    }

}
