package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.Locale;
import java.util.Set;

import net.minecraftforge.fml.ModList;

/**
 * <p>Decides which of our form groups are left to other mods that define them too. With Dragon Block Noea installed,
 * the {@link #SHARED_GROUPS shared groups} are left to Noea unless the server config prefers ours. With DragonMineZ
 * Super installed, the {@link #SUPER_GROUPS Ultra Ego / Ultra Instinct groups} are left to Super unless the server
 * config prefers ours.</p>
 */
public final class NoeaCompat {

    private NoeaCompat() {}

    /** The other mod we yield shared forms to. */
    public static final String OTHER_MOD = "noeabosses";

    /** The form groups left to DragonMineZ Super while it is installed. */
    private static final Set<String> SUPER_GROUPS = Set.of("ultraego", "ultrainstinct");

    /**
     * Null until first resolved. A null ModList resolves to false, and that false is cached as
     * well.
     */
    private static Boolean otherPresent;
    /**
     * Set once per server process; later calls never log again.
     */
    private static boolean announced;

    /** @return whether the other mod's jar is on the server. Resolved once - mod lists never change at runtime. */
    public static boolean otherModPresent() {
        if (otherPresent == null) {
            otherPresent = ModList.get() != null
                    && ModList.get().isLoaded(OTHER_MOD);
        }
        return otherPresent;
    }

    /** @return whether <em>our</em> form set should be the registered one for shared forms. */
    public static boolean weOwnForms() {
        // Without Noea the config setting has no effect, and ours always win.
        return !otherModPresent() || SparkingServerConfig.preferOwnForms();
    }

    /** The form groups Dragon Block Noea defines as well. */
    private static final Set<String> SHARED_GROUPS = Set.of(
            "godforms", "beastforms", "frostgodforms", "friezabiodata", "piccolobiodata",
            "bioevolution", "superforms", "ultraego", "ultrainstinct");

    /**
     * @param group the stat-dragon group of the form ({@code "godforms"}, {@code "beastforms"}, {@code "superforms"}
     *              ...). Null means the form has no stat dragon and is never part of the collision.
     * @return whether a form from this group should be skipped because the other mod - or the other <em>Super mod</em> -
     *         already defines it.
     */
    public static boolean skip(String group) {
        if (group == null) {
            return false;
        }
        // Root-locale lowercasing, so "UltraEgo" and "ultraego" hit the same set entries.
        String name = group.toLowerCase(Locale.ROOT);
        // The Ultra groups are in both sets. With Noea present and ours not preferred, they are
        // skipped even if the Super setting prefers ours.
        if (SHARED_GROUPS.contains(name) && !weOwnForms()) {
            return true;
        }
        // Leave Ultra Ego/Ultra Instinct to DMZ Super while it is installed, unless the config prefers ours.
        return SUPER_GROUPS.contains(name) && SparkingServerConfig.superPresent()
                && !SparkingServerConfig.preferOwnSuperForms();
    }

    /** Logs the decision once on first use, so the log states plainly which forms were registered and why. */
    public static void announce() {
        if (announced) {
            return;
        }
        announced = true;
        // Checked before the Noea test, so the Super message appears even without Noea.
        if (SparkingServerConfig.superPresent() && !SparkingServerConfig.preferOwnSuperForms()) {
            DMZSparking.LOGGER.info("[Forms] DragonMineZ Super is installed - leaving {} to it. "
                    + "Set compatibility.dmzsuper.forms=true in {} to use ours instead.", SUPER_GROUPS,
                    "dmzsparking-common.toml");
        }
        if (!otherModPresent()) {
            return;
        }
        if (weOwnForms()) {
            DMZSparking.LOGGER.info("[Forms] Dragon Block Noea is installed and compatibility.noea.forms is true - "
                    + "our versions of {} shared groups win. Disable one of the two mods' groups with SDU "
                    + "if you see duplicates.", SHARED_GROUPS.size());
        } else {
            DMZSparking.LOGGER.info("[Forms] Dragon Block Noea is installed - leaving {} shared form groups to it. "
                    + "Set compatibility.noea.forms=true in dmzsparking-common.toml to use ours instead.",
                    SHARED_GROUPS.size());
        }
    }
}
