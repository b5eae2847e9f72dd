package com.allavel.client.core.hud;

import java.util.Locale;

/**
 * Colour palettes for colour-blind accessibility: text role colours and
 * waypoint colours. Pure values, no Minecraft classes. The default palette
 * leaves module colours untouched; the colour-blind palettes replace role
 * colours with ones readable under the relevant deficiency. Compared by
 * identity: callers hold one of the four instances.
 */
public final class Palette {

	/** A colour role for text. */
	public enum Role { GOOD, WARNING, CAUTION, DANGER, PLAYER, HOSTILE, NEUTRAL, DEATH }

	public static final String DEFAULT = "default";
	public static final String PROTANOPIA = "protanopia";
	public static final String DEUTERANOPIA = "deuteranopia";
	public static final String TRITANOPIA = "tritanopia";
	public static final String[] NAMES = {DEFAULT, PROTANOPIA, DEUTERANOPIA, TRITANOPIA};

	/* Waypoint colours of the default palette. */
	private static final int[] DEFAULT_WAYPOINTS = {0x22C55E, 0xEF4444, 0x3B82F6, 0xFACC15, 0xA855F7, 0xF97316, 0x06B6D4, 0xFFFFFF};

	/* Okabe and Ito's colour-blind-safe qualitative set. */
	private static final int[] OKABE_ITO = {0x56B4E9, 0xE69F00, 0x0072B2, 0xF0E442, 0x009E73, 0xD55E00, 0xCC79A7, 0xFFFFFF};

	/**
	 * Role colours are indexed by Role.ordinal(), so each table needs one entry per role in
	 * declaration order. Reordering Role changes every colour.
	 */
	private static final Palette DEFAULT_PALETTE = new Palette(DEFAULT,
			new int[]{0x55FF55, 0xFFFF55, 0xFFAA00, 0xFF5555, 0xFFFFFF, 0xFF4040, 0x7CFC7C, 0xEF4444},
			DEFAULT_WAYPOINTS);

	/* Red-green-safe roles. */
	private static final Palette RED_GREEN = new Palette(PROTANOPIA,
			new int[]{0x56B4E9, 0xF0E442, 0xE69F00, 0xD55E00, 0xFFFFFF, 0xE69F00, 0x56B4E9, 0xD55E00},
			OKABE_ITO);
	/* The same role colours under both red-green deficiencies. */
	private static final Palette DEUTAN = new Palette(DEUTERANOPIA,
			new int[]{0x56B4E9, 0xF0E442, 0xE69F00, 0xD55E00, 0xFFFFFF, 0xE69F00, 0x56B4E9, 0xD55E00},
			OKABE_ITO);

	/* Blue-yellow-safe roles. */
	private static final Palette TRITAN = new Palette(TRITANOPIA,
			new int[]{0x2EC4B6, 0xFF9EC4, 0xF2545B, 0xA4161A, 0xFFFFFF, 0xF2545B, 0x2EC4B6, 0xF2545B},
			new int[]{0x2EC4B6, 0xF2545B, 0xFFFFFF, 0xFF9EC4, 0x0072B2, 0xA4161A, 0x6A4C93, 0x8D99AE});

	private final String name;
	private final int[] colors;
	private final int[] waypoints;

	private Palette(String name, int[] colors, int[] waypoints) {
		this.name = name;
		// The arrays are not copied but never leave the class: waypointColors hands out a clone.
		// waypointColor wraps with floorMod, so index -1 gives the last entry.
		this.colors = colors;
		this.waypoints = waypoints;
	}

	/** The palette for a name; unknown falls back to the default palette. */
	public static Palette of(String name) {
		// Matching ignores case but not whitespace. Null and unknown names give the default
		// palette.
		String n = name == null ? DEFAULT : name.toLowerCase(Locale.ROOT);
		if (n.equals(PROTANOPIA)) return RED_GREEN;
		// Protanopia and deuteranopia use equal tables but separate instances, so they differ by
		// identity and name().
		if (n.equals(DEUTERANOPIA)) return DEUTAN;
		if (n.equals(TRITANOPIA)) return TRITAN;
		return DEFAULT_PALETTE;
	}

	public String name() { return name; }

	/**
	 * Identity works because the constructor is private and only these four instances exist. argb
	 * still reads the default's own role table, unlike pick.
	 */
	public boolean isDefault() { return this == DEFAULT_PALETTE; }

	/** Full-alpha ARGB of a role's colour. */
	public int argb(Role role) { return 0xFF000000 | colors[role.ordinal()]; }

	/**
	 * A text colour under this palette: the default palette returns the
	 * module's colour unchanged; otherwise the role's RGB replaces it while
	 * the module colour's alpha is kept.
	 */
	public int pick(Role role, int moduleDefault) {
		if (isDefault()) return moduleDefault;
		// & binds tighter than |, so alpha is kept and the RGB replaced. 0x80FFFFFF with role
		// colour 0x123456 gives 0x80123456.
		return moduleDefault & ~0xFFFFFF | colors[role.ordinal()];
	}

	/** A waypoint colour by index, wrapping around the table. */
	public int waypointColor(int index) { return waypoints[Math.floorMod(index, waypoints.length)]; }

	/** A copy of the waypoint colour table. */
	public int[] waypointColors() { return waypoints.clone(); }
}
