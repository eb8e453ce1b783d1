// Stand-in for DragonMineZ's com.dragonminez.common.racial.capture.RacialCapture (DragonMineZ can't be had here).
package com.dragonminez.common.racial.capture;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.RacialSkillLogic;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Targets held by a racial capture (Majin absorption, Bio-Android drain, Namek assimilation) while
 * it runs, by captor: the race's skill, used, takes the living entity its user looks at within
 * {@link #RANGE} blocks and holds it until used again - then a Majin absorbs it
 * ({@link RacialSkillLogic#handleMajinAbsorption}), the others let it go.
 */
public final class RacialCapture {
    public static final double RANGE = 5.0;
    /** The races whose racial skill captures. */
    private static final Set<String> CAPTURING = Set.of("majin", "bioandroid", "namekian");
    private static final Map<UUID, UUID> CAPTURED = new HashMap<>();

    private RacialCapture() {
    }

    public static synchronized boolean canCapture(LivingEntity captor, LivingEntity target) {
        return captor != null && target != null && captor != target && !CAPTURED.containsValue(target.m_20148_());
    }

    public static synchronized void begin(LivingEntity captor, LivingEntity target) { CAPTURED.put(captor.m_20148_(), target.m_20148_()); }
    public static synchronized void end(LivingEntity captor) { CAPTURED.remove(captor.m_20148_()); }
    public static synchronized UUID capturedBy(UUID captor) { return CAPTURED.get(captor); }

    /**
     * The player uses his race's capture: a capture under way ends - a Majin absorbs its target, the
     * others let it go; else the target found is taken and held, or he is told there is none. False
     * for a race that does not capture.
     */
    public static boolean use(ServerPlayer player, StatsData data) {
        if (!CAPTURING.contains(data.getCharacter().getRaceName())) return false;
        UUID held = capturedBy(player.m_20148_());
        if (held != null) {
            end(player);
            if ("majin".equals(data.getCharacter().getRaceName())
                    && player.m_284548_().m_8791_(held) instanceof LivingEntity target && target.m_6084_()) {
                RacialSkillLogic.handleMajinAbsorption(player, data, target);
                return true;
            }
            player.m_5661_(Component.m_237115_("message.dragonminez.racial.capture.released"), true);
            return true;
        }
        LivingEntity target = findTarget(player, RANGE);
        if (!canCapture(player, target)) {
            player.m_5661_(Component.m_237115_("message.dragonminez.racial.capture.no_target"), true);
            return true;
        }
        begin(player, target);
        player.m_5661_(Component.m_237110_("message.dragonminez.racial.capture.taken", target.m_7755_()), true);
        return true;
    }

    /** The living entity the player looks at, within range of his eyes: the nearest his look passes through; null when none. */
    public static LivingEntity findTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        EntityHitResult hit = ProjectileUtil.m_150175_(player.m_9236_(), player, eye, eye.m_82549_(player.m_20154_().m_82490_(range)),
                player.m_20191_().m_82400_(range), e -> e instanceof LivingEntity living && living.m_6084_(), 0.3F);
        return hit == null ? null : (LivingEntity) hit.m_82443_();
    }
}
