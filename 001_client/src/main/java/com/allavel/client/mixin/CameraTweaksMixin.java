package com.allavel.client.mixin;

import com.allavel.client.Hooks;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1600;
import net.minecraft.class_197;
import net.minecraft.class_321;
import net.minecraft.class_524;
import net.minecraft.class_63;
import net.minecraft.class_864;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render-time camera tweaks, all gated on {@link Hooks}.
 *
 * YAW/PITCH — the player's current and previous yaw/pitch reads in the
 * camera transform are replaced by the freelook camera angles. When the
 * hook leaves the angle unchanged, the previous-tick value is kept so the
 * view still interpolates normally.
 *
 * HURT CAM — method_1336(tickDelta) is the hurt-shake pass; it is cancelled
 * when the hook asks for it.
 *
 * FOG — the fog density set in method_1329 is scaled while the camera is
 * inside water or lava.
 */
@Mixin(class_524.class)
abstract class CameraTweaksMixin {

	/**
	 * The client instance; the fog adjustment reads its camera entity and world.
	 */
	@Shadow @Final private class_1600 field_1860;

	/**
	 * Identity comparison with the client's player, so other entities keep their own angles in the
	 * transform.
	 */
	@Unique
	private static boolean allavel$isPlayer(class_864 e) {
		return e == class_1600.method_2965().field_10310;
	}

	/**
	 * Only GETFIELD reads inside method_1340 are redirected; writes to the field are untouched.
	 */
	@Redirect(method = "method_1340", at = @At(value = "FIELD",
		target = "Lnet/minecraft/class_864;field_3258:F", opcode = Opcodes.GETFIELD))
	private float allavel$yaw(class_864 e) {
		return allavel$isPlayer(e) ? Hooks.cameraYaw(e.field_3258) : e.field_3258;
	}

	@Redirect(method = "method_1340", at = @At(value = "FIELD",
		target = "Lnet/minecraft/class_864;field_3194:F", opcode = Opcodes.GETFIELD))
	private float allavel$prevYaw(class_864 e) {
		// If the hook leaves yaw unchanged, the real previous yaw is returned so interpolation
		// works. Otherwise both reads get the hook angle: a hook value of 120 makes current and
		// previous 120, with no blending between ticks.
		return allavel$isPlayer(e)
				? (Hooks.cameraYaw(e.field_3258) == e.field_3258 ? e.field_3194 : Hooks.cameraYaw(e.field_3258))
				: e.field_3194;
	}

	@Redirect(method = "method_1340", at = @At(value = "FIELD",
		target = "Lnet/minecraft/class_864;field_3193:F", opcode = Opcodes.GETFIELD))
	private float allavel$pitch(class_864 e) {
		return allavel$isPlayer(e) ? Hooks.cameraPitch(e.field_3193) : e.field_3193;
	}

	@Redirect(method = "method_1340", at = @At(value = "FIELD",
		target = "Lnet/minecraft/class_864;field_3195:F", opcode = Opcodes.GETFIELD))
	private float allavel$prevPitch(class_864 e) {
		// Same rule as the previous yaw, applied to pitch.
		return allavel$isPlayer(e)
				? (Hooks.cameraPitch(e.field_3193) == e.field_3193 ? e.field_3195 : Hooks.cameraPitch(e.field_3193))
				: e.field_3195;
	}

	/** Cancels the hurt shake of the camera when the hook asks for it. */
	@Inject(method = "method_1336", at = @At("HEAD"), cancellable = true)
	private void allavel$noHurtCam(float tickDelta, CallbackInfo ci) {
		// Cancelling at HEAD skips the whole method body for this frame.
		if (Hooks.noHurtCam()) {
			ci.cancel();
		}
	}

	/**
	 * Adjusts the density passed to {@code class_2403.method_9798(F)} inside
	 * {@code method_1329}, so the fog of a submerged camera can be scaled
	 * for water and lava.
	 */
	@ModifyArg(method = "method_1329", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/class_2403;method_9798(F)V"))
	private float allavel$fogDensity(float density, @Local(argsOnly = true) float tickDelta) {
		// Without a camera entity or a world, the submerged block cannot be looked up.
		class_864 camera = field_1860.method_9388();
		if (camera == null || field_1860.field_3803 == null) {
			return density; // cannot determine the submerged fluid; leave density untouched
		}
		// The block at the camera position for this tickDelta decides which fluid fog applies.
		class_197 block = class_321.method_9371(field_1860.field_3803, camera, tickDelta);
		class_63 material = block.method_6456();
		// field_129 passes false and field_130 passes true to the hook; any other material keeps
		// the vanilla density.
		if (material == class_63.field_129) {
			return Hooks.fluidFogDensity(false, density);
		}
		if (material == class_63.field_130) {
			return Hooks.fluidFogDensity(true, density);
		}
		return density;
	}
}
