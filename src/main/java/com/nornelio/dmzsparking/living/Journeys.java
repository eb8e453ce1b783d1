package com.nornelio.dmzsparking.living;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * journeys between the settlements of a world: persons set out from home,
 * walk off and leave the world, are set down at the destination for a stay
 * and come home again, limited by the profile's journeys per day.
 */
public final class Journeys {
    private Journeys() {}

    static final String TRIP = "reise";
    static final String LAST = "letzte_reise";
    /** road time in ticks per block of distance, and its bounds */
    static final long TICKS_PER_BLOCK = 5, ROAD_MIN = 600, ROAD_MAX = 4800;
    /** time at the destination, before the way back */
    static final long VISIT_MIN = 2400, VISIT_SPREAD = 2400;
    static final int ODDS = 40;   // one chance in this many to set out
    /** the day's journeys are counted over this many ticks */
    static final long DAY = 24_000;
    /** a leaving body vanishes once no player is within this distance */
    static final double VANISH = 40;
    /** an arrival spot needs at least this distance to the nearest player */
    static final double ARRIVE_CLEAR = 24;

    /**
     * The keys are the saved form of the kind in "art". Changing one makes existing saved journeys
     * unreadable.
     */
    enum Kind {
        TRAVELLER("reisend"), WANDERER("wanderer"), PATROL("patrouille");
        final String key;
        Kind(String key) { this.key = key; }
        static Kind of(String key) {
            for (Kind k : values()) if (k.key.equals(key)) return k;
            return null;
        }
    }

    enum Phase { OUT, THERE, BACK, OVER }

    record Trip(Kind kind, String from, String to,
                long start, long arrive, long leave, long home) { }

    /** bodies that left the world on a journey, until they are asked about */
    private static final Set<UUID> LEFT = ConcurrentHashMap.newKeySet();

    /**
     * These are the values settle returns: 0 at home, 1 while the journey goes on.
     */
    static final int HOME = 0, AWAY = 1;

    /**
     * The boundaries are half-open. At arrive exactly the phase is THERE, and at home exactly it
     * is OVER. With a zero visit, THERE never happens.
     */
    static Phase phase(Trip t, long now) {
        if (now < t.arrive()) return Phase.OUT;
        if (now < t.leave()) return Phase.THERE;
        return now < t.home() ? Phase.BACK : Phase.OVER;
    }

    // === pure: planning =====================================================

    static Trip plan(Kind kind, String from, String to, double distance,
                     long now, long visit) {
        // The road grows with distance and is clamped to ROAD_MIN..ROAD_MAX. Examples: 700 blocks
        // gives 3500 ticks, 10 blocks gives 50 and is raised to 600, and 99999 blocks is cut to
        // 4800.
        long road = Math.max(ROAD_MIN, Math.min(ROAD_MAX, (long) (distance * TICKS_PER_BLOCK)));
        // All four times count from the same start. Example: start 1000, road 3500, visit 3000
        // gives arrive 4500, leave 7500 and home 11000. The way back always takes as long as the
        // way there.
        return new Trip(kind, from, to, now, now + road, now + road + visit, now + 2 * road + visit);
    }

    /** whether another journey still fits into the day's begegnungen_je_tag (0 means no journeys). */
    static boolean mayStart(int recent, double perDay) {
        // Rounding can reach zero, so the floor of one keeps a small positive rate alive. 0.4
        // allows one journey, 12 allows twelve, and 0 or less allows none.
        return perDay > 0 && recent < Math.max(1L, Math.round(perDay));
    }

    /** the journeys started within the last day; earlier ones and future ones
     don't count. */
    static int recent(List<Long> starts, long now) {
        int n = 0;
        // Only starts up to now and less than DAY old count. At now 30000, of the starts 100,
        // 20000, 30000 and 60000 only 20000 and 30000 count. 100 is 29900 old, and 60000 lies
        // ahead.
        for (long s : starts) if (s <= now && now - s < DAY) n++;
        return n;
    }

    // === the day's set: who may set out =====================================

    /** the kind of journey a person makes: the lead of a patrolling faction
     patrols, fighters wander, civilians travel. null: the person does not
     travel (no profile, named, not from the data, night watch, taken over or
     succeeded, a template role or a partner led by another). */
    static Kind kindOf(PlanetProfiles.Profile profile, LivingData.World world,
                       LivingData.Person person) {
        if (profile == null || person == null || Growth.named(person)
                || person.origin() != LivingData.Origin.DATA || person.nightWatch()
                || person.takesOver() != null || world.successorOf(person.id()) != null) return null;
        LivingData.Role role = world.roles().get(person.role());
        if (role == null || role.template()) return null;
        // guards stay at their post
        for (LivingData.Step step : role.steps())
            if ("wache".equals(step.act())) return null;
        String faction = profile.faction(role.voice());
        // In a patrolling faction only the lead gets a kind. The partner travels only through the
        // lead's pair start.
        if (faction != null && profile.patrols().contains(faction))
            return person.leads() ? Kind.PATROL : null;
        String group = profile.group(role.voice());
        if ("kaempfer".equals(group)) return Kind.WANDERER;
        if ("zivil".equals(group)) return Kind.TRAVELLER;
        return null;
    }

    /** the acts whose places a kind of traveller uses at the destination */
    static Set<String> acts(Kind kind) {
        return switch (kind) {
            case PATROL -> java.util.Set.of("wache");
            case WANDERER -> java.util.Set.of("kata", "sparring");
            case TRAVELLER -> java.util.Set.of("rast");
        };
    }

    // === pure: the standing places of a settlement ==========================

    /** the distinct places the settlement's own data persons use for these acts
     (for all acts when null) */
    static List<LivingData.Place> placesOf(LivingData.World world, String settlement,
                                           Set<String> acts) {
        List<LivingData.Place> out = new ArrayList<>();
        for (LivingData.Person p : world.persons()) {
            // Only the settlement's own data persons with non-template roles supply places.
            // Duplicates are kept out by the contains check.
            if (p.origin() != LivingData.Origin.DATA || !settlement.equals(p.settlement())) continue;
            LivingData.Role r = world.roles().get(p.role());
            if (r == null || r.template()) continue;
            for (LivingData.Step step : r.steps()) {
                if (acts != null && !acts.contains(step.act())) continue;
                for (LivingData.Place place : world.resolve(step.place()))
                    if (!out.contains(place)) out.add(place);
            }
        }
        return out;
    }

    /** the middle of a settlement: the mean of its standing places */
    static Vec3 centre(LivingData.World world, String settlement) {
        List<LivingData.Place> all = settlement == null
                ? List.of() : placesOf(world, settlement, null);
        if (all.isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        for (LivingData.Place p : all) {
            // x and z get 0.5 to aim at the block middle. y is left at the block's base.
            x += p.where().m_123341_() + 0.5;
            y += p.where().m_123342_();
            z += p.where().m_123343_() + 0.5;
        }
        return new Vec3(x / all.size(), y / all.size(), z / all.size());
    }

    /** the other settlements a kind of person may go to: those with places for
     the kind's acts, sheltered ones only for a patrol. */
    static List<String> destinations(LivingData.World world, PlanetProfiles.Profile profile,
                                     Kind kind, String from) {
        List<String> out = new ArrayList<>();
        for (String s : world.settlements().keySet()) {
            // Sheltered settlements are reachable only by a patrol.
            if (s.equals(from) || (kind != Kind.PATROL && profile.sheltered().contains(s))) continue;
            if (!placesOf(world, s, acts(kind)).isEmpty()) out.add(s);
        }
        return out;
    }

    /** the settlement whose middle is nearest to a point */
    static String settlementAt(LivingData.World world, Vec3 at) {
        String best = null;
        double d = Double.MAX_VALUE;
        for (String s : world.settlements().keySet()) {
            Vec3 c = centre(world, s);
            // The distances are squared. On a tie the settlement found first keeps the place.
            if (c != null && c.m_82557_(at) < d) { d = c.m_82557_(at); best = s; }
        }
        return best;
    }

    // === the journey itself, in the saved record ============================

    static Trip trip(People.Person who) {
        // Tag type 10 is a compound. A TRIP tag of another type reads as no journey, and settle
        // then removes it because it only checks for the key.
        if (who == null || !who.saved.m_128425_(TRIP, 10)) return null;   // 10: compound tag
        return read(who.saved.m_128469_(TRIP));
    }

    static Trip read(CompoundTag t) {
        // An unknown kind or any of the six missing keys makes the record unreadable. The
        // self-test checks this with a removed "heim" and the kind "flug".
        Kind kind = Kind.of(t.m_128461_("art"));
        if (kind == null || !t.m_128441_("von") || !t.m_128441_("nach")
                || !t.m_128441_("ab") || !t.m_128441_("an")
                || !t.m_128441_("bis") || !t.m_128441_("heim")) return null;
        return new Trip(kind, t.m_128461_("von"), t.m_128461_("nach"),
                t.m_128454_("ab"), t.m_128454_("an"), t.m_128454_("bis"), t.m_128454_("heim"));
    }

    static CompoundTag write(Trip trip) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("art", trip.kind().key);
        t.m_128359_("von", trip.from());
        t.m_128359_("nach", trip.to());
        t.m_128356_("ab", trip.start());
        t.m_128356_("an", trip.arrive());
        t.m_128356_("bis", trip.leave());
        t.m_128356_("heim", trip.home());
        return t;
    }

    private static void begin(MinecraftServer server, People.Person who, Trip trip,
                              boolean leads) {
        // This replaces any journey already saved.
        who.saved.m_128365_(TRIP, write(trip));
        // only the one who leads marks the start: a patrol pair counts once
        // against the day's limit
        if (leads) who.saved.m_128356_(LAST, trip.start());
        People.of(server).happened(who, trip.start(), "reise",
                trip.kind().key + " " + trip.from() + " -> " + trip.to());
    }

    private static void end(MinecraftServer server, People.Person who, long now,
                            String why) {
        // This only acts when a journey is saved, so ending twice writes one entry.
        if (who.saved.m_128441_(TRIP)) {
            who.saved.m_128473_(TRIP);
            People.of(server).happened(who, now, "heim", why);
        }
    }

    // === arriving (Village) ==================================================

    /**
     * settles a person on a journey: 0 when they count as at home (no journey,
     * dead or back), 1 while the journey goes on. during the stay the body is
     * set down at a free arrival spot of the destination.
     */
    static int settle(ServerLevel level, LivingData.World world, LivingData.Person person,
                      People.Person known, Village.Record record, long now,
                      Predicate<BlockPos> ready) {
        Trip t = trip(known);
        if (t == null) {
            // a saved journey that cannot be read is dropped: the person is at home
            if (known != null && known.saved.m_128441_(TRIP)) {
                known.saved.m_128473_(TRIP);
                // The same server-level call follows the removal of the unreadable tag.
                People.of(level.m_7654_()).m_77762_();
                DMZSparking.LOGGER.warn("[Living] {}: a journey that cannot be read was dropped - at home.",
                        known.key);
            }
            return 0;
        }
        if (known.dead()) {
            end(level.m_7654_(), known, now, "tot");
            return 0;
        }
        // This runs in every phase, on the road too. Because lose keeps the first mark, the time
        // of the first absence stands.
        lose(record, person.id(), now);   // the body is away: mark it gone
        Phase phase = phase(t, now);
        // A destination with no places has no centre, so the journey ends at once instead of
        // waiting for a stay that cannot happen.
        if (phase == Phase.OVER || centre(world, t.to()) == null) {
            end(level.m_7654_(), known, now, "zurueck");
            return 0;
        }
        // On the road there and back the body stays off the world. It is set down only during the
        // stay.
        if (phase != Phase.THERE) return 1;   // still on the road
        BlockPos at = arrival(level, world, t, ready);
        if (at == null) return 1;   // no free spot yet
        Village.setDown(level, person, Acts.ground(level, at), record);
        DMZSparking.LOGGER.info("[Living] {} arrives at {} ({} from {}).",
                person.id(), t.to(), t.kind().key, t.from());
        return 1;
    }

    /** a body away from the world: mark it gone. first mark wins - set again
     later it would move the clock on */
    static void lose(Village.Record record, String id, long now) {
        // Only a person with a recorded body is marked, and only once. A later call keeps the
        // first time, and a person never set down gets no mark.
        if (record.body.containsKey(id) && !record.goneAt.containsKey(id)) {
            // The mark is set 1200 ticks in the past, so the body counts as gone long enough to be
            // replaced at once. The self-test checks this through LifeRule at 50000.
            record.goneAt.put(id, now - 1200L);   // counts as gone long enough to be replaced at once
            record.m_77762_();
        }
    }

    /** a spot at the destination's rest places (or else the kind's places) in
     a loaded chunk that is ready, as far from players as possible and at
     least ARRIVE_CLEAR away from them. null: there is none. */
    private static BlockPos arrival(ServerLevel level, LivingData.World world,
                                    Trip t, Predicate<BlockPos> ready) {
        List<LivingData.Place> places = placesOf(world, t.to(), java.util.Set.of("rast"));
        // Rest places come first. If the destination has none, the kind's own places are used.
        if (places.isEmpty()) places = placesOf(world, t.to(), acts(t.kind()));
        BlockPos best = null;
        // nearestPlayer gives a squared distance, so the floor is squared as well. Spots nearer
        // than ARRIVE_CLEAR to a player never win. With no players every spot scores
        // Double.MAX_VALUE, and since equal clearance replaces the best, the last ready spot wins.
        double bestClear = ARRIVE_CLEAR * ARRIVE_CLEAR;
        for (LivingData.Place p : places) {
            BlockPos at = Life.spot(p);
            // Block to chunk coordinates by arithmetic shift, which floors. Example: x 33 is chunk
            // 2, and x -1 is chunk -1.
            if (level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null
                    || !level.m_143319_(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))
                    || !ready.test(at)) continue;
            double clear = nearestPlayer(level, Vec3.m_82539_(at));
            if (clear < bestClear) continue;
            bestClear = clear;
            best = at;
        }
        return best;
    }

    /** squared distance to the nearest player */
    static double nearestPlayer(ServerLevel level, Vec3 at) {
        // With no players in the level this stays at Double.MAX_VALUE, which clears every distance
        // threshold.
        double d = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_())
            d = Math.min(d, p.m_20182_().m_82557_(at));
        return d;
    }

    // === bodies that left ===================================================

    static boolean left(UUID body) { return LEFT.remove(body); }

    /** forgets all bodies that left */
    static void forget() { LEFT.clear(); }

    /** whether this life's person is on a journey */
    static boolean travelling(Life life) { return life != null && trip(Growth.personOf(life)) != null; }

    // === the journey of a living walker =====================================

    /**
     * the journey's next act for a resident: on the way they leave toward the
     * destination or home, at the destination during the stay they visit, back
     * at home the journey ends; without a journey they may set out. null: the
     * journey asks nothing.
     */
    static Acts.Act next(Life life, long now) {
        // Only entities tagged as residents take part in journeys.
        if (life.person() == null || !life.self.m_19880_().contains("dmzsparking.resident")) return null;
        People.Person who = Growth.personOf(life);
        Trip t = trip(who);
        if (t == null) return depart(life, who, now);
        LivingData.World world = life.world();
        // where they are: the settlement with the nearest middle
        String here = settlementAt(world, life.self.m_20182_());
        Phase phase = phase(t, now);
        // In BACK or OVER, or when the destination has lost its places, the person heads home. The
        // journey ends only once they stand in their home settlement.
        if (phase == Phase.OVER || phase == Phase.BACK || centre(world, t.to()) == null) {
            if (!t.from().equals(here)) return new Leave(life, t.from());
            end(life.level().m_7654_(), who, now, "zurueck");
            return null;
        }
        // The visit happens only during the stay and only at the destination. Otherwise the person
        // keeps leaving toward it.
        if (phase == Phase.THERE && t.to().equals(here)) return visit(life, t);
        return new Leave(life, phase == Phase.BACK ? t.from() : t.to());
    }

    /** a chance departure of a person at home. */
    private static Acts.Act depart(Life life, People.Person who, long now) {
        // One call in ODDS leads to an attempt. The attempt can still fail on any of setOut's
        // rules.
        if (life.random(ODDS) != 0) return null;
        Object out = setOut(life, who, now, false);
        return out instanceof Acts.Act act ? act : null;
    }

    /**
     * sends the person off now, without odds and without the day's limit (the
     * start still counts for the day). null when they set out, otherwise why
     * not.
     */
    static String sendNow(Life life) {
        Object out = setOut(life, Growth.personOf(life), life.level().m_46467_(), true);
        if (out instanceof Acts.Act act) {
            life.take(act);
            return null;
        }
        // setOut returns either an Act or a String, so any other result is the reason.
        return (String) out;
    }

    /**
     * sets the person out if they may go: returns the act of leaving, or a
     * reason why not
     */
    private static Object setOut(Life life, People.Person who, long now, boolean forced) {
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        // Even a forced start needs an active profile. Only the zero per-day rate is skipped.
        if (profile == null || (!forced && profile.encountersPerDay() <= 0))
            return "no journeys on this world (begegnungen_je_tag 0 or no active profile)";
        if (who == null || who.dead() || who.place != null || CompanionPeople.away(who)
                || PlanetFolk.away(life.level(), who)
                || trip(who) != null) return "not at their own place, away, or on a journey already";
        if (Homes.night(life.level().m_46468_())) return "it is night";
        LivingData.World world = life.world();
        Kind kind = kindOf(profile, world, life.person());
        String from = life.person().settlement();
        if (kind == null || from == null) return "their role does not travel (guard, named, sheltered, taken over or a partner led by another)";
        // The person must be nearest their own settlement's centre. A journey never starts from
        // abroad.
        if (!from.equals(settlementAt(world, life.self.m_20182_()))) return "not at home in " + from;
        MinecraftServer server = life.level().m_7654_();
        List<Long> starts = new ArrayList<>();
        // Starts are gathered from every person of this world's source, so the day's limit is
        // shared by the whole world, not kept per person. Tag type 4 is a long.
        for (People.Person p : People.of(server).ofSource(People.source(life.level().m_46472_().m_135782_())))
            if (p.saved.m_128425_(LAST, 4)) starts.add(p.saved.m_128454_(LAST));   // 4: long tag
        // A forced start skips this check, but begin still records its start, so it uses up the
        // day's count for the others.
        if (!forced && !mayStart(recent(starts, now), profile.encountersPerDay()))
            return "the day's journeys are under way";
        List<String> to = destinations(world, profile, kind, from);
        if (to.isEmpty()) return "nowhere to go from " + from;
        // a patrol goes as a pair: the partner must be near, calm and not
        // travelling, and gets the same journey
        Life partner = null;
        if (kind == Kind.PATROL && life.person().partner() != null) {
            partner = Village.lifeOf(life.level(), life.person().partner());
            // The partner must be within 48 blocks, calm and not travelling, otherwise neither of
            // them sets out.
            if (partner == null || partner.self.m_20270_(life.self) > 48.0
                    || !partner.calmNow() || travelling(partner))
                return "a patrol goes as a pair, and the partner is not beside them and free";
        }
        String where = to.get(life.random(to.size()));
        // The distance is measured between settlement centres. from passed the check against
        // settlementAt, so it has a centre. Every destination has places, so it has one too. The
        // visit is VISIT_MIN plus a random share of VISIT_SPREAD.
        Trip trip = plan(kind, from, where,
                centre(world, from).m_82554_(centre(world, where)),
                now, VISIT_MIN + life.random((int) VISIT_SPREAD));
        // The lead counts against the day's limit. The partner, begun with leads false, gets the
        // same trip without a start mark.
        begin(server, who, trip, true);
        if (partner != null) {
            People.Person other = Growth.personOf(partner);
            if (other != null) begin(server, other, trip, false);   // one journey for the pair
        }
        Speech.say(life, "travel.leave");
        DMZSparking.LOGGER.info("[Living] {} sets out: {} {} -> {}, there from {} to {}, home at {}.",
                who.key, kind.key, from, where, trip.arrive(), trip.leave(), trip.home());
        return new Leave(life, where);
    }

    /** at the destination: a patrol partner follows the lead; the others take
     turns between visiting someone nearby, a patrol round or kata, and a
     rest. */
    private static Acts.Act visit(Life life, Trip t) {
        LivingData.World world = life.world();
        // The step counts visits during this life. Step 0 opens with the arrival line.
        int step = life.tripStep++;
        // The act length is 20 × (40 + random). Example: random 0 gives 800 ticks.
        long ticks = 20 * (40 + life.random(40));
        if (t.kind() == Kind.PATROL && life.person().partner() != null
                && !life.person().leads()) {
            Life lead = Village.lifeOf(life.level(), life.person().partner());
            if (lead != null && lead.self.m_20270_(life.self) < 48.0)
                return new Acts.Follow(life, lead);   // follow the lead
            // the lead is not near: wait
            return Acts.pause(life, 100);
        }
        // Steps cycle with remainder 1 for visiting a host and 0 for a patrol round or kata.
        // Remainder 2, and any step whose choice fails, falls through to rest.
        if (step % 3 == 1) {
            Life host = host(life);
            if (host != null) return Together.visit(life, host, 20L * (20 + life.random(10)));
        }
        if (step % 3 == 0) {
            if (t.kind() == Kind.PATROL) {
                List<LivingData.Place> round = round(world, t.to(), life);
                if (!round.isEmpty()) return new Acts.Patrol(life, round, 8, 15, true);
            } else if (t.kind() == Kind.WANDERER) {
                LivingData.Place p = free(life, placesOf(world, t.to(), acts(Kind.WANDERER)));
                if (p != null) return new Acts.Kata(life, p, Life.spot(p), Life.view(p), ticks);
            }
        }
        LivingData.Place rest = free(life, placesOf(world, t.to(), java.util.Set.of("rast")));
        if (rest != null)
            return new Acts.Stay(life, rest, Life.spot(rest), Life.view(rest),
                    step == 0 ? "travel.arrive" : "rest", ticks);
        return Acts.pause(life, 200);
    }

    /** one patrol round: a group of waypoints of the settlement's own people */
    private static List<LivingData.Place> round(LivingData.World world, String settlement, Life life) {
        List<String> groups = new ArrayList<>();
        for (LivingData.Place p : placesOf(world, settlement, acts(Kind.PATROL)))
            if (!groups.contains(p.group())) groups.add(p.group());
        return groups.isEmpty() ? List.of() : world.resolve(groups.get(life.random(groups.size())));
    }

    /** a free claimable (or open) place among these of the destination */
    private static LivingData.Place free(Life life, List<LivingData.Place> places) {
        List<LivingData.Place> open = new ArrayList<>();
        for (LivingData.Place p : places) {
            if (p.open() || Village.isFree(life.level(), p.id(), life.id())) open.add(p);
        }
        if (open.isEmpty()) return null;
        LivingData.Place p = open.get(life.random(open.size()));
        // An open place is used without a claim. A failed claim gives null, and the caller falls
        // back.
        return p.open() || Village.claim(life.level(), p.id(), life.id()) ? p : null;
    }

    /** a calm life nearby to visit, other than the own partner; quarrel
     rivals are preferred. */
    private static Life host(Life life) {
        List<Life> free = new ArrayList<>();
        List<Life> odds = new ArrayList<>();
        for (Life other : Village.lives(life.level())) {
            if (other == life || !other.calmNow() || other.self.m_20270_(life.self) >= 48.0
                    || other.id().equals(life.person().partner())) continue;
            free.add(other);
            // Rivals in a quarrel are chosen over other calm lives when there are any.
            if (Factions.quarrel(life, other)) odds.add(other);
        }
        List<Life> from = odds.isEmpty() ? free : odds;
        return from.isEmpty() ? null : from.get(life.random(from.size()));
    }

    /**
     * the leaving: walks to the place of the current settlement nearest the
     * goal and then faces the goal; once no player is within VANISH, the body
     * leaves the world.
     */
    static final class Leave implements Acts.Act {
        private final String toward;
        private final Vec3 target;
        private final LivingData.Place exit;
        private final Acts.Stride stride = new Acts.Stride();
        private boolean walking;
        private long nextLook;

        Leave(Life life, String toward) {
            this.toward = toward;
            LivingData.World world = life.world();
            this.target = centre(world, toward);
            // the exit: the place of the current settlement nearest the goal
            String here = settlementAt(world, life.self.m_20182_());
            LivingData.Place best = null;
            double d = Double.MAX_VALUE;
            if (here != null && target != null)
                for (LivingData.Place p : placesOf(world, here, null)) {
                    // The distances are squared. Only their order matters, so the nearest place
                    // wins, and on a tie the first one found wins.
                    double e = Vec3.m_82539_(p.where()).m_82557_(target);
                    if (e < d) { d = e; best = p; }
                }
            this.exit = best;
            // no exit: stand where they are
            if (exit != null) {
                stride.to(life, Life.spot(exit), 1.0);
                walking = true;
            }
        }

        @Override public boolean tick(Life life, long now) {
            if (now >= nextLook) {
                // Players are looked for once every 20 ticks, not on every tick.
                nextLook = now + 20;
                // no player near: the body leaves the world
                if (nearestPlayer(life.level(), life.self.m_20182_()) >= Journeys.VANISH * Journeys.VANISH) {
                    away(life, now);
                    return false;
                }
            }
            if (walking) {
                Acts.Stride.State s = stride.tick(life, now);
                // The navigation is stopped once the stride stops walking, whether it arrived or
                // not.
                if (s != Acts.Stride.State.WALKING) { walking = false; life.self.m_21573_().m_26573_(); }
            } else if (target != null) {
                Acts.face(life.self, target.m_82520_(0.0, life.self.m_20192_(), 0.0), 6.0f);
            }
            return true;
        }

        @Override public String describe() {
            return "leaving for " + toward + (exit == null ? "" : " by " + exit.id());
        }
    }

    /**
     * hand the body over and mark the absence.
     */
    static void away(Life life, long now) {
        ServerLevel level = life.level();
        UUID body = life.self.m_20148_();
        // mark the body gone before it is discarded
        Village.Record record = Village.Record.of(level);
        // Only the body this entity is recorded as gets the mark. Unlike lose, this overwrites a
        // mark that is already there.
        if (body.equals(record.body.get(life.id()))) {
            record.goneAt.put(life.id(), now - 1200L);   // counts as gone long enough to be replaced at once
            record.m_77762_();
        }
        People.Person who = Growth.personOf(life);
        if (who != null)
            People.of(level.m_7654_()).at(who, level.m_46472_().m_135782_().toString(),
                    life.self.m_146902_().m_45588_());
        // registered before the discard
        LEFT.add(body);
        DMZSparking.LOGGER.info("[Living] {} is on the road (left at {} {} {}).",
                life.id(), Math.round(life.self.m_20185_()), Math.round(life.self.m_20186_()),
                Math.round(life.self.m_20189_()));
        life.self.m_146870_();
    }

    /** the journey as a status line, null without one */
    static String said(People.Person who, long now) {
        Trip t = trip(who);
        if (t == null) return null;
        String where = switch (phase(t, now)) {
            // Ticks are turned into seconds at 20 ticks per second.
            case OUT -> "on the road, there in " + (t.arrive() - now) / 20 + " s";
            case THERE -> "there, leaves in " + (t.leave() - now) / 20 + " s";
            case BACK -> "on the way back, home in " + (t.home() - now) / 20 + " s";
            case OVER -> "back home";
        };
        return "on a journey (" + t.kind().key + ") " + t.from() + " -> " + t.to() + ": " + where;
    }

    // === self-test ==========================================================

    /** checks the planning, the saved form, the day's count, the loss marks and
     Vegeta's data; returns what is wrong */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // 700 blocks × 5 ticks = 3500 ticks of road, inside the bounds.
        Trip t = plan(Kind.TRAVELLER, "dorf", "hauptstadt", 700, 1000, 3000);
        if (t.arrive() - t.start() != 3500 || t.home() - t.leave() != t.arrive() - t.start()
                || t.leave() - t.arrive() != 3000)
            wrong.add("the road is not the distance's, or the way back not the way there: " + t);
        if (phase(t, 1000) != Phase.OUT || phase(t, t.arrive()) != Phase.THERE || phase(t, t.leave()) != Phase.BACK
                || phase(t, t.home()) != Phase.OVER || phase(t, t.home() - 1) != Phase.BACK)
            wrong.add("the phases do not follow the clock");
        Trip near = plan(Kind.PATROL, "a", "b", 10, 0, 0);
        Trip far = plan(Kind.PATROL, "a", "b", 99999, 0, 0);
        if (near.arrive() != 600 || far.arrive() != 4800) wrong.add("the road is not bounded");
        if (!t.equals(read(write(t)))) wrong.add("a journey does not read back as written");
        CompoundTag broken = write(t);
        broken.m_128473_("heim");
        CompoundTag unknown = write(t);
        unknown.m_128359_("art", "flug");
        if (read(broken) != null || read(unknown) != null || read(new CompoundTag()) != null)
            wrong.add("a broken or empty journey is read as one");
        // 12 per day allows twelve, 0 allows none, and 0.4 allows exactly one.
        if (!mayStart(0, 12) || mayStart(12, 12) || mayStart(0, 0) || !mayStart(0, 0.4) || mayStart(1, 0.4))
            wrong.add("the day's journeys are not counted against begegnungen_je_tag (0 = none)");
        if (recent(List.of(100L, 20000L, 30000L, 60000L), 30000) != 2)
            wrong.add("journeys of an earlier day, or of the future, count today");
        Village.Record r = new Village.Record();
        UUID a = new UUID(7, 7);
        r.body.put("x", a);
        lose(r, "x", 50000);
        Village.Record again = Village.Record.read(r.m_7176_(new CompoundTag()));
        if (!a.equals(again.body.get("x")) || !again.goneAt.containsKey("x")
                || LifeRule.REAL.next(false, true, again.goneAt.get("x"), false, 50000L) != LifeRule.Next.SET_DOWN)
            wrong.add("a body left in an unloaded chunk is not replaced at once after a journey, or not after a restart");
        long marked = again.goneAt.get("x");
        lose(again, "x", 90000);
        if (again.goneAt.get("x") != marked) wrong.add("a loss is marked twice (its time moves on)");
        Village.Record none = new Village.Record();
        lose(none, "y", 1);
        if (!none.goneAt.isEmpty()) wrong.add("a person never set down is marked lost");
        LivingData.World vegeta = LivingData.read("/data/dmzsparking/living/dmzsparking/vegeta.json").orElse(null);
        PlanetProfiles.Profile profile = PlanetProfiles.parse(JsonParser.parseString(PlanetProfiles.jarText())
                .getAsJsonObject()).get("vegeta");
        if (vegeta == null || profile == null) {
            wrong.add("Vegeta's data or profile does not load");
            return wrong;
        }
        if (kindOf(profile, vegeta, vegeta.person("stadt_soldat_1")) != Kind.PATROL
                || kindOf(profile, vegeta, vegeta.person("stadt_soldat_2")) != null
                || kindOf(profile, vegeta, vegeta.person("stadt_haendler_1")) != Kind.TRAVELLER
                || kindOf(profile, vegeta, vegeta.person("dorf_krieger_2")) != Kind.WANDERER)
            wrong.add("a soldier pair does not patrol led by its lead, a trader does not travel, or a village warrior does not wander");
        for (String stays : List.of("stadt_wache_markt", "palast_wache_felstor", "bardock", "tora", "beets",
                "basis_hafen_1", "dorf_krieger_1", "nion"))
            if (kindOf(profile, vegeta, vegeta.person(stays)) != null)
                wrong.add(stays + " (a guard, named, sheltered or taken over) would set out");
        List<String> trader = destinations(vegeta, profile, Kind.TRAVELLER, "hauptstadt");
        List<String> patrol = destinations(vegeta, profile, Kind.PATROL, "hauptstadt");
        if (trader.isEmpty() || trader.contains("palast") || trader.contains("hauptstadt")
                || !patrol.contains("palast"))
            wrong.add("a traveller may go into the sheltered palace or stay at home, or a patrol may not go to the palace: "
                    + trader + " / " + patrol);
        for (String s : vegeta.settlements().keySet()) {
            Vec3 c = centre(vegeta, s);
            if (c == null || !s.equals(settlementAt(vegeta, c)))
                wrong.add("settlement " + s + " has no middle, or its middle lies nearer another");
        }
        List<Long> yesterday = new ArrayList<>();
        for (int i = 0; i < 12; i++) yesterday.add(1000L + i);
        // Starts 1000..1011 at now 25020 are at least 24009 old, so none count and a new start is
        // allowed.
        if (!mayStart(recent(yesterday, 25020), 12))
            wrong.add("Gegenprobe: yesterday's journeys block today's");
        return wrong;
    }
}
