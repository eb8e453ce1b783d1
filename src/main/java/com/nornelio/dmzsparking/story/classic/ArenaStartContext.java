package com.nornelio.dmzsparking.story.classic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Decides whether an arena quest start applies to a player's location. */
public final class ArenaStartContext {
    private ArenaStartContext() {
    }

    public static boolean managed(String key) {
        // A key counts as managed if it is either a ring quest or a Cell Games quest.
        return ClassicTournament.ringQuest(key) || CellArena.gamesQuest(key);
    }

    /**
     * True only for a managed quest key when the player is in the overworld and held by the matching ring
     * (the Cell ring for Cell Games quests, otherwise the ring at the player's position).
     */
    public static boolean liftsBiome(ServerPlayer player, String key) {
        // A null player, any dimension other than the overworld, or an unmanaged key gives false.
        if (player == null || player.m_9236_().m_46472_() != Level.f_46428_ || !managed(key)) {
            return false;
        }
        // Cell Games quests accept only the Cell ring. Other quests accept whichever ring is at
        // the player's position.
        RingBooking.Ring ring = CellArena.gamesQuest(key)
                ? RingBooking.ringAt(player.m_284548_(), player.m_20183_(), RingBooking.CELL_RING)
                : RingBooking.ringAt(player.m_284548_(), player.m_20183_());
        // No ring at the position also gives false.
        return ring != null && ring.holds(player);
    }
}
