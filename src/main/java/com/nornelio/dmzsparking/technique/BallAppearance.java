package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Make a ball look like its attack.
 * <p>
 * DMZ ties the look of a ball to its render type and cast time. Once a ball being built up
 * has its technique id, both values are set to those of the reference form of that technique.
 * <p>
 * Balls are kept in a WeakHashMap, so a ball that is gone is not held on to.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BallAppearance {

    /**
     * What the ball looks like: its name, render type and cast time.
     */
    private record ModelSource(String name, int renderType, int castTime) {}

    /** The Death Ball look (render type 7, cast time 60). */
    private static final ModelSource DEATH_BALL =
            new ModelSource("death_ball", 7, 60);

    /** The Spirit Bomb look (render type 5, cast time 100). */
    private static final ModelSource GENKIDAMA =
            new ModelSource("spiritbomb", 5, 100);

    /**
     * "technique id" -> the reference form that it looks like.
     */
    private static final Map<String, ModelSource> REFERENCE_FORM = Map.of(
            // Death Ball family.
            "vanishing_ball",           DEATH_BALL,
            "supercharged_death_ball",  DEATH_BALL,
            "golden_death_ball",        DEATH_BALL,
            "beerus_ball",              DEATH_BALL,
            "negative_karma_ball",      DEATH_BALL,
            "revenge_death_ball",       DEATH_BALL,

            // Spirit Bomb.
            "spiritbomb_super",         GENKIDAMA);

    /** Ticks a ball may wait for its technique id before it is given up. */
    private static final int PATIENCE = 3;

    /**
     * Ball -> ticks already waited for the technique id. Weak keys: balls that are
     * gone are not held on to.
     */
    private static final Map<KiBlastEntity, Integer> WAITING = new WeakHashMap<>();

    private BallAppearance() {}

    /** Starts watching a newly spawned ball. */
    public static void observe(KiBlastEntity ball) {
        // Observing a ball again resets its wait to 0, because put replaces the old count.
        WAITING.put(ball, 0);
    }

    // Once per server level tick: check every watched ball.
    @SubscribeEvent
    public static void everyTick(TickEvent.LevelTickEvent e) {
        // Only the END phase of a server level is used. WAITING is shared by all levels, so each
        // ball is visited on every server level's tick, and the wait below counts level ticks, not
        // game ticks.
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel) || WAITING.isEmpty()) {
            return;
        }

        // Entries are dropped through the iterator. Removing from WAITING directly inside this
        // loop would throw ConcurrentModificationException.
        Iterator<Map.Entry<KiBlastEntity, Integer>> it = WAITING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<KiBlastEntity, Integer> entry = it.next();
            KiBlastEntity ball = entry.getKey();
            if (ball == null || !ball.m_6084_()) {
                it.remove();
                continue;
            }

            // A thrown ball is dropped whether or not its id has arrived.
            if (ball.isFiring()) {
                // Already thrown: the look is no longer changed.
                it.remove();
                continue;
            }

            String id = ball.getTechniqueId();
            if (id == null || id.isEmpty()) {
                // The technique id has not arrived yet - wait a few ticks, then give up.
                if (entry.getValue() >= PATIENCE) {
                    // The count goes 0, 1, 2 and then 3, so the fourth check without an id drops
                    // the ball.
                    it.remove();
                } else {
                    entry.setValue(entry.getValue() + 1);
                }
                continue;
            }

            it.remove(); // the id is known, this ball is handled once
            align(ball, id);
        }
    }

    /**
     * Set the ball to its reference form. Render type and cast time
     * are always set together.
     */
    private static void align(KiBlastEntity ball, String id) {
        // The id is non-null here, which matters because a Map.of map throws on get(null). An id
        // with no reference form keeps its look, and the ball has already left WAITING.
        ModelSource source = REFERENCE_FORM.get(id);
        if (source == null) {
            return;
        }

        int beforeType = ball.getKiRenderType();
        int beforeTime = ball.getCastTime();
        // If the ball already matches, nothing is written or logged.
        if (beforeType == source.renderType() && beforeTime == source.castTime()) {
            return;
        }

        ball.setKiRenderType(source.renderType());
        ball.setCastTime(source.castTime());

        DMZSparking.LOGGER.info(
                "[Technique] {} now looks like {}: render type {} instead of {}, cast time {} instead of {}.",
                id, source.name(), source.renderType(), beforeType, source.castTime(), beforeTime);
    }
}
