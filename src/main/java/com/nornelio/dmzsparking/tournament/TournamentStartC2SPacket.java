/*
 * Carries a host's request to open a tournament to the server, where it is checked and turned into
 * a locked tournament lobby. Decoding clamps each list count to 1024 and keeps at most 32 entries.
 * start checks the kind, that fighters and teams match in count, operator rights, the field size,
 * the team range, duplicates and the roster before it looks for a ring. A request that passes
 * builds an ArenaLobby with the whole field named, locks it and adds it to the lobbies, and the
 * host is then told if it is queued.
 */
package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.arena.ArenaLobbies;
import com.nornelio.dmzsparking.arena.ArenaLobby;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to open a tournament: the kind, whether the host fights
 * or only watches, the power, the team names, the named fighters and the
 * team of each.
 */
public record TournamentStartC2SPacket(
    String kind,
    boolean joinSelf,
    String power,
    List<String> teamNames,
    List<String> fighters,
    List<Integer> teams) {

    /** The most fighters one ring is asked to hold, host included. */
    private static final int MOST = 32;

    /** The most teams a tournament may name. */
    private static final int TEAMS = 4;

    public TournamentStartC2SPacket(
        FriendlyByteBuf buffer){
        // Reads the fields in the order encode writes them: kind, joinSelf, power, team names,
        // fighters, then teams.
        this(buffer.m_130136_(64), buffer.readBoolean(), buffer.m_130136_(16),
                names(buffer), names(buffer), teams(buffer));
    }

    private static List<String> names(FriendlyByteBuf buffer) {
        // Every entry up to the clamp is still read so the buffer stays aligned, but only the
        // first 32 are kept; a count of 40 reads 40 strings and keeps 32.
        int count = bounded(buffer.m_130242_());
        List<String> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            String each = buffer.m_130136_(64);
            if (i < MOST) out.add(each);
        }
        return out;
    }

    private static List<Integer> teams(FriendlyByteBuf buffer) {
        int count = bounded(buffer.m_130242_());
        List<Integer> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            int each = buffer.m_130242_();
            if (i < MOST) out.add(each);
        }
        return out;
    }

    /** Clamps a count read from the wire. */
    private static int bounded(int claimed) {
        // A negative count becomes 0 and anything above 1024 becomes 1024, which bounds the read
        // loops.
        return Math.max(0, Math.min(claimed, 1024));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(kind, 64);
        buffer.writeBoolean(joinSelf);
        buffer.m_130072_(power, 16);
        buffer.m_130130_(teamNames.size());
        // Team names are written with a 32-character limit but read with a 64-character one, so
        // any name written here reads back.
        for (String name : teamNames) buffer.m_130072_(name, 32);
        buffer.m_130130_(fighters.size());
        for (String fighter : fighters) buffer.m_130072_(fighter, 64);
        buffer.m_130130_(teams.size());
        for (int team : teams) buffer.m_130130_(team);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Runs on the server thread, and a packet with no player sender does nothing.
            if (player != null) start(player);
        });
        context.setPacketHandled(true);
    }

    private void start(ServerPlayer player) {
        TournamentState.Kind wanted;
        try {
            wanted = TournamentState.Kind.valueOf(kind);
        } catch (IllegalArgumentException unknown) {
            // An unknown kind is dropped without a message, as are the count and team checks
            // below; only the refusals tell the player why.
            return;
        }

        // Every fighter needs a team.
        if (teams.size() != fighters.size()) return;

        // On a dedicated server only an operator opens a tournament.
        if (player.m_20194_().m_6982_() && !player.m_20310_(2)) {
            refuse(player, "Only an operator can open a tournament on this server.");
            return;
        }

        // The host counts as a fighter only when joinSelf is set; 32 named fighters plus a joining
        // host makes 33 and is refused.
        if (fighters.size() + (joinSelf ? 1 : 0) > MOST) {
            refuse(player, "That is too many for one ring.");
            return;
        }
        for (int team : teams) {
            // Each team index must be 0 to 3, and any other value drops the request without a
            // message.
            if (team < 0 || team >= TEAMS) return;
        }

        // Duplicates are found by exact string equality.
        if (new HashSet<>(fighters).size() != fighters.size()) {
            refuse(player, "The same fighter cannot enter twice.");
            return;
        }

        // One named fighter with a watching host is refused, while one fighter plus a joining host
        // passes.
        if (fighters.size() + (joinSelf ? 1 : 0) < 2) {
            refuse(player, "A tournament needs at least two fighters.");
            return;
        }
        // Every fighter must be on the roster.
        for (String fighter : fighters) {
            if (!TournamentRoster.has(fighter)) {
                refuse(player, "There is no fighter by that name.");
                return;
            }
        }

        ServerLevel level = player.m_284548_();
        BlockPos ring = TournamentArena.ringCentre(level, player.m_20183_(), wanted);
        if (ring == null) {
            refuse(player, "There is no ring here to fight in.");
            return;
        }

        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) {
            refuse(player, "The arena's records are not loaded yet. Try again in a moment.");
            return;
        }
        // One open fight a person.
        if (lobbies.of(player.m_20148_()) != null) {
            player.m_5661_(ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }

        // The field always counts a slot for the host, whether the host fights or watches;
        // hostWatches records which.
        int field = fighters.size() + 1;
        // The whole field is named up front, so the roster never fills it.
        ArenaLobby lobby = ArenaLobby.of(ArenaEvent.keyOf(level, ring),
                ring.m_121878_(), ArenaLobby.Kind.TOURNAMENT, player.m_20148_(),
                player.m_36316_().getName(), power, 1,
                level.m_46467_());
        lobby.fieldSize(field);
        lobby.fillWithRoster(false);
        lobby.tournamentKind(wanted.name());
        lobby.teamNames(teamNames);
        lobby.hostWatches(!joinSelf);
        for (int i = 0; i < fighters.size(); i++) lobby.addFighter(fighters.get(i), teams.get(i));
        lobby.ready(player.m_20148_(), true);

        // A lobby that fails to lock is never added to the lobbies.
        if (!lobby.lock()) {
            refuse(player, "The field could not be closed.");
            return;
        }

        lobbies.add(lobby);

        SparkingNetwork.expectBoard(player);

        ArenaEvent.ringFree(level, ring);

        // A lobby still listed after this is waiting in the queue.
        SparkingNetwork.sendLobbies(player, lobbies,
                ArenaEvent.keyOf(level, ring));
        if (lobbies.byId(lobby.id()) != null) {
            player.m_5661_(Component.m_237113_(
                            "The ring is busy - your tournament is in the queue and starts when it is free.")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    private static void refuse(ServerPlayer player, String why) {
        // Refusals go to the player's chat in red.
        player.m_5661_(Component.m_237113_(why).m_130940_(ChatFormatting.RED), false);
    }
}
