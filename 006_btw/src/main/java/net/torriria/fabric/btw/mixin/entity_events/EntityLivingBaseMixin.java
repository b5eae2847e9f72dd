/*
 * Hooks the living-entity death method so that, right after its call to class_864.method_6098 with
 * this entity, the event for one entity killing another fires.
 */
package net.torriria.fabric.btw.mixin.entity_events;

import net.torriria.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.minecraft.class_1699;
import net.minecraft.class_856;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1699.class)
public class EntityLivingBaseMixin {
	@Inject(method = "entityLivingOnDeath", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_864;method_6098(Lnet/minecraft/class_1699;)V", shift = At.Shift.AFTER))
	public void onEntityKilledOther(class_856 source, CallbackInfo ci) {
		// The killer comes from the damage source through method_2425, and the victim is this
		// entity. The double cast through Object is needed because the mixin class is not a
		// class_1699 at compile time.
		ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(source.method_2425(), (class_1699) (Object) this);
	}
}
