// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.EvasionAttackData (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

/** An evasion technique that lasts a number of ticks. */
public class EvasionAttackData extends TechniqueData {
    private int durationTicks = 40;

    public int getDurationTicks() { return durationTicks; }
    public void setDurationTicks(int v) { durationTicks = v; }
    public int getActualDurationTicks() { return durationTicks; }

    @Override
    public net.minecraft.nbt.CompoundTag save() {
        net.minecraft.nbt.CompoundTag tag = super.save();
        tag.m_128405_("durationTicks", durationTicks);
        return tag;
    }

    @Override
    public void load(net.minecraft.nbt.CompoundTag tag) {
        super.load(tag);
        if (tag.m_128441_("durationTicks")) durationTicks = tag.m_128451_("durationTicks");
    }
}
