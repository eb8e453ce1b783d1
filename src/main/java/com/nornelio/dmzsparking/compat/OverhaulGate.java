package com.nornelio.dmzsparking.compat;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.LoadingModList;

/**
 * The gate and the single source of the exact Overhaul version we have adapted to.
 */
public final class OverhaulGate {

    /**
     * The same id is written out in OverhaulForms' jar paths and mod file lookup, so they change
     * together.
     */
    public static final String MOD_ID = "dmzrevamp";

    /** The Overhaul version our adaptations were tested against.
     *  Any other version stays supported all the same - just warned about. */
    public static final String TESTED = "2.2.3";

    private OverhaulGate() {
    }

    /** Presence check that also works before the mod list exists, through the loading mod list. */
    public static boolean present() {
        // The mod list answers once it exists; before that, the loading mod list is asked.
        if (loaded()) {
            return true;
        }
        try {
            LoadingModList early = FMLLoader.getLoadingModList();
            return early != null && early.getModFileById(MOD_ID) != null;
        } catch (Throwable unavailable) {
            return false;
        }
    }


    public static boolean loaded() {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(MOD_ID);
    }

    /** The version as the jar declares it (an empty string while the mod list does not exist yet). */
    public static String version() {
        ModList mods = ModList.get();
        // Before the mod list exists this is empty, which tested() rejects. announce() only asks
        // once loaded() holds, so that empty value is never warned about.
        return mods == null ? ""
                : mods.getModContainerById(MOD_ID)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("");
    }

    /** True exactly for the tested version. */
    public static boolean tested(String version) {
        // Exact string match, so any suffix on the version counts as untested.
        return TESTED.equals(version);
    }

    /** One line on what Overhaul means for us, for the log. */
    public static String describe() {
        if (!loaded()) {
            return "not loaded - our own battle power table, BP danger rating and strike reading apply";
        }
        String version = version();
        return "Overhaul " + version + (tested(version) ? " (tested)"
                : " (UNTESTED version, tested is " + TESTED + ")")
                + " - its battle power scale applies: no canon BP written on entities, "
                + "story danger from the fight's numbers instead of BP, strike damage not read as damage";
    }

    /** Warns when a loaded Overhaul version is not the tested one; nothing is turned off by it. */
    public static void announce() {
        if (loaded() && !tested(version())) {
            DMZSparking.LOGGER.warn("[Overhaul] untested Overhaul version {} (tested: {}); the adaptations stay on.",
                    version(), TESTED);
        }
    }
}
