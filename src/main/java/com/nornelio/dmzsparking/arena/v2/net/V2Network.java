/*
 * Provides the client and server entry points for the arena's packets over one shared channel.
 * useChannel must be called first; until then every send method returns without sending anything.
 * sendOpen pushes the roster and mode screen to one player. broadcast and sendStatus push a
 * StatusS2CPacket built by statusFor, which gathers match, queue, lobby, level, power and
 * tournament data from Guard and from the player.
 */
package com.nornelio.dmzsparking.arena.v2.net;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.Match;
import com.nornelio.dmzsparking.arena.v2.Queue;
import com.nornelio.dmzsparking.arena.v2.TenkaichiRoster;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class V2Network {

    /**
     * Stays null until useChannel sets it, and every send method checks for that.
     */
    private static SimpleChannel channel;

    private V2Network() {
    }

    /** Handed the shared channel once at setup. */
    public static void useChannel(SimpleChannel shared) {
        channel = shared;
    }

    /** Client: send the action. */
    public static void sendToServer(ActionC2SPacket action) {
        if (channel != null) channel.sendToServer(action);
    }

    /** Server: open the mode screen for one player, with the roster. */
    public static void sendOpen(ServerPlayer player, String preselect) {
        if (player == null || channel == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenS2CPacket(TenkaichiRoster.eras(), preselect == null ? "" : preselect));
    }

    /** Server: refresh the board for every online player. */
    public static void broadcast(MinecraftServer server) {
        if (server == null || channel == null) return;
        // Each player gets a separately built packet, because state, position and the own-lobby
        // fields differ from player to player.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendStatus(player);
        }
    }

    /** Server: refresh the board for one player. */
    public static void sendStatus(ServerPlayer player) {
        // The server must be present because statusFor takes the server from the player and uses
        // it to look up lobby hosts and guests.
        if (player == null || channel == null || player.m_20194_() == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), statusFor(player));
    }

    /**
     * Builds the packet without sending it.
     */
    public static StatusS2CPacket statusFor(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        UUID me = player.m_20148_();
        Match active = Guard.active();
        Queue queue = Guard.queue();
        Queue.Entry mine = queue.of(me);

        // Being in the active match outranks any queue entry. For example, a player who hosts a
        // PVP_1V1 lobby and is also in the running match is reported as FIGHTING. Otherwise a
        // PVP_1V1 entry means LOBBY and any other kind means QUEUED.
        String state = StatusS2CPacket.FREE;
        if (active != null && active.involves(me)) {
            state = StatusS2CPacket.FIGHTING;
        } else if (mine != null) {
            state = mine.kind() == Match.Kind.PVP_1V1
                    ? StatusS2CPacket.LOBBY
                    : StatusS2CPacket.QUEUED;
        }

        // Every open lobby, with snapshots of the host and the guest (if any).
        List<StatusS2CPacket.LobbyRow> rows = new ArrayList<>();
        for (Queue.Entry entry : queue.lobbies()) {
            ServerPlayer host = server.m_6846_().m_11259_(entry.owner());
            // When the lobby has no guest, no lookup is made and Guard.snapshotOf receives null.
            ServerPlayer guest = entry.guest() == null
                    ? null
                    : server.m_6846_().m_11259_(entry.guest());
            rows.add(new StatusS2CPacket.LobbyRow(
                    entry.id(),
                    Guard.snapshotOf(host),
                    Guard.snapshotOf(guest),
                    entry.hostReady(),
                    entry.guestReady()));
        }

        // myLobbyId is sent only for a PVP_1V1 entry, and iAmHost is true only when the player
        // owns their entry. Without an entry, fighterId, strength and difficulty fall back to
        // empty strings, and fight is empty when no match is active, so encode never gets null for
        // them.
        return new StatusS2CPacket(
                state,
                queue.position(me),
                Guard.ringBusy(player.m_284548_()),
                levelOf(player),
                powerOf(player),
                rows,
                mine != null && mine.kind() == Match.Kind.PVP_1V1 ? mine.id() : null,
                mine != null && mine.owner().equals(me),
                mine == null ? "" : mine.fighterId(),
                mine == null ? "" : mine.strength().name(),
                mine == null ? "" : mine.difficulty().name(),
                active == null ? "" : active.describe(server),
                Guard.tournamentView(player));
    }

    private static String nameOf(ServerPlayer who, String orElse) {
        return who == null ? orElse : who.m_36316_().getName();
    }

    /**
     * Takes the level from the stats capability and gives 0 when the player is null or no stats
     * are present.
     */
    private static int levelOf(ServerPlayer who) {
        if (who == null) return 0;
        return StatsProvider.get(StatsCapability.INSTANCE, who)
                .map(data -> data.getLevel())
                .orElse(0);
    }

    private static long powerOf(ServerPlayer who) {
        // Negative battle power is clamped to zero: -5 is sent as 0, while 1200 passes through
        // unchanged.
        return who == null ? 0L : Math.max(0L, BattlePowerApply.trueValue(who));
    }
}
