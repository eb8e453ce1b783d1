// Stand-in for DragonMineZ's com.dragonminez.common.quest.Quest (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.quest.objectives.KillObjective;

/** A quest: saga quest (numeric id within its saga) or side quest (string id). */
public class Quest {
    public enum QuestType { SAGA, SIDE }

    public enum ClaimMode { AUTO, NPC_ONLY }

    private final int id;
    private final String stringId;
    private final QuestType type;
    private String title = "";
    private String description = "";
    private String category = "";
    private String questGiver = "";
    private String turnIn = "";
    private boolean secret;
    private ClaimMode claimMode = ClaimMode.AUTO;
    private QuestPrerequisites prerequisites = new QuestPrerequisites();
    private QuestPrerequisites startRequirements;
    private final List<QuestObjective> objectives = new ArrayList<>();
    private final List<QuestReward> rewards = new ArrayList<>();
    private double partyHealthScaling = 0.5;
    private double partyDamageScaling = 0.25;

    /** A saga quest. */
    public Quest(int id, String title) {
        this.id = id;
        this.stringId = String.valueOf(id);
        this.type = QuestType.SAGA;
        this.title = title;
    }

    /** A side quest. */
    public Quest(String stringId, String title) {
        this.id = -1;
        this.stringId = stringId;
        this.type = QuestType.SIDE;
        this.title = title;
    }

    public int getId() { return id; }
    public String getStringId() { return stringId; }
    public QuestType getType() { return type; }
    public boolean isSagaQuest() { return type == QuestType.SAGA; }
    public boolean isSideQuest() { return type == QuestType.SIDE; }
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getCategory() { return category; }
    public void setCategory(String v) { category = v; }
    public String getQuestGiver() { return questGiver; }
    public void setQuestGiver(String v) { questGiver = v == null ? "" : v; }
    public String getTurnIn() { return turnIn; }
    public void setTurnIn(String v) { turnIn = v == null ? "" : v; }
    public boolean isSecret() { return secret; }
    public void setSecret(boolean v) { secret = v; }
    public ClaimMode getClaimMode() { return claimMode; }
    public void setClaimMode(ClaimMode v) { claimMode = v == null ? ClaimMode.AUTO : v; }
    public QuestPrerequisites getPrerequisites() { return prerequisites; }
    public void setPrerequisites(QuestPrerequisites v) { prerequisites = v == null ? new QuestPrerequisites() : v; }
    public QuestPrerequisites getStartRequirements() { return startRequirements; }
    public void setStartRequirements(QuestPrerequisites v) { startRequirements = v; }
    public boolean hasStartRequirements() { return startRequirements != null && !startRequirements.isEmpty(); }
    public List<QuestObjective> getObjectives() { return objectives; }
    public List<QuestReward> getRewards() { return rewards; }
    public void setPartyScaling(double health, double damage) { partyHealthScaling = health; partyDamageScaling = damage; }

    /** How often objective {@code index} must be met; kill counts grow with the party. */
    public int getObjectiveRequired(PlayerQuestData data, String questKey, int index) {
        if (index < 0 || index >= objectives.size()) return 0;
        return objectives.get(index).getRequired();
    }

    private double partyFactor(double perMember, int partySize) {
        return 1.0 + perMember * Math.max(0, partySize - 1);
    }

    public double getScaledKillHealth(KillObjective kill, int partySize) { return kill.getHealth() * partyFactor(partyHealthScaling, partySize); }
    public double getScaledKillMeleeDamage(KillObjective kill, int partySize) { return kill.getMeleeDamage() * partyFactor(partyDamageScaling, partySize); }
    public double getScaledKillKiDamage(KillObjective kill, int partySize) { return kill.getKiDamage() * partyFactor(partyDamageScaling, partySize); }
}
