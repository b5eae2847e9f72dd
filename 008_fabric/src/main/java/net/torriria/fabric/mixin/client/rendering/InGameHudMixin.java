/*
 * Fires HudRenderCallback after the in-game HUD's render method has drawn.
 */
package net.torriria.fabric.mixin.client.rendering;

import net.minecraft.class_1600;
import net.minecraft.class_371;
import net.torriria.fabric.api.client.rendering.v1.HudRenderCallback;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_371.class)
public abstract class InGameHudMixin {

	/**
	 * After the HUD's own drawing, on every return of its render method.
	 */
	@Inject(method = "method_9420", at = @At("RETURN"))
	private void api$renderHud(float tickDelta, CallbackInfo ci) {
		// The client comes from class_1600.method_2965, since the render method supplies only
		// tickDelta, which is passed on unchanged.
		HudRenderCallback.EVENT.invoker().onHudRender(class_1600.method_2965(), tickDelta);
	}
}
