package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.arena.ArenaLobbies;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sparring menu's click. The player names an NPC and a fighter; the server checks the
 * master's distance and the fighter's availability before handing the request to
 * {@link SparringService}.
 */
public record SparringStartC2SPacket(String npcId, String fighter, String power) {

    public SparringStartC2SPacket(FriendlyByteBuf buffer) {
        // Fields are read in the order encode writes them and with the same length limits, 64, 64
        // and 16. A mismatch would shift every following field.
        this(buffer.m_130136_(64), buffer.m_130136_(64), buffer.m_130136_(16));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(npcId, 64);
        buffer.m_130072_(fighter, 64);
        buffer.m_130072_(power, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The checks and the request touch the player and the world, so they run on the server
        // thread instead of the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // There is no sender when the packet did not come from a player.
            if (player == null) return;
            // The announcer's tournaments are not started from this menu.
            if (SparringRoster.ANNOUNCER.equals(npcId)) {
                PackagePause.refuse(player, "arena");
                return;
            }
            // The player must stand near the master.
            if (!SparringRoster.ANNOUNCER.equals(npcId) && !MasterSparring.near(player, npcId)) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.sparring.master_far"), true);
                return;
            }
            // Only a fighter the gate currently offers this player.
            if (!SparringGate.available(player, npcId).contains(fighter)) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.sparring.locked"), false);
                return;
            }
            // A null result means the request was accepted; anything else is the reason shown to
            // the player.
            Component refused = SparringService.request(player, npcId, fighter, TournamentPower.named(power));
            if (refused != null) player.m_5661_(refused, false);
            if (SparringRoster.ANNOUNCER.equals(npcId)) {
                // Send the Tenkaichi ring's lobby state, if there is one.
                ServerLevel level = player.m_284548_();
                BlockPos ring = TournamentArena
                        .ringCentre(level, player.m_20183_(),
                                TournamentState.Kind.TENKAICHI);
                ArenaLobbies lobbies =
                        ArenaLobbies.of(level);
                if (ring != null && lobbies != null) {
                    SparkingNetwork.sendLobbies(player, lobbies,
                            ArenaEvent.keyOf(level, ring));
                }
            }
        });
        // Marked handled at once, while the queued work runs later.
        context.setPacketHandled(true);
    }
}
