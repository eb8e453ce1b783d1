package com.nornelio.dmzsparking.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Which way is behind every moving player, smoothed, for the trail to hang behind.
 *
 * <p>A heading read from a single tick drops out whenever the player stops for a moment and
 * swings round at once when they turn, so it is smoothed here and kept while they stand
 * still.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class FlightHeading {

    /** How quickly the heading follows where the body is going, as a fraction of the gap. */
    private static final double SMOOTHING = 0.25;

    /** Below this, the body has no heading and the last one is kept. */
    private static final double MOVING = 1.0e-8;

    /** Drop anyone who has not moved in as many ticks, so the table cannot grow. */
    private static final int FORGET_AFTER = 40;

    /**
     * This holds unit vectors pointing opposite to movement, keyed by entity id. SEEN holds the
     * tick each entry was last updated.
     */
    private static final Map<Integer, Vec3> BACK = new HashMap<>();
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    private FlightHeading() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world drops everything, so entity ids are not carried into the next world.
        if (mc.f_91073_ == null) {
            BACK.clear();
            SEEN.clear();
            return;
        }

        long now = mc.f_91073_.m_46467_();
        for (Player player : mc.f_91073_.m_6907_()) {
            Vec3 moved = new Vec3(
                    player.m_20185_() - player.f_19854_,
                    player.m_20186_() - player.f_19855_,
                    player.m_20189_() - player.f_19856_);
            // This is the squared length, so 1e-8 means moving less than 1e-4 blocks in a tick.
            if (moved.m_82556_() <= MOVING) continue;

            Vec3 wanted = moved.m_82541_().m_82490_(-1);
            int id = player.m_19879_();
            Vec3 previous = BACK.get(id);
            // The heading moves a quarter of the gap. From (1,0,0) toward (0,0,1) it gives
            // (0.75,0,0.25), normalised to about (0.949,0,0.316).
            Vec3 smoothed = previous == null
                    ? wanted
                    : previous.m_82549_(wanted.m_82546_(previous).m_82490_(SMOOTHING));

            // Opposite headings can average out to nearly nothing; use the new heading then.
            BACK.put(id, smoothed.m_82556_() <= MOVING ? wanted : smoothed.m_82541_());
            SEEN.put(id, now);
        }

        // Entries not updated for over 40 ticks leave both maps together. A player who stays still
        // keeps their heading until then.
        SEEN.entrySet().removeIf(entry -> {
            if (now - entry.getValue() <= FORGET_AFTER) return false;
            BACK.remove(entry.getKey());
            return true;
        });
    }

    /**
     * Behind the body, or {@code firstTick} when it has no smoothed heading yet.
     */
    public static Vec3 back(Player player, Vec3 firstTick) {
        Vec3 smoothed = BACK.get(player.m_19879_());
        // firstTick is used until the player has moved during a client tick.
        return smoothed == null ? firstTick : smoothed;
    }
}
