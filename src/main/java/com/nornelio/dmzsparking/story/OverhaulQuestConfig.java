package com.nornelio.dmzsparking.story;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Switch for installed DragonMineZ: Overhaul.
 *
 * <p>Only used while Overhaul is installed. It chooses how the saga quest files are
 * set up:</p>
 * <ul>
 *   <li><b>false (default)</b>: only missing saga quest files are written.</li>
 *   <li><b>true</b>: existing saga quest files are replaced with Overhaul's defaults
 *       on every start, a backup is kept.</li>
 * </ul>
 */
public final class OverhaulQuestConfig {
	private OverhaulQuestConfig() {}

	public static final String FILE = "dmzsparking/overhaul.toml";

	public static final ForgeConfigSpec SPEC;

	static final ForgeConfigSpec.BooleanValue APPLY_QUEST_PROFILE;

	static {
		ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
		// The option lives in the "overhaul" section, so its key is overhaul.applyQuestProfile.
		b.comment("Only used while DragonMineZ: Overhaul is installed.").push("overhaul");
		APPLY_QUEST_PROFILE = b.comment(
						"true = replace existing saga quest files with Overhaul's defaults on every start (backup kept). false = only missing files are written.")
				.define("applyQuestProfile", false);
		b.pop();
		SPEC = b.build();
	}

	/** The applyQuestProfile option; false while the config is not loaded. */
	public static boolean applyQuestProfile() {
		try {
			// Reading before the config is loaded throws; falling back to false matches the
			// default.
			return APPLY_QUEST_PROFILE.get();
		} catch (IllegalStateException notLoaded) {
			return false;
		}
	}
}
