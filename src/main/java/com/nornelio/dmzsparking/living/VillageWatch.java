package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides which Namekian villagers defend their village: only the village role of an Ajissa village
 * site, only on Namek or New Namek, and never a named figure.
 */
public final class VillageWatch {

    static final String NAMEK = "dragonminez:namek";
    static final String NEW_NAMEK = "dmzsparking:new_namek";

    /** The role of an Ajissa village's villagers, after the site in a role such as {@code ort_ajissa_3#ajissa_dorf}. */
    static final String VILLAGE_ROLE = "ajissa_dorf";

    private VillageWatch() {
    }

    /**
     * Whether someone with this role in this dimension defends.
     *
     * <p>Only the village role of an Ajissa village site defends, and only on one of the two Nameks. A named
     * person never defends because of a role.
     */
    static boolean defender(String world, String role, boolean named) {
        // Any other dimension never defends, whatever the role.
        if (!NAMEK.equals(world) && !NEW_NAMEK.equals(world)) {
            return false;
        }
        if (named || role == null) {
            return false;
        }
        // The role is "<site>#<role>"; the site must be an Ajissa village.
        int at = role.indexOf('#');
        // at > 0 rejects a missing '#' and an empty site; only the first '#' splits, so everything
        // after it must match the village role exactly.
        return at > 0
                && role.startsWith("ort_ajissa_")
                && VILLAGE_ROLE.equals(role.substring(at + 1));
    }

    /** Whether this resident defends. */
    static boolean defends(Life life) {
        LivingData.Person me = life.person();
        if (me == null) {
            return false;
        }
        // The dimension's id as text, compared with NAMEK and NEW_NAMEK.
        String world = life.level().m_46472_().m_135782_().toString();
        return defender(world, me.role(), Growth.named(me));
    }

    /**
     * Self-check of the defence rule: returns what is wrong, empty when everything holds.
     */
    public static List<String> check() {
        // Each broken rule adds one message; an empty list means every case held.
        List<String> wrong = new ArrayList<>();

        String village = "ort_ajissa_3#" + VILLAGE_ROLE;
        if (!defender(NAMEK, village, false)) {
            wrong.add("the village role of an Ajissa village on Namek does not defend");
        }
        if (defender(NAMEK, "ort_ajissa_3#ajissa_handwerker", false)
                || defender(NAMEK, "ort_ajissa_3#ajissa_vorrat", false)) {
            wrong.add("a craftsman or a stores' keeper defends - only the village role does");
        }
        if (defender(NAMEK, village, true)) {
            wrong.add("a named figure defends a village");
        }
        if (!defender(NEW_NAMEK, "ort_ajissa_1#" + VILLAGE_ROLE, false)
                || defender(NEW_NAMEK, "ort_ajissa_1#ajissa_handwerker", false)) {
            wrong.add("New Namek's village role does not defend, or another role there does");
        }
        if (defender("dmzsparking:vegeta", "ort_ajissa_1#" + VILLAGE_ROLE, false)
                || defender("dmzsparking:namek_origin", "ort_ajissa_1#" + VILLAGE_ROLE, false)) {
            wrong.add("a village role defends outside the two Nameks");
        }
        // A bare role, a site that is not Ajissa, a null role and an empty site must all fail.
        if (defender(NAMEK, VILLAGE_ROLE, false)
                || defender(NAMEK, "ort_vegeta_1#" + VILLAGE_ROLE, false)
                || defender(NAMEK, null, false)
                || defender(NAMEK, "#" + VILLAGE_ROLE, false)) {
            wrong.add("a role outside an Ajissa village's site defends");
        }

        // The Vegeta defence rule must not reach Namek.
        if (Threats.defender("namek", "kaempfer", false)) {
            wrong.add("Vegeta's defence rule now reaches Namek");
        }

        // An Ajissa villager guards the site of his village.
        LivingData.Person p = new LivingData.Person("ort_ajissa_3_1",
                "ort_ajissa_3#" + VILLAGE_ROLE, null, null,
                0xFFFFFF, 1.0F, "namek", null, null, null, false);
        // The guarded ground is expected to be the site part of the role, before the '#'.
        if (!"site:ort_ajissa_3".equals(Threats.key(p))) {
            wrong.add("an Ajissa villager's guarded ground is not his village: " + Threats.key(p));
        }

        return wrong;
    }
}
