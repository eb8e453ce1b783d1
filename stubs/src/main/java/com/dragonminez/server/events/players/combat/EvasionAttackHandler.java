// Stand-in for DragonMineZ's com.dragonminez.server.events.players.combat.EvasionAttackHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class EvasionAttackHandler {
    /** How far the Solar Flare's flash reaches, and how long it blinds. */
    public static final double TAIYOKEN_RANGE = 16.0;
    public static final int TAIYOKEN_TICKS = 100;

    /** Candy look per target: remaining ticks. */
    private static final Map<UUID, Integer> CANDY = new ConcurrentHashMap<>();

    /** Puts the candy look on the target for the given ticks. */
    public static void applyCandy(LivingEntity attacker, LivingEntity target, int ticks, int amplifier) {
        if (target == null) return;
        CANDY.put(target.m_20148_(), ticks);
    }

    public static int candyTicks(UUID target) {
        return CANDY.getOrDefault(target, 0);
    }

    /** A player uses his Taiyoken (the learned skill): its flash goes off; false when he has not learned it. */
    public static boolean taiyoken(ServerPlayer player, StatsData data) {
        if (data.getSkills().getSkillLevel("taiyoken") <= 0) return false;
        applyTaiyokenBlind(player);
        return true;
    }

    /** The Solar Flare's flash: the fighters within its reach of the caster (not he) are blinded for a while. */
    public static void applyTaiyokenBlind(LivingEntity caster) {
        for (DBSagasEntity fighter : caster.m_9236_().m_45976_(DBSagasEntity.class, caster.m_20191_().m_82400_(TAIYOKEN_RANGE))) {
            if (fighter != caster && fighter.m_6084_() && fighter.m_20280_(caster) <= TAIYOKEN_RANGE * TAIYOKEN_RANGE) fighter.blind(TAIYOKEN_TICKS);
        }
    }
}
