package com.nornelio.dmzsparking.client;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Some slack on DMZ's sprint threshold, for the flight aura alone: once shown, the aura is kept
 * for a configured number of ticks while the fly skill stays active.
 */
public final class FlightAuraLatch {

    /** How many ticks an entry may go unrefreshed before {@link #forgetStale} drops it. */
    private static final int FORGET_AFTER = 200;

    /** When each player last had the aura shown while flying, keyed by entity id. */
    private static final Map<Integer, Long> LAST_ACTIVE = new ConcurrentHashMap<>();

    /**
     * This makes the hold message appear once, the first time a hold is used.
     */
    private static boolean announced;

    private FlightAuraLatch() {
    }

    /**
     * Whether the aura should still be painted this frame: always, if DMZ painted it, and for
     * up to the configured latch's worth of ticks after, while the fly skill stays active.
     */
    public static boolean hold(AbstractClientPlayer player, boolean active) {
        // Without a world there is no clock, so DMZ's answer passes through unchanged.
        if (player == null || player.m_9236_() == null) return active;

        long now = player.m_9236_().m_46467_();
        int id = player.m_19879_();

        if (active) {
            // Only remember players whose fly skill is on.
            if (flying(player)) LAST_ACTIVE.put(id, now);
            else LAST_ACTIVE.remove(id);
            // DMZ's own painting is always kept; only the time of the last flying frame is
            // recorded.
            return true;
        }

        int slack = SparkingServerConfig.flightAuraLatchTicks();
        // A latch of zero or less, or the fly skill being off, ends the hold at once and forgets
        // the entry.
        if (slack <= 0 || !flying(player)) {
            LAST_ACTIVE.remove(id);
            return false;
        }

        Long last = LAST_ACTIVE.get(id);
        // A player never seen painted while flying has nothing to hold.
        if (last == null) return false;

        long waited = now - last;
        // A time before the stored one, or past the slack, ends the hold. With a slack of 10 and a
        // last time of 100, the hold lasts through 110.
        if (waited < 0 || waited > slack) {
            LAST_ACTIVE.remove(id);
            return false;
        }

        if (!announced) {
            announced = true;
            DMZSparking.LOGGER.info("[FlightAura] Holding the flight aura for {} ticks after the sprint threshold drops.",
                    slack);
        }
        return true;
    }

    /** Drop entries not refreshed within {@link #FORGET_AFTER} ticks. */
    public static void forgetStale(long now) {
        // now must come from the same clock that hold reads, or entries are dropped too early or
        // too late.
        LAST_ACTIVE.entrySet().removeIf(entry -> now - entry.getValue() > FORGET_AFTER);
    }

    private static boolean flying(AbstractClientPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && stats.getSkills() != null && stats.getSkills().isSkillActive("fly");
    }
}
