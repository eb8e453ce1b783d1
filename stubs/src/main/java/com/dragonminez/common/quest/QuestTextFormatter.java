// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestTextFormatter (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Texts of objectives, requirements and reward tiers. */
public final class QuestTextFormatter {
    /** Who is asking about a requirement. */
    public record RequirementContext(StatsData stats, Player player, String questKey) {
    }

    /** Rewards given at the same set of difficulties. */
    public record RewardGroup(Set<Difficulty> difficulties, List<QuestReward> rewards) {
    }

    private QuestTextFormatter() {
    }

    /** "east_city" -> "East City". */
    public static String humanizeIdentifier(String id) {
        if (id == null || id.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        for (String word : id.split("[_\\s]+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** "dragonminez:kame_house" -> "Kame House". */
    public static String humanizeResourceIdentifier(String id) {
        if (id == null) return "";
        String path = id.startsWith("#") ? id.substring(1) : id;
        int colon = path.indexOf(':');
        path = colon >= 0 ? path.substring(colon + 1) : path;
        return humanizeIdentifier(path.substring(path.lastIndexOf('/') + 1));
    }

    public static Component resolveBiomeName(String biomeId) {
        if (biomeId == null) return Component.m_237113_("");
        String path = biomeId.startsWith("#") ? biomeId.substring(1) : biomeId;
        return Component.m_237115_("biome." + path.replace(':', '.'));
    }

    public static Component resolveDimensionName(String dimensionId) {
        if (dimensionId == null) return Component.m_237113_("");
        return Component.m_237115_("dimension." + dimensionId.replace(':', '.'));
    }

    public static Component describeObjective(QuestObjective o) {
        if (o instanceof KillObjective k) return Component.m_237110_("quest.dragonminez.objective.kill", new Object[]{k.getCount(), humanizeResourceIdentifier(k.getEntityId())});
        if (o instanceof TalkToObjective t) return Component.m_237110_("quest.dragonminez.objective.talk_to", new Object[]{humanizeIdentifier(t.getNpcId())});
        if (o instanceof BiomeObjective b) return Component.m_237110_("quest.dragonminez.objective.biome", new Object[]{resolveBiomeName(b.getBiomeId())});
        if (o instanceof StructureObjective s) return Component.m_237110_("quest.dragonminez.objective.structure", new Object[]{humanizeResourceIdentifier(s.getStructureId())});
        if (o instanceof DimensionObjective d) return Component.m_237110_("quest.dragonminez.objective.dimension", new Object[]{resolveDimensionName(d.getDimensionId())});
        if (o instanceof SurviveWavesObjective w) return Component.m_237110_("quest.dragonminez.objective.survive_waves", new Object[]{w.getWaves()});
        return Component.m_237113_(o == null ? "" : humanizeIdentifier(o.getType().name().toLowerCase(Locale.ROOT)));
    }

    public static Component describeRequirement(QuestPrerequisites.Condition c, RequirementContext context) {
        if (c == null || c.getType() == null) return Component.m_237113_("");
        return switch (c.getType()) {
            case QUEST -> Component.m_237110_("quest.dragonminez.requirement.quest", new Object[]{c.getRequiredQuestId()});
            case SAGA_QUEST -> Component.m_237110_("quest.dragonminez.requirement.saga_quest", new Object[]{c.getSagaId(), c.getQuestId()});
            case LEVEL -> Component.m_237110_("quest.dragonminez.requirement.level", new Object[]{c.getMinLevel() == null ? 0 : c.getMinLevel()});
            case BIOME -> Component.m_237110_("quest.dragonminez.requirement.biome", new Object[]{resolveBiomeName(c.getBiomeId())});
            case DIMENSION -> Component.m_237110_("quest.dragonminez.requirement.dimension", new Object[]{resolveDimensionName(c.getDimensionId())});
            case STRUCTURE -> Component.m_237110_("quest.dragonminez.requirement.structure", new Object[]{humanizeResourceIdentifier(c.getStructureId())});
            case NESTED_GROUP -> Component.m_237115_("quest.dragonminez.requirement.group");
        };
    }

    /** Rewards grouped by the difficulties they are given at, in order of first appearance. */
    public static List<RewardGroup> groupRewardsByDifficulty(List<QuestReward> rewards, boolean includeAll) {
        Map<Set<Difficulty>, List<QuestReward>> groups = new LinkedHashMap<>();
        if (rewards != null) {
            for (QuestReward r : rewards) {
                Set<Difficulty> at = EnumSet.noneOf(Difficulty.class);
                for (Difficulty d : Difficulty.values()) if (r.isUnlockedFor(d)) at.add(d);
                if (!includeAll && at.size() == Difficulty.values().length) continue;
                groups.computeIfAbsent(at, k -> new ArrayList<>()).add(r);
            }
        }
        List<RewardGroup> out = new ArrayList<>();
        groups.forEach((k, v) -> out.add(new RewardGroup(k, v)));
        return out;
    }

    public static boolean hasRewardTiers(List<QuestReward> rewards) {
        return groupRewardsByDifficulty(rewards, true).size() > 1;
    }

    public static Component describeRewardDifficulties(Set<Difficulty> difficulties) {
        if (difficulties == null || difficulties.size() == Difficulty.values().length) return Component.m_237115_("quest.dragonminez.reward.all_difficulties");
        List<String> names = new ArrayList<>();
        for (Difficulty d : difficulties) names.add(humanizeIdentifier(d.name().toLowerCase(Locale.ROOT)));
        return Component.m_237113_(String.join(", ", names));
    }

    public static int rewardDifficultyColor(Set<Difficulty> difficulties, boolean locked) {
        if (locked) return 0x808080;
        if (difficulties == null || difficulties.size() != 1) return 0xFFFFFF;
        return switch (difficulties.iterator().next()) {
            case EASY -> 0x55FF55;
            case NORMAL -> 0xFFFF55;
            case HARD -> 0xFF5555;
        };
    }
}
