package com.allavel.client.mixin;

import com.allavel.client.platform.LegacyMusic;

import net.minecraft.class_1908;
import net.minecraft.class_621;
import net.minecraft.class_622;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Plays the sound forced by {@link LegacyMusic} instead of the randomly
 * picked one, when there is one.
 */
@Mixin(class_622.class)
abstract class SoundPickMixin {

    @Redirect(method = "method_7108(Lnet/minecraft/class_1900;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1908;method_7116()Lnet/minecraft/class_621;"))
    private class_621 allavel$pick(class_1908 set) {
        // Called with null. A non-null result means method_7116 is never called, so nothing random
        // is picked.
        class_621 forced = LegacyMusic.forcedSound(null);
        return forced != null ? forced : set.method_7116();
    }
}
