// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.ki.SPDragonFistEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The dragon fist: it goes with its owner and strikes what he reaches. */
public class SPDragonFistEntity extends AbstractKiProjectile {
    public SPDragonFistEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public SPDragonFistEntity(Level level, LivingEntity owner) {
        super(MainEntities.SP_DRAGON_FIST.get(), level, owner);
    }

    /** The fist rides its owner's rush instead of flying off. */
    @Override
    protected boolean travels() { return false; }

    @Override
    protected void strike() {
        net.minecraft.world.entity.Entity owner = m_19749_();
        if (owner == null) {
            m_146870_();
            return;
        }
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        devastateEnemies(owner, m_20154_());
    }

    /** Strikes the first living entity the fist touches on its owner's way, and is spent. */
    protected void devastateEnemies(net.minecraft.world.entity.Entity owner, net.minecraft.world.phys.Vec3 direction) {
        super.strike();
    }
}
