// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.Resources (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import net.minecraft.world.entity.player.Player;

/** Spendable values of a player: TP, ki, stamina, poise, power release, alignment and charges. */
public class Resources {
    private Player player;
    private double trainingPoints;
    private int pendingAttributePoints;
    private float currentEnergy;
    private int currentStamina;
    private int currentPoise;
    private int powerRelease = 50;
    private int alignment = 50;
    private int actionCharge;
    private float surgeCharge;
    private int racialSkillCount;

    public Player getPlayer() { return player; }
    public void setPlayer(Player player) { this.player = player; }

    public float getTrainingPoints() { return (float) trainingPoints; }
    public double getTrainingPointsExact() { return trainingPoints; }
    public void setTrainingPoints(double v) { trainingPoints = Math.max(0, v); }

    /**
     * Adds TP. A gain from play ({@code fromGameplay} true) is first posted as DMZEvent.TPGainEvent,
     * whose listeners may change or cancel it; a direct grant (false) is added as given.
     */
    public void addTrainingPoints(double amount, boolean fromGameplay) {
        if (fromGameplay && player != null) {
            var event = new com.dragonminez.common.events.DMZEvent.TPGainEvent(player, (int) Math.round(amount), false);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
            amount = event.getTpGain();
        }
        trainingPoints = Math.max(0, trainingPoints + amount);
    }
    public void removeTrainingPoints(double amount) { trainingPoints = Math.max(0, trainingPoints - amount); }

    public int getPendingAttributePoints() { return pendingAttributePoints; }
    public void setPendingAttributePoints(int v) { pendingAttributePoints = Math.max(0, v); }

    public float getCurrentEnergy() { return currentEnergy; }
    public void setCurrentEnergy(float v) { currentEnergy = Math.max(0, v); }
    public void removeEnergy(float amount) { currentEnergy = Math.max(0, currentEnergy - amount); }
    public void addEnergy(float amount) { currentEnergy = Math.max(0, currentEnergy + amount); }
    public int getCurrentStamina() { return currentStamina; }
    public void setCurrentStamina(int v) { currentStamina = Math.max(0, v); }
    public int getCurrentPoise() { return currentPoise; }
    public void setCurrentPoise(int v) { currentPoise = Math.max(0, v); }

    public int getPowerRelease() { return powerRelease; }
    public void setPowerRelease(int v) { powerRelease = Math.max(0, v); }
    public int getAlignment() { return alignment; }
    public void setAlignment(int v) { alignment = Math.max(0, Math.min(100, v)); }
    public int getActionCharge() { return actionCharge; }
    public void setActionCharge(int v) { actionCharge = v; }
    public float getSurgeCharge() { return surgeCharge; }
    public void setSurgeCharge(float v) { surgeCharge = v; }
    public int getRacialSkillCount() { return racialSkillCount; }
    public void setRacialSkillCount(int v) { racialSkillCount = v; }

    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128347_("tp", trainingPoints);
        tag.m_128405_("points", pendingAttributePoints);
        tag.m_128350_("energy", currentEnergy);
        tag.m_128405_("stamina", currentStamina);
        tag.m_128405_("poise", currentPoise);
        tag.m_128405_("release", powerRelease);
        tag.m_128405_("alignment", alignment);
        tag.m_128405_("actionCharge", actionCharge);
        tag.m_128350_("surgeCharge", surgeCharge);
        tag.m_128405_("racialSkillCount", racialSkillCount);
        return tag;
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        setTrainingPoints(tag.m_128459_("tp"));
        setPendingAttributePoints(tag.m_128451_("points"));
        setCurrentEnergy(tag.m_128457_("energy"));
        setCurrentStamina(tag.m_128451_("stamina"));
        setCurrentPoise(tag.m_128451_("poise"));
        setPowerRelease(tag.m_128451_("release"));
        setAlignment(tag.m_128451_("alignment"));
        actionCharge = tag.m_128451_("actionCharge");
        surgeCharge = tag.m_128457_("surgeCharge");
        racialSkillCount = tag.m_128451_("racialSkillCount");
    }

    public void copyFrom(Resources o) {
        trainingPoints = o.trainingPoints; pendingAttributePoints = o.pendingAttributePoints;
        currentEnergy = o.currentEnergy; currentStamina = o.currentStamina; currentPoise = o.currentPoise;
        powerRelease = o.powerRelease; alignment = o.alignment; actionCharge = o.actionCharge;
        surgeCharge = o.surgeCharge; racialSkillCount = o.racialSkillCount;
    }
}
