// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.TechniqueDispatcher (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Fires techniques; picks the target a homing technique flies at. */
public final class TechniqueDispatcher {
    public static final double HOMING_RANGE = 32.0;

    private TechniqueDispatcher() {
    }

    /** The living entity the caster looks at most directly (within 32 blocks, inside a narrow cone) that he may hit. */
    public static LivingEntity resolveHomingTarget(ServerPlayer caster, ServerLevel level, KiAttackData technique, StatsData data) {
        if (caster == null || level == null) return null;
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        LivingEntity best = null;
        double bestDot = 0.9;
        for (LivingEntity e : level.m_45976_(LivingEntity.class, caster.m_20191_().m_82400_(HOMING_RANGE))) {
            if (e == caster || !e.m_6084_()) continue;
            Vec3 to = e.m_20182_().m_82546_(eye);
            double len = to.m_82553_();
            if (len < 1e-6 || len > HOMING_RANGE) continue;
            double dot = to.m_82490_(1.0 / len).m_82526_(look);
            if (dot > bestDot && TargetHelper.getRelation(caster, e) == TargetHelper.Relation.HOSTILE) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }
}
