// Stand-in for DragonMineZ's com.dragonminez.common.stats.character.Status (DragonMineZ can't be had here).
package com.dragonminez.common.stats.character;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.dragonminez.common.stats.extras.ActionMode;
import net.minecraft.nbt.CompoundTag;

/** The changing state of a player: alive, aura, charging, fusion, knock-down and the like. */
public class Status {
    private boolean hasCreatedCharacter;
    private boolean alive = true;
    private boolean auraActive;
    private boolean permanentAura;
    private boolean forcedAura;
    private boolean forceHalo;
    private boolean chargingKi;
    private boolean actionCharging;
    private boolean blocking;
    private boolean stunned;
    private boolean knockedDown;
    private boolean androidUpgraded;
    private boolean friendlyFistEnabled;
    private boolean tailVisible = true;
    private boolean fused;
    private boolean fusionLeader;
    private UUID fusionPartnerUUID;
    private String fusionType = "";
    private String fusionName = "";
    private int fusionTimer;
    private CompoundTag originalAppearance;
    private String pothalaColor = "";
    private String kiWeaponType;
    private ActionMode selectedAction = ActionMode.FORM;
    private int flightMode;
    private int deathCount;
    private int godRitualTicks;
    private int shadowDummyKillCount;
    private boolean activeShadowDummy;
    private final Set<String> visitedDimensions = new HashSet<>();

    public boolean isHasCreatedCharacter() { return hasCreatedCharacter; }
    public void setHasCreatedCharacter(boolean v) { hasCreatedCharacter = v; }
    public boolean isAlive() { return alive; }
    public void setAlive(boolean v) { alive = v; }
    public boolean isAuraActive() { return auraActive; }
    public void setAuraActive(boolean v) { auraActive = v; }
    public boolean isPermanentAura() { return permanentAura; }
    public void setPermanentAura(boolean v) { permanentAura = v; }
    public boolean isForcedAura() { return forcedAura; }
    public void setForcedAura(boolean v) { forcedAura = v; }
    public boolean isForceHalo() { return forceHalo; }
    public void setForceHalo(boolean v) { forceHalo = v; }
    public boolean isChargingKi() { return chargingKi; }
    public void setChargingKi(boolean v) { chargingKi = v; }
    public boolean isActionCharging() { return actionCharging; }
    public void setActionCharging(boolean v) { actionCharging = v; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean v) { blocking = v; }
    public boolean isStunned() { return stunned; }
    public void setStunEffect(boolean v) { stunned = v; }
    public boolean isKnockedDown() { return knockedDown; }
    public void setKnockedDown(boolean v) { knockedDown = v; }
    public boolean isAndroidUpgraded() { return androidUpgraded; }
    public void setAndroidUpgraded(boolean v) { androidUpgraded = v; }
    public boolean isFriendlyFistEnabled() { return friendlyFistEnabled; }
    public void setFriendlyFistEnabled(boolean v) { friendlyFistEnabled = v; }
    public boolean isTailVisible() { return tailVisible; }
    public void setTailVisible(boolean v) { tailVisible = v; }
    public boolean isFused() { return fused; }
    public void setFused(boolean v) { fused = v; }
    public boolean isFusionLeader() { return fusionLeader; }
    public void setFusionLeader(boolean v) { fusionLeader = v; }
    public UUID getFusionPartnerUUID() { return fusionPartnerUUID; }
    public void setFusionPartnerUUID(UUID v) { fusionPartnerUUID = v; }
    public String getFusionType() { return fusionType; }
    public void setFusionType(String v) { fusionType = v; }
    public String getFusionName() { return fusionName; }
    public void setFusionName(String v) { fusionName = v; }
    public int getFusionTimer() { return fusionTimer; }
    public void setFusionTimer(int v) { fusionTimer = v; }
    public CompoundTag getOriginalAppearance() { return originalAppearance; }
    public void setOriginalAppearance(CompoundTag v) { originalAppearance = v; }
    public String getPothalaColor() { return pothalaColor; }
    public void setPothalaColor(String v) { pothalaColor = v; }
    public String getKiWeaponType() { return kiWeaponType; }
    public void setKiWeaponType(String v) { kiWeaponType = v; }
    public ActionMode getSelectedAction() { return selectedAction; }
    public void setSelectedAction(ActionMode v) { selectedAction = v; }
    public int getFlightMode() { return flightMode; }
    public void setFlightMode(int v) { flightMode = v; }
    public int getDeathCount() { return deathCount; }
    public void setDeathCount(int v) { deathCount = v; }
    public int getGodRitualTicks() { return godRitualTicks; }
    public void setGodRitualTicks(int v) { godRitualTicks = v; }
    public int getShadowDummyKillCount() { return shadowDummyKillCount; }
    public void setShadowDummyKillCount(int v) { shadowDummyKillCount = v; }
    public boolean hasActiveShadowDummy() { return activeShadowDummy; }
    public void setActiveShadowDummy(boolean v) { activeShadowDummy = v; }
    public boolean hasVisitedDimension(String dimension) { return visitedDimensions.contains(dimension); }
    public void addVisitedDimension(String dimension) { visitedDimensions.add(dimension); }

    public void copyFrom(Status o) {
        hasCreatedCharacter = o.hasCreatedCharacter; alive = o.alive; auraActive = o.auraActive;
        permanentAura = o.permanentAura; forcedAura = o.forcedAura; forceHalo = o.forceHalo;
        chargingKi = o.chargingKi; actionCharging = o.actionCharging; blocking = o.blocking; stunned = o.stunned;
        knockedDown = o.knockedDown; androidUpgraded = o.androidUpgraded; friendlyFistEnabled = o.friendlyFistEnabled;
        tailVisible = o.tailVisible; fused = o.fused; fusionLeader = o.fusionLeader; fusionPartnerUUID = o.fusionPartnerUUID;
        fusionType = o.fusionType; fusionName = o.fusionName; fusionTimer = o.fusionTimer;
        originalAppearance = o.originalAppearance; pothalaColor = o.pothalaColor; kiWeaponType = o.kiWeaponType;
        selectedAction = o.selectedAction; flightMode = o.flightMode; deathCount = o.deathCount;
        godRitualTicks = o.godRitualTicks; shadowDummyKillCount = o.shadowDummyKillCount;
        activeShadowDummy = o.activeShadowDummy;
        visitedDimensions.clear(); visitedDimensions.addAll(o.visitedDimensions);
    }
}
