package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.galaxy.PlanetFate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * What the living world does about a planet that is destroyed: residents walk to the evacuation
 * fields, whoever reaches the pods is sent away alive, and whoever is still on the planet when it
 * falls dies with it. Also the guards' part in a Frieza invasion and the bodies of exiles.
 */
public final class PlanetFolk {

    private PlanetFolk() {}

    /** Cause of death written down for everybody who dies with the planet. */
    public static final String CAUSE = "planet_destroyed";

    /** Why the walk holds a resident away from his order. */
    static final String EVACUATION = "evacuation";
    /** How close, horizontally, to an evacuation field a body has to be to have made it to the pods. */
    static final double AT_PODS = 3.0;

    /** The block of the first place of a group - the centre of a pair, otherwise its first stand. */
    public static BlockPos place(ResourceKey<Level> dimension, String group) {
        LivingData.World data = LivingData.of(dimension).orElse(null);
        if (data == null) return null;
        List<LivingData.Place> built = data.resolve(group);
        if (built == null || built.isEmpty()) return null;
        LivingData.Place field = built.get(0);
        // A pair is placed at its centre. Any other kind uses its first stand, or gives null
        // without stands.
        return field.kind() == LivingData.Kind.PAIR
                ? field.centre()
                : field.stands().isEmpty() ? null : field.stands().get(0);
    }

    /** Every spot taken in a living world: place centres, stands and residents' homes. */
    public static List<BlockPos> occupied(ResourceKey<Level> dimension) {
        List<BlockPos> spots = new ArrayList<>();
        LivingData.World world = LivingData.of(dimension).orElse(null);
        if (world == null) return spots;
        for (LivingData.Place place : world.places().values()) {
            if (place.centre() != null) spots.add(place.centre());
            spots.addAll(place.stands());
        }
        for (LivingData.Person person : world.persons()) {
            if (person.home() != null) spots.add(person.home());
        }
        return spots;
    }

    /** The ground block a body belongs on at this position. */
    public static BlockPos ground(ServerLevel level, BlockPos at) {
        return Acts.ground(level, at);
    }

    /** Is this a resident body - tagged as one and of the resident body kind? */
    public static boolean isResident(Entity entity) {
        // Both the tag and the resident body type are required; either alone is not enough.
        return entity != null && entity.m_19880_().contains("dmzsparking.resident")
                && entity instanceof ResidentBody;
    }

    /** The key of the living person a resident body belongs to, or null. */
    public static String personOf(ServerLevel level, Entity body) {
        if (!isResident(body)) return null;
        String slot = body.getPersistentData().m_128461_("dmzsparking_resident");
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        // The slot must exist in this level's living data, and the person must be alive in memory.
        if (world == null || world.person(slot) == null) return null;
        People.Person memory = Village.personOf(level, slot, Village.Record.of(level));
        return memory == null || memory.dead() ? null : memory.key;
    }

    /** Take a person off the planet alive, and write down that he was evacuated. */
    public static void sendAway(ServerLevel level, Entity body, String key, String note) {
        People people = People.of(level.m_7654_());
        People.Person person = people.get(key);
        if (person != null) {
            // The note is written only for a known person. The body is taken away in any case.
            people.happened(person, level.m_46467_(), "evakuiert", note);
        }
        body.m_146870_();
        DMZSparking.LOGGER.info("[Living] {} went to the pods ({}) - alive, away from the place until the planet's fate is known.",
                key, note);
    }

    /** A resident walking to an evacuation field. */
    private record Walk(Life life, Acts.Stride stride, BlockPos field, long until) {}
    /** A resident at the pods, waiting out the fall. */
    private record Wait(Life life, long until) {}

    /**
     * Keyed by person key and shared by every level. It is cleared only by forgetWalks.
     */
    private static final Map<String, Wait> WAITING = new HashMap<>();

    private static final Map<String, Walk> WALKS = new HashMap<>();

    /** A guard hit often enough by Frieza's soldiers is knocked out, never killed. */
    static final String KNOCKED_OUT = "knocked_out";
    static final int GUARD_BLOWS = 6;
    static final long KNOCK_OUT_TICKS = 36000L;

    /** Is a body this far from an evacuation field at the pods? */
    static boolean atPods(double dx, double dy, double dz) {
        // The horizontal distance is compared squared against AT_PODS squared, so no square root
        // is taken. The horizontal area is a circle of radius 3, and the vertical range is 3 up or
        // down. For example (2,1,2) gives 4+4=8 ≤ 9, which counts; (3,0,1) gives 10 > 9, which
        // does not; (0,4,0) fails on height.
        return dx * dx + dz * dz <= AT_PODS * AT_PODS && Math.abs(dy) <= 3.0;
    }

    /** The evacuation field a person should walk to: the nearest one. */
    public static BlockPos nearest(List<BlockPos> places, BlockPos from) {
        // The list must not be empty, or get(0) throws. Because of the strict "<", a tie keeps the
        // field listed first.
        BlockPos best = places.get(0);
        for (BlockPos p : places) {
            if (p.m_123331_(from) < best.m_123331_(from)) best = p;
        }
        return best;
    }

    /** A person who reached the pods, with his body. */
    public record Arrival(String key, Entity body) {}

    /**
     * Walk the residents to their nearest evacuation field and return those who got there.
     * Dead or unknown persons are added to {@code dead}.
     */
    public static List<Arrival> escort(ServerLevel level,
                                       Collection<String> keys, List<BlockPos> fields, long holdUntil,
                                       List<String> dead) {
        List<Arrival> arrived = new ArrayList<>();
        People people = People.of(level.m_7654_());
        long now = level.m_46467_();
        // Walks of persons no longer escorted are dropped.
        WALKS.keySet().retainAll(keys);
        for (String key : keys) {
            People.Person person = people.get(key);
            // A dead or unknown person is reported once per call and loses any walk.
            if (person == null || person.dead()) { dead.add(key); WALKS.remove(key); continue; }
            String slot = People.slotOf(key, person.place);
            // A body is used only while this person still holds his slot. A slot held by someone
            // else yields no life.
            Life life = slot != null && people.holder(People.sourceOf(key), slot) == person
                    ? Village.lifeOf(level, slot) : null;
            // The walk entry is kept, so a body that loads again can be matched against it.
            if (life == null) continue; // no loaded body this round

            BlockPos pad = nearest(fields, life.self.m_20183_());
            // The +0.5 aims at the middle of the field block horizontally. The height is compared
            // against the block's own Y.
            if (atPods(pad.m_123341_() + 0.5 - life.self.m_20185_(), pad.m_123342_() - life.self.m_20186_(),
                    pad.m_123343_() + 0.5 - life.self.m_20189_())) {
                {
                    // The feet position is read only for the log line below.
                    BlockPos feet = life.self.m_20183_(); // for the log only
                    DMZSparking.LOGGER.info("[Living] {} reached the pods - marker {} | below {} | feet {} | head {} | target Y {} | onGround {} | rule atPods -> yes",
                            key, pad.m_123344_(), level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                            level.m_8055_(feet.m_7494_()).m_60734_(), pad.m_123342_(), life.self.m_20096_());
                    // The walk is ended so the body stays at the field instead of stepping on.
                    life.self.m_21573_().m_26573_();
                    WALKS.remove(key);
                }
                // From here on the person is kept by keepWaiting, not by escort.
                WAITING.put(key, new Wait(life, holdUntil));
                arrived.add(new Arrival(key, life.self));
                continue;
            }

            // A walk still running for the same body is only ticked; a lost one is re-aimed.
            Walk walk = WALKS.get(key);
            // A running walk for the same body is only ticked while more than 100 ticks remain
            // before its hold ends. In the last 100 ticks, or when the body changed, the code
            // below renews the hold and re-aims, so the evacuation hold never runs out in the
            // middle of a walk.
            if (walk != null && walk.life() == life && now < walk.until() - 100L) {
                if (walk.stride().tick(life, now) == Acts.Stride.State.LOST) {
                    DMZSparking.LOGGER.info("[Living] {} lost the way to the pods at {} ({}) - walks on from here.",
                            key, life.self.m_20183_().m_123344_(), walk.stride().why());
                    walk.stride().to(life, walk.field(), 1.1);
                }
                continue;
            }
            life.hold(EVACUATION, holdUntil);
            walk = new Walk(life,
                    walk != null && walk.life() == life ? walk.stride() : new Acts.Stride(),
                    pad, holdUntil);
            walk.stride().to(life, pad, 1.1);
            WALKS.put(key, walk);
        }
        return arrived;
    }

    /** Renew the evacuation hold of everybody waiting at the pods. */
    public static void keepWaiting(ServerLevel level, Collection<String> keys,
                                   long holdUntil) {
        People people = People.of(level.m_7654_());
        long now = level.m_46467_();
        WAITING.keySet().retainAll(keys);
        for (String key : keys) {
            People.Person person = people.get(key);
            String slot = person == null ? null : People.slotOf(key, person.place);
            Life life = slot != null && people.holder(People.sourceOf(key), slot) == person
                    ? Village.lifeOf(level, slot) : null;
            if (life == null) continue;
            Wait wait = WAITING.get(key);
            // This follows the same rule as the walks. A wait is renewed only when the body
            // changed or fewer than 100 ticks of its hold are left.
            if (wait != null && wait.life() == life && now < wait.until() - 100L) continue;
            life.hold(EVACUATION, holdUntil);
            WAITING.put(key, new Wait(life, holdUntil));
        }
    }

    /** Send the loaded bodies of these persons away from the planet and return them. */
    public static List<Arrival> depart(ServerLevel level,
                                       Collection<String> keys, String note) {
        List<Arrival> left = new ArrayList<>();
        People people = People.of(level.m_7654_());
        for (String key : keys) {
            People.Person person = people.get(key);
            String slot = person == null ? null : People.slotOf(key, person.place);
            Life life = slot != null && people.holder(People.sourceOf(key), slot) == person
                    ? Village.lifeOf(level, slot) : null;
            // The wait is forgotten even when no body is loaded, so a departed person is never
            // renewed again.
            WAITING.remove(key);
            if (life == null) continue;
            left.add(new Arrival(key, life.self));
            sendAway(level, life.self, key, note);
        }
        return left;
    }

    /** Lift the evacuation hold from these persons. */
    public static void release(ServerLevel level, Collection<String> keys) {
        for (String key : keys) {
            Walk walk = WALKS.remove(key);
            // A hold until 0 lifts it. Only living bodies are touched; the entries are removed
            // either way.
            if (walk != null && walk.life().self.m_6084_()) walk.life().hold(EVACUATION, 0);
            Wait wait = WAITING.remove(key);
            if (wait != null && wait.life().self.m_6084_()) wait.life().hold(EVACUATION, 0);

        }
    }

    /** Forget all walks, waits, knocked-out guards and counted hits. */
    public static void forgetWalks() {
        WALKS.clear();
        WAITING.clear();
        KNOCKED.clear();
        HITS.clear();
    }

    /**
     * Keyed by entity UUID, not person key. A new body for the same person starts at zero.
     */
    private static final Map<UUID, Integer> HITS = new HashMap<>();
    private static final Map<UUID, Life> KNOCKED = new HashMap<>();
    static final String EXILE_PERSON = "dmzsparking.exilePerson";

    // ── the defence ──

    /** Does this role include a watch? */
    static boolean guard(LivingData.Role role) {
        return role != null && role.steps().stream().anyMatch(s -> "wache".equals(s.act()));
    }

    /** Is this the body of a resident guard who is not knocked out? */
    public static boolean guardStanding(Entity body) {
        if (!isResident(body)) return false;
        if (KNOCKED.containsKey(body.m_20148_())) return false; // already on the ground
        if (!(body.m_9236_() instanceof ServerLevel level)) return false;
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        LivingData.Person person = world == null ? null
                : world.person(body.getPersistentData().m_128461_("dmzsparking_resident"));
        return person != null && guard(world.roles().get(person.role()));
    }

    /** Does this life defend against a running invasion in its level? */
    static boolean defends(Life life) {
        return FriezaInvasion.running()
                && FriezaInvasion.runsIn(life.level())
                && !KNOCKED.containsKey(life.self.m_20148_());
    }

    /** True if the blow came from an invading soldier; a standing guard counts the blows and is
     *  knocked out after {@link #GUARD_BLOWS}. */
    public static boolean struckByInvader(Entity body, DamageSource source) {
        Entity by = source.m_7639_();
        if (by == null || !FriezaInvasion.isSoldier(by)) return false;
        // A blow by a soldier counts as an invader's blow even on a non-guard or a knocked-out
        // guard. Only standing guards count towards the knock-out.
        if (!guardStanding(body)) return true;
        if (!(body.m_9236_() instanceof ServerLevel level)) return true;

        // The count is kept per body UUID. The sixth blow reaches GUARD_BLOWS.
        int blows = HITS.merge(body.m_20148_(), 1, Integer::sum);
        if (blows >= GUARD_BLOWS) {
            Life life = Village.lifeOf(level, body.getPersistentData().m_128461_("dmzsparking_resident"));
            if (life != null) {
                // KNOCK_OUT_TICKS is 36000 ticks, which is 30 minutes at 20 ticks a second.
                // wakeGuards lifts the hold sooner.
                life.hold(KNOCKED_OUT, level.m_46467_() + KNOCK_OUT_TICKS);
                KNOCKED.put(body.m_20148_(), life);
            }
            // The count is reset even if no life was found. Such a guard is not knocked out and
            // needs six more blows.
            HITS.remove(body.m_20148_());
            DMZSparking.LOGGER.info("[Living] guard {} is knocked out by Frieza's soldiers at {} - "
                    + "out of the fight until the attack is over, never dead.",
                    body.getPersistentData().m_128461_("dmzsparking_resident"),
                    body.m_20183_().m_123344_());
        }
        return true;
    }

    /** The attack is over: every knocked-out guard stands up. */
    public static void wakeGuards() {
        // Only living bodies get the hold lifted. Both maps are cleared regardless.
        for (Life life : KNOCKED.values()) {
            if (life.self.m_6084_()) life.hold(KNOCKED_OUT, 0);
        }
        KNOCKED.clear();
        HITS.clear();
    }

    /** Self-check of the rules this class stands on; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // An exile body on Earth could die of mobs, falls, water or fire.
        if (LifeRule.FINAL_WORLDS.contains("minecraft:overworld")) {
            wrong.add("Earth counts as a final world - an exile's body there could die of mobs, falls, water or fire");
        }

        if (!atPods(0, 0, 0) || !atPods(2, 1, 2)
                || atPods(3, 0, 1) || atPods(0, 4, 0)) {
            wrong.add("a resident counts as at the pods where he is not, or not where he is");
        }

        // Worked case: from (-500,80,400) the second field is only tens of blocks away and the
        // first hundreds, so the second must win.
        List<BlockPos> pads = List.of(new BlockPos(258, 153, -226), new BlockPos(-540, 82, 470));
        if (!nearest(pads, new BlockPos(-500, 80, 400)).equals(pads.get(1))
                || !nearest(pads, new BlockPos(200, 150, -200)).equals(pads.get(0))
                || !nearest(List.of(pads.get(0)), new BlockPos(-500, 80, 400)).equals(pads.get(0))) {
            wrong.add("a resident is not sent to the nearest evacuation field");
        }

        LivingData.Step watch = new LivingData.Step("wache", "basis_runde", null, null, 10, 20, false);
        LivingData.Step rest = new LivingData.Step("rast", "rast_basis", null, null, 10, 20, false);
        if (!guard(new LivingData.Role("w", List.of(rest, watch), Map.of(), null, null, false))
                || guard(new LivingData.Role("r", List.of(rest), Map.of(), null, null, false))
                || guard(null)) {
            wrong.add("a guard is not told from another resident by his watch");
        }

        return wrong;
    }

    /**
     * A body for an exiled person at the given position, dressed from his home world's record
     * where there is one - or null if the person is dead or unknown.
     */
    public static Entity exileBody(ServerLevel level, String key, BlockPos seat) {
        String named = NamedLife.idOf(key);
        if (named != null) return namedExileBody(level, key, named, seat);

        SaiyanResident body = SparkingEntities.SAIYAN_RESIDENT.get().m_20615_(level);
        if (body == null) return null;

        People.Person person = People.of(level.m_7654_()).get(key);
        // The body just made is not handed out for a dead or unknown person.
        if (person == null || person.dead()) { body.m_146870_(); return null; }

        // Dressed from the world the person comes from, not the one the body stands in.
        ServerLevel home = homeOf(level.m_7654_(), key);
        LivingData.World world = home == null ? null
                : LivingData.of(home.m_46472_()).orElse(null);
        String residentId = People.slotOf(key, person.place);
        LivingData.Person data = world == null || residentId == null ? null
                : world.person(residentId);
        // Namekians and persons without a record keep their own stored look and name.
        if (data == null || data.namekian()) {
            // No record to dress from: the person's own look and name.
            if (person.look != null) body.setLook(person.look);
            if (ResidentNames.given(person.name)) body.m_6593_(Component.m_237113_(person.name));
        } else {
            Village.dress(home, world, data, body, Village.Record.of(home));
            body.m_6593_(ResidentNames.shown(home, world, data,
                    ResidentNames.candidate(data) ? person : null));
            body.m_20340_(false);
        }
        // The body is centred on the block with a random facing between 0 and 360 degrees.
        body.m_7678_(seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360f, 0f);
        body.m_21530_();
        body.getPersistentData().m_128359_(EXILE_PERSON, key);
        return body;
    }

    /** The figure body of a named person (King Vegeta or Gine) in exile. */
    private static Entity namedExileBody(ServerLevel level, String key, String id, BlockPos seat) {
        People.Person person = People.of(level.m_7654_()).get(key);
        if (person == null || person.dead()) return null;
        // Every id other than "koenig_vegeta" gets the Gine figure.
        var type = "koenig_vegeta".equals(id) ? SparkingEntities.KING_VEGETA
                : SparkingEntities.GINE;
        VegetaFigure body = type.get().m_20615_(level);
        if (body == null) return null;
        body.m_7678_(seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360f, 0f);
        body.getPersistentData().m_128359_(EXILE_PERSON, key);
        return body;
    }

    /** The level a person's key calls home. */
    static ServerLevel homeOf(MinecraftServer server, String key) {
        var id = ResourceLocation.m_135820_(String.valueOf(
                People.worldOf(key)));
        // A key whose world is not a valid location gives no level.
        return id == null ? null
                : server.m_129880_(ResourceKey.m_135785_(
                        Registries.f_256858_, id));
    }

    /** The person an exile body stands for - null for every other body. */
    public static String exilePerson(Entity entity) {
        if (!(entity instanceof SaiyanResident) && !(entity instanceof VegetaFigure)) return null;
        String key = entity.getPersistentData().m_128461_(EXILE_PERSON);
        // A body without a stored exile key stands for nobody.
        return key.isEmpty() ? null : key;
    }

    // ── the evacuation: off the planet, or on it ─────────────────────

    /** Is a person marked away by {@link PlanetFate}? */
    static boolean away(ServerLevel level, People.Person person) {
        return person != null && PlanetFate.away(level.m_7654_(), person.key);
    }

    /**
     * The planet falls: every living person of this level who is not spared dies with it.
     * Returns the keys of the dead.
     */
    public static List<String> fall(ServerLevel level,
                                    Predicate<String> spared, long now) {
        List<String> dead = new ArrayList<>();
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        if (world == null) return dead;
        People people = People.of(level.m_7654_());
        Village.Record record = Village.Record.of(level);

        // The return value is ignored. The lookup is run for every resident of this world before
        // the persons of its source are listed.
        for (LivingData.Person resident : world.persons()) {
            Village.personOf(level, resident.id(), record);
        }

        String dimension = level.m_46472_().m_135782_().toString();
        for (People.Person person : people.ofSource(People.source(level.m_46472_().m_135782_()))) {
            if (person.dead() || spared.test(person.key)) continue;

            String slot = People.slotOf(person.key, person.place);
            Life life = slot == null ? null : Village.lifeOf(level, slot);
            // This stays the origin when no body, start or chunk is known.
            BlockPos where = BlockPos.f_121853_;

            // A loaded body counts only while this person still holds the slot. Otherwise the
            // death is placed at the resident's start or chunk.
            if (life != null && people.holder(People.sourceOf(person.key), slot) == person) {
                where = life.self.m_20183_();
                life.self.m_146870_();
            } else if (slot != null && world.person(slot) != null) {
                // No loaded body: the death is written down at the resident's start.
                BlockPos start = Village.startOf(world, world.person(slot));
                where = start == null ? BlockPos.f_121853_ : start;
            } else if (NamedLife.idOf(person.key) != null && person.chunk != null) {
                // A named figure: written down at its chunk.
                where = new ChunkPos(person.chunk)
                        .m_151394_(level.m_5736_());
            }

            // The day is the time divided by 24000 ticks a day, so 50000 gives day 2.
            people.died(person, new People.Death(now, level.m_46468_() / 24000L,
                    CAUSE, dimension, where, "", ""));
            dead.add(person.key);
        }

        if (!dead.isEmpty()) {
            DMZSparking.LOGGER.info("[Living] {} of {} did not get away and died with the planet: {}.",
                    dead.size(), dimension, dead);
        }
        return dead;
    }

    /** Bring exiles back home to this level; returns how many came home. */
    public static int comeHome(ServerLevel level, Collection<String> keys) {
        People people = People.of(level.m_7654_());
        int n = 0;
        for (String key : keys) {
            People.Person person = people.get(key);
            if (person == null || person.dead()) continue;

            String slot = People.slotOf(key, person.place);
            people.happened(person, level.m_46467_(), "heimgekehrt", "");

            // The stored body is forgotten only while the slot is still his and no body is loaded.
            // The return is recorded either way.
            if (slot != null && people.holder(People.sourceOf(key), slot) == person
                    && Village.lifeOf(level, slot) == null) {
                Village.forgetBody(level, slot);
            }
            n++;
        }
        if (n > 0) {
            DMZSparking.LOGGER.info("[Living] {} came home to {} from exile.", n, level.m_46472_().m_135782_());
        }
        return n;
    }


}
