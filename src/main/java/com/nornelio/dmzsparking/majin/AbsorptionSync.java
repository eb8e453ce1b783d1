package com.nornelio.dmzsparking.majin;

import com.nornelio.dmzsparking.divine.SparkingNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps the bonus, and every tracker's view of it, in step with ABSORPTION-STATE.
 *
 * <p>The bonus is recomputed from the whole list on every change rather than adjusted by the new
 * absorption's amount.
 */
public final class AbsorptionSync {

    private AbsorptionSync() {}

    /** Reapplies the bonus and syncs the player's absorption state through {@link SparkingNetwork}. */
    public static void broadcast(ServerPlayer player) {
        // The bonus is recomputed from persistent data, so callers must call saveTo first.
        AbsorptionPower.apply(player);
        SparkingNetwork.syncAbsorption(player);
    }

    /** Sends {@code subject}'s absorption state to {@code viewer} alone. */
    public static void sendTo(ServerPlayer viewer, Player subject) {
        SparkingNetwork.sendAbsorptionTo(viewer, subject);
    }

    /** Wears the next absorption, or none after the last, and tells the player which. */
    public static void cycle(ServerPlayer player) {
        AbsorptionState state = AbsorptionState.of(player);
        // An empty list only shows a message. Nothing is saved, reapplied or synced.
        if (state.isEmpty()) {
            player.m_5661_(Component.m_237115_(
                    "message.dmzsparking.absorb.empty"), true);
            return;
        }
        state.cycle();
        // Saved before broadcast, because broadcast reads the state back from persistent data.
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    /**
     * Directed selection. Unlike {@link #cycle}, this may choose none or any absorbed fighter. A no-op
     * returns before touching NBT, the bonus or trackers, so neither an out-of-range index nor an
     * unchanged selection has side effects.
     */
    public static void select(ServerPlayer player, int index) {
        AbsorptionState state = AbsorptionState.of(player);
        // An index at or past the end of the list returns before anything is saved.
        if (index >= 0 && index >= state.entries().size()) return;
        // Picking the entry already worn returns here with no save, bonus change or sync.
        if (state.activeIndex() == index) return;
        state.setActive(index);
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    /** Wears none; does nothing when nothing is worn. */
    public static void deactivate(ServerPlayer player) {
        AbsorptionState state = AbsorptionState.of(player);
        // With nothing worn there is nothing to save, so no message is sent either.
        if (state.activeIndex() == AbsorptionState.NONE) return;
        state.deactivate();
        state.saveTo(player);
        broadcast(player);
        announce(player, state);
    }

    private static void announce(ServerPlayer player, AbsorptionState state) {
        AbsorptionState.Entry entry = state.activeEntry();
        Component message = entry == null
                ? Component.m_237115_("message.dmzsparking.absorb.none")
                : Component.m_237110_("message.dmzsparking.absorb.wearing", entry.name());
        player.m_5661_(message, true);
    }
}
