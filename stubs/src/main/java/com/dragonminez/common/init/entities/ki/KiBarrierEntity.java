// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.KiBarrierEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A ki barrier around its owner. */
public class KiBarrierEntity extends AbstractKiProjectile {
    public KiBarrierEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public KiBarrierEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_BARRIER.get(), level, owner);
    }

    /** A hit on the barrier is absorbed: DMZEvent.BarrierAbsorbEvent tells the owner's listeners how much. */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (amount <= 0) return false;
        if (m_19749_() instanceof LivingEntity owner) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new com.dragonminez.common.events.DMZEvent.BarrierAbsorbEvent(owner, amount));
        }
        return true;
    }

    /** The barrier stays round its owner and strikes nobody. */
    @Override
    protected boolean travels() { return false; }

    @Override
    protected void strike() {
    }

    /** A barrier around the owner lasting the given seconds. */
    public void setupKiBarrier(LivingEntity owner, int color, int border, int seconds) {
        m_5602_(owner);
        setColors(color, border, border);
        setMaxLife(seconds * 20);
        setKiType(KiType.SHIELD);
    }
}
