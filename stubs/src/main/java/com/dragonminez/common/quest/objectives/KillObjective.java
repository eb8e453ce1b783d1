// Stand-in for DragonMineZ's com.dragonminez.common.quest.objectives.KillObjective (DragonMineZ can't be had here).
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/** Kill a number of an entity type (or of a tag), optionally spawned by the quest with set numbers. */
public class KillObjective extends QuestObjective {
    public enum SpawnMode { NATURAL, QUEST }

    private String entityId;
    private boolean tag;
    private SpawnMode spawnMode = SpawnMode.NATURAL;
    private double health;
    private double meleeDamage;
    private double kiDamage;
    private int aiTier = 1;
    private boolean canTransform;
    private double transformHealth;
    private double transformHealthMultiplier = 1.0;
    private double transformMeleeDamage;
    private double transformMeleeMultiplier = 1.0;
    private double transformKiDamage;
    private double transformKiMultiplier = 1.0;

    public KillObjective(String entityId, int count) {
        super(ObjectiveType.KILL);
        this.entityId = entityId;
        this.tag = entityId != null && entityId.startsWith("#");
        setRequired(count);
    }

    public String getEntityId() { return entityId; }
    public boolean isTag() { return tag; }
    public int getCount() { return getRequired(); }
    public SpawnMode getSpawnMode() { return spawnMode; }
    public void setSpawnMode(SpawnMode v) { spawnMode = v; }
    public double getHealth() { return health; }
    public void setHealth(double v) { health = v; }
    public double getMeleeDamage() { return meleeDamage; }
    public void setMeleeDamage(double v) { meleeDamage = v; }
    public double getKiDamage() { return kiDamage; }
    public void setKiDamage(double v) { kiDamage = v; }
    public int getAiTier() { return aiTier; }
    public void setAiTier(int v) { aiTier = v; }
    public boolean isCanTransform() { return canTransform; }
    public void setCanTransform(boolean v) { canTransform = v; }
    public double getTransformHealth() { return transformHealth; }
    public double getTransformHealthMultiplier() { return transformHealthMultiplier; }
    public double getTransformMeleeDamage() { return transformMeleeDamage; }
    public double getTransformMeleeMultiplier() { return transformMeleeMultiplier; }
    public double getTransformKiDamage() { return transformKiDamage; }
    public double getTransformKiMultiplier() { return transformKiMultiplier; }

    public void setTransform(double health, double healthMultiplier, double melee, double meleeMultiplier, double ki, double kiMultiplier) {
        transformHealth = health; transformHealthMultiplier = healthMultiplier;
        transformMeleeDamage = melee; transformMeleeMultiplier = meleeMultiplier;
        transformKiDamage = ki; transformKiMultiplier = kiMultiplier;
    }

    /** The entity type named by the id, or null for a tag or an unknown id. */
    public EntityType<?> resolveEntityType() {
        if (entityId == null || tag) return null;
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        return id == null ? null : EntityType.m_20632_(id.toString()).orElse(null);
    }
}
