package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the village's residents in the world: sets their bodies down, tracks where
 * they last stood, and records losses and deaths. What happens to a body that leaves
 * is decided by {@link LifeRule}; this class carries out the effects.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Village {

    /** The living bodies that are currently in the game, per dimension and person id. */
    private static final Map<ResourceKey<Level>, Map<String, Life>> LIVES = new ConcurrentHashMap<>();
    /** Claimed places, per dimension: place → person holding it. */
    private static final Map<ResourceKey<Level>, Map<String, String>> CLAIMS = new ConcurrentHashMap<>();
    /** Which per-world look notices were already logged this session, so a re-set-down stays silent. */
    private static final Set<String> LOOK_TOLD = ConcurrentHashMap.newKeySet();
    /** How a resident died, recorded at its death event and read when its body leaves the level. */
    private static final Map<UUID, Cause> CAUSES = new ConcurrentHashMap<>();
    /**
     * The by and byId fields are empty strings when no entity caused the death.
     */
    private record Cause(String cause, String by, String byId) {}

    private Village() {}

    // -------------------------------------------------------------- claims

    /** Claim a place: free, or already yours, counts. */
    static boolean claim(ServerLevel level, String place, String person) {
        // putIfAbsent is atomic on the inner ConcurrentHashMap, so of two persons claiming the
        // same free place only one sees null. A repeat claim by the holder returns its own name
        // and also counts. Place and person must not be null, since ConcurrentHashMap rejects null
        // keys and values.
        String holder = CLAIMS.computeIfAbsent(level.m_46472_(), d -> new ConcurrentHashMap<>())
                .putIfAbsent(place, person);
        return holder == null || holder.equals(person);
    }

    /** Release a place held by the given person. */
    static void release(ServerLevel level, String place, String person) {
        Map<String, String> held = CLAIMS.get(level.m_46472_());
        if (held != null && place != null) {
            // remove(key, value) drops the entry only while it still maps to this person. The null
            // test is needed because ConcurrentHashMap throws on a null key.
            held.remove(place, person); // only your own claim is released
        }
    }

    /** A place without a claim or claimed by the asker. */
    static boolean isFree(ServerLevel level, String place, String person) {
        String holder = holderOf(level, place);
        return holder == null || holder.equals(person);
    }

    /** Who holds a place, or null when it is free. */
    static String holderOf(ServerLevel level, String place) {
        Map<String, String> held = CLAIMS.get(level.m_46472_());
        // Same null guard as in release: a null place answers free instead of throwing.
        return held == null || place == null ? null : held.get(place);
    }

    // --------------------------------------------------------------- lives

    static Life lifeOf(ServerLevel level, String person) {
        Map<String, Life> lives = LIVES.get(level.m_46472_());
        // A null person is answered here, because a lookup with a null key would throw on the
        // inner ConcurrentHashMap.
        Life life = lives == null || person == null ? null : lives.get(person);
        // A registered life whose body fails either check counts as absent, so callers never get a
        // stale entry.
        return life == null || !life.self.m_6084_() || life.self.m_213877_() ? null : life;
    }

    static List<Life> lives(ServerLevel level) {
        Map<String, Life> lives = LIVES.get(level.m_46472_());
        // A copy, so callers can loop while bodies join or leave and change the map.
        return lives == null ? List.of() : new ArrayList<>(lives.values());
    }

    /** How crowded a place is — within a range, without the asker. */
    static int crowd(ServerLevel level, Vec3 at, double range, Life except) {
        int n = 0;
        for (Life life : lives(level)) {
            // Compares squared distance with range squared. For range 4 the limit is 16, so a body
            // exactly 4 blocks away is not counted. Without an asker nobody is left out as led.
            if (life != except && (except == null || life.led == null || life.led.lead != except)
                    && life.self.m_20182_().m_82557_(at) < range * range) {
                // Those led by the asker do not count as crowd.
                n++;
            }
        }
        return n;
    }

    /** Called by the life itself: records the chunk it stands in. */
    static void seen(Life life, long now) {
        // Only calls that land on a multiple of 100 record anything, e.g. ticks 0, 100 and 200. A
        // life that skips such a tick is not recorded that round.
        if (now % 100 != 0) { // every 100 ticks
            return;
        }
        Record record = Record.of(life.level());
        long chunk = life.self.m_146902_().m_45588_();
        record.at(life.id(), chunk); // persists only on an actual move
        // The roster gets the same place, in this world's dimension.
        People.of(life.level().m_7654_())
                .at(personOf(life.level(), life.id(), record),
                        life.level().m_46472_().m_135782_().toString(), chunk);
    }

    // -------------------------------------------------- bringing into being

    /** Sets down every person of the world's data who has no body, once the rule allows it
     *  and their start place is loaded and {@code ready}. */
    public static void ensure(ServerLevel level, Predicate<BlockPos> ready) {
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        if (world == null) {
            return;
        }
        Record record = Record.of(level);
        long now = level.m_46467_();
        People people = People.of(level.m_7654_());
        String source = People.source(level.m_46472_().m_135782_());
        for (LivingData.Person person : world.persons()) {
            // A person with a live, registered body is never set down twice.
            if (lifeOf(level, person.id()) != null) {
                continue;
            }
            People.Person known = personOf(level, person.id(), record);
            // Away, an empty guest place, a retired native or one still waiting to take over:
            // no body is set down here.
            if (CompanionPeople.away(known) || PlanetFolk.away(level, known)
                    || (person.origin() == LivingData.Origin.GUEST
                        && people.livingAt(source, person.id()) == null)
                    || Lodging.retired(world, people, source, person.id())
                    || Lodging.waits(person, people, source)) {
                continue;
            }
            // Under the final rule a known body that is still loaded is never replaced.
            UUID dying = record.body.get(person.id());
            // Under the final rule, a recorded body that can still be found in the level blocks a
            // new one, even when it is not registered as a life.
            if (dying != null && LifeRule.mode(level.m_46472_())
                    == LifeRule.Mode.FINAL && level.m_8791_(dying) != null) {
                continue;
            }
            // A result of 1 means the journey code has dealt with this person on this pass.
            if (Journeys.settle(level, world, person, known, record, now, ready) == 1) {
                continue;
            }
            Long chunk = record.chunk.get(person.id());
            // The rule sees death, whether a body was ever recorded, the loss time and whether the
            // last chunk is loaded. Anything but SET_DOWN leaves the person for a later pass.
            if (LifeRule.REAL.next(personOf(level, person.id(), record).dead(),
                    record.body.containsKey(person.id()), record.goneAt.get(person.id()),
                    chunk != null && level.m_143319_(chunk),
                    now) != LifeRule.Next.SET_DOWN) {
                continue;
            }
            BlockPos start = startOf(world, person);
            // Block coordinates become chunk coordinates by an arithmetic shift by 4, which rounds
            // toward minus infinity: x = 35 gives chunk 2 and x = -1 gives chunk -1. The chunk
            // must exist and be loaded, and the place must pass ready, before a body is made.
            if (start == null || level.m_7726_().m_7131_(start.m_123341_() >> 4, start.m_123343_() >> 4) == null
                    || !level.m_143319_(ChunkPos.m_45589_(start.m_123341_() >> 4, start.m_123343_() >> 4))
                    || !ready.test(start)) {
                continue;
            }
            setDown(level, person, Acts.ground(level, start), record); // only on loaded, ready ground
        }
    }

    /** Where a person starts: the first place of their role's steps. */
    static BlockPos startOf(LivingData.World world, LivingData.Person person) {
        LivingData.Role role = world.roles().get(person.role());
        if (role == null) {
            return null;
        }
        for (LivingData.Step stage : role.steps()) {
            List<LivingData.Place> places = world.resolve(stage.place());
            if (!places.isEmpty()) {
                LivingData.Place place = places.get(0);
                // In a pair place the leading person takes stance 0 and the other stance 1. Only
                // the first step whose place resolves counts. A role with no resolvable place, or
                // an unknown role, gives null.
                return place.kind() == LivingData.Kind.PAIR
                        ? place.stance(person.leads() ? 0 : 1) : place.stands().get(0);
            }
        }
        return null;
    }

    /** Bring a person into being at a point. */
    static void setDown(ServerLevel level, LivingData.Person person, BlockPos at, Record record) {
        // A point at or just above the level's lowest limit is refused before any entity is made.
        if (at.m_123342_() <= level.m_141937_() + 1) {
            // No ground to stand on.
            return;
        }
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        PathfinderMob body = person.namekian()
                ? SparkingEntities.NAMEK_RESIDENT.get().m_20615_(level)
                : SparkingEntities.SAIYAN_RESIDENT.get().m_20615_(level);
        if (body == null || world == null) {
            return;
        }
        // The 0.5 offsets put the body in the middle of the block. The yaw is random within 0 to
        // 360 degrees.
        body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                level.m_213780_().m_188501_() * 360.0F, 0.0F);
        if ("mensch".equals(person.body()) && body instanceof SaiyanResident puppet) {
            puppet.setPuppetRace("human");
        }
        dress(level, world, person, body, record);
        body.m_6593_(ResidentNames.shown(level, world, person,
                ResidentNames.candidate(person) ? personOf(level, person.id(), record) : null));
        body.m_20340_(false);
        // Both the tag and the stored id are needed: onJoin, onLeave, onDeath and sheltered read
        // them to tell residents apart and find their person.
        body.m_20049_("dmzsparking.resident"); // join and leave handling hang on the tag
        body.getPersistentData().m_128359_("dmzsparking_resident", person.id());
        // The record points at the new body before the add: onJoin takes away any resident whose
        // UUID differs from the recorded one, so adding first would have the fresh body treated as
        // a second body. The previous values are kept to roll back a failed add.
        UUID before = record.body.put(person.id(), body.m_20148_());
        Long goneBefore = record.goneAt.remove(person.id());
        if (level.m_7967_(body)) {
            record.m_77762_();
            People people = People.of(level.m_7654_());
            People.Person who = personOf(level, person.id(), record);
            people.at(who, level.m_46472_().m_135782_().toString(),
                    body.m_146902_().m_45588_());
            // Only a first appearance is remembered; later re-creations write nothing.
            if (before == null) {
                people.happened(who, level.m_46467_(), "erstmals",
                        at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_());
            }
            DMZSparking.LOGGER.info("[Living] {} set down at {} {} {}.",
                    person.id(), at.m_123341_(), at.m_123342_(), at.m_123343_());
            if (!person.namekian()) {
                // The blocks around the body, to tell a badly placed body at a glance.
                DMZSparking.LOGGER.info("[Living] {}: under {}, feet {}, head {}.",
                        person.id(), level.m_8055_(at.m_7495_()).m_60734_(),
                        level.m_8055_(at).m_60734_(),
                        level.m_8055_(at.m_7494_()).m_60734_());
            }
        } else { // not added: restore the record as it was
            // With no earlier body the entry is removed, not left pointing at a body that never
            // joined.
            if (before == null) {
                record.body.remove(person.id());
            } else {
                record.body.put(person.id(), before);
            }
            if (goneBefore != null) {
                record.goneAt.put(person.id(), goneBefore);
            }
        }
    }

    /** Puts the person's look on the body: the Namekian from the data, the Saiyan by {@link #lookOf}. */
    static void dress(ServerLevel level, LivingData.World world, LivingData.Person person,
            PathfinderMob body, Record record) {
        // A ResidentWarrior is the Namekian kind of body, matching the check in onJoin.
        if (body instanceof ResidentWarrior warrior) {
            warrior.setLook(LivingData.texture(person.skin()), person.tint(), person.size());
        } else if (body instanceof SaiyanResident saiyan) {
            SaiyanLook chosen = lookOf(level, world, person, record);
            saiyan.setLook(chosen);
        }
    }

    /** A person's current look: the roster's look, else the one saved here, chosen by
     *  {@link #choose}. A fresh roll is saved at once so the person keeps it. */
    static SaiyanLook lookOf(ServerLevel level, LivingData.World world,
            LivingData.Person person, Record record) {
        People people = People.of(level.m_7654_());
        People.Person who = personOf(level, person.id(), record);
        // The roster's look wins over the one saved in this record.
        Choice choice = choose(world, person,
                who.look != null ? who.look : record.looks.get(person.id()),
                level.m_7328_());
        // Saving a rolled look keeps it for the person even if the outfit data changes later.
        if (choice.from() == Origin.ROLLED) {
            record.looks.put(person.id(), choice.look());
            record.m_77762_();
        }
        if (choice.from() != Origin.FIXED) {
            // A fixed look is data; rolled and kept looks belong to the roster.
            people.look(who, choice.look());
        }
        // add returns true only the first time for this dimension and person, so the notice is
        // logged once per server run. onServerStopped empties the set.
        if (LOOK_TOLD.add(level.m_46472_().m_135782_() + "/" + person.id())) {
            DMZSparking.LOGGER.info("[Living] {}: look {} - {}.",
                    person.id(), choice.from().said, choice.look().describe());
            // A kept look is never changed; this is only a note.
            String figure = choice.from() == Origin.KEPT && world.looks() != null
                    ? world.looks().resembles(choice.look()) : null;
            if (figure != null) {
                DMZSparking.LOGGER.warn("[Living] {}: the kept look resembles {} under today's rules - kept all the same.",
                        person.id(), figure);
            }
        }
        return choice.look();
    }

    /** Where a person's look comes from. */
    enum Origin { FIXED("fixed by the data"), KEPT("kept from save"), ROLLED("rolled once and kept");
        /**
         * The text shown in the look notice in the log.
         */
        final String said; Origin(String said) { this.said = said; } }

    record Choice(SaiyanLook look, Origin from) { }

    /**
     * The priority of the look choice: fixed beats kept beats rolled. Without an
     * outfit the roll falls back to {@link SaiyanLook#DEFAULT}.
     */
    static Choice choose(LivingData.World world, LivingData.Person person,
            SaiyanLook kept, long worldSeed) {
        if (person.look() != null) {
            return new Choice(person.look(), Origin.FIXED);
        }
        if (kept != null) {
            return new Choice(kept, Origin.KEPT);
        }
        LivingData.Role role = world.roles().get(person.role());
        SaiyanLook.Outfit outfit = world.looks() == null || role == null
                ? null : world.looks().outfit(role.outfit());
        // A missing look table, an unknown role or an unknown outfit gives DEFAULT. It still
        // counts as ROLLED, so DEFAULT is saved and then kept.
        return new Choice(outfit == null ? SaiyanLook.DEFAULT
                : SaiyanLook.roll(SaiyanLook.seed(worldSeed, person.id()), world.looks(), outfit),
                Origin.ROLLED);
    }

    // ------------------------------------------------------ world events

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        // Old voices are always taken away.
        if (entity.m_19880_().contains("dmzsparking.voice")) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] an old voice of {} was taken away.",
                    entity.getPersistentData().m_128461_("dmzsparking_resident"));
            return;
        }
        if (!entity.m_19880_().contains("dmzsparking.resident")
                || !(entity instanceof ResidentBody body) || !(entity instanceof PathfinderMob mob)) {
            return;
        }
        String id = entity.getPersistentData().m_128461_("dmzsparking_resident");
        // If the record knows this body under another id, the body follows the record.
        String moved = Record.of(level).placeOfBody(entity.m_20148_());
        // After move() has renamed a person, a body saved under the old id is re-tagged here and
        // carries on under the new one.
        if (moved != null && !moved.equals(id)) {
            DMZSparking.LOGGER.info(
                    "[Living] a body of {} came in - its person lives at {} now, it goes on there.",
                    id, moved);
            entity.getPersistentData().m_128359_("dmzsparking_resident", moved);
            id = moved;
        }
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        LivingData.Person person = world == null ? null : world.person(id);
        if (person == null) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] a body of {} was taken away - nobody of that name lives here.", id);
            return;
        }
        // A Namekian person needs a ResidentWarrior and any other person needs the other kind, so
        // a body of the wrong kind is refused.
        if (person.namekian() != (entity instanceof ResidentWarrior)) {
            // The person wears the other kind of body now.
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] a body of {} was taken away - the person wears another body now.", id);
            return;
        }
        Record record = Record.of(level);
        People people = People.of(level.m_7654_());
        String source = People.source(level.m_46472_().m_135782_());
        if (Lodging.retired(world, people, source, id)
                || (Lodging.isGuest(id) && people.livingAt(source, id) == null)) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] a body of {} was taken away - nobody lives at that place now.", id);
            return;
        }
        if (personOf(level, id, record).dead()) {
            // death stays death over restarts too
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] a body of {} was taken away - {} is dead.",
                    id, People.key(level.m_46472_(), id));
            return;
        }
        if (CompanionPeople.away(personOf(level, id, record))) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Living] a body of {} was taken away - the person is away as a companion.", id);
            return;
        }
        UUID known = record.body.get(id);
        Life twin = lifeOf(level, id);
        // Two tests: the record names another UUID, or another entity is already registered as
        // this person's life.
        if ((known != null && !known.equals(entity.m_20148_()))
                || (twin != null && twin.self != entity)) {
            // A second body of the same person: the known one stays.
            event.setCanceled(true);
            DMZSparking.LOGGER.info(
                "[Living] a second body of {} was loaded - taken away, the known one stays.", id);
            return;
        }
        // From here on this body is the known one. A loss on record ends, since the body is back.
        record.body.put(id, entity.m_20148_());
        record.goneAt.remove(id);
        record.at(id, entity.m_146902_().m_45588_());
        People.of(level.m_7654_()).at(personOf(level, id, record),
                level.m_46472_().m_135782_().toString(),
                entity.m_146902_().m_45588_());
        dress(level, world, person, mob, record);
        if (ResidentNames.candidate(person)) {
            Component name = ResidentNames.shown(level, world, person, personOf(level, id, record));
            // The name is set only when it differs from the current one.
            if (!name.equals(mob.m_7770_())) {
                mob.m_6593_(name);
            }
        }
        // Register the life of a body loaded from disk.
        if (body.life() != null) {
            LIVES.computeIfAbsent(level.m_46472_(), d -> new ConcurrentHashMap<>())
                    .put(id, body.life());
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getEntity() instanceof ResidentBody resident)
                || !(event.getEntity() instanceof PathfinderMob body)
                || !body.m_19880_().contains("dmzsparking.resident")) {
            return;
        }
        String id = body.getPersistentData().m_128461_("dmzsparking_resident");
        // Removes the entry only while it still maps to this very life, so a newer body already
        // registered under the same id stays registered.
        Map<String, Life> lives = LIVES.get(level.m_46472_());
        if (lives != null && resident.life() != null) {
            lives.remove(id, resident.life());
        }
        Map<String, String> held = CLAIMS.get(level.m_46472_());
        if (held != null) {
            // Every place this person held is freed, not just one.
            held.values().removeIf(id::equals);
        }
        // Taken out before any early return, so a body that leaves by a journey or as an unknown
        // body leaves no cause behind.
        Cause cause = CAUSES.remove(body.m_20148_()); // consume in any case
        if (Journeys.left(body.m_20148_())) {
            return;
        }
        Record record = Record.of(level);
        // Any other body of the id, such as one refused as a second body, must not change the
        // record.
        if (!body.m_20148_().equals(record.body.get(id))) {
            // Not the known body of this person: the record stays with the known one.
            return;
        }
        Entity.RemovalReason why = body.m_146911_();
        if (why != null && !why.equals(Entity.RemovalReason.UNLOADED_TO_CHUNK)
                && !why.equals(Entity.RemovalReason.UNLOADED_WITH_PLAYER)
                && body.m_5803_()) {
            Homes.freeBed(level, body); // a removed sleeper must not lock its bed
        }
        People people = People.of(level.m_7654_());
        People.Person who = personOf(level, id, record);
        // A sheltered person always returns, whatever the world's rule.
        LifeRule.Mode mode = sheltered(level, body) ? LifeRule.Mode.RETURNS : LifeRule.mode(level);
        switch (LifeRule.REAL.leave(why, mode)) {
            case KEEP -> {
                record.at(id, body.m_146902_().m_45588_());
                people.at(who, level.m_46472_().m_135782_().toString(), body.m_146902_().m_45588_());
            }
            case LOST -> {
                record.goneAt.put(id, level.m_46467_());
                record.m_77762_();
                people.happened(who, level.m_46467_(), "verloren", String.valueOf(why));
                DMZSparking.LOGGER.info(
                        "[Living] {} is gone ({}) - set down again in a minute.", id, why);
            }
            case DEAD -> {
                // With no cause recorded, the death reads "unknown" and the empty killer fields
                // leave " by" out of the log.
                Cause c = cause != null ? cause : new Cause("unknown", "", "");
                // The day is the level's day time divided by 24000 with integer division: 50000
                // gives day 2.
                people.died(who, new People.Death(level.m_46467_(), level.m_46468_() / 24000L,
                        c.cause(), level.m_46472_().m_135782_().toString(), body.m_20183_(),
                        c.by(), c.byId()));
                DMZSparking.LOGGER.info("[Living] {} died ({}{}) at {} - stays dead until revived.",
                        who.key, c.cause(),
                        c.by().isEmpty() ? "" : " by " + c.by(), body.m_20183_().m_123344_());
                // If someone else living now holds the place, the old body is forgotten
                // so the holder is set down at the role's first place.
                People.Person next = personOf(level, id, record);
                // personOf is asked again after the death. A different, living roster entry for
                // this id means someone else now holds the place. The test is by identity, not by
                // equality.
                if (next != who && !next.dead()) {
                    forgetBody(level, id);
                    DMZSparking.LOGGER.info("[Living] {} holds the place {} again - set down at the role's first place once its ground stands.",
                            next.key, id);
                }
            }
            default -> {
            }
        }
    }

    /** Whether the body belongs to a person the data marks as sheltered. */
    static boolean sheltered(ServerLevel level, Entity body) {
        if (!body.m_19880_().contains("dmzsparking.resident")) {
            return false;
        }
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        LivingData.Person person = world == null ? null
                : world.person(body.getPersistentData().m_128461_("dmzsparking_resident"));
        return person != null && person.sheltered();
    }

    /** At a real death, store the cause and the killer; onLeave reads them when the body goes. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        Entity entity = event.getEntity();
        // At the lowest priority, other handlers have already had their chance to cancel. A
        // cancelled death records nothing.
        if (event.isCanceled() || !(entity.m_9236_() instanceof ServerLevel)
                || !entity.m_19880_().contains("dmzsparking.resident")) {
            return;
        }
        Entity by = event.getSource().m_7639_();
        CAUSES.put(entity.m_20148_(), new Cause(event.getSource().m_19385_(),
                by == null ? "" : by.m_7755_().getString(),
                by == null ? "" : by.m_20149_()));
    }

    /** Why a person may not be declared lost, or null when they may. */
    static String lostRefusal(ServerLevel level, String id) {
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        // The refusals are checked in this order, and declareLost acts only when every one passes.
        if (world == null || world.person(id) == null) {
            return "nobody of that id lives in this world's data";
        }
        Record record = Record.of(level);
        if (Lodging.isGuest(id) && People.of(level.m_7654_())
                .livingAt(People.source(level.m_46472_().m_135782_()), id) == null) {
            return "nobody lives in that guest place";
        }
        if (personOf(level, id, record).dead()) {
            return "they are dead - '/dmzsparking living restore' brings the dead back";
        }
        if (!record.body.containsKey(id)) {
            return "no body is on record - they are set down by themselves once their place stands";
        }
        if (lifeOf(level, id) != null) {
            return "their body is loaded and stands - it is not lost";
        }
        if (record.goneAt.containsKey(id)) {
            return "the loss is already on record - they are set down again once their place is loaded";
        }
        return null;
    }

    /** The recorded body and last chunk of a person, as text. */
    static String lostState(ServerLevel level, String id) {
        Record record = Record.of(level);
        Long chunk = record.chunk.get(id);
        return "body " + record.body.get(id) + ", "
                + (chunk == null ? "last chunk unknown"
                : "last in chunk " + ChunkPos.m_45592_(chunk) + " " + ChunkPos.m_45602_(chunk)
                + (level.m_143319_(chunk)
                ? " (loaded without it - set down anew by itself at the next look)"
                : " (not loaded)"));
    }

    /** Declares a person's body lost by an operator, so they are set down again. */
    static boolean declareLost(ServerLevel level, String id, String by) {
        if (lostRefusal(level, id) != null) {
            return false;
        }
        Record record = Record.of(level);
        record.goneAt.put(id, level.m_46467_());
        record.m_77762_();
        People.Person who = personOf(level, id, record);
        People.of(level.m_7654_()).happened(who, level.m_46467_(), "verloren",
                "declared lost by operator " + by);
        DMZSparking.LOGGER.info(
                "[Living] {}'s body ({}) declared lost by operator {} - set down again in a minute.",
                id, record.body.get(id), by);
        return true;
    }

    /** Forgets the recorded body, loss and chunk of a person. */
    static void forgetBody(ServerLevel level, String id) {
        Record record = Record.of(level);
        record.body.remove(id);
        record.goneAt.remove(id);
        record.chunk.remove(id);
        record.m_77762_();
    }

    /** The roster entry for an id: a guest place's holder (or a detached entry),
     *  otherwise the occupant of the place. */
    static People.Person personOf(ServerLevel level, String id, Record record) {
        if (Lodging.isGuest(id)) {
            People.Person who = People.of(level.m_7654_())
                    .holder(People.source(level.m_46472_().m_135782_()), id);
            return who != null ? who
                    : People.detached(People.source(level.m_46472_().m_135782_()) + ":" + id);
        }
        return People.of(level.m_7654_()).occupant(People.source(level.m_46472_().m_135782_()), id,
                level.m_46472_().m_135782_().toString(), record.chunk.get(id), record.looks.get(id));
    }

    /** Moves the village state of a person from one id to another. */
    static void move(ServerLevel level, String from, String to) {
        Record r = Record.of(level);
        // The target's old entries are cleared even when the source has none, so no stale body,
        // chunk or loss of the target survives.
        UUID body = r.body.remove(from);
        Long chunk = r.chunk.remove(from);
        Long gone = r.goneAt.remove(from);
        // The look is copied, not removed, so the old id keeps its look as well.
        SaiyanLook look = r.looks.get(from);
        r.body.remove(to);
        r.chunk.remove(to);
        r.goneAt.remove(to);
        if (body != null) {
            r.body.put(to, body);
        }
        if (chunk != null) {
            r.chunk.put(to, chunk);
        }
        if (gone != null) {
            r.goneAt.put(to, gone);
        }
        if (look != null) {
            r.looks.put(to, look);
        }
        r.m_77762_();
        // Claims held under the old id are released.
        Map<String, String> held = CLAIMS.get(level.m_46472_());
        if (held != null) {
            held.values().removeIf(from::equals);
        }
        // The loaded body carries the new id too.
        Map<String, Life> lives = LIVES.get(level.m_46472_());
        Life life = lives == null ? null : lives.remove(from);
        if (life != null) {
            // The stored id is rewritten so the body's next join or leave is filed under the new
            // id.
            life.self.getPersistentData().m_128359_("dmzsparking_resident", to);
            lives.put(to, life);
            life.reidentify();
        } else if (body != null) {
            Entity loaded = level.m_8791_(body);
            if (loaded != null) {
                loaded.getPersistentData().m_128359_("dmzsparking_resident", to);
            }
        }
    }

    /** Clears all in-memory state when the server stops; the saved Record stays. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a server. Clearing them keeps a world opened later in
        // the same process from seeing the last one's lives, claims and causes.
        LIVES.clear();
        CLAIMS.clear();
        LOOK_TOLD.clear();
        CAUSES.clear();
        LifeRule.forgetTests();
        Acts.Patrol.forget();
        Speech.forget();
        ResidentNames.forget();
        LivingData.forgetExtensions();
        Homes.forget();
        Lodging.forget();
        Population.forget();
        Journeys.forget();
    }

    // ---------------------------------------------------------------- census

    /** Village overview as text. */
    static String census(ServerLevel level) {
        LivingData.World world = LivingData.of(level.m_46472_()).orElse(null);
        if (world == null) {
            return "Nobody lives in this world.";
        }
        StringBuilder line = new StringBuilder("Village (loaded bodies):");
        List<Life> all = lives(level);
        Record record = Record.of(level);
        People people = People.of(level.m_7654_());
        String source = People.source(level.m_46472_().m_135782_());
        for (LivingData.Person person : world.persons()) {
            Life life = lifeOf(level, person.id());
            String placeStatus = placeStatus(world, people, source, person);
            // A person with a status line still gets the detail line below while their body is
            // loaded.
            if (placeStatus != null) {
                line.append("\n").append(person.id()).append(" - ").append(placeStatus);
                if (life == null) {
                    continue;
                }
            }
            SaiyanLook saved = person.namekian() ? null
                    : person.look() != null ? person.look() : record.looks.get(person.id());
            String look = saved == null ? ""
                    : "\n   look: " + saved.describe();
            if (life == null) {
                People.Person who = People.of(level.m_7654_())
                        .holder(People.source(level.m_46472_().m_135782_()), person.id());
                if (who != null && who.dead() && who.death != null) {
                    line.append("\n").append(person.id()).append(ResidentNames.label(level, person))
                            .append(" - dead since day ").append(who.death.day())
                            .append(" (").append(who.death.cause())
                            .append(who.death.by().isEmpty() ? "" : " by " + who.death.by())
                            .append(')').append(look);
                } else {
                    String trip = Journeys.said(who, level.m_46467_());
                    line.append("\n").append(person.id()).append(ResidentNames.label(level, person))
                            .append(trip == null ? " - not loaded" : " - " + trip)
                            .append(look);
                }
                continue;
            }
            double nearest = Double.MAX_VALUE;
            String who = "-";
            for (Life other : all) {
                // A life never counts as its own neighbour. When it is alone, the neighbour stays
                // "-" and no distance is printed.
                double d = other == life ? Double.MAX_VALUE : other.self.m_20270_(life.self);
                if (d < nearest) {
                    nearest = d;
                    who = other.id();
                }
            }
            // The reason for being awake is only asked at night.
            String awake = Homes.night(level.m_46468_())
                    ? Homes.whyAwake(level, person.id()) : null;
            line.append("\n").append(person.id()).append(ResidentNames.label(level, person))
                    .append(" - ").append(life.doing())
                    .append(awake == null ? "" : " [up at night: " + awake + "]")
                    .append(" (").append(Math.round(life.self.m_20185_())).append(' ')
                    .append(Math.round(life.self.m_20186_())).append(' ')
                    .append(Math.round(life.self.m_20189_())).append("; next ").append(who)
                    .append(nearest == Double.MAX_VALUE ? "" : String.format(Locale.ROOT, " %.1f", nearest))
                    .append(')').append(look);
        }
        line.append(others(level, world));
        return line.append(NamedLife.census(level)).toString();
    }

    /** The state of a free guest place, a retired native or a waiting successor; null otherwise. */
    private static String placeStatus(LivingData.World world, People people,
            String source, LivingData.Person person) {
        if (person.origin() == LivingData.Origin.GUEST) {
            People.Person who = people.livingAt(source, person.id());
            return who == null
                    ? "guest place, free" : null;
        }
        LivingData.Person successor = world.successorOf(person.id());
        if (successor != null && Lodging.retired(world, people, source, person.id())) {
            People.Person own = people.get(source + ":" + person.id());
           String where = own == null ? "never met in this save"
                    : own.dead() ? "dead (can be brought back - then into a guest place)"
                    : "lives at " + People.slotOf(own.key, own.place)
                    + (people.livingAt(source, People.slotOf(own.key, own.place)) == own
                        ? "" : " without a body - no guest place free");
            return "place taken over by " + successor.id() + "; " + person.id() + ": " + where;
        }
        if (Lodging.waits(person, people, source)) {
            People.Person holder = people.livingAt(source, person.takesOver());
            return "waits to take over " + person.takesOver()
                    + " - " + (holder == null ? "?" : holder.key)
                    + " lives there until a guest place is free";
        }
        return null;
    }

    /** Roster persons of this world who do not hold their place: dead, or living without a body. */
    private static String others(ServerLevel level, LivingData.World world) {
        People people = People.of(level.m_7654_());
        String source = People.source(level.m_46472_().m_135782_());
        StringBuilder out = new StringBuilder();
        for (People.Person p : people.ofSource(source)) {
            String slot = People.slotOf(p.key, p.place);
            // Only newcomers and persons of this world's data are listed.
            boolean ofData = world.person(p.key.substring(p.key.indexOf(':') + 1)) != null;
            if (!People.newcomer(p.key) && !ofData) {
                continue;
            }
            People.Person holder = slot == null ? null : people.holder(source, slot);
            // The holder of the place is already listed above.
            if (holder == p) {
                continue;
            }
            out.append('\n').append(p.key)
                    .append(ResidentNames.given(p.name) ? " \"" + p.name + "\"" : "")
                    .append(" (place ").append(slot).append(") - ");
            if (p.dead()) {
                out.append(p.death == null ? "dead"
                        : "dead since day " + p.death.day() + " (" + p.death.cause()
                        + (p.death.by().isEmpty() ? "" : " by " + p.death.by()) + ")");
            } else {
                out.append("lives without a body: the place is held by ")
                        .append(holder == null ? "nobody" : holder.key);
            }
        }
        return out.toString();
    }

    /** The chunks the residents were last seen in, without duplicates. */
    public static List<Long> settledChunks(ServerLevel level) {
        // Duplicates are dropped and the first one kept, in whatever order the HashMap yields.
        return new ArrayList<>(new LinkedHashSet<>(Record.of(level).chunk.values()));
    }

    /** What the village remembers per person: body, last chunk, loss time and look. */
    static final class Record extends SavedData {
        private static final String NAME = "dmzsparking_village";

        /** Person id → UUID of their body. */
        final Map<String, UUID> body = new HashMap<>();
        /**
         * Person id to packed chunk position. It is changed through at(), which flags the record
         * for saving only on a real move.
         */
        final Map<String, Long> chunk = new HashMap<>();
        /** Person id → game time of the loss. */
        final Map<String, Long> goneAt = new HashMap<>();
        /** Saved looks — persisted so a restart does not re-roll a person. */
        final Map<String, SaiyanLook> looks = new HashMap<>();

        static Record of(ServerLevel level) {
            return level.m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        void at(String id, long chunkPos) {
            Long before = chunk.put(id, chunkPos);
            // before is a Long and chunkPos a long, so the comparison unboxes and compares values;
            // the null test comes first because unboxing null would throw. Only a changed or first
            // chunk flags the record for saving.
            if (before == null || before != chunkPos) {
                m_77762_();
            }
        }

        /** The person id this body is recorded under, or null. */
        String placeOfBody(UUID uuid) {
            for (Map.Entry<String, UUID> e : body.entrySet()) {
                if (e.getValue().equals(uuid)) {
                    return e.getKey();
                }
            }
            return null;
        }

        static Record read(CompoundTag tag) {
            return load(tag);
        }

        private static Record load(CompoundTag tag) {
            Record r = new Record();
            CompoundTag people = tag.m_128469_("people");
            for (String id : people.m_128431_()) {
                CompoundTag p = people.m_128469_(id);
                // Each field is optional. A missing one leaves no entry, which reads as never
                // recorded.
                if (p.m_128403_("body")) {
                    r.body.put(id, p.m_128342_("body"));
                }
                if (p.m_128441_("chunk")) {
                    r.chunk.put(id, p.m_128454_("chunk"));
                }
                if (p.m_128441_("goneAt")) {
                    r.goneAt.put(id, p.m_128454_("goneAt"));
                }
                // A look that fails to load gives null and is skipped, so the person gets a fresh
                // choice.
                SaiyanLook look = p.m_128441_("look") ? SaiyanLook.load(p.m_128469_("look")) : null;
                if (look != null) {
                    r.looks.put(id, look);
                }
            }
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag people = new CompoundTag();
            // One entry is written per recorded body, with chunk, loss time and look when present.
            // Looks of ids without a body are added by the loop below.
            for (String id : body.keySet()) {
                CompoundTag p = new CompoundTag();
                p.m_128362_("body", body.get(id));
                if (chunk.containsKey(id)) {
                    p.m_128356_("chunk", chunk.get(id));
                }
                if (goneAt.containsKey(id)) {
                    p.m_128356_("goneAt", goneAt.get(id));
                }
                if (looks.containsKey(id)) {
                    p.m_128365_("look", looks.get(id).save());
                }
                people.m_128365_(id, p);
            }
            // Looks of persons without a recorded body are saved too.
            for (String id : looks.keySet()) {
                if (!body.containsKey(id)) {
                    CompoundTag p = new CompoundTag();
                    p.m_128365_("look", looks.get(id).save());
                    people.m_128365_(id, p);
                }
            }
            tag.m_128365_("people", people);
            return tag;
        }
    }
}
