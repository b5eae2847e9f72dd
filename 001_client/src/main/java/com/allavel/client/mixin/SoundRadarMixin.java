package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.allavel.client.core.info.SoundRadar;

import net.minecraft.class_1900;
import net.minecraft.class_622;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports positioned sounds to the sound radar. Runs at HEAD so every play request is seen. */
@Mixin(class_622.class)
abstract class SoundRadarMixin {

    /**
     * Any sound the later handling drops or fails to play has already been reported by this point.
     */
    @Inject(method = "method_7108(Lnet/minecraft/class_1900;)V", at = @At("HEAD"))
    private void allavel$heard(class_1900 sound, CallbackInfo ci) {
        // Null sounds are ignored as well, so the hook never passes a null sound onward.
        if (sound == null || sound.method_7081() == class_1900.class_1901.field_8162) {
            return;   // sounds without attenuation have no position
        }
        // Without this check the classification call below would dereference null.
        if (sound.method_7073() == null) {
            return;
        }
        // The final argument is always null on this path.
        Hooks.soundPlayed(sound.method_7078(), sound.method_7079(), sound.method_7080(),
                SoundRadar.classifyLegacy(sound.method_7073().method_5890()), null);
    }
}
