/*
 * Builds two static maps when the class loads, from numeric LWJGL key codes to "key.keyboard.*" or
 * "key.mouse.*" names and back again; register writes both directions at once. Mouse buttons are
 * stored at button minus 100, so button 0 sits at -100, apart from every keyboard code registered
 * here, and mouseName applies the same shift before looking up.
 */
package com.allavel.client.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.input.Keyboard;

/**
 * LWJGL2 key-code table, mapped to the "key.*" translation-key names in both directions.
 * Mouse buttons are stored at button - 100.
 */
public final class LegacyKeys {
	private static final Map<Integer, String> NAMES = new HashMap<>();
	private static final Map<String, Integer> CODES = new HashMap<>();

	static {
		// Letter codes come from Keyboard.getKeyIndex and are named in lower case: 'Q' registers
		// as "key.keyboard.q".
		for (char c = 'A'; c <= 'Z'; c++) key(Keyboard.getKeyIndex(String.valueOf(c)), String.valueOf(Character.toLowerCase(c)));
		// Top-row digits and keypad digits are separate entries.
		int[] digits = {11, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		int[] pad = {82, 79, 80, 81, 75, 76, 77, 71, 72, 73};
		// Index i names digit i: digits[0] = 11 becomes "key.keyboard.0" and pad[0] = 82 becomes
		// "key.keyboard.keypad.0".
		for (int i = 0; i < 10; i++) { key(digits[i], Integer.toString(i)); key(pad[i], "keypad." + i); }
		int[] functions = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88, 100, 101, 102, 103, 104, 105, 113};
		// Names follow array position: 87, at index 10, is f11, and the last entry, 113, is f19.
		for (int i = 0; i < functions.length; i++) key(functions[i], "f" + (i + 1));

		key(1, "escape"); key(28, "enter"); key(15, "tab"); key(14, "backspace");
		key(210, "insert"); key(211, "delete");
		key(205, "right"); key(203, "left"); key(208, "down"); key(200, "up");
		key(201, "page.up"); key(209, "page.down"); key(199, "home"); key(207, "end");
		key(58, "caps.lock"); key(70, "scroll.lock"); key(69, "num.lock");
		key(183, "print.screen"); key(197, "pause");
		// Punctuation.
		key(57, "space"); key(40, "apostrophe"); key(51, "comma"); key(12, "minus");
		key(52, "period"); key(53, "slash"); key(39, "semicolon"); key(13, "equal");
		key(26, "left.bracket"); key(43, "backslash"); key(27, "right.bracket"); key(41, "grave.accent");
		// Keypad operators, then modifiers.
		key(83, "keypad.decimal"); key(181, "keypad.divide"); key(55, "keypad.multiply");
		key(74, "keypad.subtract"); key(78, "keypad.add"); key(156, "keypad.enter"); key(141, "keypad.equal");
		key(42, "left.shift"); key(29, "left.control"); key(56, "left.alt"); key(219, "left.win");
		key(54, "right.shift"); key(157, "right.control"); key(184, "right.alt"); key(220, "right.win");
		key(221, "menu");

		// Buttons 0-2 are left/right/middle; 3+ are named by their 1-based number.
		mouse(0, "left"); mouse(1, "right"); mouse(2, "middle");
		// Buttons 3 to 15 take the number b + 1: button 3 is "key.mouse.4", stored at -97.
		for (int b = 3; b < 16; b++) mouse(b, Integer.toString(b + 1));
	}

	private LegacyKeys() {}

	private static void key(int code, String suffix) { register(code, "key.keyboard." + suffix); }

	private static void mouse(int button, String suffix) { register(button - 100, "key.mouse." + suffix); }

	private static void register(int code, String name) {
		// A code or name registered twice keeps the later entry in that map.
		NAMES.put(code, name);
		CODES.put(name, code);
	}

	/** Unmapped codes fall back to vanilla's unknown-key name. */
	public static String name(int code) {
		String name = NAMES.get(code);
		return name == null ? "key.keyboard.unknown" : name;
	}

	public static int code(String name) {
		Integer code = CODES.get(name);
		// Unknown names give 0, and 0 is not registered here, so name(0) returns the unknown-key
		// name.
		return code == null ? 0 : code;
	}

	public static String mouseName(int button) { return name(button - 100); }
}
