/*
 * Mixin accessor that reads and replaces the static List<String> field f_96456508 of C_72103717;
 * Mixin supplies the real method bodies.
 */
package net.torriria.fabric.mixin.entity;

import java.util.List;

import net.minecraft.unmapped.C_72103717;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_72103717.class)
public interface EntitiesAccessor {
	@Accessor("f_96456508")
	static List<String> getEntityNameList() { return null; }

	@Accessor("f_96456508")
	static void setEntityNameList(List<String> list) { }
}
