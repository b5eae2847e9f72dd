/*
 * Changes ModResourcePackUtil.appendModResourcePacks so the mod with id "btw" is treated as having
 * no root paths. Every other mod's getRootPaths call goes through unchanged.
 */
package net.torriria.fabric.btw.mixin.resource_loader;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.ModContainer;
import net.torriria.fabric.impl.resource.loader.ModResourcePackUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ModResourcePackUtil.class)
public class ModResourcePackUtilMixin {
	// The btw mod contributes no root paths, so no resource pack is created for it
	@WrapOperation(method = "appendModResourcePacks", remap = false, at = @At(value = "INVOKE", target = "Lnet/fabricmc/loader/api/ModContainer;getRootPaths()Ljava/util/List;", remap = false))
	private static List<Path> btw$ignoreBtwResourcePacks(ModContainer instance, Operation<List<Path>> original) {
		// remap is false because these are loader and API names, not game members. The id check is
		// exact and case-sensitive.
		if (instance.getMetadata().getId().equals("btw")) {
			return List.of();
		}
		// Any other id gets its real root path list from the wrapped call.
		return original.call(instance);
	}
}
