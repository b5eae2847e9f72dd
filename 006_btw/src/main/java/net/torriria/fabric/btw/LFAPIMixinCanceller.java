/*
 * Decides which mixins are skipped. shouldCancel ignores the target classes and returns true only
 * when the mixin's fully qualified class name is one of the six entries in the fixed list.
 */
package net.torriria.fabric.btw;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.Arrays;
import java.util.List;

public class LFAPIMixinCanceller implements MixinCanceller {
	// Legacy Fabric API mixins that are cancelled and not applied
	private static final List<String> mixins = Arrays.asList("net.torriria.fabric.mixin.entity.event.LivingEntityMixin",
		"net.torriria.fabric.mixin.event.lifecycle.MinecraftServerMixin",
		"net.torriria.fabric.mixin.client.keybinding.ControlsOptionsScreenMixin",
		"net.torriria.fabric.mixin.entity.event.versioned.PlayerManagerMixin",
		"net.torriria.fabric.mixin.event.lifecycle.versioned.ServerChunkProviderMixin",
		"net.torriria.fabric.mixin.resource.loader.client.DefaultResourcePackMixin");

	@Override
	public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
		// The match is an exact, case-sensitive string comparison, so a name in any other package
		// is still applied.
		return mixins.contains(mixinClassName);
	}
}
