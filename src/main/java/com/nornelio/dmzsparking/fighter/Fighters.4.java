package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.living.Village;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The fighters: people of the world who train, walk, travel and spar on their own.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    /**
     * Fighters out in the world right now, by person key. The daily pass skips them, and only they
     * can pair up. Cleared when the server stops.
     */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID. The entry is dropped when that player logs out.
     */
    private static final Map<UUID, Long> NEXT_CHECK = new ConcurrentHashMap<>();
    /**
     * Key is "person|player UUID", value is the tick of the last counted rescue. It enforces the
     * 600-tick gap in rescued().
     */
    private static final java.util.Map<String, Long> RESCUED = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<String, Long> SAID = new java.util.concurrent.ConcurrentHashMap<>();
    /** The variant each fighter appeared in last. */
    private static final java.util.Map<String, Integer> LAST_VARIANT = new java.util.concurrent.ConcurrentHashMap<>();
    /** The form each fighter appeared in last. */
    private static final java.util.Map<String, String> SHOWN_FORM = new java.util.concurrent.ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------- journeys

    /** Worlds a fighter can travel to, with their data files. */
    static final java.util.Map<String, String> PLANETS = java.util.Map.of(
            "minecraft:overworld", "/data/dmzsparking/fighter/erde.json",
            "dmzsparking:vegeta", "/data/dmzsparking/fighter/vegeta.json",
            "dragonminez:namek", "/data/dmzsparking/fighter/namek.json");

    /**
     * -1 so the first pass after a start runs. Reset to -1 when the server stops.
     */
    private static long journeyDay = -1L;

    /** The day each fighter last explored each place: noted once a day. */
    private static final java.util.Map<String, Long> EXPLORED = new java.util.concurrent.ConcurrentHashMap<>();

    /** When each pair last met: they do not spar twice a day. */
    private static final java.util.Map<String, Long> PAIRED = new java.util.concurrent.ConcurrentHashMap<>();

    /** Journeys and walks of fighters that are not out in the world: checked once a day. */
    static void journeys(MinecraftServer server) {
        long now = now(server);
        // floorDiv keeps negative times on the earlier day. For example, tick 50000 is day 2.
        long day = Math.floorDiv(now, 24000L);
        // The whole pass runs at most once per day number. Later calls on the same day return
        // here.
        if (day == journeyDay) {
            return;
        }
        journeyDay = day;

        // Only when fighters travel on their own do they set off to other worlds by themselves.
        boolean own = FighterConfig.travel() == FighterConfig.Travel.ON_THEIR_OWN;
        java.util.List<String> planets = new ArrayList<>();
        for (String w : PLANETS.keySet()) {
            if (FighterConfig.planet(w)) {
                planets.add(w);
            }
        }
        // Sorted so that FighterRules.journey sees the same list every time. The iteration order
        // of Map.of is unspecified.
        java.util.Collections.sort(planets);
        // How many walks set off in each world today.
        java.util.Map<String, Integer> walksToday = new java.util.HashMap<>();

        for (String key : FighterPeople.keys(server)) {
            // Active fighters are moved by their bodies, not by this pass.
            if (!FighterPeople.alive(server, key) || ACTIVE.containsKey(key)) {
                continue; // dead, or out in the world right now
            }
            FighterRecord r = record(server, key);
            if (r == null) {
                continue;
            }

            if (FighterPeople.withPlayer(server, key)) {
                // Cleared so they are not "brought back" from a stay once they leave the player.
                if (!r.stay.isEmpty()) {
                    // Travelling with a player: a journey of their own is called off.
                    r.stay = "";
                    r.stayFrom = "";
                    r.stayUntil = 0L;
                    write(server, key, r);
                }
                continue; // they go where the player goes
            }

            // Where they are now; without a known world, at home.
            String here = FighterPeople.dimension(server, key);
            if (here == null) {
                here = r.home;
            }
            // May be null. Then there is no walk, and a return or journey places them at chunk 0.
            Long chunk = FighterPeople.chunk(server, key);

            // a walk under way or just begun takes up the day
            if (walked(server, key, r, here, chunk, now, day, walksToday)) {
                continue;
            }

            if (!r.stay.isEmpty()) {
                // When fighters do not travel on their own, any stay ends on the next pass,
                // whatever stayUntil says.
                if (own && now < r.stayUntil) {
                    continue; // still away on their own journey
                }
                // An empty stayFrom sends them home.
                String back = r.stayFrom.isEmpty() ? r.home : r.stayFrom;
                FighterPeople.at(server, key, back, chunk == null ? 0L : chunk);
                FighterPeople.happened(server, key, now, "heim", r.stay + " -> " + back);
                DMZSparking.LOGGER.info("[Fighters] {} came back from {} to {}.", key, r.stay, back);
                r.stay = "";
                r.stayFrom = "";
                r.stayUntil = 0L;
                write(server, key, r);
                continue;
            }

            // Journeys start only when fighters travel on their own.
            String to = own ? FighterRules.journey(key, day, here, planets) : null;
            if (to == null) {
                continue; // staying where they are today
            }
            r.stayFrom = here;
            r.stay = to;
            // For example, 3 days from tick 100000 gives stayUntil 172000.
            r.stayUntil = now + FighterRules.journeyDays(key, day) * 24000L;
            FighterPeople.at(server, key, to, chunk == null ? 0L : chunk);
            FighterPeople.happened(server, key, now, "reise", here + " -> " + to);
            write(server, key, r);
            DMZSparking.LOGGER.info("[Fighters] {} set off from {} to {} until day {}.",
                    key, here, to, r.stayUntil / 24000L);
        }
    }

    /**
     * A walk within one world: back to the home chunk, or out to a settled place some way off.
     *
     * @return {@code true} while a walk is under way or has just begun.
     */
    private static boolean walked(MinecraftServer server, String key, FighterRecord r, String here,
            Long chunk, long now, long day, java.util.Map<String, Integer> walksToday) {
        // A non-null placeTo marks a walk under way. Even on the arrival pass it returns true, so
        // that day is used up.
        if (r.placeTo != null) {
            if (now >= r.placeAt) {
                // arrived
                FighterPeople.at(server, key, here, r.placeTo);
                FighterPeople.happened(server, key, now, "angekommen", place(here, r.placeTo));
                DMZSparking.LOGGER.info("[Fighters] {} arrived at {} ({}).",
                        key, place(here, r.placeTo), here);
                r.placeTo = null;
                write(server, key, r);
            }
            return true; // still under way
        }
        // Away on a journey, or nowhere known: no walk
        if (!r.stay.isEmpty() || chunk == null) {
            return false;
        }
        // The walk home needs the home world and a different chunk. It does not count toward the
        // cap of eight.
        if (r.homeChunk != null && here.equals(r.homeWorld)
                && chunk.longValue() != r.homeChunk.longValue()) {
            r.placeFrom = chunk;
            r.placeTo = r.homeChunk;
            r.placeAt = now + FighterRules.walkTicks(distance(
                    new ChunkPos(chunk), new ChunkPos(r.homeChunk)));
            FighterPeople.happened(server, key, now, "heimweg", place(here, r.homeChunk));
            write(server, key, r);
            return true;
        }
        // Not away from home: maybe go exploring a settled place.
        if (!FighterConfig.explore() || walksToday.getOrDefault(here, 0) >= 8) {
            return false; // at most eight walks per world and day
        }
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(here);
        net.minecraft.server.level.ServerLevel level = id == null ? null
                : server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, id));
        // A null id or a missing level gives no walk.
        if (level == null) {
            return false;
        }
        ChunkPos from = new ChunkPos(chunk);
        java.util.List<Long> places = new ArrayList<>();
        for (long packed : Village.settledChunks(level)) {
            double d = distance(from, new ChunkPos(packed));
            // not too near, not too far
            if (d >= 64 && d <= 1024) {
                places.add(packed);
            }
        }
        // Sorted so the index from FighterRules.walk means the same place for the same list,
        // whatever order settledChunks returns.
        java.util.Collections.sort(places);
        int pick = FighterRules.walk(key, day, places.size());
        // A negative pick means no walk today.
        if (pick < 0) {
            return false;
        }
        long to = places.get(pick);
        r.placeFrom = chunk;
        r.placeTo = to;
        r.placeAt = now + FighterRules.walkTicks(distance(from, new ChunkPos(to)));
        // Counted only once a walk really starts.
        walksToday.merge(here, 1, Integer::sum);
        FighterPeople.happened(server, key, now, "unterwegs", place(here, to));
        write(server, key, r);
        DMZSparking.LOGGER.info("[Fighters] {} set off on {} from {} to {}, arriving at {}.",
                key, here, place(here, chunk), place(here, to), r.placeAt);
        return true;
    }

    /** Distance between two chunks, from their block coordinates. */
    private static double distance(ChunkPos a, ChunkPos b) {
        // For example, chunks (0,0) and (4,3) give 64 and 48 blocks, so 80.
        double dx = a.m_151390_() - b.m_151390_();
        double dz = a.m_151393_() - b.m_151393_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** A rounded coordinate string for a chunk. */
    static String place(String world, long chunk) {
        ChunkPos c = new ChunkPos(chunk);
        // A name without ':' is kept whole, since indexOf gives -1. A null world shows as "?".
        String w = world == null ? "?" : world.substring(world.indexOf(':') + 1);
        // Rounded to the nearest 100. 1250 gives 1300, while -1250 gives -1200, because rounding
        // goes toward positive infinity.
        return w + " " + Math.round(c.m_151390_() / 100f) * 100 + " "
                + Math.round(c.m_151393_() / 100f) * 100;
    }

    /** A settled place nearby to explore, the same for the whole day; null if there is none. */
    static net.minecraft.core.BlockPos placeToExplore(FighterBody body) {
        if (!(body.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            return null;
        }
        java.util.List<net.minecraft.core.BlockPos> near = new ArrayList<>();
        for (long packed : Village.settledChunks(level)) {
            ChunkPos c = new ChunkPos(packed);
            net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(c.m_151390_(),
                    (int) body.m_20186_(), c.m_151393_());
            double d = Math.sqrt(body.m_20275_(at.m_123341_() + 0.5, body.m_20186_(), at.m_123343_() + 0.5));
            // not too near, not too far
            if (d < 32 || d > 256) {
                continue;
            }
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) {
                continue; // only loaded chunks
            }
            near.add(at);
        }
        if (near.isEmpty()) {
            return null;
        }
        // Stable for the day, different the next
        long day = Math.floorDiv(level.m_46468_(), 24000L);
        // The index is floorMod(hash * 31 + day, size). floorMod keeps it non-negative even when
        // the product overflows. For example, hash 5, day 10, size 4 gives 165 mod 4 = 1. A null
        // person counts as hash 0.
        return near.get(Math.floorMod((body.person() == null ? 0 : body.person().hashCode()) * 31 + (int) day, near.size()));
    }

    /** Where to walk home to: their bed; failing that, the home chunk from their record. */
    static net.minecraft.core.BlockPos homeToWalk(FighterBody body) {
        net.minecraft.core.BlockPos bed = FighterLife.bedFor(body);
        if (bed != null) {
            return bed;
        }
        net.minecraft.server.MinecraftServer server = body.m_20194_();
        FighterRecord r = server == null || body.person() == null
                ? null : record(server, body.person());
        // The home chunk is used only in its own world.
        if (r == null || r.homeChunk == null || !body.m_9236_().m_46472_().m_135782_().toString().equals(r.homeWorld)) {
            return null; // no home in this world
        }
        ChunkPos c = new ChunkPos(r.homeChunk);
        if (!body.m_9236_().m_7232_(c.f_45578_, c.f_45579_)) {
            return null; // home chunk not loaded
        }
        int y = body.m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                c.m_151390_(), c.m_151393_());
        net.minecraft.core.BlockPos home = new net.minecraft.core.BlockPos(c.m_151390_(), y, c.m_151393_());
        // Only when home is within 256 blocks.
        return body.m_20275_(home.m_123341_(), home.m_123342_(), home.m_123343_()) > 256 * 256 ? null : home;
    }

    /**
     * Reached a place worth exploring: noted in their history at most once a day per place, with a
     * bubble.
     */
    static void explored(FighterBody body, net.minecraft.core.BlockPos place) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        if (server == null || key == null) {
            return;
        }
        long day = Math.floorDiv(body.m_9236_().m_46468_(), 24000L);
        // One entry per person and exact block of the place.
        String seen = key + "|" + place.m_121878_();
        // put always stores today, so a repeat visit on the same day still refreshes the entry. It
        // returns the previous day for the check.
        Long last = EXPLORED.put(seen, day);
        if (last != null && last == day) {
            return;
        }
        FighterPeople.happened(server, key, now(server), "erkundet",
                body.m_9236_().m_46472_().m_135782_().m_135815_() + " "
                        + Math.round(place.m_123341_() / 100f) * 100 + " "
                        + Math.round(place.m_123343_() / 100f) * 100);
        body.bubble("chat.dmzsparking.fighter.bubble.explored", 60);
    }

    /**
     * Two free fighters training near each other spar. Only when rivals are switched on; never
     * more than once a day per pair.
     */
    static void pairUp(MinecraftServer server) {
        // Needs at least two fighters out at once.
        if (!FighterConfig.rivals() || ACTIVE.size() < 2) {
            return;
        }
        java.util.List<FighterBody> free = new ArrayList<>();
        for (FighterBody b : ACTIVE.values()) {
            if (b.m_6084_() && b.person() != null
                    && b.doing == FighterRules.Doing.TRAINING && b.m_5448_() == null
                    && partner(b) == null) {
                free.add(b);
            }
        }
        for (int i = 0; i < free.size(); i++) {
            for (int j = i + 1; j < free.size(); j++) {
                FighterBody a = free.get(i);
                FighterBody b = free.get(j);
                // Squared distance: 576 means within 24 blocks, in the same level.
                if (a.m_9236_() != b.m_9236_() || a.m_20280_(b) > 24 * 24) {
                    continue;
                }
                long day = Math.floorDiv(a.m_9236_().m_46468_(), 24000L);
                // Ordered so that A|B and B|A share one entry.
                String pair = a.person().compareTo(b.person()) < 0
                        ? a.person() + "|" + b.person() : b.person() + "|" + a.person();
                Long last = PAIRED.get(pair);
                if (last != null && last == day) {
                    continue;
                }
                // Noted before the spar is set up, so an instant roll also uses up the pair's day.
                PAIRED.put(pair, day);
                // When CombatDirector.pair returns false, no open fight takes place and the result
                // is rolled now.
                if (!CombatDirector.pair(a, b)) {
                    sparred(server, a, b);
                } else {
                    DMZSparking.LOGGER.info("[Fighters] {} and {} spar each other in the open.",
                            a.person(), b.person());
                    FighterLife.pairStarted(a, b);
                }
                // At most one pair per call, even when more could spar.
                return; // one pair per pass
            }
        }
    }

    /** No open fight: the outcome is rolled at once. */
    private static void sparred(MinecraftServer server, FighterBody a, FighterBody b) {
        long pa = power(server, a.person());
        long pb = power(server, b.person());
        // The roll comes from a's random source, so the order within the pair matters only for
        // that draw.
        boolean aWins = FighterRules.pairWinner(pa, pb, a.m_217043_().m_188503_(1000));
        pairResult(server, aWins ? a : b, aWins ? b : a);
    }

    /** An open spar has ended with a winner. */
    static void pairEnded(FighterBody winner, FighterBody loser) {
        MinecraftServer server = winner.m_20194_();
        // Released first, so both are free again even when the result cannot be recorded.
        release(winner);
        release(loser);
        if (server != null && winner.person() != null && loser.person() != null) {
            pairResult(server, winner, loser);
        }
    }

    /**
     * An open spar ran out of time: the winner is rolled from their powers.
     */
    static void pairTimeUp(FighterBody a, FighterBody b) {
        MinecraftServer server = a.m_20194_();
        // Without a server or both persons, both are only released, with no result.
        if (server == null || a.person() == null || b.person() == null) {
            release(a);
            release(b);
            return;
        }
        long pa = power(server, a.person());
        long pb = power(server, b.person());
        boolean aWins = FighterRules.pairWinner(pa, pb, a.m_217043_().m_188503_(1000));
        pairEnded(aWins ? a : b, aWins ? b : a);
    }

    /**
     * Clears pairWith and the target, so the body can count as free in pairUp again.
     */
    private static void release(FighterBody body) {
        body.mind.pairWith = null;
        body.m_6710_(null);
        body.m_21153_(body.m_21233_());
    }

    private static void pairResult(MinecraftServer server, FighterBody winner, FighterBody loser) {
        FighterRecord rw = record(server, winner.person());
        FighterRecord rl = record(server, loser.person());
        // When either record is missing, nothing is recorded for either side.
        if (rw == null || rl == null) {
            return;
        }

        // Per rival, [0] counts wins against them and [1] losses. Winner and loser each update
        // their own entry for the other.
        rw.rivals.computeIfAbsent(loser.person(), k -> new int[2])[0]++;
        rl.rivals.computeIfAbsent(winner.person(), k -> new int[2])[1]++;
        // Both count a fight; only the winner counts a win.
        rw.fights++;
        rw.wins++;
        rl.fights++;

        // Both learn from a spar.
        credit(server, winner.person(), rw, winner, 2400, 2);
        credit(server, loser.person(), rl, loser, 2400, 2);

        long now = now(server);
        FighterPeople.happened(server, winner.person(), now, "gegnersieg", name(server, loser.person()));
        FighterPeople.happened(server, loser.person(), now, "gegnerniederlage", name(server, winner.person()));
        // Records are written before the looks, swings and bubbles.
        write(server, winner.person(), rw);
        write(server, loser.person(), rl);

        FighterBody a = winner;
        FighterBody b = loser;
        a.m_21563_().m_24960_(b, 30, 30);
        b.m_21563_().m_24960_(a, 30, 30);
        a.m_6674_(InteractionHand.MAIN_HAND);
        b.m_6674_(InteractionHand.OFF_HAND);
        winner.bubble("chat.dmzsparking.fighter.bubble.pair_won", 80);
        loser.bubble("chat.dmzsparking.fighter.bubble.pair_lost", 80);

        DMZSparking.LOGGER.info("[Fighters] {} and {} sparred: {} won (powers {} / {}).",
                a.person(), b.person(), winner.person(), power(server, a.person()), power(server, b.person()));
        FighterLife.paired(server, winner, loser);
    }

    // ------------------------------------------------------------------------------- growth

    /**
     * Something died: a fighter who killed a monster won a fight; a player who killed what was
     * attacking a fighter rescued them.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // A fighter's own death is not handled here.
        if (dead.m_9236_().m_5776_() || dead instanceof FighterBody) {
            return;
        }
        Entity by = event.getSource().m_7639_();
        // Both checks stand alone. One death can count as a win and as a rescue.
        if (by instanceof FighterBody fighter && dead instanceof net.minecraft.world.entity.monster.Enemy) {
            wonFight(fighter);
        }
        // Rescued: a player, not their spar partner, killed what was attacking a fighter.
        if (dead instanceof net.minecraft.world.entity.Mob mob
                && mob.m_5448_() instanceof FighterBody fighter
                && by instanceof ServerPlayer player && !Spar.partnerOf(player, fighter)) {
            rescued(fighter, player);
        }
    }

    private static void wonFight(FighterBody body) {
        MinecraftServer server = body.m_20194_();
        String key = body.person();
        FighterRecord r = key == null || server == null ? null : record(server, key);
        if (r == null) {
            return;
        }
        r.fights++;
        r.wins++;
        credit(server, key, r, body, 1200, 2);
        write(server, key, r);
    }

    /**
     * A player saved a fighter: noted in the fighter's standing with that player, at most once
     * every 600 ticks per player, and thanked with a message.
     */
    private static void rescued(FighterBody body, ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        String key = body.person();
        long now = now(server);
        Long last = key == null ? null : RESCUED.get(key + "|" + player.m_20148_());
        FighterRecord r = key == null ? null : record(server, key);
        // 600-tick gap per fighter and player. After a rescue at tick 1000, the next is counted
        // from 1600.
        if (r == null || last != null && now - last < 600) {
            return;
        }
        // The time is stored only when the rescue counts, so ignored rescues do not push the gap
        // back.
        RESCUED.put(key + "|" + player.m_20148_(), now);
        event(server, key, r, player, FighterRules.Event.RESCUE);
        write(server, key, r);
        FighterLife.saved(server, key, player);
        say(player, body, "chat.dmzsparking.fighter.rescued");
    }

    /** Applies an event to the fighter's standing with a player and notes the change. */
    static FighterRecord.Standing event(MinecraftServer server, String key, FighterRecord r, ServerPlayer player,
            FighterRules.Event e) {
        FighterRecord.Standing s = r.standing(player.m_20148_());
        int before = s.value;
        s.value = FighterRules.apply(s.value, r.style, e);
        // The change is noted as after minus before, so events with no effect show 0.
        s.noted(e, now(server), s.value - before);
        return s;
    }

    // ------------------------------------------------------------------------------- boot

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // Runs before the enabled check, so the migration happens even when fighters are switched
        // off.
        migrate(server);
        if (!FighterConfig.enabled() || !FighterConfig.dmzStats()) {
            return;
        }
        // Records with poisoned stats are grown again from their current power.
        int mended = 0;
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = record(server, key);
            if (r == null || !DmzStats.poisoned(r.stats)) {
                continue;
            }
            long before = power(server, key);
            // Before and after are the same power: the stats are rebuilt without any gain.
            grew(server, key, r, before, before, null);
            write(server, key, r);
            mended++;
        }
        if (mended > 0) {
            DMZSparking.LOGGER.info("[Fighters] {} fighter(s) whose power 1.5.0 had dropped to 2 converted again.", mended);
        }
    }

    /**
     * One-time migration per world, guarded by {@link KernMark}: every living fighter is prepared,
     * and unless early forms are locked, the forms they already have stay usable.
     */
    static void migrate(MinecraftServer server) {
        KernMark mark = KernMark.of(server);
        if (mark.done) {
            return;
        }
        int filled = 0;
        int kept = 0;
        for (String key : FighterPeople.keys(server)) {
            FighterRecord r = FighterPeople.alive(server, key) ? record(server, key) : null;
            if (r == null) {
                continue; // dead, or without a record
            }
            boolean changed = prepare(server, key, r);
            // Set at most once. Nothing here sets oldFormsFree back to false.
            if (!FighterConfig.lockEarlyForms() && !r.formSkills.isEmpty() && !r.oldFormsFree) {
                // Forms they already have stay usable; set once.
                r.oldFormsFree = true;
                changed = true;
                kept++;
            }
            if (changed) {
                write(server, key, r);
                filled++;
            }
        }
        // Set only after every record has been handled.
        mark.done = true;
        mark.m_77762_();
        DMZSparking.LOGGER.info(
                "[Fighters] p-kaempfer-kern first start: {} fighter(s) given talent, start and home; early forms {} ({} kept usable).",
                filled, FighterConfig.lockEarlyForms() ? "locked until their story" : "kept usable", kept);
    }

    /** Marks in the overworld's saved data whether the migration has run. */
    static final class KernMark extends net.minecraft.world.level.saveddata.SavedData {
        /**
         * Name and field of the saved entry. Changing them makes the migration run again on
         * existing worlds.
         */
        static final String NAME = "dmzsparking_kaempfer_kern";
        static final String FIELD = "migriert";

        boolean done;

        static KernMark of(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(tag -> {
                KernMark m = new KernMark();
                m.done = tag.m_128471_(FIELD);
                return m;
            }, KernMark::new, NAME);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag out) {
            out.m_128379_(FIELD, done);
            return out;
        }
    }

    /** Write active fighters back before the server shuts down. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a copy, so changes to ACTIVE during write-back do not disturb the loop.
        for (FighterBody body : new ArrayList<>(ACTIVE.values())) {
            writeBack(body, true);
            // Set after the write-back.
            body.ownRemoval = true;
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static table, so nothing carries over to the next world started in the same
        // process.
        ACTIVE.clear();
        NEXT_CHECK.clear();
        RESCUED.clear();
        journeyDay = -1L;
        PowerScale.reset();
        SHOWN_FORM.clear();
        FormLadder.reset();
        EXPLORED.clear();
        PAIRED.clear();
        SAID.clear();
        LAST_VARIANT.clear();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only per-player state is dropped here. RESCUED entries stay until the server stops.
        NEXT_CHECK.remove(event.getEntity().m_20148_());
        LivingWorldView.forget(event.getEntity().m_20148_());
    }

}
