// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestAvailabilityChecker (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** Whether a quest may be taken: prerequisites against the player's data, start requirements against where they stand. */
public final class QuestAvailabilityChecker {
    private QuestAvailabilityChecker() {
    }

    /** What a condition is read against: the player's data, the player (null: none) and the quest asked about (null: unnamed). */
    private record EvaluationContext(StatsData stats, Player player, String questKey) {
    }

    private static boolean holds(QuestPrerequisites p, EvaluationContext context) {
        if (p == null || p.isEmpty()) return true;
        boolean any = p.operator() == QuestPrerequisites.Operator.OR;
        for (QuestPrerequisites.Condition c : p.conditions()) {
            boolean ok = evaluateCondition(c, context);
            if (any && ok) return true;
            if (!any && !ok) return false;
        }
        return !any;
    }

    /** One condition; a structure is known on the server's level only. */
    private static boolean evaluateCondition(QuestPrerequisites.Condition c, EvaluationContext context) {
        if (c.isNestedGroup()) return holds(c.getNested(), context);
        if (c.getType() == null) return true;
        StatsData stats = context.stats();
        Player player = context.player();
        PlayerQuestData q = stats == null ? null : stats.getPlayerQuestData();
        return switch (c.getType()) {
            case QUEST -> q != null && q.isQuestCompleted(c.getRequiredQuestId());
            case SAGA_QUEST -> q != null && c.getQuestId() != null && q.isQuestCompleted(PlayerQuestData.sagaQuestKey(c.getSagaId(), c.getQuestId()));
            case LEVEL -> stats != null && stats.getLevel() >= (c.getMinLevel() == null ? 0 : c.getMinLevel());
            case DIMENSION -> player != null && QuestLocationHelper.isInDimension(player.m_9236_(), c.getDimensionId());
            case BIOME -> player != null && QuestLocationHelper.matchesBiome(player.m_9236_(), player.m_20183_(), c.getBiomeId());
            case STRUCTURE -> player != null && player.m_9236_() instanceof ServerLevel level
                    && QuestLocationHelper.isInStructure(level, player.m_20183_(), c.getStructureId());
            case NESTED_GROUP -> holds(c.getNested(), context);
        };
    }

    /** Prerequisites on progress only (quests, saga quests, level). */
    public static boolean isAvailable(Quest quest, StatsData stats) {
        return quest != null && holds(quest.getPrerequisites(), new EvaluationContext(stats, null == stats ? null : stats.getPlayer(), null));
    }

    /** A saga quest opens when the one before it in the saga is done (the first: when its prerequisites hold). */
    public static boolean isSagaQuestAvailable(Quest quest, Saga saga, int index, StatsData stats) {
        if (quest == null || saga == null || stats == null) return false;
        if (index > 0 && index <= saga.getQuests().size()) {
            Quest before = saga.getQuests().get(index - 1);
            if (before != quest && !stats.getPlayerQuestData().isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), before.getId()))) {
                return false;
            }
        }
        return isAvailable(quest, stats);
    }

    public static boolean areStartRequirementsMet(Quest quest, String questKey, Player player, StatsData stats) {
        return quest == null || !quest.hasStartRequirements() || holds(quest.getStartRequirements(), new EvaluationContext(stats, player, questKey));
    }

    public static Component describeAvailabilityFailure(Quest quest, StatsData stats) {
        return isAvailable(quest, stats) ? null : Component.m_237115_("gui.dragonminez.quests.locked");
    }

    public static Component describeStartRequirementFailure(Quest quest, String questKey, Player player, StatsData stats) {
        if (areStartRequirementsMet(quest, questKey, player, stats)) return null;
        QuestTextFormatter.RequirementContext ctx = new QuestTextFormatter.RequirementContext(stats, player, questKey);
        EvaluationContext context = new EvaluationContext(stats, player, questKey);
        for (QuestPrerequisites.Condition c : quest.getStartRequirements().conditions()) {
            if (!evaluateCondition(c, context)) return QuestTextFormatter.describeRequirement(c, ctx);
        }
        return Component.m_237115_("gui.dragonminez.quests.start_requirements");
    }

    public static Component describeQuestStartBlocker(Quest quest, String questKey, Player player, StatsData stats) {
        Component a = describeAvailabilityFailure(quest, stats);
        return a != null ? a : describeStartRequirementFailure(quest, questKey, player, stats);
    }
}
