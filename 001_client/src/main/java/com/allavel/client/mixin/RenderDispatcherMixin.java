package com.allavel.client.mixin;

import com.allavel.client.Hooks;

import net.minecraft.class_1150;
import net.minecraft.class_1600;
import net.minecraft.class_347;
import net.minecraft.class_370;
import net.minecraft.class_550;
import net.minecraft.class_864;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Freelook billboards: after the dispatcher is set up for the client's own
 * camera entity, its yaw and pitch are replaced by the ones from
 * {@link Hooks} so billboards face the freelook direction.
 */
@Mixin(class_550.class)
abstract class RenderDispatcherMixin {

    @Shadow public float field_2102; // yaw
    @Shadow public float field_2103; // pitch

    @Inject(method = "method_10200(Lnet/minecraft/class_1150;Lnet/minecraft/class_370;Lnet/minecraft/class_864;Lnet/minecraft/class_864;Lnet/minecraft/class_347;F)V", at = @At("TAIL"))
    private void allavel$freelookBillboards(class_1150 world, class_370 textRenderer, class_864 camera, class_864 target, class_347 gameOptions, float tickDelta, CallbackInfo ci) {
        // At TAIL, so this overrides the values just set. Only the client's own camera entity is
        // affected, and not when gameOptions.field_949 is 2.
        if (camera == class_1600.method_2965().field_10310 && gameOptions.field_949 != 2) {
            // The vanilla yaw and pitch are passed in so Hooks can return them unchanged.
            field_2102 = Hooks.cameraYaw(field_2102);
            field_2103 = Hooks.cameraPitch(field_2103);
        }
    }
}
