package com.nornelio.dmzsparking.arena.v2.client;

import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;

import java.util.Locale;

/**
 * The yaw a fighter's preview is drawn at; fighters whose model faces the
 * other way are turned a further half turn.
 */
public final class PreviewOrientationPolicy {

	public static final float DEFAULT_YAW = 215.0F;

	/**
	 * Families or id fragments of fighters whose model faces the other way;
	 * fragments match as substrings of the lower-cased id.
	 */
	private static final String[] REVERSED_FORWARD = {
	};

	private PreviewOrientationPolicy() {
	}

	public static float yawFor(String fighterId) {
		if (fighterId == null) {
			return DEFAULT_YAW;
		}
		String family = TenkaichiRoster.familyOf(fighterId);
		// Entries must be lower case to match the id; a family matches only exactly.
		String id = fighterId.toLowerCase(Locale.ROOT);
		for (String reversed : REVERSED_FORWARD) {
			if (reversed.equals(family) || id.contains(reversed)) {
				// 215 + 180 gives 395 degrees, the same heading as 35.
				return DEFAULT_YAW + 180.0F;
			}
		}
		return DEFAULT_YAW;
	}
}
