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

    /** Every state, as NBT. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        boolean[] flags = {hasCreatedCharacter, alive, auraActive, permanentAura, forcedAura, forceHalo, chargingKi, actionCharging,
                blocking, stunned, knockedDown, androidUpgraded, friendlyFistEnabled, tailVisible, fused, fusionLeader, activeShadowDummy};
        for (int i = 0; i < flags.length; i++) tag.m_128379_(FLAGS[i], flags[i]);
        if (fusionPartnerUUID != null) tag.m_128362_("fusionPartner", fusionPartnerUUID);
        tag.m_128359_("fusionType", fusionType == null ? "" : fusionType);
        tag.m_128359_("fusionName", fusionName == null ? "" : fusionName);
        tag.m_128405_("fusionTimer", fusionTimer);
        if (originalAppearance != null) tag.m_128365_("originalAppearance", originalAppearance);
        tag.m_128359_("pothalaColor", pothalaColor == null ? "" : pothalaColor);
        if (kiWeaponType != null) tag.m_128359_("kiWeaponType", kiWeaponType);
        tag.m_128359_("selectedAction", selectedAction.name());
        tag.m_128405_("flightMode", flightMode);
        tag.m_128405_("deathCount", deathCount);
        tag.m_128405_("godRitualTicks", godRitualTicks);
        tag.m_128405_("shadowDummyKillCount", shadowDummyKillCount);
        net.minecraft.nbt.ListTag visited = new net.minecraft.nbt.ListTag();
        visitedDimensions.forEach(d -> visited.add(net.minecraft.nbt.StringTag.m_129297_(d)));
        tag.m_128365_("visitedDimensions", visited);
        return tag;
    }

    /** Reads what {@link #save} wrote. */
    public void load(CompoundTag tag) {
        boolean[] flags = new boolean[FLAGS.length];
        for (int i = 0; i < flags.length; i++) flags[i] = tag.m_128471_(FLAGS[i]);
        hasCreatedCharacter = flags[0]; alive = !tag.m_128441_(FLAGS[1]) || flags[1]; auraActive = flags[2]; permanentAura = flags[3];
        forcedAura = flags[4]; forceHalo = flags[5]; chargingKi = flags[6]; actionCharging = flags[7]; blocking = flags[8];
        stunned = flags[9]; knockedDown = flags[10]; androidUpgraded = flags[11]; friendlyFistEnabled = flags[12];
        tailVisible = !tag.m_128441_(FLAGS[13]) || flags[13]; fused = flags[14]; fusionLeader = flags[15]; activeShadowDummy = flags[16];
        fusionPartnerUUID = tag.m_128403_("fusionPartner") ? tag.m_128342_("fusionPartner") : null;
        fusionType = tag.m_128461_("fusionType");
        fusionName = tag.m_128461_("fusionName");
        fusionTimer = tag.m_128451_("fusionTimer");
        originalAppearance = tag.m_128441_("originalAppearance") ? tag.m_128469_("originalAppearance") : null;
        pothalaColor = tag.m_128461_("pothalaColor");
        kiWeaponType = tag.m_128441_("kiWeaponType") ? tag.m_128461_("kiWeaponType") : null;
        try { selectedAction = ActionMode.valueOf(tag.m_128461_("selectedAction")); } catch (IllegalArgumentException e) { selectedAction = ActionMode.FORM; }
        flightMode = tag.m_128451_("flightMode");
        deathCount = tag.m_128451_("deathCount");
        godRitualTicks = tag.m_128451_("godRitualTicks");
        shadowDummyKillCount = tag.m_128451_("shadowDummyKillCount");
        visitedDimensions.clear();
        net.minecraft.nbt.ListTag visited = tag.m_128437_("visitedDimensions", 8);
        for (int i = 0; i < visited.size(); i++) visitedDimensions.add(visited.m_128778_(i));
    }

    /** The on/off states' keys, in {@link #save}'s order. */
    private static final String[] FLAGS = {"created", "alive", "auraActive", "permanentAura", "forcedAura", "forceHalo", "chargingKi",
            "actionCharging", "blocking", "stunned", "knockedDown", "androidUpgraded", "friendlyFist", "tailVisible", "fused",
            "fusionLeader", "activeShadowDummy"};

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
