package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.space.free.SpaceBreath;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import com.nornelio.dmzsparking.sparring.SparringService;
import com.nornelio.dmzsparking.tournament.TournamentParticipant;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentSavedData;
import com.nornelio.dmzsparking.tournament.TournamentService;
import com.nornelio.dmzsparking.tournament.TournamentState;
import com.nornelio.dmzsparking.tournament.WayBack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The waiting room's watchman: it notices when a ring is free and lets the
 * next ready lobby in.
 *
 * If the top lobby cannot begin, it is dropped and the queue moves on rather
 * than the ring locking.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaEvent
{
    private ArenaEvent() { }

    /** How often, in ticks, the lobbies are swept. */
    private static final int BEAT = 100;

    /**
     * Key of the persistent-data compound that holds a watcher's mode, invulnerable, weightless,
     * ableToFly and flying values; unstick restores them and removes it.
     */
    public static final String WATCHING = "dmzsparking_watching";

    public static String keyOf(ServerLevel level, BlockPos ring)
    {
        return TournamentState.key(level.m_46472_(), ring);
    }

    public static boolean busy(ServerLevel level, BlockPos ring)
    {
        TournamentSavedData NAMEBOARD =
                TournamentSavedData.of(level);
        // A ring is busy while any table sits at this ring in this dimension, or while a spar
        // holds the arena.
        if (NAMEBOARD != null && NAMEBOARD.at(level.m_46472_(), ring) != null) return true;
        return SparringService.inArena(level, ring);
    }

    /**
     * Walk the queue until one lobby opens the ring, leaves it empty, or every
     * broken lobby has been closed, so one failed setup never locks the ring.
     */
    private static final int TRIES = 8;

    /** Set while a lobby is staged: a field that cannot begin is abandoned, which frees the ring
     *  again from inside start(); that inner call must not stage the same lobby once more. */
    private static boolean staging;

    public static void ringFree(ServerLevel level, BlockPos ring)
    {
        MinecraftServer server = level.m_7654_();
        if (server == null || !server.m_130010_() || server.m_129918_() || staging) return;
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies == null) return;
        // The swept lobbies are not reported here; heartbeat sweeps first and tells their players.
        lobbies.sweep(level.m_46467_());

        String key = keyOf(level, ring);
        // At most TRIES lobbies are staged or dropped per call; any broken lobbies left over wait
        // for the next heartbeat.
        for (int i = 0; i < TRIES; i++)
        {
            // Re-checked on every pass, so a ring taken between attempts stops the loop instead of
            // staging a second fight.
            if (busy(level, ring))
            {
                DMZSparking.LOGGER.info("[Arena] {} is busy; the queue waits.", ring);
                return;
            }
            ArenaLobby next = lobbies.nextReady(key);
            if (next == null)
            {
                DMZSparking.LOGGER.info("[Arena] {} is free and nothing at {} is ready.",
                        ring, key);
                return;
            }

            DMZSparking.LOGGER.info("[Arena] staging the lobby {} ({}) at {}.",
                    next.id(), next.kind(), ring);
            boolean started;
            staging = true;
            try { started = start(next, level, ring); } finally { staging = false; }
            if (started)
            {
                // Refresh every player's lobby list around dropping the lobby that now owns the ring.
                for (UUID id : next.players())
                {
                    ServerPlayer p = playerOf(level, id);
                    if (p != null) SparkingNetwork.sendLobbies(p, lobbies, key);
                }
                // The lobby is dropped only after start succeeded, so a failed start falls through
                // to the drop below and the loop moves on to the next ready lobby.
                lobbies.drop(next.id());
                for (UUID id : next.players())
                {
                    ServerPlayer p = playerOf(level, id);
                    if (p != null) SparkingNetwork.sendLobbies(p, lobbies, key);
                }
                return;
            }

            DMZSparking.LOGGER.warn("[Arena] the lobby {} ({}, {} players) could not be staged at {}; dropping it so the queue moves on.",
                    next.id(), next.kind(), next.players().size(), ring);
            for (UUID id : next.players())
            {
                ServerPlayer p = playerOf(level, id);
                // TEAM and TOURNAMENT lobbies get the "not finished" line; every player then also
                // gets the gold line from tell.
                if (p != null) p.m_5661_(
                        Component.m_237113_(next.kind() != ArenaLobby.Kind.TEAM
                                        && next.kind() != ArenaLobby.Kind.TOURNAMENT
                                ? "The fight could not be set up. The lobby was closed."
                                : "That mode is not finished yet - the lobby was closed.")
                                .m_130940_(ChatFormatting.RED), false);
            }
            tell(next, level, "That fight could not be started.");
            lobbies.drop(next.id());
        }
    }

    /** Every BEAT ticks. Drops lobbies nobody came to and starts the ones that are ready. */
    @SubscribeEvent
    public static void heartbeat(TickEvent.ServerTickEvent e)
    {
        // ServerTickEvent fires at both the start and the end of a tick; acting on END only keeps
        // the sweep to once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_130010_() || server.m_129918_()) return;
        // At the usual 20 ticks a second, a BEAT of 100 sweeps every 5 seconds.
        if (server.m_129921_() % BEAT != 0) return;

        // First put back anyone a finished fight left behind.
        unstick(server);

        ArenaLobbies lobbies = ArenaLobbies.of(server.m_129783_());
        if (lobbies == null) return;

        for (ArenaLobby dead : lobbies.sweep(server.m_129783_().m_46467_()))
        {
            // Say so to whoever was in it.
            for (UUID id : dead.players())
            {
                // A lobby whose level cannot be found tells none of its players.
                ServerLevel their = levelOf(server, dead.arenaKey());
                ServerPlayer p = their == null ? null : playerOf(their, id);
                if (p != null)
                {
                    p.m_5661_(
                            Component.m_237113_("Your lobby was cleared - nobody came.")
                                    .m_130940_(ChatFormatting.GRAY), false);
                    SparkingNetwork.sendLobbies(p, lobbies, dead.arenaKey());
                }
            }
        }

        for (ArenaLobby ready : lobbies.ready())
        {
            ServerLevel level = levelOf(server, ready.arenaKey());
            if (level == null) continue;
            BlockPos ring = BlockPos.m_122022_(ready.ringPos());

            // A lobby whose fight already holds the ring is dropped, not started twice.
            if (alreadyFighting(level, ring, ready))
            {
                DMZSparking.LOGGER.info("[Arena] the lobby {} is already in the ring at {}; dropping the record so the fight is not held twice.",
                        ready.id(), ring);
                lobbies.drop(ready.id());
                continue;
            }

            // ringFree chooses by nextReady for the whole ring key, so the lobby staged here may
            // be an earlier one in the queue rather than this one.
            if (busy(level, ring)) continue;
            ringFree(level, ring);
        }
    }

    /**
     * Is the ring already holding this lobby's fight? Either the lobby's id is
     * stamped on the live table, or every one of its players is entered there.
     */
    private static boolean alreadyFighting(ServerLevel level, BlockPos ring, ArenaLobby ready)
    {
        TournamentSavedData NAMEBOARD =
                TournamentSavedData.of(level);
        TournamentState now = NAMEBOARD == null
                ? null : NAMEBOARD.at(level.m_46472_(), ring);
        if (now == null) return false;
        // A table abandoned during setup is no proof that this lobby fought.
        if (now.abandonedDuringSetup()) return false;
        if (ready.id().equals(now.sourceLobby())) return true;
        // Without this guard an empty player list would pass the loop below and count as already
        // fighting.
        if (ready.players().isEmpty()) return false;
        for (UUID id : ready.players())
        {
            boolean on = false;
            // Eliminated entrants still count here, unlike in inAny and free, so a lobby whose
            // players were all knocked out still matches its own table.
            for (TournamentParticipant t : now.participants())
                if (t.isPlayer() && id.equals(t.playerId())) { on = true; break; }
            if (!on) return false;
        }
        return true;
    }

    /**
     * Puts back players that a fight which is over left behind: a watcher gets
     * back what his mark saved, and anyone else left weightless or invulnerable
     * is put back to normal. Players still on a live table are left alone.
     */
    private static void unstick(MinecraftServer server)
    {
        TournamentSavedData NAMEBOARD =
                TournamentSavedData.of(server.m_129783_());
        for (ServerPlayer p : server.m_6846_().m_11314_())
        {
            if (NAMEBOARD != null && inAny(NAMEBOARD, p)) continue;
            // A player whom WayBack.restore handles is not touched further this beat.
            if (WayBack.restore(p)) continue;

            if (p.getPersistentData().m_128441_(WATCHING))
            {
                // A watcher gets back the mode, flags and flight his mark saved.
                CompoundTag mark = p.getPersistentData().m_128469_(WATCHING);
                // The mark is removed before it is applied, so it is restored once only.
                p.getPersistentData().m_128473_(WATCHING);
                // A saved mode that does not parse falls back to SURVIVAL.
                p.m_143403_(GameType.m_46402_(mark.m_128461_("mode"), GameType.SURVIVAL));
                p.m_20331_(mark.m_128471_("invulnerable"));
                p.m_20242_(mark.m_128471_("weightless"));
                p.m_150110_().f_35936_ = mark.m_128471_("ableToFly");
                p.m_150110_().f_35935_ = mark.m_128471_("flying");
                p.m_6885_();
                DMZSparking.LOGGER.info("[Arena] {} was still watching a fight that is over; put back on the ground.",
                        p.m_36316_().getName());
                continue;
            }

            // A body the space code holds weightless is its own, not left by a fight.
            if (SpaceBreath.weightlessByUs(p)) continue;
            boolean weightless = p.m_20068_();
            boolean invulnerable = p.m_20147_();
            // Only players left weightless or invulnerable are changed.
            if (!weightless && !invulnerable) continue;
            p.m_20242_(false);
            p.m_20331_(false);
            // Flight is cleared only in SURVIVAL and ADVENTURE, so players in other game modes
            // keep their flight.
            if (p.f_8941_.m_9290_() == GameType.SURVIVAL
                    || p.f_8941_.m_9290_() == GameType.ADVENTURE)
            {
                p.m_150110_().f_35936_ = false;
                p.m_150110_().f_35935_ = false;
                p.m_6885_();
            }
            DMZSparking.LOGGER.info("[Arena] {} was left {} by a fight that is over; put back to normal.",
                    p.m_36316_().getName(),
                    weightless && invulnerable ? "weightless and invulnerable"
                    : invulnerable ? "invulnerable" : "weightless");
        }
    }

    /** Is he on a live table somewhere? A fight that was FINISHED does not count. */
    private static boolean inAny(TournamentSavedData NAMEBOARD, ServerPlayer player)
    {
        for (TournamentState t : NAMEBOARD.all())
        {
            // Finished tables, tables whose level is not loaded, and eliminated entrants do not
            // hold a player.
            if (t.phase() == TournamentState.Phase.DONE) continue;
            if (player.m_20194_().m_129880_(t.arenaLevel()) == null) continue;
            for (TournamentParticipant e : t.participants())
                if (e.isPlayer() && player.m_20148_().equals(e.playerId())
                        && e.status() != TournamentParticipant.Status.ELIMINATED) return true;
        }
        return false;
    }

    private static ServerLevel levelOf(MinecraftServer server, String arenaKey)
    {
        int at = arenaKey.lastIndexOf('@');
        // No '@', or nothing before it, gives no level; for "a:b@x" the level is looked up by the
        // id "a:b".
        if (at <= 0) return null;
        ResourceLocation id = ResourceLocation.m_135820_(arenaKey.substring(0, at));
        // An id that does not parse gives no level, and the lobby is skipped.
        if (id == null) return null;
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Turn a filled lobby into the real fight: a DUEL is a 1 vs 1 on the table,
     * a SPAR goes to the sparring service, TEAM and TOURNAMENT cast a field.
     */
    private static boolean start(ArenaLobby lobby, ServerLevel level, BlockPos ring)
    {
        return switch (lobby.kind())
        {
            case DUEL -> duel(lobby, level, ring);
            case SPAR -> spar(lobby, level);
            case TEAM, TOURNAMENT -> field(lobby, level, ring);
        };
    }

    private static boolean duel(ArenaLobby lobby, ServerLevel level, BlockPos ring)
    {
        // Only the first two players are seated; any further players are ignored.
        if (lobby.players().size() < 2) return false;
        ServerPlayer one = playerOf(level, lobby.players().get(0));
        ServerPlayer two = playerOf(level, lobby.players().get(1));
        if (one == null || two == null) return false;

        TournamentState table = TournamentService.open(level, ring, TournamentState.Kind.TENKAICHI);
        // The lobby id stamped here is what alreadyFighting matches on a later beat.
        if (table != null) table.sourceLobby(lobby.id());
        if (table == null) return false;
        TournamentService.power(table, TournamentPower.named(lobby.power()));
        TournamentService.teamName(table, 0, one.m_36316_().getName());
        TournamentService.teamName(table, 1, two.m_36316_().getName());

        TournamentService.enter(table, one, 0);
        TournamentService.enter(table, two, 1);
        // A table that fails to begin is abandoned before returning false, so the caller drops the
        // lobby.
        if (!TournamentService.begin(table, level))
        {
            TournamentService.abandon(table, level);
            return false;
        }

        for (ServerPlayer p : new ServerPlayer[]{one, two})
        {
            // expectBoard is sent before the board itself, for each of the two players.
            SparkingNetwork.expectBoard(p);
            SparkingNetwork.sendTournamentBoard(p, table);
        }
        return true;
    }

    /**
     * A team fight or an open field: the lobby's slots are cast onto a table,
     * topped up from the roster if the lobby asks for it.
     */
    private static boolean field(ArenaLobby lobby, ServerLevel level, BlockPos ring)
    {
        if (lobby.players().isEmpty()) return false;
        boolean teams = lobby.kind() == ArenaLobby.Kind.TEAM;

        // With fillWithRoster and both sides manned, neither branch runs and staging goes ahead.
        if (teams && lobby.fillWithRoster() && !bothSidesManned(lobby))
            DMZSparking.LOGGER.info("[Arena] the team lobby {} has one party; the roster takes the other side.",
                    lobby.id());
        else if (teams && !bothSidesManned(lobby))
        {
            // Without the roster to fill it, a one-sided team lobby has no opposition.
            DMZSparking.LOGGER.warn("[Arena] the team lobby {} has nobody on the second side; not staging it.", lobby.id());
            return false;
        }

        // An unknown kind falls back to TENKAICHI rather than failing.
        TournamentState.Kind ringKind;
        try { ringKind = TournamentState.Kind.valueOf(lobby.tournamentKind()); }
        catch (IllegalArgumentException newerWord) { ringKind = TournamentState.Kind.TENKAICHI; }

        TournamentState table = TournamentService.open(level, ring, ringKind);
        if (table != null) table.sourceLobby(lobby.id());
        if (table == null) return false;

        TournamentService.power(table, TournamentPower.named(lobby.power()));
        List<String> names = lobby.teamNames();
        for (int i = 0; i < names.size(); i++) TournamentService.teamName(table, i, names.get(i));

        // Never cast more than the lobby's field size, and allow at least two.
        int seats = Math.max(2, lobby.fieldSize());

        // Cast the slots in team order, then slot order.
        int count = 0;
        // Only players with power above 0 are weighed; with 1000 and 3000 the fillers aim near
        // 2000, and with nobody weighed they aim at 0.
        long his = 0L;
        int weighed = 0;
        List<LobbySlot> cast = new ArrayList<>(lobby.slots());
        cast.sort(Comparator.<LobbySlot>comparingInt(LobbySlot::team)
                .thenComparingInt(LobbySlot::order));

        for (LobbySlot e : cast)
        {
            if (count >= seats)
            {
                DMZSparking.LOGGER.warn("[Arena] the lobby {} names more entrants than its {} seats; the rest are left out.",
                        lobby.id(), seats);
                break;
            }

            if (!e.isPlayer())
            {
                // In a team fight the slot's own team is used; in an open field each entrant gets
                // its own index, taken from count.
                TournamentService.enter(table, e.fighterId(), teams ? e.team() : count);
                count++;
                continue;
            }

            ServerPlayer p = playerOf(level, e.playerId());
            // A logged-off player is skipped without taking a seat, so count stays put and later
            // entrants or roster fillers can use that seat.
            if (p == null) continue;           // logged off - the seat goes empty
            TournamentParticipant seat = TournamentService.enter(table, p,
                    teams ? e.team() : count);
            // A host who only watches is marked so on the table.
            if (lobby.hostWatches() && e.playerId().equals(lobby.host()))
                TournamentService.watching(table, seat);
            long mine = BattlePowerApply.trueValue(p);
            if (mine > 0) { his += mine; weighed++; }
            count++;
        }

        if (count == 0) { TournamentService.abandon(table, level); return false; }

        // Roster fillers top the field up to its seats, near the players' average power.
        if (lobby.fillWithRoster())
        {
            long fairTo = weighed > 0 ? his / weighed : 0L;
            // On teams the fillers take the side the players left empty.
            int side = teams ? sideFillers(lobby) : -1;
            // Asks for seats - count fillers, never negative because the cast loop stops at seats;
            // with 8 seats and 3 cast, up to 5 are added.
            for (String npc : SparringRoster.near(fairTo, seats - count))
            {
                TournamentService.enter(table, npc, teams ? side : count);
                count++;
            }
        }

        if (count < 2) { TournamentService.abandon(table, level); return false; }
        if (!TournamentService.begin(table, level))
        {
            TournamentService.abandon(table, level);
            return false;
        }

        for (UUID id : lobby.players())
        {
            ServerPlayer p = playerOf(level, id);
            if (p != null)
            {
                SparkingNetwork.expectBoard(p);
                SparkingNetwork.sendTournamentBoard(p, table);
            }
        }
        DMZSparking.LOGGER.info("[Arena] a {} of {} began at {} - {} players, {} from the roster.",
                lobby.kind(), count, ring, lobby.players().size(), count - lobby.players().size());
        return true;
    }

    /** Which side the fillers take - 0 if any player is on side 1, else 1. */
    private static int sideFillers(ArenaLobby lobby)
    {
        // Any player on side 1 sends the fillers to side 0; a lobby with players only on side 0
        // gets fillers on side 1.
        for (UUID id : lobby.players()) if (lobby.teamOf(id) == 1) return 0;
        return 1;
    }

    /**
     * Take him out of every lobby he is in, and say so. On a team lobby that is
     * not locked, his whole side is out of the fight with him.
     */
    public static void partAndTell(ServerLevel level, ArenaLobbies lobbies, ServerPlayer who, String what)
    {
        ArenaLobby was = lobbies.of(who.m_20148_());
        List<UUID> alsoDropped = new ArrayList<>();
        // Teammates are collected before partAll runs, while the lobby's slots still list them.
        boolean wholeSide = was != null && was.kind() == ArenaLobby.Kind.TEAM
                && was.stage() != ArenaLobby.Stage.LOCKED;
        if (wholeSide)
        {
            int side = was.teamOf(who.m_20148_());
            for (LobbySlot s : was.slots())
                if (s.isPlayer() && s.team() == side && !s.playerId().equals(who.m_20148_()))
                    alsoDropped.add(s.playerId());
        }
        // Teammates are only told here; partAll is called for this player alone.
        List<ArenaLobby> gone = lobbies.partAll(who.m_20148_());
        for (UUID mate : alsoDropped)
        {
            ServerPlayer p = playerOf(level, mate);
            if (p != null) p.m_5661_(
                    Component.m_237113_(who.m_36316_().getName() + " " + what
                            + " - your side is out of the fight.").m_130940_(ChatFormatting.RED), false);
        }
        for (ArenaLobby dropped : gone)
            tell(dropped, level, who.m_36316_().getName() + " " + what
                    + (dropped.stage() == ArenaLobby.Stage.LOCKED
                            ? " - the closed field is off. Open another." : "."));
    }

    private static boolean bothSidesManned(ArenaLobby lobby)
    {
        boolean a = false, b = false;
        for (UUID id : lobby.players())
            if (lobby.teamOf(id) == 0) a = true; else b = true;
        return a && b;
    }

    /** A spar: the first player against the lobby's first fighter. */
    private static boolean spar(ArenaLobby lobby, ServerLevel level)
    {
        if (lobby.players().isEmpty() || lobby.fighters().isEmpty()) return false;
        ServerPlayer p = playerOf(level, lobby.players().get(0));
        if (p == null) return false;

        // Only the first player and the first fighter are used; a non-null refusal is shown to the
        // player and the lobby is dropped.
        Component refused = SparringService.start(p, "tournament_announcer",
                lobby.fighters().get(0), TournamentPower.named(lobby.power()));
        if (refused != null)
        {
            p.m_213846_(refused);
            return false;
        }
        return true;
    }

    private static ServerPlayer playerOf(ServerLevel level, UUID id)
    {
        // Players are looked up on the server's player list by UUID, so a player in another
        // dimension is still found.
        return level.m_7654_() == null ? null
                : level.m_7654_().m_6846_().m_11259_(id);
    }

    /** Free for a lobby: not sparring and not entered on any live table. */
    public static boolean free(ServerPlayer player)
    {
        // Eliminated entrants and finished tables do not make a player busy; unlike inAny, tables
        // in unloaded levels still count.
        if (SparringService.isSparring(player.m_20148_())) return false;
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        TournamentSavedData NAMEBOARD =
                TournamentSavedData.of(server.m_129783_());
        if (NAMEBOARD == null) return true;
        for (TournamentState t : NAMEBOARD.all())
        {
            if (t.phase() == TournamentState.Phase.DONE) continue;
            for (TournamentParticipant e : t.participants())
                if (e.isPlayer() && player.m_20148_().equals(e.playerId())
                        && e.status() != TournamentParticipant.Status.ELIMINATED) return false;
        }
        return true;
    }

    /** The status line for a ready lobby waiting on this ring. */
    public static String waitingFor(ServerLevel level, BlockPos ring, ArenaLobby lobby)
    {
        if (!busy(level, ring)) return "Both ready. Into the ring.";

        // How many ready lobbies are queued ahead of this one.
        int place = 0;
        ArenaLobbies lobbies = ArenaLobbies.of(level);
        if (lobbies != null)
            for (ArenaLobby l : lobbies.at(keyOf(level, ring)))
            {
                // Lobbies are compared by identity; only READY lobbies queued before this one
                // count, so two of them give "2 ahead of you."
                if (l == lobby) break;
                if (l.stage() == ArenaLobby.Stage.READY) place++;
            }

        // The ring holds either a tournament or a spar.
        TournamentSavedData NAMEBOARD =
                TournamentSavedData.of(level);
        TournamentState running = NAMEBOARD == null
                ? null : NAMEBOARD.at(level.m_46472_(), ring);
        // With no table on a busy ring, the fight holding it is a spar.
        String who = running != null ? "A tournament is on" : "A fight is on";
        return "Both ready. " + who + " - "
                + (place == 0 ? "you are next." : place + " ahead of you.");
    }

    /** Refuse a second lobby, naming the one already held. */
    public static Component alreadyWaiting(ServerPlayer player, ArenaLobbies lobbies)
    {
        ArenaLobby held = lobbies == null ? null : lobbies.of(player.m_20148_());
        // Log what was found, so the refusal is never anonymous.
        if (held == null)
            DMZSparking.LOGGER.warn("[Arena] {} was refused as already waiting, but no lobby of his exists - that refusal is itself the bug.",
                    player.m_36316_().getName());
        else
            DMZSparking.LOGGER.info("[Arena] {} refused as already waiting: lobby {} kind {} stage {} at {} host {} players {} watch {}",
                    player.m_36316_().getName(), held.id(), held.kind(), held.stage(),
                    held.arenaKey(), held.host(), held.players().size(), held.hostWatches());
        return Component.m_237113_(held == null
                ? "You are already waiting for the ring."
                : "You are already waiting for the ring - " + describe(held)
                        + ". Leave it first, from the menu.")
                .m_130940_(ChatFormatting.RED);
    }

    private static String describe(ArenaLobby lobby)
    {
        return switch (lobby.kind())
        {
            case DUEL -> "a 1 vs 1";
            case SPAR -> "a spar";
            case TEAM -> "a team fight";
            case TOURNAMENT ->
                    lobby.hostWatches() ? "an exhibition" : "a tournament";
        };
    }

    /** Tell the lobby's players, on the action bar. */
    public static void quietly(ArenaLobby lobby, ServerLevel level, String line)
    {
        for (UUID id : lobby.players())
        {
            ServerPlayer p = playerOf(level, id);
            if (p != null) p.m_5661_(
                    Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Tell the lobby's players, in chat. */
    public static void tell(ArenaLobby lobby, ServerLevel level, String line)
    {
        for (UUID id : lobby.players())
        {
            ServerPlayer p = playerOf(level, id);
            // false shows the line in chat; quietly passes true for the action bar.
            if (p != null) p.m_5661_(
                    Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), false);
        }
    }
}
