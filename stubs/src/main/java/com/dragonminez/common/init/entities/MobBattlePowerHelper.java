// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.MobBattlePowerHelper (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Battle power of mobs: DragonMineZ's own carry one, others get one from health and attack. */
public final class MobBattlePowerHelper {
    private MobBattlePowerHelper() {
    }

    public static boolean isDmzManaged(LivingEntity e) {
        return e instanceof IBattlePower || e instanceof DBSagasEntity;
    }

    public static int calculate(LivingEntity e) {
        if (e instanceof IBattlePower bp) return bp.getBattlePower();
        double attack;
        try {
            attack = e.m_21133_(Attributes.f_22281_);
        } catch (RuntimeException noSuchAttribute) {
            attack = 1.0;
        }
        return (int) Math.round(e.m_21233_() * 5.0 + attack * 20.0);
    }
}
