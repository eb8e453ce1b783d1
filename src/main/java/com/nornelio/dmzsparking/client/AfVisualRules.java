package com.nornelio.dmzsparking.client;

/**
 * Visual rules for the dmzsparking_af forms.
 */
public final class AfVisualRules {
	public static final String SSJ6_HAIR = "dmzsparking:af/ssj6";

	private AfVisualRules() {}

	/**
	 * True only for strands 405 and 407 of the ssj6 hair. Calling equals on the constant makes a
	 * null hair name give false.
	 */
	public static boolean rigidHorn(String hairName, int strandId) {
		return SSJ6_HAIR.equals(hairName) && (strandId == 405 || strandId == 407);
	}

	/** Dark sclera for the ssj7, ssj9 and ssj10 forms of the dmzsparking_af group. */
	public static boolean darkSclera(String group, String form) {
		// Calling equals on the literals makes a null group or form give false rather than throw.
		return "dmzsparking_af".equals(group)
				&& ("ssj7".equals(form) || "ssj9".equals(form) || "ssj10".equals(form));
	}

	/**
	 * Flame border for the ssj6 and ssj10 forms of the dmzsparking_af group,
	 * only with the aura visible on a player who is neither spectator nor invisible.
	 */
	public static boolean flameBorder(String group, String form, boolean auraVisible,
	                                  boolean spectator, boolean invisible) {
		return auraVisible && !spectator && !invisible
				&& "dmzsparking_af".equals(group)
				&& ("ssj6".equals(form) || "ssj10".equals(form));
	}
}
