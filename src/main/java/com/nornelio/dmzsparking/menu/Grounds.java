package com.nornelio.dmzsparking.menu;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;

import java.util.Locale;

/**
 * The ground the menu stands on, taken from where the quest plays.
 *
 * The place is read from the quest's start requirements, prerequisites and objectives; no quest
 * and no known place give GRASS.
 */
public final class Grounds {

    /** The grounds the menu can stand on. */
    public enum Ground { ROCKY, GRASS, SNOW, SWAMP, NAMEK, OTHERWORLD, LOOKOUT }

    private Grounds() {}

    /** The ground of a quest's place - a pure answer. Start requirements and prerequisites are
     *  read first, then the objectives; the first dimension, structure and biome found win.
     */
    public static Ground forQuest(Quest quest) {
        // A missing quest gives GRASS, as probe checks.
        if (quest == null) return Ground.GRASS;
        String[] place = new String[3]; // dimension, structure, biome
        // Start requirements fill the slots first, so they win over prerequisites and objectives
        // for the same slot.
        if (quest.getStartRequirements() != null) collect(quest.getStartRequirements(), place, 0);
        collect(quest.getPrerequisites(), place, 0);
        // An objective fills only a slot that is still empty. Of several structure objectives, the
        // first one is kept.
        if (quest.getObjectives() != null) for (QuestObjective o : quest.getObjectives()) {
            if (o instanceof StructureObjective s) {
                if (place[1] == null) place[1] = s.getStructureId();
            } else if (o instanceof BiomeObjective b) {
                if (place[2] == null) place[2] = b.getBiomeId();
            } else if (o instanceof DimensionObjective d && place[0] == null) {
                place[0] = d.getDimensionId();
            }
        }
        return forPlace(place[0], place[1], place[2]);
    }

    /** The same answer for a place rather than a quest. Namek and the Otherworld come first,
     *  then the Lookout, then the remaining biome words. */
    public static Ground forPlace(String dimension, String structure, String biome) {
        // lower turns null into "", which matches none of the words below, so a missing part never
        // decides the ground.
        String d = lower(dimension), s = lower(structure), b = lower(biome);
        // Namek is matched before everything else, so a Namek biome whose name also holds "snow"
        // still gives NAMEK.
        if (d.endsWith(":namek") || b.contains("ajissa") || b.contains("namek")) return Ground.NAMEK;
        if (d.endsWith(":otherworld") || b.contains("otherworld")) return Ground.OTHERWORLD;
        /* The Lookout before every biome word below. */
        if (s.contains("kamilookout") || s.contains("lookout")) return Ground.LOOKOUT;
        /* The rest are biome words, matched by substring: snowy_plains, frozen_river, ice_spikes
         * and the like all land in SNOW. */
        if (b.contains("snow") || b.contains("frozen") || b.contains("ice") || b.contains("cold")) return Ground.SNOW;
        // This is checked after SNOW and before ROCKY, so a biome naming words of both takes the
        // earlier ground.
        if (b.contains("swamp") || b.contains("mangrove")) return Ground.SWAMP;
        if (b.contains("rocky") || b.contains("badlands") || b.contains("desert") || b.contains("wasteland"))
            return Ground.ROCKY;
        return Ground.GRASS; // the fallback
    }

    /** Collects the first dimension, structure and biome a prerequisite tree names. Nested groups
     *  are followed down to a depth of 8.
     */
    private static void collect(QuestPrerequisites p, String[] place, int depth) {
        // depth is 0 at the root, so at most eight nested levels below it are read. A deeper tree,
        // or one that nests into itself, stops there.
        if (p == null || p.conditions() == null || depth > 8) return;
        for (QuestPrerequisites.Condition c : p.conditions()) {
            if (c == null) continue;
            // A nested group is searched where it stands, so its place can fill a slot before the
            // conditions after it.
            if (c.isNestedGroup()) { collect(c.getNested(), place, depth + 1); continue; }
            if (c.getType() == null) continue;
            switch (c.getType()) {
                case DIMENSION -> { if (place[0] == null) place[0] = c.getDimensionId(); }
                case STRUCTURE -> { if (place[1] == null) place[1] = c.getStructureId(); }
                case BIOME -> { if (place[2] == null) place[2] = c.getBiomeId(); }
                default -> {}
            }
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** Checks the mapping at runtime; an empty string when it holds. */
    public static String probe() {
        StringBuilder out = new StringBuilder();
        // The plain "rocky" row shows that substring matching needs no namespace.
        Object[][] t = {
                // dim,                      structure,     biome,                       expect
                {null,                       null,          "dragonminez:rocky",         Ground.ROCKY},
                {null,                       null,          "rocky",                     Ground.ROCKY},
                {null,                       null,          "minecraft:snowy_plains",    Ground.SNOW},
                {null,                       null,          "minecraft:plains",          Ground.GRASS},
                {null,                       null,          "minecraft:swamp",           Ground.SWAMP},
                {"dragonminez:namek",        null,          "dragonminez:ajissa_plains", Ground.NAMEK},
                {null,                       null,          "dragonminez:ajissa_plains", Ground.NAMEK},
                {"dragonminez:otherworld",   null,          null,                        Ground.OTHERWORLD},
                {"minecraft:overworld",      "kamilookout", null,                        Ground.LOOKOUT},
                {null,                       null,          null,                        Ground.GRASS},
        };
        for (Object[] x : t) {
            Ground g = forPlace((String) x[0], (String) x[1], (String) x[2]);
            // Failures are joined with "; ", so an empty result means every row held.
            if (g != x[3]) out.append(out.isEmpty() ? "" : "; ").append(x[0]).append('/').append(x[1])
                    .append('/').append(x[2]).append(" gives ").append(g).append(" instead of ").append(x[3]);
        }
        if (forQuest(null) != Ground.GRASS) out.append(out.isEmpty() ? "" : "; ").append("no quest does not stand on grass");
        return out.toString();
    }
}
