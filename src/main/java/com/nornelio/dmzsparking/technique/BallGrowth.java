package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Let hand balls grow from the hand, not from their center.
 *
 * <p>While a ball is being built up, its cast offsets are raised every tick by the
 * current radius of the ball, so that its lower edge stays at the hand point.
 * The radius follows the growth share (tick count over cast time), the ball size and
 * a factor that depends on the render type.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BallGrowth {

    /**
     * Hand point (x/y/z) per technique id.
     */
    private static final Map<String, float[]> HAND_POINT = Map.of(
            "spiritbomb_super",          new float[]{0.0F,  1.03F,  0.0F},
            "finish_buster",             new float[]{0.0F,  1.05F,  0.0F},
            "negative_karma_ball",       new float[]{0.0F,  0.75F,  1.2F},
            "eraser_cannon",             new float[]{-0.58F, -0.04F,  0.4F});

    /** Ticks to wait for the technique id before giving up. */
    private static final int PATIENCE = 3;

    /**
     * Ball -> its hand point and the ticks waited so far. Weak keys: balls that are
     * gone are not held on to.
     */
    private static final Map<KiBlastEntity, Entry> WATCHED = new WeakHashMap<>();

    private BallGrowth() {}

    private static final class Entry {
        /** Hand point (x/y/z), looked up once the technique id is known. */
        float[] hand;
        /** Ticks waited for the technique id. */
        int waited;
    }

    /** Starts watching a newly spawned ball. */
    public static void observe(KiBlastEntity ball) {
        // A new Entry resets both the hand point and the wait for a ball that is observed again.
        WATCHED.put(ball, new Entry());
    }

    // Once per server level tick: move every watched ball along.
    @SubscribeEvent
    public static void everyTick(TickEvent.LevelTickEvent e) {
        // The map is shared by all levels, so a ball may be moved once per server level each game
        // tick. trackAlong only sets values from the ball's state, so a repeat gives the same
        // result.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel) || WATCHED.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<KiBlastEntity, Entry>> it = WATCHED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<KiBlastEntity, Entry> pair = it.next();
            KiBlastEntity ball = pair.getKey();
            Entry entry = pair.getValue();

            if (ball == null || !ball.m_6084_()) {
                it.remove();
                continue;
            }

            if (ball.isFiring()) {
                // Thrown: the ball is no longer held at the hand.
                it.remove();
                continue;
            }

            if (entry.hand == null) {
                // The technique id may arrive a few ticks late.
                String id = ball.getTechniqueId();
                if (id == null || id.isEmpty()) {
                    // The post-increment compares the old count. At 0, 1 and 2 the ball keeps
                    // waiting, and the fourth tick without an id drops it.
                    if (entry.waited++ >= PATIENCE) {
                        it.remove();
                    }
                    continue;
                }
                // The hand point is looked up once per ball. An id with no hand point drops the
                // ball for good.
                entry.hand = HAND_POINT.get(id);
                if (entry.hand == null) {
                    it.remove(); // not a hand ball
                    continue;
                }
            }
            trackAlong(ball);
        }
    }

    /**
     * Raises the cast offsets above the hand point by the current radius of the ball.
     */
    private static void trackAlong(KiBlastEntity ball) {
        float[] hand = HAND_POINT.get(ball.getTechniqueId());
        if (hand == null) {
            return;
        }

        // Growth share (0..1) over the cast time.
        float castTime = ball.getCastTime();
        // A cast time of 0.1 or less counts as fully grown, which avoids dividing by near zero.
        // Example: a cast time of 60 with f_19797_ at 30 gives 0.5, and from 60 on the share stays
        // 1.0.
        float dist = (castTime <= 0.1F)
                ? 1.0F
                : Math.min(1.0F, ball.f_19797_ / castTime);

        // Size factor per render type.
        float factor;
        switch (ball.getKiRenderType()) {
            case 4 -> factor = 0.15F;
            case 7 -> factor = 2.0F;
            case 9 -> factor = 1.0F;
            default -> factor = 0.5F;
        }

        // Example: size 2, render type 7 (factor 2.0) and share 0.5 give 2 × 2.0 × 0.5 × 0.5 =
        // 1.0. So spiritbomb_super sits at y 1.03 + 1.0 = 2.03. A negative product is clamped to
        // 0.
        float radius = Math.max(0.0F, ball.getSize() * factor * dist * 0.5F);
        ball.setCastOffsets(hand[0], hand[1] + radius, hand[2]);
    }
}
