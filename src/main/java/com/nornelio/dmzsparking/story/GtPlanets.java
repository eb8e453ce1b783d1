package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where chosen GT and film quests happen. DragonMineZ's quest files ask for
 * {@code dragonminez:namek} or {@code minecraft:overworld}; the quests listed here are
 * met in a world of this mod instead. Every other quest keeps DragonMineZ's own answer.
 */
public final class GtPlanets {

    private GtPlanets() {}

    static final String NAMEK_ID = "dragonminez:namek";
    static final String OVERWORLD_ID = "minecraft:overworld";
    static final String TUFFLE_ID = "dmzsparking:tuffle";
    static final String NEW_VEGETA_ID = "dmzsparking:new_planet_vegeta";
    static final String NEW_NAMEK_ID = "dmzsparking:new_namek";

    /** The relocated worlds whose quests ask for the overworld rather than Namek. */
    static final Set<String> BIOME_WORLDS = Set.of(TUFFLE_ID, NEW_VEGETA_ID);

    /** Quest id to the world the quest is met in. Quests not listed are left untouched. */
    static final Map<String, String> RELOCATED = Map.ofEntries(
            Map.entry("gt_saga:3", "dmzsparking:imecka"),
            Map.entry("gt_saga:4", "dmzsparking:beehay"),
            Map.entry("gt_saga:5", "dmzsparking:luud"),
            Map.entry("gt_saga:6", "dmzsparking:m2"),
            Map.entry("gt_saga:7", "dmzsparking:m2"),
            Map.entry("gt_saga:8", "dmzsparking:m2"),
            Map.entry("gt_saga:9", "dmzsparking:m2"),
            Map.entry("gt_saga:15", TUFFLE_ID),
            Map.entry("gt_saga:16", TUFFLE_ID),
            Map.entry("gt_saga:17", TUFFLE_ID),
            Map.entry("gt_saga:20", TUFFLE_ID),
            Map.entry("gt_saga:21", TUFFLE_ID),
            Map.entry("movies_saga:23", NEW_VEGETA_ID),
            Map.entry("movies_saga:24", NEW_VEGETA_ID),
            Map.entry("movies_saga:25", NEW_VEGETA_ID),
            Map.entry("movies_saga:17", NEW_NAMEK_ID),
            Map.entry("movies_saga:18", NEW_NAMEK_ID),
            Map.entry("movies_saga:19", NEW_NAMEK_ID));

    /** The dimension DragonMineZ's quest asks for when it is relocated to {@code targetDimension}. */
    static String asks(String targetDimension) {
        // Only Tuffle and New Planet Vegeta map to the overworld. Every other world maps to Namek,
        // an unlisted one included, so asks("dmzsparking:m2") gives NAMEK_ID.
        return BIOME_WORLDS.contains(targetDimension) ? OVERWORLD_ID : NAMEK_ID;
    }

    /** Whether {@code levelId} is the biome world the quest was relocated to. */
    static boolean biomeLifted(String questId, String levelId) {
        String world = worldOf(questId);
        // Only a quest relocated into a biome world counts. gt_saga:5 goes to Luud, which is not
        // in BIOME_WORLDS, so standing in Luud still gives false.
        return world != null && BIOME_WORLDS.contains(world) && world.equals(levelId);
    }

    /** The world a quest is relocated to, or {@code null} when it is not relocated. */
    public static String worldOf(String questId) {
        // Null is answered before the lookup, because a Map.ofEntries map may throw on a null key.
        // A null quest is never relocated.
        return questId == null ? null : RELOCATED.get(questId);
    }

    /**
     * Whether the dimension objective of {@code questId} is met standing in {@code
     * levelId}. For a relocated quest asking for {@code targetDimension} only its world
     * counts; otherwise {@code earlierRule}, DragonMineZ's own answer, is returned.
     */
    static boolean dimensionMet(String questId, String levelId, String targetDimension, boolean earlierRule) {
        String world = worldOf(questId);
        // The relocation replaces only the condition asking for the dimension this world stands in
        // for. When it applies, Namek itself stops counting: gt_saga:3 standing in
        // dragonminez:namek gives false even when earlierRule is true. The same quest checked
        // against the overworld keeps earlierRule.
        if (world != null && asks(world).equals(targetDimension))
            return world.equals(levelId);
        return earlierRule;
    }

    /**
     * Checks the relocation rules.
     *
     * @return the failures found — empty means the rules hold.
     */
    public static List<String> selfTest() {
        // Each clause is one expected answer. The clauses are joined with ||, so one wrong answer
        // adds the group's single message without saying which case failed.
        List<String> broken = new ArrayList<>();
        // Checks both sides of each relocation. Its world counts, the world DragonMineZ asks for
        // no longer does, and a neighbouring quest, a null id or another asked dimension keeps
        // DragonMineZ's answer.
        if (!dimensionMet("gt_saga:3", "dmzsparking:imecka", NAMEK_ID, false)
                || dimensionMet("gt_saga:3", NAMEK_ID, NAMEK_ID, true)
                || dimensionMet("gt_saga:6", "dmzsparking:imecka", NAMEK_ID, false)
                || dimensionMet("gt_saga:6", NAMEK_ID, NAMEK_ID, true)
                || !dimensionMet("gt_saga:9", "dmzsparking:m2", NAMEK_ID, false)
                || dimensionMet("gt_saga:9", NAMEK_ID, NAMEK_ID, true)
                || !dimensionMet("gt_saga:15", TUFFLE_ID, OVERWORLD_ID, false)
                || dimensionMet("gt_saga:15", OVERWORLD_ID, OVERWORLD_ID, true)
                || !dimensionMet("gt_saga:14", OVERWORLD_ID, OVERWORLD_ID, true)
                || !dimensionMet("gt_saga:22", OVERWORLD_ID, OVERWORLD_ID, true)
                || dimensionMet("gt_saga:18", TUFFLE_ID, OVERWORLD_ID, false)
                || dimensionMet("gt_saga:15", TUFFLE_ID, NAMEK_ID, false)
                || !biomeLifted("gt_saga:21", TUFFLE_ID) || biomeLifted("gt_saga:21", OVERWORLD_ID)
                || biomeLifted("gt_saga:14", TUFFLE_ID)
                || biomeLifted(null, TUFFLE_ID)
                || dimensionMet("gt_saga:10", "dmzsparking:m2", NAMEK_ID, false)
                || !dimensionMet("gt_saga:10", NAMEK_ID, NAMEK_ID, true)
                || !dimensionMet("gt_saga:4", "dmzsparking:beehay", NAMEK_ID, false)
                || dimensionMet("gt_saga:4", NAMEK_ID, NAMEK_ID, true)
                || dimensionMet(null, "dmzsparking:imecka", NAMEK_ID, false)
                || !dimensionMet(null, NAMEK_ID, NAMEK_ID, true)
                || dimensionMet("gt_saga:3", "dmzsparking:imecka", OVERWORLD_ID, false)
                || !dimensionMet("gt_saga:5", "dmzsparking:luud", NAMEK_ID, false)
                || dimensionMet("gt_saga:5", NAMEK_ID, NAMEK_ID, true)
                || dimensionMet("gt_saga:5", "dmzsparking:imecka", NAMEK_ID, false)
                || !biomeLifted("movies_saga:23", NEW_VEGETA_ID)
                || biomeLifted("movies_saga:23", OVERWORLD_ID)
                || biomeLifted("movies_saga:22", NEW_VEGETA_ID)
                || biomeLifted("gt_saga:5", "dmzsparking:luud")) {
            broken.add("gt planets: GT 3 is not lifted to Imecka alone, or the lift reaches "
                    + "another quest, condition or mode");
        }
        // New Namek quests ask for Namek and New Planet Vegeta quests for the overworld.
        // movies_saga:16 sits outside the relocated 17-19.
        if (!dimensionMet("movies_saga:18", NEW_NAMEK_ID, NAMEK_ID, false)
                || dimensionMet("movies_saga:18", NAMEK_ID, NAMEK_ID, true)
                || !dimensionMet("movies_saga:24", NEW_VEGETA_ID, OVERWORLD_ID, false)
                || dimensionMet("movies_saga:16", NEW_NAMEK_ID, NAMEK_ID, false)) {
            broken.add("gt planets: the films on New Namek (17-19) or New Planet "
                    + "Vegeta (23-25) do not start at their place, or the lift "
                    + "reaches another film");
        }
        return broken;
    }
}
