package net.torriria.fabric.api.client.keybinding.v1;

import java.util.Arrays;

import net.minecraft.class_1600;
import net.minecraft.class_327;
import net.minecraft.class_347;

public final class KeyBindingHelper {

	private KeyBindingHelper() {
	}

	/**
	 * Appends the binding to the game options' list of all key bindings, the list the controls
	 * screen shows and the options file saves, and returns it.
	 */
	public static class_327 registerKeyBinding(class_327 binding) {
		class_347 options = class_1600.method_2965().field_3823;
		class_327[] keys = Arrays.copyOf(options.field_945, options.field_945.length + 1);
		keys[keys.length - 1] = binding;
		options.field_945 = keys;
		return binding;
	}
}
