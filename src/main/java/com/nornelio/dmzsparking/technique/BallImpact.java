package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.MainGameRules;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Leaves a crater behind when a fired ball technique listed in {@link #RADIUS}
 * is removed from the world.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BallImpact {

    /**
     * Technique id -> crater radius in blocks.
     */
    private static final Map<String, Float> RADIUS = Map.of(
            "vanishing_ball",          7.0f,
            "supercharged_death_ball", 8.0f,
            "golden_death_ball",       10.0f
    );

    /**
     * Blocks with at least this explosion resistance are left untouched.
     */
    private static final float INDESTRUCTIBLE = 1_000.0f;

    private BallImpact() {
    }

    /**
     * Only a fired ball whose removal reason destroys the entity leaves a crater;
     * any other removal leaves the world as it is.
     */
    @SubscribeEvent
    public static void onDisappear(EntityLeaveLevelEvent event) {
        // Only server levels get a crater; on the client this event does nothing. Anything that is
        // not a KiBlastEntity is ignored.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof KiBlastEntity ball) {

            if (!ball.isFiring()) return; // not fired - no crater
            Entity.RemovalReason reason = ball.m_146911_();

            // The null check comes first so the boolean call is never made on a null reason.
            if (reason == null || !reason.m_146965_()) return;

            Float radius = RADIUS.get(ball.getTechniqueId());

            if (radius == null) return;

            crater(level, ball, radius);
        }
    }

    /**
     * Replaces every breakable block inside the sphere around the ball with air,
     * without drops. Indestructible blocks and blocks the ki grief rule protects stay.
     */
    private static void crater(ServerLevel level, KiBlastEntity ball, float radius) {
        BlockPos center = BlockPos.m_274561_(ball.m_20185_(), ball.m_20186_(), ball.m_20189_());
        // Loop bounds use the rounded radius, but the sphere test uses the exact one. Radius 10
        // scans a 21×21×21 cube, 9261 positions.
        int r = Math.round(radius);

        // squared radius for the sphere test
        float rr = radius * radius;

        int removedCount = 0;
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    // A block at exactly the radius stays inside the sphere. With radius 7, the
                    // offset (7,0,0) gives 49, which is not greater than 49.
                    if ((x * x + y * y + z * z) > rr) continue;

                    BlockPos pos = center.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // Air is skipped before the checks, so removedCount counts only blocks that
                    // actually changed.
                    if (state.m_60795_()) continue; // already air

                    // DragonMineZ' ki grief rule decides whether the block may be broken.
                    if (state.getExplosionResistance(level, pos, null) >= INDESTRUCTIBLE
                            || !MainGameRules.canKiGrief(level, pos, ball.m_19749_())) continue;

                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2); // flag 2: send to clients, no neighbour updates
                    removedCount++;
                }
            }
        }

        // No block broken - no flash, no sound.
        if (removedCount == 0) return;

        // The effects are centred on the ball's exact position, not on the rounded block centre.
        // Radius 10 passes 18.0 here.
        level.m_8767_(MainParticles.KI_EXPLOSION.get(),
                ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                0, radius * 1.8, 0.0, 0.0, 1.0);

        level.m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                SoundEvents.f_11913_, SoundSource.BLOCKS, 5.0f, 0.6f);

        // This is logged only when at least one block was removed.
        DMZSparking.LOGGER.debug("[Technique] {}: crater of radius {}, {} blocks removed.",
                ball.getTechniqueId(), radius, removedCount);
    }
}
