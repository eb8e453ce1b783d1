// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.worldboss.WorldBossEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.worldboss;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A world boss: a saga fighter that roams and is fought by many. */
public class WorldBossEntity extends DBSagasEntity {
    private boolean asleep;
    private net.minecraft.core.BlockPos anchor;
    private java.util.UUID wokenBy;

    public WorldBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public boolean isBossAsleep() { return asleep; }

    /** Falls asleep: no AI until woken. */
    public void fallAsleep() {
        asleep = true;
        m_21557_(true);
    }

    /** Wakes up and turns on the player who woke it. */
    public void wakeUp(net.minecraft.server.level.ServerPlayer by) {
        asleep = false;
        m_21557_(false);
        wokenBy = by == null ? null : by.m_20148_();
        if (by != null) m_6710_(by);
    }

    public java.util.UUID getWokenBy() { return wokenBy; }
    public net.minecraft.core.BlockPos getAnchor() { return anchor; }
    public void setAnchor(net.minecraft.core.BlockPos pos) { anchor = pos; }
}
