package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1600;
import net.minecraft.class_1635;
import net.minecraft.class_1699;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Hit colour and the client's own nametag, both decided by {@link Hooks}.
 *
 * HURT TINT — the first four floats method_10252 puts into its colour buffer are the hurt tint's
 * red, green, blue and strength (vanilla 1, 0, 0, 0.3); each takes the configured hit colour's
 * channel.
 *
 * OWN NAMETAG — method_5781 never labels the camera's own player; its answer is widened to the
 * client's player when the hook asks for it, unless the HUD is hidden (F1).
 */
@Mixin(class_1635.class)
abstract class LivingEntityRendererMixin {

    /** A channel of the configured hit colour from 0 to 1, or the vanilla value when none is set. */
    @Unique
    private static float allavel$hit(float vanilla, int shift) {
        Integer c = Hooks.hitColor();
        return c == null ? vanilla : ((c >>> shift) & 0xFF) / 255.0F;
    }

    @ModifyArg(method = "method_10252(Lnet/minecraft/class_1699;FZ)Z", at = @At(value = "INVOKE",
        target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 0, remap = false))
    private static float allavel$hitRed(float red) {
        return allavel$hit(red, 16);
    }

    @ModifyArg(method = "method_10252(Lnet/minecraft/class_1699;FZ)Z", at = @At(value = "INVOKE",
        target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 1, remap = false))
    private static float allavel$hitGreen(float green) {
        return allavel$hit(green, 8);
    }

    @ModifyArg(method = "method_10252(Lnet/minecraft/class_1699;FZ)Z", at = @At(value = "INVOKE",
        target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 2, remap = false))
    private static float allavel$hitBlue(float blue) {
        return allavel$hit(blue, 0);
    }

    @ModifyArg(method = "method_10252(Lnet/minecraft/class_1699;FZ)Z", at = @At(value = "INVOKE",
        target = "Ljava/nio/FloatBuffer;put(F)Ljava/nio/FloatBuffer;", ordinal = 3, remap = false))
    private static float allavel$hitStrength(float strength) {
        return allavel$hit(strength, 24);
    }

    @ModifyReturnValue(method = "method_5781(Lnet/minecraft/class_1699;)Z", at = @At("RETURN"))
    private static boolean allavel$ownNametag(boolean original, @Local(argsOnly = true) class_1699 entity) {
        class_1600 client = class_1600.method_2965();
        return original || entity == client.field_10310 && !client.field_3823.field_948 && Hooks.showOwnNametag();
    }
}
