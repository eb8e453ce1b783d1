/*
 * Handles one lobby button press that a client sends to the server for the tournament ring it is
 * standing at. The packet carries three short strings: an action word, a lobby id (which `open`
 * also reads as a field size) and a power text stored on new lobbies. On the server thread, `act`
 * finds the ring and the level's `ArenaLobbies`, checks creative or spectator mode, and dispatches
 * to one handler per action. Each handler checks the player's lobby, ring, host role and stage,
 * changes the `ArenaLobby`, calls `lobbies.touched()` and tells the lobby. Afterwards the
 * refreshed list goes to the presser and to players near the ring.
 */
package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.quest.PartyManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record ArenaLobbyActionC2SPacket(String action, String lobbyId, String power) {

    /**
     * Party members must be within this many blocks of the leader; `partyAt` compares it squared
     * (32 × 32 = 1024) against a squared distance.
     */
    private static final double TOGETHER = 32.0D;

    /**
     * Reads the three strings in the same order and with the same caps (16, 48, 16) that `encode`
     * writes them.
     */
    public ArenaLobbyActionC2SPacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(16), buf.m_130136_(48), buf.m_130136_(16));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(action, 16);
        buf.m_130072_(lobbyId, 48);
        buf.m_130072_(power, 16);
    }

    /**
     * Runs `act` in the queued work rather than on the network thread; a packet without a sending
     * player is dropped, but it is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) act(player);
        });
        context.setPacketHandled(true);
    }

    /**
     * Without a TENKAICHI ring near the player, or without loaded lobby records, nothing changes
     * and no list is sent back.
     */
    private void act(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos ring = TournamentArena.ringCentre(level, player.m_20183_(), TournamentState.Kind.TENKAICHI);
        if (ring == null) {
            refuse(player, "No tournament ring near you - stand in the arena.");
            return;
        }
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) {
            refuse(player, "The arena's records are not loaded yet. Try again in a moment.");
            return;
        }
        // The arena key ties lobbies to this ring; most handlers refuse a lobby whose `arenaKey`
        // differs from it.
        String arena = ArenaEvent.keyOf(level, ring);
        // This snapshot is only used for the log line; the full field count is the current players
        // plus `missing()`.
        ArenaLobby before = lobbies.of(player.m_20148_());
        DMZSparking.LOGGER.info("[Arena] {} pressed {} at {} (key {}); in lobby {} at stage {} with {} of {} players, {} of them ready.",
                player.m_36316_().getName(), action, ring, arena,
                before == null ? "none" : before.id(),
                before == null ? "-" : before.stage(),
                before == null ? 0 : before.players().size(),
                before == null ? 0 : before.players().size() + before.missing(),
                before == null ? 0 : before.players().stream().filter(before::ready).count());
        // Creative and spectator players are stopped from opening or readying, but they still get
        // the current list so their screen stays in step. JOIN has its own check further down, and
        // LEAVE, KICK and the other actions are allowed.
        if (("CREATE".equals(action) || "READY".equals(action)
                || "TOURNAMENT".equals(action) || "TEAMFIGHT".equals(action)) && creative(player)) {
            SparkingNetwork.sendLobbies(player, lobbies, arena);
            return;
        }
        // An unknown action word matches no case, so it changes nothing, yet the lists below are
        // still sent.
        switch (action) {
            case "CREATE" -> create(player, level, lobbies, arena, ring);
            case "JOIN" -> join(player, level, lobbies, ring);
            case "READY" -> say(player, level, lobbies, ring, true);
            case "UNREADY" -> say(player, level, lobbies, ring, false);
            case "TOURNAMENT" -> open(player, level, lobbies, arena, ring, ArenaLobby.Kind.TOURNAMENT);
            case "TEAMFIGHT" -> open(player, level, lobbies, arena, ring, ArenaLobby.Kind.TEAM);
            case "EARLIER" -> shift(player, level, lobbies, ring, true);
            case "LATER" -> shift(player, level, lobbies, ring, false);
            case "FILL" -> fill(player, level, lobbies, ring);
            case "LOCK" -> lock(player, level, lobbies, ring);
            case "KICK" -> kick(player, level, lobbies, ring);
            case "LEAVE" -> ArenaEvent.partAndTell(level, lobbies, player, "left");
            default -> { }
        }
        // The presser always gets the new list, and so does every other player in the same level
        // within 96 blocks of the ring, so open lobby screens nearby show the change.
        SparkingNetwork.sendLobbies(player, lobbies, arena);
        for (ServerPlayer near : level.m_7654_().m_6846_().m_11314_())
            if (near != player && near.m_9236_() == level && near.m_20183_().m_123314_(ring, 96.0D))
                SparkingNetwork.sendLobbies(near, lobbies, arena);
    }

    /**
     * Opens a one-against-one DUEL lobby with the player as host. A player who is fighting or who
     * already sits in any lobby is turned away before anything is added.
     */
    private void create(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, String arena, BlockPos ring) {
        if (!ArenaEvent.free(player)) {
            refuse(player, "You are already in a fight.");
            return;
        }
        if (lobbies.of(player.m_20148_()) != null) {
            player.m_5661_(ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }
        // The ring position is stored in packed long form, and the current game time is stored
        // with the lobby.
        lobbies.add(ArenaLobby.of(arena, ring.m_121878_(), ArenaLobby.Kind.DUEL, player.m_20148_(),
                player.m_36316_().getName(), power, 2, level.m_46467_()));
        player.m_5661_(Component.m_237115_("message.dmzsparking.arena.lobby_open")
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * Opens a TOURNAMENT or TEAM field. The checks run in this order: permission, not fighting,
     * not already in a lobby, then a valid size. A failure at any step adds no lobby.
     */
    private void open(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, String arena, BlockPos ring,
                      ArenaLobby.Kind kind) {
        if (!mayOpenAField(player)) {
            refuse(player, "Only an operator can open a tournament on this server.");
            return;
        }
        if (!ArenaEvent.free(player)) {
            refuse(player, "You are already in a fight.");
            return;
        }
        if (lobbies.of(player.m_20148_()) != null) {
            player.m_5661_(ArenaEvent.alreadyWaiting(player, lobbies), false);
            return;
        }
        // For this action the lobby-id string holds the requested field size; see `seatsFrom`.
        int seats = seatsFrom(lobbyId);
        if (seats <= 0) {
            refuse(player, "A field is 4, 8, 16 or 32 fighters.");
            return;
        }
        ArenaLobby made = ArenaLobby.of(arena, ring.m_121878_(), kind, player.m_20148_(),
                player.m_36316_().getName(), power, 1, level.m_46467_());
        made.fieldSize(seats);
        // For a team fight the whole party must qualify before the lobby is registered. If
        // `partyAt` refuses, the function returns before `lobbies.add`, so nothing is left
        // half-made.
        if (kind == ArenaLobby.Kind.TEAM) {
            List<ServerPlayer> party = partyAt(player, lobbies, seats);
            if (party == null) return;
            // The opener's party id (or their own id if they have no party) claims a side, and the
            // leader and each seated mate are put on it.
            int side = made.sideFor(partyOf(player));
            made.teamOf(player.m_20148_(), side);
            for (ServerPlayer mate : party) {
                // Skips the opener, who is already in the lobby, and any mate the lobby will not
                // take. A skipped mate gets no message.
                if (mate.m_20148_().equals(player.m_20148_()) || !made.join(mate.m_20148_())) continue;
                made.teamOf(mate.m_20148_(), side);
                mate.m_5661_(Component.m_237113_(player.m_36316_().getName()
                        + " entered your party in a team fight. Press READY when you are.")
                        .m_130940_(ChatFormatting.GOLD), false);
            }
        }
        lobbies.add(made);
        player.m_5661_(Component.m_237113_(kind == ArenaLobby.Kind.TEAM
                    ? "A team fight is open. Your party is side A - the next party to join takes side B. "
                            + "You close the field when you are ready."
                    : "A " + seats + "-fighter tournament is open. Others can join from the menu; you close the field when you are ready.")
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * With no server this returns false. When the server's `m_6982_()` check is false anyone may
     * open a field; otherwise the player needs `m_20310_(2)`, which the refusal message calls
     * being an operator.
     */
    private static boolean mayOpenAField(ServerPlayer player) {
        return player.m_20194_() != null
                && (!player.m_20194_().m_6982_() || player.m_20310_(2));
    }

    /**
     * Returns the field size, or 0 for an invalid one. For example "16" gives 16 and "12" gives 0.
     * An empty or null text throws in `parseInt` and falls back to 8, while text such as "abc"
     * gives 0.
     */
    private static int seatsFrom(String said) {
        try {
            int many = Integer.parseInt(said);
            return many == 4 || many == 8 || many == 16 || many == 32 ? many : 0;
        } catch (NumberFormatException notANumber) {
            return said == null || said.isEmpty() ? 8 : 0;
        }
    }

    /**
     * Returns the leader's party when every member can join, or null after sending the leader the
     * reason. The checks run in order: in a party, is its leader, everyone present, nobody busy,
     * and the party fits in `freeSeats`.
     */
    private static List<ServerPlayer> partyAt(ServerPlayer leader, ArenaLobbies lobbies, int freeSeats) {
        if (!PartyManager.isInParty(leader)) {
            refuse(leader, "A team fight needs a party. For one against one, use 1 VS 1.");
            return null;
        }
        if (!PartyManager.isPartyLeader(leader)) {
            refuse(leader, "Only your party leader can take the party into a team fight.");
            return null;
        }
        List<ServerPlayer> members = new ArrayList<>(PartyManager.getAllPartyMembers(leader));
        // The leader is put first if the party list leaves them out, so they count toward the
        // seats and are checked like the others.
        if (!members.contains(leader)) members.add(0, leader);
        List<String> away = new ArrayList<>();
        List<String> busy = new ArrayList<>();
        for (ServerPlayer one : members) {
            // A member counts as away if they are in another level, more than 32 blocks from the
            // leader, a spectator, or fails `m_6084_()`. An away member is not also tested for
            // being busy.
            if (one.m_9236_() != leader.m_9236_() || one.m_20280_(leader) > TOGETHER * TOGETHER
                    || one.m_5833_() || !one.m_6084_()) {
                away.add(one.m_36316_().getName());
            } else if (!ArenaEvent.free(one)
                    || (lobbies.of(one.m_20148_()) != null && !one.m_20148_().equals(leader.m_20148_()))) {
                // The leader's own lobby does not make them busy. This matters when `partyAt` is
                // called for a leader who is seated in the lobby being joined.
                busy.add(one.m_36316_().getName());
            }
        }
        // Every away or busy name is gathered before refusing, so one message lists them all.
        if (!away.isEmpty()) {
            refuse(leader, "Your party has to be here: " + String.join(", ", away)
                    + " must be alive and within " + (int) TOGETHER + " blocks.");
            return null;
        }
        if (!busy.isEmpty()) {
            refuse(leader, String.join(", ", busy) + " is already in a fight or waiting for one.");
            return null;
        }
        // For example, a party of 3 joining a team field of 4 that already has 2 slots filled gets
        // 2 free seats, so it is refused with "there are 2 seats left".
        if (members.size() > freeSeats) {
            refuse(leader, "Your party of " + members.size() + " does not fit - there "
                    + (freeSeats == 1 ? "is 1 seat" : "are " + freeSeats + " seats") + " left.");
            return null;
        }
        return members;
    }

    /**
     * Players without a party use their own UUID, so each of them still gets a distinct key for a
     * side.
     */
    private static UUID partyOf(ServerPlayer player) {
        UUID party = PartyManager.getPartyId(player);
        return party != null ? party : player.m_20148_();
    }

    /**
     * Moves the player one place earlier or later in the fight order. Only players in a lobby at
     * this ring, before it is LOCKED, can move.
     */
    private void shift(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring,
                       boolean earlier) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
            return;
        }
        if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed - the order is set.");
            return;
        }
        if (!lobby.shift(player.m_20148_(), earlier)) {
            refuse(player, earlier ? "You already fight first." : "You already fight last.");
            return;
        }
        // Changing the order clears everyone's readiness, so a lobby cannot lock on agreement to
        // the old order.
        lobby.clearReady();
        lobbies.touched();
        ArenaEvent.tell(lobby, level, player.m_36316_().getName() + " moved " + (earlier
                ? "earlier" : "later") + " in the order. Everybody has to say READY again.");
    }

    /**
     * Lets the host toggle whether empty places are filled from the roster or left as byes, until
     * the field is locked.
     */
    private void fill(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
            return;
        }
        if (!player.m_20148_().equals(lobby.host())) {
            refuse(player, "Only the host decides that.");
            return;
        }
        if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed - the draw is made.");
            return;
        }
        lobby.fillWithRoster(!lobby.fillWithRoster());
        lobbies.touched();
        ArenaEvent.tell(lobby, level, lobby.fillWithRoster()
                ? "Empty places will be filled from the roster."
                : "Empty places will be left empty - byes.");
    }

    /**
     * Only the host can close the field. The lobby's own `lock()` decides whether closing is
     * allowed, and the refusal text depends on the lobby kind.
     */
    private void lock(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "You are not in a lobby at this ring.");
            return;
        }
        if (!player.m_20148_().equals(lobby.host())) {
            refuse(player, "Only the host closes the field.");
            return;
        }
        if (!lobby.lock()) {
            refuse(player, lobby.kind() == ArenaLobby.Kind.TOURNAMENT
                    ? "Nobody has signed up yet."
                    : "Not yet - everybody in the lobby has to press READY first.");
            return;
        }
        lobbies.touched();
        ArenaEvent.tell(lobby, level, "The field is closed. " + ArenaEvent.waitingFor(level, ring, lobby));
        DMZSparking.LOGGER.info("[Arena] the host closed the field of lobby {} - {} players, {} seats.",
                lobby.id(), lobby.players().size(), lobby.fieldSize());
        // Once the field is closed, `ArenaEvent.ringFree` is called for this ring.
        ArenaEvent.ringFree(level, ring);
    }

    /**
     * Seats the player, and for a TEAM lobby their whole party, in the lobby named by the packet's
     * lobby id.
     */
    private void join(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        UUID id;
        try {
            id = UUID.fromString(lobbyId);
        } catch (IllegalArgumentException notAnId) {
            // A lobby id that is not a valid UUID is ignored without a message.
            return;
        }
        ArenaLobby lobby = lobbies.byId(id);
        if (lobby == null || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, Component.m_237115_("message.dmzsparking.arena.lobby_gone").getString());
            return;
        }
        // The fight and lobby check comes before the creative check, so a creative player who is
        // already busy is told they are busy.
        if (!ArenaEvent.free(player) || lobbies.of(player.m_20148_()) != null) {
            refuse(player, "You are already in a fight.");
            return;
        }
        if (creative(player)) return;
        int side = 0;
        List<ServerPlayer> party = List.of();
        if (lobby.kind() == ArenaLobby.Kind.TEAM) {
            // The seats left are the field size minus the filled slots, floored at 0. A full field
            // therefore gives 0 and refuses any party.
            party = partyAt(player, lobbies, Math.max(0, lobby.fieldSize() - lobby.slots().size()));
            if (party == null) return;
            // A negative side means two other parties already hold both sides of this team fight.
            side = lobby.sideFor(partyOf(player));
            if (side < 0) {
                refuse(player, "Both sides are taken by other parties.");
                return;
            }
        }
        if (!lobby.join(player.m_20148_())) {
            refuse(player, Component.m_237115_("message.dmzsparking.arena.lobby_gone").getString());
            return;
        }
        // For lobbies that are not TEAM, the side stays 0.
        lobby.teamOf(player.m_20148_(), side);
        // In a team fight, mates are seated after the leader. A mate the lobby will not take is
        // skipped without a message.
        for (ServerPlayer mate : party) {
            if (mate.m_20148_().equals(player.m_20148_()) || !lobby.join(mate.m_20148_())) continue;
            lobby.teamOf(mate.m_20148_(), side);
            mate.m_5661_(Component.m_237113_(player.m_36316_().getName()
                    + " took your party into a team fight. Press READY when you are.")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        // Joining updates the lobby's stored game time; the host's actions `shift`, `fill` and
        // `lock` do not update it.
        lobby.touch(level.m_46467_());
        lobbies.touched();
        ArenaEvent.tell(lobby, level, player.m_36316_().getName() + " joined. Look them over, then press READY.");
    }

    /**
     * Sets or clears the player's READY. The lobby's stage, read back afterwards, decides whether
     * everyone is told the field is ready.
     */
    private void say(ServerPlayer player, ServerLevel level, ArenaLobbies lobbies, BlockPos ring, boolean go) {
        ArenaLobby lobby = lobbies.of(player.m_20148_());
        if (lobby == null) {
            refuse(player, "You are not in a lobby. Open one, or take one from the list.");
            return;
        }
        if (!lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) {
            refuse(player, "Your lobby is at another ring. Go back to it to fight.");
            return;
        }
        if (lobby.stage() == ArenaLobby.Stage.LOCKED) {
            refuse(player, "The field is closed. Leave the lobby if you are out.");
            return;
        }
        boolean was = lobby.ready(player.m_20148_());
        // Pressing the state the player is already in does nothing, so there is no log line and no
        // repeated message.
        if (was == go) return;
        lobby.ready(player.m_20148_(), go);
        lobby.touch(level.m_46467_());
        lobbies.touched();
        DMZSparking.LOGGER.info("[Arena] the lobby {} is now {} - {} of {} said go.",
                lobby.id(), lobby.stage(),
                lobby.players().stream().filter(lobby::ready).count(), lobby.players().size());
        // When this press completes the lobby, everyone in it is told what they are waiting for
        // and the ring is checked. A press that does not complete the lobby only sends a quieter
        // progress note to the lobby.
        if (lobby.stage() == ArenaLobby.Stage.READY) {
            ArenaEvent.tell(lobby, level, ArenaEvent.waitingFor(level, ring, lobby));
            ArenaEvent.ringFree(level, ring);
        } else if (go) {
            ArenaEvent.quietly(lobby, level, player.m_36316_().getName()
                    + " is ready - waiting for " + lobby.waitingOn() + " more");
        }
    }

    /**
     * Removes the host's single other player from a lobby. This does nothing, with no message, if
     * the presser is not a host at this ring; it is refused only when the fight is RUNNING.
     */
    private void kick(ServerPlayer host, ServerLevel level, ArenaLobbies lobbies, BlockPos ring) {
        ArenaLobby lobby = lobbies.of(host.m_20148_());
        if (lobby == null || !host.m_20148_().equals(lobby.host())
                || !lobby.arenaKey().equals(ArenaEvent.keyOf(level, ring))) return;
        if (lobby.stage() == ArenaLobby.Stage.RUNNING) {
            refuse(host, "Too late - the fight has started.");
            return;
        }
        // When nobody else is seated, there is nothing to remove.
        UUID guest = lobby.other(host.m_20148_());
        if (guest == null) return;
        lobby.part(guest);
        lobby.touch(level.m_46467_());
        lobbies.touched();
        // The removed player is looked up online by UUID. If they are offline they are still
        // removed but get no message or list.
        ServerPlayer sent = level.m_7654_().m_6846_().m_11259_(guest);
        if (sent != null) {
            sent.m_5661_(Component.m_237113_(host.m_36316_().getName()
                    + " turned the fight down.").m_130940_(ChatFormatting.GRAY), false);
            SparkingNetwork.sendLobbies(sent, lobbies, ArenaEvent.keyOf(level, ring));
        }
        host.m_5661_(Component.m_237113_("Waiting for somebody else.")
                .m_130940_(ChatFormatting.GOLD), false);
    }

    /**
     * Returns true, after telling the player why, when they are in creative or spectator mode;
     * callers then stop.
     */
    private static boolean creative(ServerPlayer player) {
        if (!player.m_7500_() && !player.m_5833_()) return false;
        refuse(player, "Not in " + (player.m_7500_() ? "creative" : "spectator")
                + " mode - nothing can hurt you. Switch to survival or adventure first.");
        return true;
    }

    private static void refuse(ServerPlayer player, String why) {
        player.m_5661_(Component.m_237113_(why).m_130940_(ChatFormatting.RED), false);
    }
}
