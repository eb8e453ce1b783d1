// Stand-in for DragonMineZ's com.dragonminez.common.combat.clash.StrikeClash (DragonMineZ can't be had here).
package com.dragonminez.common.combat.clash;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Two strikes meeting at the same moment: a fighter's blow at one who struck him within the last
 * {@link #MOMENT} ticks. The stronger wins (attack damage); the weaker fighter is thrown back from
 * the stronger, on a draw both are.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class StrikeClash {
    /** Ticks within which two fighters' strikes at each other meet. */
    public static final int MOMENT = 5;

    private StrikeClash() {
    }

    /** Positive when the first strike wins, negative when the second does, zero on a draw. */
    public static int compare(double first, double second) {
        return Double.compare(first, second);
    }

    /** A living attacker's own blow (no shot) at a fighter who struck him a moment ago: their strikes meet. */
    @SubscribeEvent
    public static void onStrike(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || event.getSource().m_7640_() != attacker
                || attacker == target || !(target.m_9236_() instanceof ServerLevel level)) return;
        if (target.m_21214_() == attacker && target.f_19797_ - target.m_21215_() <= MOMENT) start(level, attacker, target);
    }

    /** The two fighters' strikes clash: the weaker is thrown back from the stronger. */
    public static void start(ServerLevel level, LivingEntity a, LivingEntity b) {
        int won = compare(a.m_21133_(Attributes.f_22281_), b.m_21133_(Attributes.f_22281_));
        if (won <= 0) a.m_147240_(1.0, b.m_20185_() - a.m_20185_(), b.m_20189_() - a.m_20189_());
        if (won >= 0) b.m_147240_(1.0, a.m_20185_() - b.m_20185_(), a.m_20189_() - b.m_20189_());
    }
}
