package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

/**
 * Beds and nights of the residents: who sleeps when, which bed is theirs, and the act that walks them
 * there and lays them down. Residents sleep in their own home bed, guests in the nearest free bed from
 * the world's guest bed list.
 */
final class Homes {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Homes() {}

    /** The middle of the night, where the two watch halves meet. */
    static final long MIDNIGHT = 18000L;

    /** How far a guest's bed may lie from where the guest starts. */
    static final double GUEST_REACH = 128;

    /** Night is every time of day that is not on duty. */
    static boolean night(long dayTime) {
        return !Trade.onDuty(dayTime);
    }

    /**
     * When a person sleeps. Guards of a settlement split the night by ascending id: the even places sleep
     * the first half and watch the second, the odd places the other way round. A lone guard without a
     * night watch beside them, and every night watch, never sleeps.
     */
    enum Shift {
        /** Asleep the whole night. */
        NIGHT,
        /** Asleep from 12000 until midnight, on watch after. */
        FIRST,
        /** On watch until midnight, asleep after. */
        SECOND,
        /** Never asleep. */
        NEVER;

        boolean asleep(long dayTime) {
            // floorMod keeps t in 0..23999 for any input, including negative ones: -1 gives 23999
            // and 24000 gives 0, so SECOND is awake again at 24000.
            long t = Math.floorMod(dayTime, 24000L);
            return switch (this) {
                // NIGHT passes the raw time on to night(), which does its own reduction through
                // Trade.onDuty.
                case NIGHT -> night(dayTime);
                case FIRST -> t >= 12000L && t < MIDNIGHT;
                case SECOND -> t >= MIDNIGHT;
                case NEVER -> false;
            };
        }
    }

    /** Whether the person should be in bed now; logs a guard's watch shift once. */
    static boolean bedtime(Life life, long dayTime) {
        Shift shift = shift(life.world(), life.person());
        // Logs only at night and only for guards who do not sleep the whole night. The key joins
        // level, id and shift, so a changed shift is logged again.
        if (shift != Shift.NIGHT && night(dayTime) && TOLD.add(life.level().m_46472_().m_135782_()
                + "/" + life.id() + "|" + shift)) {
            DMZSparking.LOGGER.info("[Living] {}: watch shift {} - {}.", life.id(), shift,
                    shift == Shift.NEVER ? "up all night" : shift == Shift.FIRST
                            ? "in bed 12000-18000, on watch after" : "on watch until 18000, then in bed");
        }
        return shift.asleep(dayTime);
    }

    /** A guard is anyone whose role has a "wache" step. */
    static boolean guard(LivingData.World world, LivingData.Person person) {
        LivingData.Role role = world.roles().get(person.role());
        return role != null && role.steps().stream().anyMatch(s -> s.act().equals("wache"));
    }

    /** The watch shift of a person within their settlement. */
    static Shift shift(LivingData.World world, LivingData.Person person) {
        // A night watch never sleeps. This is decided before the settlement or role is looked at,
        // so it holds even without either.
        if (person.nightWatch()) return Shift.NEVER;
        if (person.settlement() == null || !guard(world, person)) return Shift.NIGHT;
        List<String> turns = new ArrayList<>();
        boolean watched = false;
        for (LivingData.Person p : world.persons()) {
            // Only guards of this person's own settlement take turns. Since person.settlement() is
            // not null here, persons without a settlement never match.
            if (!person.settlement().equals(p.settlement()) || !guard(world, p)) continue;
            // A night watch takes no turn. It only marks the settlement as watched.
            if (p.nightWatch()) { watched = true; continue; }
            turns.add(p.id());
        }
        // With one turn-taker and a night watch beside them, this guard falls through and gets
        // FIRST at index 0.
        if (turns.size() == 1 && !watched) return Shift.NEVER; // a lone guard keeps watch all night
        // Sorting by id makes the split independent of list order. For example, persons listed
        // "b", "a" give a FIRST and b SECOND.
        Collections.sort(turns);
        // Even places 0, 2, 4 sleep the first half and odd places the second.
        return turns.indexOf(person.id()) % 2 == 0 ? Shift.FIRST : Shift.SECOND;
    }

    /** Log lines already written, so each is written once. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** Why someone did not go to bed, by level and id. */
    private static final Map<String, String> WHY_NOT = new ConcurrentHashMap<>();

    /**
     * Clears both the once-only log memory and the recorded reasons, so lines are written again
     * afterwards.
     */
    static void forget() {
        TOLD.clear();
        WHY_NOT.clear();
    }

    /** The reason someone stayed up, or null. */
    static String whyAwake(ServerLevel level, String id) {
        // Uses the same level/id key that awake writes.
        return WHY_NOT.get(level.m_46472_().m_135782_() + "/" + id);
    }

    /**
     * The reason is always overwritten, but a line is logged only the first time a given reason is
     * seen for this key.
     */
    private static void awake(Life life, String why) {
        String key = life.level().m_46472_().m_135782_() + "/" + life.id();
        WHY_NOT.put(key, why);
        if (TOLD.add(key + "|" + why)) {
            DMZSparking.LOGGER.info("[Living] {}: no bed tonight - {}; the day goes on.", life.id(), why);
        }
    }

    /** The resident's own bed, a guest's nearest free bed in reach, null when there is none. */
    static BlockPos bedOf(Life life) {
        LivingData.Person person = life.person();
        // A guest's bed is worked out anew on each call, not stored on the person.
        if (person.origin() == LivingData.Origin.GUEST) return guestBed(life.level(), life.world(), person);
        return person.home();
    }

    /**
     * Beds are handed to all guests in one pass in id order, each taking the nearest bed not yet taken,
     * so two guests never get the same bed.
     */
    static BlockPos guestBed(ServerLevel level, LivingData.World world, LivingData.Person guest) {
        // The whole hand-out is replayed for every asking guest. Each guest therefore gets the
        // same bed no matter who asks first.
        List<LivingData.Person> guests = new ArrayList<>();
        for (LivingData.Person p : world.persons()) {
            if (p.origin() == LivingData.Origin.GUEST) guests.add(p);
        }
        guests.sort(java.util.Comparator.comparing(LivingData.Person::id));
        List<BlockPos> taken = new ArrayList<>();
        // Residents' homes count as taken, so a guest is never handed a resident's bed.
        for (LivingData.Person p : world.persons()) if (p.home() != null) taken.add(p.home());
        for (LivingData.Person g : guests) {
            BlockPos start = Village.startOf(world, g);
            // A guest without a start gets no bed and takes none from those after them.
            BlockPos bed = start == null ? null : nearest(world.guests().beds(), taken, start, GUEST_REACH);
            // Only guests sorted before the asking one can take beds from them. A guest missing
            // from the list gets null.
            if (g.id().equals(guest.id())) return bed;
            if (bed != null) taken.add(bed);
        }
        return null;
    }

    /** The nearest bed in reach that is not taken yet. */
    static BlockPos nearest(List<BlockPos> beds, List<BlockPos> taken, BlockPos from, double reach) {
        BlockPos best = null;
        // bestD starts at the square of the reach, so d is compared against 16384 for a reach of
        // 128.
        double bestD = reach * reach;
        for (BlockPos bed : beds) {
            double d = bed.m_123331_(from);
            // Uses <=, so of two equally near beds the later one in the list wins.
            if (!taken.contains(bed) && d <= bestD) { best = bed; bestD = d; }
        }
        return best;
    }

    /** Whether the state is the head half of a bed. */
    static boolean isBedHead(BlockState state) {
        return state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD;
    }

    /** Height offsets tried for a standing spot, in this order. */
    static final int[] BUNK = {0, 2};

    /**
     * The nearest spot to stand on next to either half of the bed, trying each height offset in turn;
     * null when the head is no bed or there is no room.
     */
    static BlockPos besideBed(ServerLevel level, BlockPos head, Vec3 from) {
        BlockState state = level.m_8055_(head);
        if (!isBedHead(state)) return null;
        BlockPos foot = head.m_121945_(state.m_61143_(BedBlock.f_54117_).m_122424_());
        // A spot at an earlier offset wins even when a spot at a later offset is nearer.
        for (int down : BUNK) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos half : new BlockPos[]{foot, head}) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    BlockPos at = half.m_121945_(d).m_6625_(down);
                    // Neither half of the bed itself counts as a standing spot.
                    if (at.equals(head) || at.equals(foot) || !standsAt(level, at)) continue;
                    double dist = Vec3.m_82539_(at).m_82557_(from);
                    // Strict <, so on a tie the first spot found is kept, and the foot side is
                    // searched before the head.
                    if (dist < bestD) { best = at; bestD = dist; }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Whether the world has any beds at all: guest beds or a resident's home. */
    static boolean homesIn(LivingData.World world) {
        if (!world.guests().beds().isEmpty()) return true;
        return world.persons().stream().anyMatch(p -> p.home() != null);
    }

    /** Solid ground below, room for feet and head. */
    static boolean standsAt(ServerLevel level, BlockPos feet) {
        return !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_()
                && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
    }

    /** The act for tonight, or null when the person stays up; the reason is recorded. */
    static Acts.Act tonight(Life life, long now) {
        // A night watch stays up without a recorded reason.
        if (life.person().nightWatch()) return null;
        BlockPos bed = bedOf(life);
        if (bed == null) {
            // A reason is recorded only when the world has beds at all. A world without any beds
            // stays silent.
            if (homesIn(life.world())) awake(life, life.person().origin() == LivingData.Origin.GUEST
                    ? "no free guest bed near their work" : "no bed of their own");
            return null;
        }
        ServerLevel level = life.level();
        // The chunk is checked before the block is read. With >> 4, x 37 lies in chunk 2 and x -1
        // in chunk -1.
        if (level.m_7726_().m_7131_(bed.m_123341_() >> 4, bed.m_123343_() >> 4) == null) {
            awake(life, "their bed at " + bed.m_123344_() + " is not loaded");
            return null;
        }
        if (!isBedHead(level.m_8055_(bed))) {
            awake(life, "no bed stands at " + bed.m_123344_() + " in this world");
            return null;
        }
        // Set by Sleep to 2400 ahead after a lost walk, or 600 ahead after being woken.
        if (now < life.bedBlockedUntil) {
            awake(life, "woken, or their bed could not be reached, a moment ago");
            return null;
        }
        // Someone already lying in this bed needs no standing spot.
        BlockPos stand = besideBed(level, bed, life.self.m_20182_());
        // stand may be null only for someone already lying in this very bed. Sleep then walks
        // nowhere.
        if (stand == null && !(life.self.m_5803_() && bed.equals(life.self.m_21257_().orElse(null)))) {
            awake(life, "no room to stand beside the bed at " + bed.m_123344_());
            return null;
        }
        // Heading to bed clears the reason for staying up.
        WHY_NOT.remove(level.m_46472_().m_135782_() + "/" + life.id());
        return new Sleep(life, bed, stand);
    }

    /** Marks the bed the body slept in as no longer occupied, if it is loaded. */
    static void freeBed(ServerLevel level, LivingEntity body) {
        body.m_21257_().ifPresent(pos -> {
            // A bed in an unloaded chunk is left as it is.
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return;
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49441_)) {
                level.m_7731_(pos, state.m_61124_(BedBlock.f_49441_, false), 3);
            }
        });
    }

    /** Walk to the spot beside the bed, wait while it is occupied, then lie down until morning. */
    static final class Sleep implements Acts.Act {
        private final BlockPos bed;
        private final BlockPos stand;
        private final Acts.Stride stride = new Acts.Stride();
        private boolean there;
        private boolean lying;
        private boolean waiting;

        Sleep(Life life, BlockPos bed, BlockPos stand) {
            this.bed = bed;
            this.stand = stand;
            // Already asleep in this bed: nothing to walk.
            if (life.self.m_5803_()) {
                if (bed.equals(life.self.m_21257_().orElse(null))) {
                    there = true;
                    lying = true;
                    return;
                }
                // Getting up first, so the walk and lie-down below start from standing.
                life.self.m_5796_(); // asleep somewhere else: get up first
            }
            if (stand != null) stride.toExact(life, stand, 1.0);
        }

        @Override
        public boolean tick(Life life, long now) {
            // Re-checked every tick. Morning or the start of a watch half ends the act.
            if (!Homes.bedtime(life, life.level().m_46468_())) return false;
            if (!there) {
                Acts.Stride.State s = stride.tick(life, now);
                if (s == Acts.Stride.State.LOST) {
                    // The log line calls this two minutes. tonight() refuses the bed until then.
                    life.bedBlockedUntil = now + 2400;
                    DMZSparking.LOGGER.info("[Living] {}: could not reach the bed at {} ({}) - up for two minutes, then again.",
                            life.id(), bed.m_123344_(), stride.why());
                    return false;
                }
                // Still on the way, so the act goes on.
                if (s != Acts.Stride.State.ARRIVED) return true;
                there = true;
                if (AjissaPeople.ours(life.id()) && LivingCommand.steps()) {
                    DMZSparking.LOGGER.info("[Living] {}: reached the bed at {}.", life.id(), bed.m_123344_());
                }
            }
            if (lying) {
                if (!life.self.m_5803_()) {
                    // Woken up: stay up for a while before trying again.
                    life.bedBlockedUntil = now + 600;
                    return false;
                }
                return true;
            }
            BlockState state = life.level().m_8055_(bed);
            // The bed is gone or changed, so the act ends.
            if (!isBedHead(state)) return false;
            // Someone lies in it already: wait beside it until it is free.
            if (state.m_61143_(BedBlock.f_49441_)) {
                waiting = true;
                Acts.face(life.self, Vec3.m_82512_(bed), 6.0F);
                return true;
            }
            waiting = false;
            // The walk is stopped before lying down.
            life.self.m_21573_().m_26573_();
            life.self.m_5802_(bed);
            lying = true;
            if (LivingCommand.steps()) {
                DMZSparking.LOGGER.info("[Living] {}: asleep in the bed at {}.", life.id(), bed.m_123344_());
            }
            return true;
        }

        @Override
        public void stop(Life life) {
            // Ending the act always gets a sleeper up.
            if (life.self.m_5803_()) life.self.m_5796_();
        }

        @Override
        public boolean calm() { return false; }

        @Override
        public String describe() {
            return lying ? "asleep in the bed at " + bed.m_123344_()
                    : waiting ? "waits beside the bed at " + bed.m_123344_() + " - someone lies in it (interim, 5.9)"
                    : "on the way to bed at " + bed.m_123344_();
        }
    }

    /** Self-check of the watch shifts on made-up settlements and on Vegeta's data. */
    static List<String> checkWatch() {
        List<String> wrong = new ArrayList<>();
        // Probes both sides of each edge: 12000, 17999/18000, 23999 and the wrap at 24000.
        if (!Shift.FIRST.asleep(12000L) || !Shift.FIRST.asleep(17999) || Shift.FIRST.asleep(18000)
                || Shift.FIRST.asleep(0) || Shift.SECOND.asleep(17999) || !Shift.SECOND.asleep(18000)
                || !Shift.SECOND.asleep(23999) || Shift.SECOND.asleep(24000L) || Shift.NEVER.asleep(18000)
                || !Shift.NIGHT.asleep(12000) || Shift.NIGHT.asleep(6000)) {
            wrong.add("the watch halves are not 12000-17999 and 18000-23999");
        }
        LivingData.Role post = new LivingData.Role("post",
                java.util.List.of(new LivingData.Step("wache", "p", null, null, 10, 20, false)),
                java.util.Map.of(), "post", null, false);
        LivingData.Role work = new LivingData.Role("work",
                java.util.List.of(new LivingData.Step("arbeit", "p", null, null, 10, 20, false)),
                java.util.Map.of(), "work", null, false);
        java.util.function.BiFunction<String, String, LivingData.Person> guard = (id, s) ->
                new LivingData.Person(id, "post", "", null, 0xFFFFFF, 1f, "saiyajin", s,
                        null, null, false);
        LivingData.Person watch = new LivingData.Person("w", "post", "", null, 0xFFFFFF, 1f,
                "saiyajin", "pair", null, null, false, null, null, true, LivingData.Origin.DATA);
        LivingData.Person worker = new LivingData.Person("x", "work", "", null, 0xFFFFFF, 1f,
                "saiyajin", "pair", null, null, false);
        // Has no settlement, so it must sleep the whole night.
        LivingData.Person loose = guard.apply("y", null);
        // "lone" is alone in "one" and gets NEVER. In "pair", "b" is listed before "a" but gets
        // SECOND by id. "c" shares "watched" with night watch "v" and gets FIRST.
        List<LivingData.Person> made = java.util.List.of(
                guard.apply("lone", "one"), guard.apply("b", "pair"), guard.apply("a", "pair"),
                watch, guard.apply("c", "watched"),
                new LivingData.Person("v", "post", "", null, 0xFFFFFF, 1f,
                        "saiyajin", "watched", null, null, false, null, null, true, LivingData.Origin.DATA),
                worker, loose);
        LivingData.World world = new LivingData.World(java.util.Map.of(), java.util.Map.of(), made,
                java.util.Map.of("post", post, "work", work));
        java.util.Map<String, Shift> want = java.util.Map.of("lone", Shift.NEVER, "a", Shift.FIRST,
                "b", Shift.SECOND, "w", Shift.NEVER, "c", Shift.FIRST, "v", Shift.NEVER,
                "x", Shift.NIGHT, "y", Shift.NIGHT);
        for (LivingData.Person p : made) {
            if (shift(world, p) != want.get(p.id())) {
                wrong.add(p.id() + " keeps the watch shift " + shift(world, p) + ", not " + want.get(p.id()));
            }
        }
        wrong.addAll(uncovered(world, p -> shift(world, p)).stream().map(s -> "made-up " + s).toList());
        LivingData.World vegeta = LivingData.base(VegetaWorldgen.VEGETA).orElse(null);
        if (vegeta == null) wrong.add("Vegeta's living data does not load for the watch rule");
        else {
            wrong.addAll(uncovered(vegeta, p -> shift(vegeta, p)).stream().map(s -> "Vegeta: " + s).toList());
            // Negative control: with every guard asleep all night, uncovered must report
            // something, or the check itself is blind.
            if (uncovered(vegeta, p -> p.nightWatch() ? Shift.NEVER : Shift.NIGHT).isEmpty()) {
                wrong.add("the watch check does not catch guards who all sleep the whole night");
            }
        }
        if (uncovered(world, p -> Shift.NIGHT).isEmpty()) {
            wrong.add("the watch check does not catch a made-up settlement asleep");
        }
        return wrong;
    }

    /** Times of day at which a settlement, or all guards, would have nobody awake. */
    private static List<String> uncovered(LivingData.World world,
                                          java.util.function.Function<LivingData.Person, Shift> shifts) {
        // The same message from many samples is kept once, in first-seen order.
        java.util.Set<String> wrong = new java.util.LinkedHashSet<>();
        // Samples every 100 ticks, 240 in all. A gap shorter than 100 that falls between samples
        // goes unseen.
        for (long t = 0; t < 24000L; t += 100) {
            java.util.Map<String, Boolean> up = new java.util.HashMap<>();
            boolean anyUp = false, anyGuard = false;
            for (LivingData.Person p : world.persons()) {
                if (p.settlement() == null || !guard(world, p)) continue;
                boolean awake = !shifts.apply(p).asleep(t);
                // A settlement counts as awake when any of its guards is awake.
                up.merge(p.settlement(), awake, Boolean::logicalOr);
                anyUp |= awake;
                anyGuard = true;
            }
            up.forEach((s, awake) -> {
                if (!awake) wrong.add("every guard of " + s + " is in bed at some time");
            });
            // A world with no guards is not reported.
            if (anyGuard && !anyUp) wrong.add("all guards are in bed at once");
        }
        return new ArrayList<>(wrong);
    }

    /** Self-check of the night and bed rules, without a world. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Probes both edges of the night and a negative time, which must count as night.
        if (night(0) || night(11999) || !night(12000) || !night(23999) || night(24000) || !night(-1)) {
            wrong.add("night is not the closed half of the day (12000 to 23999)");
        }
        wrong.addAll(checkWatch());
        BlockPos a = new BlockPos(0, 64, 0);
        BlockPos b = new BlockPos(10, 64, 0);
        BlockPos c = new BlockPos(200, 64, 0);
        // From x 1, a lies 1 away and b 9 away, so a wins. With a taken, b wins. c at 200 is
        // beyond 128. A sole bed that is taken gives null.
        if (!a.equals(nearest(List.of(b, a), List.of(), new BlockPos(1, 64, 0), Homes.GUEST_REACH))
                || !b.equals(nearest(List.of(b, a), List.of(a), new BlockPos(1, 64, 0), Homes.GUEST_REACH))
                || nearest(List.of(c), List.of(), BlockPos.f_121853_, Homes.GUEST_REACH) != null
                || nearest(List.of(a), List.of(a), BlockPos.f_121853_, Homes.GUEST_REACH) != null) {
            wrong.add("a guest's bed is not the nearest free one in reach");
        }
        return wrong;
    }
}
