// Stand-in for DragonMineZ's com.dragonminez.common.quest.QuestPrerequisites (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by AND or OR; a condition may be a nested group. */
public class QuestPrerequisites {
    public enum Operator { AND, OR }

    public enum ConditionType { QUEST, SAGA_QUEST, LEVEL, BIOME, DIMENSION, STRUCTURE, NESTED_GROUP }

    /** Where a structure is expected: dimension and optional coordinates. */
    public record StructureHint(String dimensionId, Integer x, Integer y, Integer z) {
        public boolean hasCoordinates() { return x != null && z != null; }
    }

    /** One condition. */
    public static class Condition {
        private ConditionType type;
        private Integer questId;
        private String sagaId;
        private String requiredQuestId;
        private Integer minLevel;
        private String biomeId;
        private String dimensionId;
        private String structureId;
        private StructureHint structureHint;
        private QuestPrerequisites nested;

        public Condition() {
        }

        public Condition(ConditionType type) {
            this.type = type;
        }

        public static Condition quest(String questId) { Condition c = new Condition(ConditionType.QUEST); c.requiredQuestId = questId; return c; }
        public static Condition sagaQuest(String sagaId, int questId) { Condition c = new Condition(ConditionType.SAGA_QUEST); c.sagaId = sagaId; c.questId = questId; return c; }
        public static Condition level(int minLevel) { Condition c = new Condition(ConditionType.LEVEL); c.minLevel = minLevel; return c; }
        public static Condition biome(String biomeId) { Condition c = new Condition(ConditionType.BIOME); c.biomeId = biomeId; return c; }
        public static Condition dimension(String dimensionId) { Condition c = new Condition(ConditionType.DIMENSION); c.dimensionId = dimensionId; return c; }
        public static Condition structure(String structureId) { Condition c = new Condition(ConditionType.STRUCTURE); c.structureId = structureId; return c; }
        public static Condition structure(String structureId, StructureHint hint) { Condition c = structure(structureId); c.structureHint = hint; return c; }
        public static Condition nestedGroup(QuestPrerequisites nested) { Condition c = new Condition(ConditionType.NESTED_GROUP); c.nested = nested; return c; }

        public ConditionType getType() { return type; }
        public Integer getQuestId() { return questId; }
        public String getSagaId() { return sagaId; }
        public String getRequiredQuestId() { return requiredQuestId; }
        public Integer getMinLevel() { return minLevel; }
        public String getBiomeId() { return biomeId; }
        public String getDimensionId() { return dimensionId; }
        public String getStructureId() { return structureId; }
        public StructureHint getStructureHint() { return structureHint; }
        public boolean isNestedGroup() { return type == ConditionType.NESTED_GROUP || nested != null; }
        public QuestPrerequisites getNested() { return nested; }
    }

    private Operator operator = Operator.AND;
    private List<Condition> conditions = new ArrayList<>();

    public QuestPrerequisites() {
    }

    public QuestPrerequisites(Operator operator, List<Condition> conditions) {
        this.operator = operator == null ? Operator.AND : operator;
        this.conditions = conditions == null ? new ArrayList<>() : conditions;
    }

    public Operator operator() { return operator; }
    public List<Condition> conditions() { return conditions; }
    public Operator getOperator() { return operator; }
    public List<Condition> getConditions() { return conditions; }
    public boolean isEmpty() { return conditions == null || conditions.isEmpty(); }
}
