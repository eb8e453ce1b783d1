/*
 * Runs the arena's second fight system from one static hub: player and operator requests are
 * checked and turned into queue entries, tournament changes or match stages, and each one sets a
 * dirty flag. The server tick advances the single active match and reports it to the tournament
 * when it ends. It then drives the tournament and starts the next startable queue entry once the
 * ring is free, watches PvP lobbies for combat-state drift, prunes the snapshot caches and
 * broadcasts state once if anything changed. Logout, login, shutdown and two damage handlers keep
 * fighters and bystanders apart and turn killing blows into eliminations.
 */
package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.arena.ArenaUpkeep;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.arena.v2.tournament.Bracket;
import com.nornelio.dmzsparking.arena.v2.tournament.CpuFill;
import com.nornelio.dmzsparking.arena.v2.tournament.Tournament;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentSavedData;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.battlepower.BattlePower;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every static method marked with SubscribeEvent is registered on the event bus for this mod id,
 * so this class needs no instance and all of its state is static and shared between request
 * handlers and the tick.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Guard {
    /**
     * The one queue of PvE requests, PvP lobbies and tournament pairings; every request method and
     * the tick read and change this same instance.
     */
    private static final Queue QUEUE = new Queue();
    /**
     * The last ring used for a fight. It is reused while its level matches and re-located
     * otherwise, and it is cleared only at shutdown.
     */
    private static Ring ring;
    /**
     * At most one match runs at a time; null means no v2 fight holds the ring. It is set only when
     * staging succeeds and is cleared when the tick sees the match reach DONE, or at shutdown.
     */
    private static Match active;
    /**
     * Set by any state change and cleared by the tick after a single broadcast, so many changes in
     * one tick cost one network send.
     */
    private static boolean dirty;

    private Guard() { }

    /* The queue of lobbies and lines. */
    public static Queue queue() { return QUEUE; }

    /**
     * May be null when no fight is running.
     */
    public static Match active() { return active; }

    /**
     * May be null before the first fight has found a ring, and after shutdown.
     */
    public static Ring ring() { return ring; }

    /** True when a v2 fight is active or a v1 challenge holds the ring. */
    public static boolean ringBusy(ServerLevel level) {
        // A v2 fight counts as busy even without a level; the v1 check needs both a known ring and
        // a level to look in.
        if (active != null) return true;
        return ring != null && level != null && RingLocator.heldByV1(level, ring);
    }

    /* Marks the state dirty; the tick broadcasts it once. */
    private static void touch() { dirty = true; }

    /* ---- the house menu -------------------------------------------------- */

    /** Queue a solo fight against a roster fighter at the chosen strength
     * and difficulty. */
    public static Queue.Result requestPve(ServerPlayer player, String fighterId,
                                          Strength strength, Difficulty difficulty) {
        // Checks run in a fixed order: own fight or game mode first, then the tournament binding
        // and ring hold, then the fighter id. The first refusal is returned, so a creative player
        // asking for a missing fighter hears about the mode.
        Queue.Result refusal = refuseIfBusy(player);
        if (refusal != null) return refusal;
        Queue.Result held = tournamentRefusal(player);
        if (held != null) return held;
        if (!Fighters.offered(fighterId)) return Queue.Result.no("That fighter is not on offer.");
        // The queue gets the player's UUID and a time read from the player's level as the
        // request's timestamp.
        Queue.Result result = QUEUE.enqueuePve(player.m_20148_(), fighterId, strength, difficulty,
                player.m_284548_().m_46467_());
        // The flag is set even when the queue itself refused, so the next tick rebroadcasts
        // regardless.
        touch();
        return result;
    }

    /** Open a PvP lobby; the host's full power is taken now. */
    public static Queue.Result openPvp(ServerPlayer player) {
        Queue.Result refusal = refuseIfBusy(player);
        if (refusal != null) return refusal;
        Queue.Result held = tournamentRefusal(player);
        if (held != null) return held;
        // The host's full power is read only when the lobby actually opened, so a refused request
        // leaves both caches untouched.
        Queue.Result result = QUEUE.openPvp(player.m_20148_(), player.m_284548_().m_46467_());
        if (result.ok()) {
            renewFullPower(player);
            // Record what the host shows now, so later drift can be noticed.
            SHOWN.put(player.m_20148_(), CombatSnapshot.of(player));
        }
        touch();
        return result;
    }

    /** Join somebody's lobby. */
    public static Queue.Result join(ServerPlayer player, UUID entryId) {
        Queue.Result refusal = refuseIfBusy(player);
        if (refusal != null) return refusal;
        // Joining only checks the player's own tournament binding, not whether a tournament holds
        // the ring. A lobby can therefore be joined while a tournament runs; it simply waits in
        // the queue.
        Queue.Result bound = tournamentBind(player);
        if (bound != null) return bound;
        Queue.Result result = QUEUE.join(player.m_20148_(), entryId);
        if (result.ok()) {
            renewFullPower(player);
            // The entry is looked up again after the join only to find the owner to notify; if it
            // is gone, tell receives null and sends nothing.
            Queue.Entry entry = QUEUE.byId(entryId);
            tell(player.m_20194_(), entry == null ? null : entry.owner(),
                    player.m_36316_().getName() + " joined your lobby.");
        }
        touch();
        return result;
    }

    /** The ready toggle. Readying retakes the full power first. */
    public static Queue.Result setReady(ServerPlayer player, boolean ready) {
        // Only readying renews the full power. Unreadying passes whatever snapshotOf builds from
        // the cached reading, or a fresh one if none is held.
        if (ready) renewFullPower(player);
        Queue.Result result = QUEUE.setReady(player.m_20148_(),
                ready, snapshotOf(player));
        touch();
        return result;
    }

    /** Full-power readings of lobby players, taken at the door and renewed
     * on join, ready and drift. */
    private static final Map<UUID, FullPower.Result> FULL = new HashMap<>();

    /**
     * Used as a modulus of the server tick count: with 20, lobbies are checked on ticks 0, 20, 40
     * and so on.
     */
    private static final int LOBBY_WATCH_TICKS = 20;

    /** Take a fresh full-power reading for the player. */
    private static void renewFullPower(ServerPlayer player) {
        if (player != null) {
            // Overwrites any older reading, so the newest reading always wins.
            FULL.put(player.m_20148_(), FullPower.of(player));
        }
    }

    /** Drop both snapshot caches for the given players. */
    public static void forgetSnapshots(UUID... players) {
        // Null ids are skipped, so callers can pass a lobby's guest without first checking that
        // the lobby has one.
        for (UUID player : players) if (player != null) { FULL.remove(player); SHOWN.remove(player); }
    }

    /** Drop whatever the queue's lobbies no longer hold. Called from the tick. */
    public static void pruneSnapshotCaches(Queue queue) {
        // The keep set holds every owner and guest of the entries returned by lobbies(). A player
        // in neither role, for example one who just left, loses both cached readings when
        // retainAll runs.
        Set<UUID> keep = new HashSet<>();
        for (Queue.Entry entry : queue.lobbies()) {
            keep.add(entry.owner());
            if (entry.guest() != null) keep.add(entry.guest());
        }
        // retainAll on the key set removes the matching map entries too, so each map is pruned in
        // place.
        FULL.keySet().retainAll(keep);
        SHOWN.keySet().retainAll(keep);
    }

    /** Whether either snapshot cache still knows the player. */
    public static boolean cachesKnow(UUID player) {
        // True when either map still has an entry, even if the other was already dropped.
        return FULL.containsKey(player) || SHOWN.containsKey(player);
    }

    /** Plants the given full-power reading and an empty shown snapshot for
     * the player. */
    public static void plantFullPower(UUID player, FullPower.Result stale) {
        // Both maps are overwritten together: the full-power reading given by the caller and the
        // NOBODY shown snapshot. The next lobby watch then compares the player against NOBODY.
        FULL.put(player, stale);
        SHOWN.put(player, CombatSnapshot.NOBODY);
    }

    /** The player's current snapshot with their cached full power, read
     * fresh and cached when none is held. */
    public static CombatSnapshot snapshotOf(ServerPlayer player) {
        // A null player yields the NOBODY snapshot and touches no cache.
        if (player == null) return CombatSnapshot.NOBODY;
        FullPower.Result full = FULL.get(player.m_20148_());
        // A missing reading is taken fresh and stored, so later calls reuse it until it is renewed
        // or pruned.
        if (full == null) {
            full = FullPower.of(player);
            FULL.put(player.m_20148_(), full);
        }
        // The current combat state is read fresh on every call; only the full power comes from the
        // cache.
        return CombatSnapshot.of(player).withFullPower(full);
    }

    /* The last snapshot each lobby player was seen with. */
    private static final Map<UUID, CombatSnapshot> SHOWN = new HashMap<>();

    /**
     * Runs only every LOBBY_WATCH_TICKS ticks. Each online owner and guest is compared with the
     * snapshot last stored for them; offline players are skipped and keep their old entry until
     * pruning.
     */
    private static void watchLobbies(MinecraftServer server) {
        for (Queue.Entry entry : QUEUE.lobbies()) {
            // The guest may be null for an open lobby with no challenger; the check below skips
            // it.
            for (UUID who : new UUID[]{entry.owner(), entry.guest()}) {
                if (who == null) continue;
                ServerPlayer player = server.m_6846_().m_11259_(who);
                if (player == null) continue;
                CombatSnapshot now = CombatSnapshot.of(player);
                CombatSnapshot shown = SHOWN.get(who);
                // A first sighting, with no stored snapshot, never counts as drift; it is only
                // recorded below.
                if (shown != null && shown.materiallyDiffers(now)) {
                    // Material drift retakes the full power and clears both
                    // READY confirmations.
                    renewFullPower(player);
                    // Ready flags are read before any reset, and the reset and the messages happen
                    // only if at least one side was ready, so drift in an unready lobby just
                    // renews the reading.
                    if (entry.hostReady() || entry.guestReady()) {
                        // Unreadying passes a null snapshot, since no full power is being
                        // confirmed.
                        QUEUE.setReady(entry.owner(), false, null);
                        if (entry.guest() != null) QUEUE.setReady(entry.guest(), false, null);
                        String word = player.m_36316_().getName()
                                + " changed their combat state. Both READY confirmations were cleared.";
                        tell(server, entry.owner(), word);
                        tell(server, entry.guest(), word);
                    }
                    touch();
                }
                // Any change at all is recorded and broadcast.
                if (shown == null || !shown.equals(now)) { SHOWN.put(who, now); touch(); }
            }
        }
    }

    /** Eject the guest from the caller's lobby. */
    public static Queue.Result kick(ServerPlayer player) {
        // The guest is read before kicking, since after the kick the entry no longer names them.
        Queue.Entry entry = QUEUE.of(player.m_20148_());
        UUID guest = entry == null ? null : entry.guest();
        Queue.Result result = QUEUE.kick(player.m_20148_());
        if (result.ok()) {
            tell(player.m_20194_(), guest, "The host removed you from the lobby.");
            // Only the guest's caches are dropped; the host stays in the lobby and keeps theirs.
            forgetSnapshots(guest);
        }
        touch();
        return result;
    }

    /** Leave the queue - or, from inside a fight, surrender it. */
    public static Queue.Result leave(ServerPlayer player) {
        UUID who = player.m_20148_();
        // Inside the running fight, leaving is a surrender: the player's whole side is eliminated
        // and the queue is not touched.
        if (active != null && active.involves(who)) {
            active.eliminate(player.m_20194_(), active.sideOf(who), "surrendered");
            touch();
            return Queue.Result.yes("You left the fight.");
        }
        // QUEUE.leave returns the entry the player was in, or null when they were in none.
        Queue.Entry was = QUEUE.leave(who);
        if (was == null) return Queue.Result.no("You are not waiting for anything.");
        // A leaving owner closes the whole lobby, so both players' caches go. A leaving guest only
        // frees their own seat.
        if (was.owner().equals(who)) {
            tell(player.m_20194_(), was.guest(), "The host closed the lobby.");
            forgetSnapshots(was.owner(), was.guest());
        } else {
            tell(player.m_20194_(), was.owner(),
                    player.m_36316_().getName() + " left your lobby.");
            forgetSnapshots(who);
        }
        touch();
        return Queue.Result.yes("You left the line.");
    }

    /** An outcome with a message for the caller. */
    public record Word(boolean ok, String text) {
        static Word yes(String text) { return new Word(true, text); }
        static Word no(String text) { return new Word(false, text); }
    }

    /* ---- the tournament ---------------------------------------------------
       Orchestration only: the pairings are Queue entries staged through
       Match, and the bracket state lives in Tournament. */

    /** The loaded tournament, if any. */
    private static Tournament tournament(MinecraftServer server) {
        // Returns null both when no saved data is available and when no tournament is stored.
        TournamentSavedData data = TournamentSavedData.of(server);
        return data == null ? null : data.current();
    }

    /** A refusal when the player is bound to a tournament or one holds the
     * ring; null otherwise. */
    private static Queue.Result tournamentRefusal(ServerPlayer player) {
        // Stricter than tournamentBind alone: even an unbound player is refused while a tournament
        // holds the ring.
        Queue.Result bound = tournamentBind(player);
        if (bound != null) return bound;
        Tournament t = tournament(player.m_20194_());
        if (t != null && t.holdsRing()) return Queue.Result.no("A tournament holds the ring.");
        return null;
    }

    /** Refuses a player the tournament binds. */
    private static Queue.Result tournamentBind(ServerPlayer player) {
        // A null tournament binds nobody.
        Tournament t = tournament(player.m_20194_());
        if (t != null && t.binds(player.m_20148_())) {
            return Queue.Result.no("You are signed up for the tournament - withdraw first.");
        }
        return null;
    }

    /** Sign up for a tournament that is taking entries. */
    public static Queue.Result tournamentSignup(ServerPlayer player) {
        Tournament t = tournament(player.m_20194_());
        // Phase is checked before the busy test, so with no open tournament every caller gets the
        // same message.
        if (t == null || t.phase() != Tournament.Phase.SIGNUP) {
            return Queue.Result.no("No tournament is taking entries.");
        }
        Queue.Result refusal = refuseIfBusy(player);
        if (refusal != null) return refusal;
        // A player already in any queue entry must leave it first, so nobody is both waiting and
        // entered.
        if (QUEUE.of(player.m_20148_()) != null) {
            return Queue.Result.no("Leave your lobby or the line first.");
        }
        // signup returns null on success and a reason otherwise; the flag is set in both cases.
        String why = t.signup(player.m_20148_(), player.m_36316_().getName());
        touch();
        return why == null ? Queue.Result.yes("You are in the tournament.") : Queue.Result.no(why);
    }

    /** Leave the tournament; in play, the player's side is eliminated. */
    public static Queue.Result tournamentWithdraw(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Tournament t = tournament(server);
        if (t == null) return Queue.Result.no("There is no tournament.");
        UUID who = player.m_20148_();
        String why;
        // Only a tournament match counts here; a player in another kind of fight falls through to
        // the queued-entry branch.
        if (active != null && active.kind() == Match.Kind.TOURNAMENT_1V1 && active.involves(who)) {
            // While the match is ENDING its result is still being reported, so withdrawal is
            // refused rather than racing that report.
            if (active.phase() == Match.Phase.ENDING) {
                return Queue.Result.no("The result is being recorded - try again in a moment.");
            }
            why = t.withdrawInPlay(who);
            // The side is eliminated only if the tournament accepted the in-play withdrawal.
            if (why == null) active.eliminate(server, active.sideOf(who), "withdrew");
        } else {
            // Drop the current pairing's queued entry if it holds this player.
            Bracket.Pairing p = t.current();
            // The queue is searched by the current pairing's key. The queued entry is removed only
            // if it holds this player, so another pairing's entry is never touched.
            if (p != null && t.bracket() != null) {
                Queue.Entry lined = QUEUE.pairingEntry(pairingKey(t, p));
                if (lined != null && lined.has(who)) QUEUE.remove(lined);
            }
            why = t.withdraw(who);
        }
        // During sign-up a withdrawal is not announced; once the draw exists, every human entrant
        // hears it.
        if (why == null && t.phase() != Tournament.Phase.SIGNUP) {
            tellEntrants(server, t,
                    player.m_36316_().getName() + " withdrew from the tournament. " + t.note());
        }
        touch();
        return why == null ? Queue.Result.yes("You left the tournament.") : Queue.Result.no(why);
    }

    /** A player's view of the tournament, null when there is none. */
    public static TournamentView tournamentView(ServerPlayer player) {
        Tournament t = tournament(player.m_20194_());
        return t == null ? null : t.view(player.m_20148_());
    }

    /** Opens sign-up with eight places, CPU fill on and NORMAL CPUs, at the
     * ring where the organiser stands. */
    public static Word tournamentOpen(ServerPlayer organiser) {
        // The defaults are eight places, CPU fill on and NORMAL difficulty.
        return tournamentOpen(organiser, 8, true, Difficulty.NORMAL);
    }

    /** Opens sign-up with the given settings. */
    public static Word tournamentOpen(ServerPlayer organiser, int places,
                                      boolean cpuFill, Difficulty difficulty) {
        MinecraftServer server = organiser.m_20194_();
        TournamentSavedData data = TournamentSavedData.of(server);
        if (data == null) return Word.no("The world is not ready.");
        // Only one tournament may exist; the refusal names the phase of the one already stored.
        if (data.current() != null) return Word.no("A tournament already exists ("
                + data.current().phase() + ").");
        // The ring is found around the organiser's position; the tournament is tied to that ring
        // from here on.
        Ring found = RingLocator.locate(organiser.m_284548_(), organiser.m_20183_());
        if (found == null) return Word.no("Stand at the tournament arena and ask again.");
        Tournament fresh = new Tournament(found);
        // Settings are checked before the tournament is stored, so a refused setting leaves no
        // half-made tournament behind.
        String why = fresh.configure(places, cpuFill, difficulty);
        if (why != null) return Word.no(why);
        data.set(fresh);
        touch();
        return Word.yes("Sign-up is open for " + places + " places. Players enter "
                + "through the announcer.");
    }

    /** Changes the tournament's settings. */
    public static Word tournamentConfigure(MinecraftServer server, int places,
                                           boolean cpuFill, Difficulty difficulty) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        String why = t.configure(places, cpuFill, difficulty);
        if (why != null) return Word.no(why);
        touch();
        return Word.yes(places + " places, CPU fill " + (cpuFill ? "on" : "off")
                + ", CPU difficulty " + difficulty.name().toLowerCase(Locale.ROOT) + ".");
    }

    /** Removes a player from the tournament. */
    public static Word tournamentRemove(MinecraftServer server, UUID player) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // Read the name before removing.
        Tournament.Entrant e = t.entrantOf(player);
        String name = e == null ? "That player" : e.name();
        String why = t.remove(player);
        if (why != null) return Word.no(why);
        tell(server, player, "The organiser removed you from the tournament.");
        touch();
        return Word.yes(name + " was removed from the tournament.");
    }

    /** Tops the field up with CPU fighters if configured, then makes the draw. */
    public static Word tournamentClose(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // The field is topped up only during sign-up, with CPU fill on and the field short. With 8
        // places and 5 entrants, 3 CPU fighters are asked for.
        if (t.phase() == Tournament.Phase.SIGNUP && t.cpuFill()
                && t.entrants().size() < t.places()) {
            Word filled = fillCpu(server, t, t.places() - t.entrants().size());
            // A failed fill is not reported to entrants; the close still goes ahead with the field
            // as it stands.
            if (filled.ok()) tellEntrants(server, t, filled.text());
        }
        // close gets its argument from the server; on a non-null reason nothing is announced and
        // the flag is not set.
        String why = t.close(server.m_129783_().m_213780_().m_188505_());
        if (why != null) return Word.no(why);
        tellEntrants(server, t, "The draw is made - " + t.entrants().size()
                + " entrants, " + t.bracket().roundCount() + " rounds. " + t.note());
        touch();
        return Word.yes("The draw is made: " + t.entrants().size() + " entrants, "
                + t.bracket().roundCount() + " rounds.");
    }

    /** Adds CPU fighters during sign-up; places of zero or less fills the
     * remaining places. */
    public static Word tournamentFill(MinecraftServer server, int places) {
        Tournament t = tournament(server);
        if (t == null || t.phase() != Tournament.Phase.SIGNUP) {
            return Word.no("No tournament is taking entries.");
        }
        int size = t.entrants().size();
        // Zero or less means fill the rest: 8 places with 6 entrants gives 2.
        if (places <= 0) places = t.places() - size;
        // Checked again after the substitution, so a full field is refused instead of asking for
        // zero fighters.
        if (places <= 0) {
            return Word.no("The field already fills its " + t.places() + " places.");
        }
        Word word = fillCpu(server, t, places);
        // The flag is set only when fighters were added.
        if (word.ok()) touch();
        return word;
    }

    /** Picks CPU fighters near the online human entrants' median power. */
    private static Word fillCpu(MinecraftServer server, Tournament t, int places) {
        // Powers come from online human entrants only: offline humans add nothing. CPU entrants
        // add their fighter id to the taken set so the same roster fighter is not picked twice.
        List<Long> powers = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        for (Tournament.Entrant e : t.entrants()) {
            if (e.cpu()) { taken.add(e.fighterId()); continue; }
            ServerPlayer player = server.m_6846_().m_11259_(e.player());
            if (player != null) {
                CombatSnapshot snap = snapshotOf(player);
                // A snapshot's full power is preferred; its battle power is used when it has none.
                powers.add(snap.hasFullPower() ? snap.fullPower() : snap.battlePower());
            }
        }
        long median = CpuFill.median(powers);
        List<String> picked = CpuFill.pick(median, places, taken);
        if (picked.isEmpty()) return Word.no("No roster fighter is left to add.");
        // fill gets the picked ids and a way to name them; a non-null reason refuses the whole
        // batch.
        String why = t.fill(picked, Fighters::nameOf);
        if (why != null) return Word.no(why);
        StringBuilder names = new StringBuilder();
        for (String id : picked) {
            // The numbers are only logged, so the operator can compare the table power with the
            // health and melee it produces at the tournament's CPU difficulty.
            Budget numbers = Budget.original(id, t.cpuDifficulty());
            DMZSparking.LOGGER.info("[Arena v2] tournament CPU {}: table BP {} -> HP {} melee {} at {} (entrants' median full power {})",
                    id, BattlePower.of(id), Math.round(numbers.health()),
                    Math.round(numbers.melee()), t.cpuDifficulty(), median);
            // Names are comma-joined: picks A, B and C read "A, B, C".
            names.append(names.isEmpty() ? "" : ", ").append(Fighters.nameOf(id));
        }
        return Word.yes("Added " + picked.size() + " CPU fighters near the entrants' median full power (an approximation): " + names + ".");
    }

    /** Resumes a paused tournament, or replays a held one. */
    public static Word tournamentResume(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.no("There is no tournament.");
        // A HELD tournament is replayed; any other phase is passed to resume, which gives its own
        // refusal when that does not apply.
        String why = t.phase() == Tournament.Phase.HELD ? t.replayHeld() : t.resume();
        if (why != null) return Word.no(why);
        tellEntrants(server, t, "The tournament continues. " + t.note());
        touch();
        return Word.yes("Resumed.");
    }

    /** Cancels the tournament: aborts its fight, drops queued pairings and
     * frees the ring. */
    public static Word tournamentCancel(MinecraftServer server) {
        TournamentSavedData data = TournamentSavedData.of(server);
        Tournament t = data == null ? null : data.current();
        if (t == null) return Word.no("There is no tournament.");
        // Only a tournament match is aborted; a PvE or PvP fight in the ring goes on.
        if (active != null && active.kind() == Match.Kind.TOURNAMENT_1V1) {
            active.abort(server.m_129880_(active.ring().level()), server,
                    "The tournament was cancelled.");
        }
        // Every queued pairing goes, not just the current one.
        for (Queue.Entry entry : QUEUE.pairings()) QUEUE.remove(entry);
        tellEntrants(server, t, "The tournament was cancelled.");
        // Entrants are told before cancel, and clearIfDone then lets the saved data drop the
        // tournament.
        t.cancel();
        data.clearIfDone();
        touch();
        return Word.yes("The tournament is cancelled; the ring is free.");
    }

    /** Operator status in words. */
    public static Word tournamentStatus(MinecraftServer server) {
        Tournament t = tournament(server);
        if (t == null) return Word.yes("No tournament. An operator opens one "
                + "at the announcer (Organise tournament).");
        int in = 0;
        // Counts entrants not yet out: 8 entrants with 3 out gives 5 still in.
        for (Tournament.Entrant e : t.entrants()) in += t.isOut(e.slot()) ? 0 : 1;
        return Word.yes(t.phase() + ": " + t.entrants().size() + " entrants, "
                + in + " still in"
                + (t.bracket() == null ? "" : ", round "
                + (t.bracket().currentRound() + 1) + " of " + t.bracket().roundCount())
                + ". " + t.note());
    }

    private static void tellEntrants(MinecraftServer server, Tournament t, String what) {
        for (Tournament.Entrant e : t.entrants()) {
            // CPU entrants have no player to tell.
            if (!e.cpu()) tell(server, e.player(), what);
        }
    }

    /** The pairing's queue key: tournament id, round and index within the round. */
    private static String pairingKey(Tournament t, Bracket.Pairing p) {
        // Round 1, third pairing gives a key like id/1/2. indexOf matches within the current round
        // only, so keys change as the bracket moves on.
        return t.id() + "/" + t.bracket().currentRound() + "/"
                + t.bracket().rounds().get(t.bracket().currentRound()).indexOf(p);
    }

    /** Advances a running tournament: settles pairings with out or absent
     * fighters, otherwise queues the current pairing. */
    private static void driveTournament(MinecraftServer server) {
        // Called every tick. Each call either clears a finished tournament, settles one pairing,
        // queues it, or waits.
        TournamentSavedData data = TournamentSavedData.of(server);
        Tournament t = data == null ? null : data.current();
        if (t == null) return;
        // A finished tournament is announced once and cleared, so later ticks find none.
        if (t.phase() == Tournament.Phase.DONE) {
            tellEntrants(server, t, t.note());
            data.clearIfDone();
            touch();
            return;
        }
        // Nothing advances unless the tournament is RUNNING and no match holds the ring.
        if (t.phase() != Tournament.Phase.RUNNING || active != null) return;
        Bracket.Pairing p = t.current();
        if (p == null) return;
        long now = server.m_129783_().m_46467_();
        // Waits until both the rest time after the last result and any retry time after a failed
        // start have passed.
        if (now < t.restUntil() || now < t.retryAt()) return;
        String key = pairingKey(t, p);
        // A pairing already queued is not queued again; tryStartTournament takes it from there.
        if (QUEUE.pairingEntry(key) != null) return;
        // A pairing with a fighter already out settles without a fight.
        List<Integer> gone = new ArrayList<>();
        // Slots of -1 are skipped here and never count as out.
        for (int slot : new int[]{p.a(), p.b()}) {
            if (slot != -1 && t.isOut(slot)) gone.add(slot);
        }
        // Out fighters settle the pairing before anything is called or announced.
        if (!gone.isEmpty()) {
            t.settleAbsent(gone);
            tellEntrants(server, t, "A pairing was settled without a fight. " + t.note());
            touch();
            return;
        }
        // The pairing is announced the first time it is called.
        boolean fresh = t.calledAt() < 0L;
        t.called(now);
        // Offline, creative and spectator players count as absent; the
        // pairing settles once they stay absent past the grace period.
        List<Integer> absent = new ArrayList<>();
        // Sides fill only for entrants that exist. If one is missing it is already absent, and the
        // method returns before sides is used.
        Participant[] sides = new Participant[2];
        int i = 0;
        for (int slot : new int[]{p.a(), p.b()}) {
            Tournament.Entrant e = t.entrant(slot);
            if (e == null) {
                absent.add(slot);
            } else {
                // A CPU entrant is never absent.
                if (!e.cpu()) {
                    ServerPlayer player = server.m_6846_().m_11259_(e.player());
                    if (player == null || player.m_5833_() || player.m_7500_()) {
                        absent.add(slot);
                    }
                }
                // An absent human still fills a side; their absence alone stops the queuing below.
                sides[i++] = e.participant();
            }
        }
        if (fresh) {
            tellEntrants(server, t, "Next pairing: " + t.nameOf(p.a()) + " vs "
                    + t.nameOf(p.b()) + ".");
        }
        if (!absent.isEmpty()) {
            // Settles only once 1200 has passed since the call: called at 1000, it settles at 2200
            // or later.
            if (now - t.calledAt() >= 1200L) {
                t.settleAbsent(absent);
                tellEntrants(server, t, "A pairing was settled without a fight "
                        + "- somebody did not show up. " + t.note());
                touch();
            }
            // While absence lasts but the wait has not run out, nothing is queued, and the pairing
            // is checked again next tick.
            return;
        }
        // Queued under the pairing key, so the check above stops a second copy.
        QUEUE.enqueueTournament(sides[0], sides[1], key, t.cpuDifficulty(), now);
        touch();
    }

    /** Repairs the arena after a fight. */
    private static void repairRing(MinecraftServer server, Match done) {
        // With the arena's level gone, there is nothing to repair.
        ServerLevel level = server.m_129880_(done.ring().level());
        if (level == null) return;
        // The centre is remembered first so that footprint(level) covers this ring when the repair
        // runs.
        ArenaSpawnGuard.remember(level, done.ring().centre());
        ArenaUpkeep.repair(level, ArenaSpawnGuard.footprint(level), "match " + done.id().value());
    }

    /** Credit a tournament pairing from its settled fight. */
    private static void reportToTournament(MinecraftServer server, Match done) {
        Tournament t = tournament(server);
        if (t == null) return;
        // No winner reports slot -1.
        int slot = done.winner() == null ? -1 : t.slotOf(done.winner().who());
        // The match id string is the same one passed to staged() when the fight began, letting the
        // tournament tie the result to that pairing.
        t.report(done.id().value().toString(), slot, done.aborted(), server.m_129783_().m_46467_());
        tellEntrants(server, t, t.note());
        DMZSparking.LOGGER.info("[Arena v2] tournament pairing reported: winner slot {}, aborted {}, now {}",
                slot, done.aborted(), t.phase());
    }

    /** Stages a queued pairing when the ring is free; stale pairings leave
     * the queue. */
    private static void tryStartTournament(MinecraftServer server, Queue.Entry entry) {
        Tournament t = tournament(server);
        // Without a running tournament the entry is stale and is dropped.
        if (t == null || t.phase() != Tournament.Phase.RUNNING) {
            QUEUE.remove(entry);
            touch();
            return;
        }
        ServerLevel level = server.m_129880_(t.ring().level());
        // The entry is dropped and the tournament paused, so driveTournament queues nothing until
        // an organiser resumes.
        if (level == null) {
            // The arena's world is gone: pause the tournament.
            QUEUE.remove(entry);
            t.pause("The arena's world is gone.");
            touch();
            return;
        }
        Bracket.Pairing p = t.current();
        // An entry whose key no longer matches the current pairing belongs to a settled pairing
        // and is dropped.
        if (p == null || !entry.pairingKey().equals(pairingKey(t, p))) {
            QUEUE.remove(entry);
            touch();
            return;
        }
        // The tournament's ring replaces the cached one whenever they differ.
        if (ring == null || !t.ring().same(ring)) ring = t.ring().toRing();
        // The entry stays queued while the v1 challenge holds the ring; the next tick tries again.
        if (RingLocator.heldByV1(level, ring)) return;
        // Removed before staging, so a failed start is not retried from this entry;
        // driveTournament queues a new one after the retry time.
        QUEUE.remove(entry);
        Match.Staged staged = Match.stage(level, server, ring,
                Match.Kind.TOURNAMENT_1V1, entry.first(), entry.second(),
                Strength.ORIGINAL, entry.difficulty());
        if (staged.match() == null) {
            DMZSparking.LOGGER.warn("[Arena v2] could not stage a tournament pairing: {}",
                    staged.refusal());
            // The failure count climbs until a success resets it. On the third failure the
            // tournament is held for the organiser; earlier failures schedule a retry.
            int failures = t.stagingFailed();
            if (failures >= 3) {
                t.hold("The pairing could not start " + failures + " times ("
                        + staged.refusal() + ") - the organiser decides.");
                tellEntrants(server, t, t.note());
            } else {
                tellEntrants(server, t, "The pairing could not start: " + staged.refusal());
                t.retryLater(level.m_46467_());
            }
        } else {
            // The new match is recorded as active and its id is handed to the tournament.
            active = staged.match();
            t.stagingWorked();
            t.staged(active.id().value().toString());
        }
        touch();
    }

    /**
     * The two game-mode checks are for creative and spectator, as the refusal message says.
     */
    private static Queue.Result refuseIfBusy(ServerPlayer player) {
        if (active != null && active.involves(player.m_20148_())) {
            return Queue.Result.no("You are in a fight.");
        }
        if (player.m_7500_() || player.m_5833_()) {
            return Queue.Result.no("Leave creative or spectator mode first.");
        }
        return null;
    }

    /* ---- the heartbeat of the fights -------------------------------------- */

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        // Only while the server is running and not stopped.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Skips ticks unless the server is running and not already stopped.
        if (server == null || !server.m_130010_() || server.m_129918_()) return;
        if (active != null) {
            ServerLevel level = server.m_129880_(active.ring().level());
            if (level == null) {
                // Aborted with a null level, since the match's level is gone.
                active.abort(null, server, "The arena's world is gone.");
            } else {
                active.tick(level, server);
                // Sweep the fence every 5 ticks.
                if (active.phase() != Match.Phase.DONE && level.m_46467_() % 5 == 0) {
                    RingFence.sweep(level, active.ring(), active);
                }
            }
            // The report to the tournament comes before the repair, and the ring is freed last, so
            // the next steps in this same tick see the ring empty.
            if (active.phase() == Match.Phase.DONE) {
                if (active.kind() == Match.Kind.TOURNAMENT_1V1) reportToTournament(server, active);
                repairRing(server, active);
                active = null;
                touch();
            }
        }
        // Runs after any finished match has been cleared, so the next pairing can be queued in the
        // same tick if no rest time holds it.
        driveTournament(server);
        if (active == null) {
            // Only one entry is tried per tick.
            Queue.Entry next = QUEUE.nextStartable();
            if (next != null) tryStart(server, next);
        }
        // Watch the lobbies once a second.
        if (server.m_129921_() % LOBBY_WATCH_TICKS == 0 && !QUEUE.lobbies().isEmpty()) {
            watchLobbies(server);
        }
        // Prune the snapshot caches every tick.
        pruneSnapshotCaches(QUEUE);
        // Broadcast only when something changed.
        if (dirty) {
            dirty = false;
            V2Network.broadcast(server);
        }
    }

    /**
     * Tournament entries take their own path; the rest of this method handles PvE and PvP.
     */
    private static void tryStart(MinecraftServer server, Queue.Entry entry) {
        if (entry.kind() == Match.Kind.TOURNAMENT_1V1) {
            tryStartTournament(server, entry);
            return;
        }
        ServerPlayer host = server.m_6846_().m_11259_(entry.owner());
        // An offline host closes the entry outright; the guest, if any, is told.
        if (host == null) {
            QUEUE.remove(entry);
            forgetSnapshots(entry.owner(), entry.guest());
            tell(server, entry.guest(), "The host is gone; the lobby is closed.");
            touch();
            return;
        }
        ServerLevel level = host.m_284548_();
        // The ring is re-located only when the host's level differs from the cached ring's, not
        // when the host moves within the same level.
        if (ring == null || !ring.level().equals(level.m_46472_())) {
            ring = RingLocator.locate(level, host.m_20183_());
        }
        // Without a ring near the host, the entry is dropped and both players are told.
        if (ring == null) {
            QUEUE.remove(entry);
            forgetSnapshots(entry.owner(), entry.guest());
            tell(server, entry.owner(), "Stand at the tournament arena and ask again.");
            tell(server, entry.guest(), "The host is not at the arena; the lobby is closed.");
            touch();
            return;
        }
        // Wait while a v1 challenge holds the ring.
        if (RingLocator.heldByV1(level, ring)) return;
        Participant first = new Participant.PlayerParticipant(entry.owner());
        Participant second;
        // A PvE fight pairs the host with the roster fighter of the entry's id.
        if (entry.kind() == Match.Kind.PVE_1V1) {
            second = new Participant.RosterParticipant(entry.fighterId(), null);
        } else {
            // A missing guest only leaves their seat: the lobby entry stays and the host is told
            // it is open again.
            ServerPlayer guest = server.m_6846_().m_11259_(entry.guest());
            if (guest == null) {
                UUID missingGuest = entry.guest();
                QUEUE.leave(missingGuest);
                forgetSnapshots(missingGuest);
                tell(server, entry.owner(), "Your challenger is gone; the lobby is open again.");
                touch();
                return;
            }
            second = new Participant.PlayerParticipant(entry.guest());
        }
        // The entry and its caches are dropped before staging, so a failed start does not requeue;
        // the players are told the refusal and must ask again.
        QUEUE.remove(entry);
        forgetSnapshots(entry.owner(), entry.guest());
        Match.Staged staged = Match.stage(level, server, ring, entry.kind(),
                first, second, entry.strength(), entry.difficulty());
        if (staged.match() == null) {
            DMZSparking.LOGGER.warn("[Arena v2] could not stage {} for {}: {}",
                    entry.kind(), host.m_36316_().getName(), staged.refusal());
            tell(server, entry.owner(), "Could not start: " + staged.refusal());
            tell(server, entry.guest(), "Could not start: " + staged.refusal());
        } else {
            active = staged.match();
        }
        touch();
    }

    /* ---- withdrawals ------------------------------------------------------- */

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID who = player.m_20148_();
        if (active != null && active.involves(who)) {
            // Disconnecting mid-fight eliminates the player's side.
            active.eliminate(player.m_20194_(), active.sideOf(who), "disconnected");
        } else {
            Queue.Entry was = QUEUE.leave(who);
            if (was != null) {
                // The other party of the entry is told: the guest when the owner left, the owner
                // otherwise.
                tell(player.m_20194_(), was.owner().equals(who) ? was.guest() : was.owner(),
                        player.m_36316_().getName() + " disconnected.");
                // A departing owner drops both players' caches; a departing guest drops only their
                // own.
                forgetSnapshots(was.owner().equals(who) ? new UUID[]{who, was.guest()} : new UUID[]{who});
            }
        }
        touch();
    }

    /** Puts a player back after a fight that ended while they were away. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only a player not in the running match is put back.
        if (active == null || !active.involves(player.m_20148_())) {
            if (Return.restore(player)) {
                player.m_5661_(Component.m_237113_(
                        "Your fight ended while you were away; you are back where you were.")
                        .m_130940_(ChatFormatting.GRAY), false);
                DMZSparking.LOGGER.info("[Arena v2] {} put back after a fight that did not outlive the server.",
                        player.m_36316_().getName());
            }
        }
        // Set on every login, so the new player receives state on the next broadcast.
        touch();
    }

    /** Shutdown: the fight is aborted, a tournament pauses for the
     * organiser, and the queue and caches are cleared. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        if (active != null) {
            // The running match is aborted and the ring forgotten before the tournament pauses, so
            // nothing resumes by itself after a restart.
            active.abortForShutdown(event.getServer());
            active = null;
        }
        Tournament t = tournament(event.getServer());
        if (t != null) t.pause("Paused for a restart - the organiser resumes.");
        // The queue and both caches are emptied, and the dirty flag is cleared so nothing is
        // broadcast during shutdown.
        QUEUE.clear();
        FULL.clear();
        SHOWN.clear();
        ring = null;
        dirty = false;
    }

    /* ---- the line around the fight ---------------------------------------- */

    /** Nobody reaches across the line either way: those outside the fight
     * cannot hurt those inside, and those inside cannot hurt those outside. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDamageAcrossTheLine(LivingDamageEvent event) {
        // Runs at HIGHEST priority, before onDamage. It does nothing once the match is DONE.
        if (active == null || active.phase() == Match.Phase.DONE) return;
        Entity hand = event.getSource().m_7639_();
        // The first source getter is tried, then the second; damage with neither passes untouched.
        if (hand == null) hand = event.getSource().m_7640_();
        // Self-inflicted damage is never blocked here.
        if (hand == null || hand == event.getEntity()) return;
        // Damage is cancelled only when exactly one of the two is inside: an inside fighter
        // hitting an outside bystander is cancelled, and two outsiders are left alone.
        if (active.isInside(event.getEntity().m_20148_()) != active.isInside(hand.m_20148_())) {
            event.setCanceled(true);
        }
    }

    /* ---- the body of the rule --------------------------------------------- */

    /** Damage to fighters during a match: a killing blow on a player
     * eliminates their side instead, and fighters take damage only while
     * the fight is on and they are alive. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at LOWEST priority, after the cross-line check and other handlers.
        if (active == null) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            Match.Side side = active.sideOf(player.m_20148_());
            // Players not on a side are not this handler's concern.
            if (side == null) return;
            boolean fighting = active.phase() == Match.Phase.FIGHT && side.alive();
            // Outside the FIGHT phase, or once their side is out, a fighter takes no damage at
            // all.
            if (!fighting) {
                event.setCanceled(true);
                return;
            }
            // A killing blow is refused; the side is eliminated instead.
            if (event.getAmount() < player.m_21223_() + player.m_6103_()) return;
            event.setCanceled(true);
            active.eliminate(player.m_20194_(), side, "defeated");
            touch();
            return;
        }
        // Non-player bodies are matched to sides through sideOfBody, which covers roster fighters.
        Match.Side fighter = active.sideOfBody(event.getEntity().m_20148_());
        if (fighter == null) return;
        if (active.phase() == Match.Phase.FIGHT && fighter.alive()) {
            capHitOnFighter(event);
            return;
        }
        // A fighter body outside the FIGHT phase, or on a side already out, takes nothing.
        event.setCanceled(true);
    }

    /** At MATCHED strength during the fight, a hit on a fighter body is
     * capped at 20% of its max health. */
    private static void capHitOnFighter(LivingDamageEvent event) {
        // Only MATCHED matches are capped, and only during FIGHT.
        if (active.strength() != Strength.MATCHED
                || active.phase() != Match.Phase.FIGHT) return;
        if (active.sideOfBody(event.getEntity().m_20148_()) == null) return;
        // With max health 100 and a share of 0.2, a 35-point hit is cut to 20; smaller hits stay
        // as they are.
        float cap = (float) (event.getEntity().m_21233_() * Budget.HIT_CAP_SHARE);
        if (event.getAmount() > cap) event.setAmount(cap);
    }

    /* ---- words ------------------------------------------------------------ */

    private static void tell(MinecraftServer server, UUID who, String what) {
        // A null server or id, or an offline player, sends nothing; online players get the text in
        // yellow.
        if (server == null || who == null) return;
        ServerPlayer player = server.m_6846_().m_11259_(who);
        if (player != null) {
            player.m_5661_(Component.m_237113_(what).m_130940_(ChatFormatting.YELLOW), false);
        }
    }
}
