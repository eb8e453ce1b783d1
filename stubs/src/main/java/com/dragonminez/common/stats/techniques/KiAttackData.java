// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.KiAttackData (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import net.minecraft.nbt.CompoundTag;

/** A ki technique: shape, colours, speed, size and its upgrade levels. */
public class KiAttackData extends TechniqueData {
    public enum KiType { SMALL_BALL, MEDIUM_BALL, GIANT_BALL, BARRAGE, WAVE, LASER, BEAM, DISK, SHIELD, EXPLOSION }

    public enum Utility { NONE, HEAL, BARRIER, DRAIN, HOMING }

    private KiType kiType = KiType.SMALL_BALL;
    private Utility utility = Utility.NONE;
    private int colorInterior = 0xFFFFFF;
    private int colorExterior = 0xFFFFFF;
    private int colorOutline = 0xFFFFFF;
    private float speed = 1.0F;
    private float size = 1.0F;
    private int armorPenetration;
    private int speedLevel;
    private int sizeLevel;
    private int armorPenLevel;
    private String shape = "";

    public KiType getKiType() { return kiType; }
    public void setKiType(KiType v) { this.kiType = v; }
    public Utility getUtility() { return utility; }
    public void setUtility(Utility v) { this.utility = v; }
    public Utility getEffectiveUtility() { return kiType == KiType.SHIELD && utility == Utility.NONE ? Utility.BARRIER : utility; }
    public int getColorInterior() { return colorInterior; }
    public void setColorInterior(int v) { this.colorInterior = v; }
    public int getColorExterior() { return colorExterior; }
    public void setColorExterior(int v) { this.colorExterior = v; }
    public int getColorOutline() { return colorOutline; }
    public void setColorOutline(int v) { this.colorOutline = v; }
    public float getSpeed() { return speed; }
    public void setSpeed(float v) { this.speed = v; }
    public float getSize() { return size; }
    public void setSize(float v) { this.size = v; }
    public int getArmorPenetration() { return armorPenetration; }
    public void setArmorPenetration(int v) { this.armorPenetration = v; }
    public int getSpeedLevel() { return speedLevel; }
    public void setSpeedLevel(int v) { this.speedLevel = v; }
    public int getSizeLevel() { return sizeLevel; }
    public void setSizeLevel(int v) { this.sizeLevel = v; }
    public int getArmorPenLevel() { return armorPenLevel; }
    public void setArmorPenLevel(int v) { this.armorPenLevel = v; }
    public String getShape() { return shape; }
    public void setShape(String v) { this.shape = v; }
    public int getBaseChargeTicks() { return getActualCastTime(); }
    /** A small ball is thrown at once, whatever its cast time; the other shapes charge for theirs. */
    @Override
    public boolean isInstantCast() { return kiType == KiType.SMALL_BALL || super.isInstantCast(); }

    @Override
    public boolean canUpgradeStat(String property) {
        int level = switch (property == null ? "" : property) {
            case "speed" -> speedLevel;
            case "size" -> sizeLevel;
            case "armor_penetration", "armorPen" -> armorPenLevel;
            default -> -2;
        };
        if (level == -2) return super.canUpgradeStat(property);
        return level < 10 && getExperience() >= getUpgradeXpCost(property);
    }

    /** A shareable code of the technique's look and numbers (Base64 of its saved form). */
    public String generateExportCode() {
        return java.util.Base64.getEncoder().encodeToString(save().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = super.save();
        tag.m_128359_("kiType", kiType.name());
        tag.m_128359_("utility", utility.name());
        tag.m_128405_("colorInterior", colorInterior);
        tag.m_128405_("colorExterior", colorExterior);
        tag.m_128405_("colorOutline", colorOutline);
        tag.m_128350_("speed", speed);
        tag.m_128350_("size", size);
        tag.m_128405_("armorPenetration", armorPenetration);
        tag.m_128405_("speedLevel", speedLevel);
        tag.m_128405_("sizeLevel", sizeLevel);
        tag.m_128405_("armorPenLevel", armorPenLevel);
        tag.m_128359_("shape", shape);
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        try { kiType = KiType.valueOf(tag.m_128461_("kiType")); } catch (IllegalArgumentException e) { kiType = KiType.SMALL_BALL; }
        try { utility = Utility.valueOf(tag.m_128461_("utility")); } catch (IllegalArgumentException e) { utility = Utility.NONE; }
        colorInterior = tag.m_128451_("colorInterior");
        colorExterior = tag.m_128451_("colorExterior");
        colorOutline = tag.m_128451_("colorOutline");
        speed = tag.m_128457_("speed");
        size = tag.m_128457_("size");
        armorPenetration = tag.m_128451_("armorPenetration");
        speedLevel = tag.m_128451_("speedLevel");
        sizeLevel = tag.m_128451_("sizeLevel");
        armorPenLevel = tag.m_128451_("armorPenLevel");
        shape = tag.m_128461_("shape");
    }
}
