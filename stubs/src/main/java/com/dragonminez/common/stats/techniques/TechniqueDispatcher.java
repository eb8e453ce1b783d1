// Stand-in for DragonMineZ's com.dragonminez.common.stats.techniques.TechniqueDispatcher (DragonMineZ can't be had here).
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBarrierEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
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

    /**
     * Casts a learned ki technique: refused while it cools down; else its cooldown (seconds) starts
     * and its projectile leaves the caster's eyes, charging for its cast time (none for an instant
     * cast) before it goes off along his look, and KiAttackFireEvent is posted. (No ki is paid.)
     */
    public static boolean cast(ServerPlayer caster, KiAttackData technique, StatsData data) {
        String id = technique.getId();
        if (data.getCooldowns().hasCooldown("technique_" + id)) {
            caster.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.technique.cooldown"), true);
            return false;
        }
        data.getCooldowns().setCooldown("technique_" + id, technique.getActualCooldown() * 20);
        ServerLevel level = caster.m_284548_();
        AbstractKiProjectile shot = switch (technique.getKiType()) {
            case WAVE, BEAM -> new KiWaveEntity(level, caster);
            case LASER -> new KiLaserEntity(level, caster);
            case DISK -> new KiDiskEntity(level, caster);
            case SHIELD -> new KiBarrierEntity(level, caster);
            default -> new KiBlastEntity(level, caster);
        };
        shot.setTechniqueId(id);
        shot.setKiType(AbstractKiProjectile.KiType.valueOf(technique.getKiType().name()));
        shot.setKiDamage((float) technique.getActualHitDamage(data));
        shot.setKiSpeed(technique.getSpeed());
        shot.setSize(technique.getSize());
        shot.setColors(technique.getColorInterior(), technique.getColorExterior(), technique.getColorOutline());
        shot.setArmorPenetration(technique.getArmorPenetration());
        shot.setHeal(technique.getEffectiveUtility() == KiAttackData.Utility.HEAL);
        // A barrage charges as a volley (render type 9).
        if (technique.getKiType() == KiAttackData.KiType.BARRAGE) shot.setKiRenderType(9);
        int charge = technique.isInstantCast() ? 0 : technique.getActualCastTime();
        shot.setCastTime(charge);
        if (charge > 0) data.getTechniques().setChargingTechniqueId(id);
        shot.m_6034_(caster.m_20185_(), caster.m_20188_(), caster.m_20189_());
        shot.m_146922_(caster.m_146908_());
        shot.m_146926_(caster.m_146909_());
        if (charge == 0) shot.release();
        level.m_7967_(shot);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new com.dragonminez.common.events.DMZEvent.KiAttackFireEvent(caster, id));
        return true;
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
