package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.events.DMZEvent;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Scales TP rewards that are not shared with the party.
 *
 * <p>{@link #reserve} remembers the raw value before any other handler runs;
 * {@link #pin} sets the final value from that raw value times {@link #MULTIPLIER}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class QuestReward {

    /** Reward factor applied to the raw TP gain. */
    public static final double MULTIPLIER = 3.0;

    // Raw TP gain of the current event, between reserve and pin.
    private static final ThreadLocal<Integer> RAW_VALUE = new ThreadLocal<>();

    private QuestReward() {}

    /**
     * Highest priority captures tpGain before any other handler has changed it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void reserve(DMZEvent.TPGainEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        // Shared payouts store nothing, so pin finds no raw value for them.
        if (!event.getShareWithParty()) RAW_VALUE.set(event.getTpGain());
    }

    /** Sets the final value once, after all other handlers, always from the raw value. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pin(DMZEvent.TPGainEvent event) {
        // Party payouts stay untouched.
        if (event.getShareWithParty()) return;
        Integer raw = RAW_VALUE.get();
        // Cleared before any early return, so a value never carries over into a later event on the
        // same thread.
        RAW_VALUE.remove();
        if (raw == null || raw <= 0) return;

        // Example: raw 5 gives 15. A raw of 1 gives 3. The result is at least 1. Changes made by
        // other handlers are overwritten.
        int fresh = (int) Math.max(1L, Math.round(raw * MULTIPLIER));
        if (fresh != event.getTpGain()) {
            DMZSparking.LOGGER.debug("[Quest] Reward {} instead of {} (raw {}, factor {}).",
                    fresh, event.getTpGain(), raw, MULTIPLIER);
        }
        event.setTpGain(fresh);
    }
}
