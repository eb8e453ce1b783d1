package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The daily behaviours, the concrete acts. Parts first (the walker, facing,
 * impulse), then the acts themselves, then the self-check of the work hold rule.
 */
public final class Acts {

    private Acts() {
    }

    // ----- shared model ------------------------------------------------------

    /** One daily behaviour, driven once per server tick. */
    interface Act {
        /**
         * @return true to keep going; false ends the act and lets the schedule
         *         choose the next one.
         */
        boolean tick(Life life, long dayTime);

        /** Called once when the act stops. */
        default void stop(Life life) {
        }

        /** Whether this act is a calm one; only defending is not. */
        default boolean calm() {
            // Defend is the one act here that returns false.
            return true;
        }

        String describe();
    }

    /**
     * Walks a body to a block, gives up after a bounded number of repaths that
     * did not bring it any closer, and at the end nudges it the last stretch by
     * hand. Shared by every act that walks.
     */
    static final class Stride {

        /** Horizontal distance within which a stand counts as reached. */
        static final double ARRIVE = 1.1;

        /** Beyond this distance a reached body is still nudged toward the stand's middle. */
        static final double SETTLE = 0.35;

        /**
         * Within this distance, on about the same height, the body steps straight
         * to the stand once the path is done.
         */
        static final double REACH = 2.0;

        /** Nudged steps allowed close to a stand before settling counts as done. */
        private static final int SETTLE_TICKS = 15;

        /** Straight steps allowed before the walk falls back to pathing. */
        private static final int STEP_TICKS = 30;

        /** Repaths without progress before the walk is given up. */
        private static final int TRIES = 4;

        private BlockPos goal;
        private double speed;
        private int tries;
        private int settled;
        private int stepped;
        private long checkAt;
        private Vec3 checkFrom;
        private double best;

        /** What a stride tick brought about. */
        enum State { WALKING, ARRIVED, LOST }

        /** Why the last stride gave up. */
        private String why = "";

        /** The highest drop a straight step may go down. */
        static final double MAX_DROP = 1.0;

        /** The block the walk is walking to. */
        BlockPos goal() {
            return goal;
        }

        /** Walks to a ground spot (the heightmap lands it on the floor). */
        void to(Life life, BlockPos to, double pace) {
            toExact(life, ground(life.level(), to), pace);
        }

        /** Walks to an exact block, no snapping to the heightmap. */
        void toExact(Life life, BlockPos to, double pace) {
            // to() or toExact() must run before tick(), which reads goal unguarded. Resetting
            // every counter here lets one Stride be reused for a new goal.
            goal = to;
            // Long walks go a little faster.
            double far = life.self.m_20182_().m_82554_(Vec3.m_82539_(goal));
            // The distance is measured once, at the start. For example, pace 1.0 over 50 blocks
            // gives speed 1.15.
            speed = far > 40.0 ? pace * 1.15 : pace;
            tries = 0;
            settled = 0;
            stepped = 0;
            checkFrom = null;
            best = Double.MAX_VALUE;
            why = "";
            path(life);
        }

        /** Why the last stride gave up. */
        String why() {
            return why;
        }

        /** One tick of the walk. */
        State tick(Life life, long dayTime) {
            PathfinderMob self = life.self;
            double dx = goal.m_123341_() + 0.5 - self.m_20185_();
            double dz = goal.m_123343_() + 0.5 - self.m_20189_();
            double left = Math.sqrt(dx * dx + dz * dz);
            if (arrived(dx, dz, goal.m_123342_() - self.m_20186_())) {
                // settled only counts while the body is still farther than SETTLE from the middle.
                // After 15 nudges the stand counts as reached, even off centre.
                if (left > SETTLE && settled++ < SETTLE_TICKS) {
                    self.m_21573_().m_26573_();
                    nudge(self, Vec3.m_82539_(goal), 0.12);
                    return State.WALKING;
                }
                self.m_21573_().m_26573_();
                return State.ARRIVED;
            }
            // checkFrom is cleared by toExact(), so each new walk arms a fresh 40-tick watch.
            if (checkFrom == null) { // arm the progress watch
                checkFrom = self.m_20182_();
                checkAt = dayTime + 40L;
            }
            if (self.m_21573_().m_26571_()) {
                // The path is done but the stand is not reached: a body in the
                // air waits until it lands.
                if (!grounded(self)) return State.WALKING;
                double dy = goal.m_123342_() - self.m_20186_();
                if (straight(left, dy) && stepped < STEP_TICKS) {
                    // The straight line is checked at the start and then every
                    // fifth step; a refusal is remembered as the reason.
                    if (stepped == 0 || stepped % 5 == 0) {
                        String refused = straightRefused(self, Vec3.m_82539_(goal));
                        if (refused != null) {
                            // Setting the counter to its limit ends the straight steps for this
                            // walk; from here on, the repath count below decides.
                            stepped = STEP_TICKS; // the line will not pass
                            why = "the last straight step was refused: " + refused;
                        }
                    }
                    // The first test is repeated because a refusal just above may have set stepped
                    // to STEP_TICKS. The second test is always true and only counts the step, so a
                    // walk gets at most 30 straight steps.
                    if (stepped < STEP_TICKS && stepped++ >= 0) {
                        self.m_21566_().m_6849_(goal.m_123341_() + 0.5, goal.m_123342_(),
                                goal.m_123343_() + 0.5, speed);
                        return State.WALKING;
                    }
                }
                // Repath, but count the tries that did not bring the stand nearer.
                if (left < best - 1.5) {
                    best = left;
                    tries = 0;
                } else if (++tries > TRIES) {
                    // A refusal recorded during the straight steps is kept as the reason, rather
                    // than the running out of time it also causes.
                    if (why.isEmpty() || !why.startsWith("the last straight step was refused")) {
                        why = stepped >= STEP_TICKS
                                ? "the last straight step ran out of time" : "no path brought it closer";
                    }
                    return State.LOST;
                }
                path(life);
            } else if (dayTime >= checkAt) {
                // Every 40 ticks the body must have moved at least 0.4 blocks. This shares the
                // tries counter with fruitless repaths and refused paths, so all of them together
                // add up toward TRIES.
                if (self.m_20182_().m_82554_(checkFrom) < 0.4) { // wedged: try another path
                    if (++tries > TRIES) {
                        why = "it did not move for two seconds";
                        return State.LOST;
                    }
                    path(life);
                }
                checkFrom = self.m_20182_();
                checkAt = dayTime + 40L;
            }
            return State.WALKING;
        }

        private void path(Life life) {
            if (life.self.m_21573_().m_26519_(goal.m_123341_() + 0.5, goal.m_123342_(),
                    goal.m_123343_() + 0.5, speed)) {
                return;
            }
            // A refused path only counts while the body stands on something.
            if (grounded(life.self)) {
                tries++;
            }
        }

        /** On the ground, in water or lava, or riding. */
        private static boolean grounded(PathfinderMob self) {
            return self.m_20096_() || self.m_20069_() || self.m_20077_() || self.m_20159_();
        }

        /** Where the walk ends: in reach of the stand and not off its height. */
        static boolean arrived(double dx, double dz, double dy) {
            // Within 1.1 blocks horizontally (compared squared, 1.21) and less than 1.5 blocks
            // above or below.
            return dx * dx + dz * dz <= ARRIVE * ARRIVE && Math.abs(dy) < 1.5;
        }

        /** Whether the stand is near enough, on about the same height, to step to straight. */
        static boolean straight(double left, double dy) {
            return left <= REACH && Math.abs(dy) < 1.5;
        }

        /** The judgment on one step of the straight way: not blocked and no drop too deep. */
        static boolean straightOpen(boolean blocked, double drop) {
            // The small tolerance lets a drop of exactly one block pass despite rounding.
            return !blocked && drop <= MAX_DROP + 1e-6;
        }

        /**
         * Why the straight way to a stand cannot be taken, or null when it can:
         * the way is probed in quarter-block steps for blocking blocks (also one
         * step up) and for edges.
         */
        private static String straightRefused(PathfinderMob self, Vec3 spot) {
            Level level = self.m_9236_();
            Vec3 from = self.m_20182_();
            double dx = spot.f_82479_ - from.f_82479_;
            double dz = spot.f_82481_ - from.f_82481_;
            double len = Math.sqrt(dx * dx + dz * dz);
            // For example, a 2-block way is probed at 8 points; a way of no length is still probed
            // once, at its end.
            int n = Math.max(1, (int) Math.ceil(len / 0.25));
            // Drops are measured from the lower end, so a stand lower than the body does not count
            // its own height as an edge.
            double ref = Math.min(from.f_82480_, spot.f_82480_);
            for (int i = 1; i <= n; i++) {
                double t = (double) i / n;
                double x = from.f_82479_ + dx * t;
                double z = from.f_82481_ + dz * t;
                // The body's own box is moved to each probe point, so its whole width is tested,
                // not only its centre.
                net.minecraft.world.phys.AABB box = self.m_20191_()
                        .m_82386_(x - from.f_82479_, 0.0, z - from.f_82481_);
                // Blocked only when neither the box, nor the box a step up, nor a block up is free.
                boolean blocked = !level.m_45756_(self, box)
                        && !level.m_45756_(self, box.m_82386_(0, self.m_274421_(), 0))
                        && !level.m_45756_(self, box.m_82386_(0, 1.0, 0));
                // The search starts half a block above the reference, so a floor at the reference
                // height is found. When no floor is found, NaN becomes an endless drop and is
                // reported as an edge.
                double floor = floorUnder(level, x, ref + 0.5, z);
                double drop = Double.isNaN(floor) ? Double.MAX_VALUE : ref - floor;
                if (!straightOpen(blocked, drop)) {
                    return blocked
                            ? "a block in the way at " + String.format(Locale.ROOT, "%.1f %.1f", x, z)
                            : "an edge at " + String.format(Locale.ROOT, "%.1f %.1f", x, z);
                }
            }
            return null;
        }

        /** The top of a floor found within three blocks down from a point, or NaN. */
        private static double floorUnder(Level level, double x, double top, double z) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Four cells are tried, from the one holding top down to three below. A shape rising
            // above top is skipped and the search goes lower.
            int y0 = Mth.m_14107_(top);
            for (int y = y0; y >= y0 - 3; y--) {
                at.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
                net.minecraft.world.phys.shapes.VoxelShape shape = level.m_8055_(at).m_60812_(level, at);
                if (!shape.m_83281_()) {
                    double h = y + shape.m_83297_(Direction.Axis.Y);
                    if (h <= top + 1e-6) {
                        return h;
                    }
                }
            }
            return Double.NaN;
        }
    }

    /**
     * A position snapped to the surface heightmap, when the surface lies within
     * three blocks of it; otherwise the position itself.
     */
    static BlockPos ground(ServerLevel level, BlockPos at) {
        // Shifting by 4 turns block coordinates into chunk coordinates.
        if (level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null)
            return at; // a chunk not loaded is not probed
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
        // A heightmap at the bottom of the world means an empty column. A surface more than three
        // blocks off, such as a roof five blocks above, keeps the given position.
        return y <= level.m_141937_() + 1 || Math.abs(y - at.m_123342_()) > 3
                ? at : new BlockPos(at.m_123341_(), y, at.m_123343_());
    }

    /** Turns a body to face a point. */
    static void face(PathfinderMob self, Vec3 at, float turn) {
        double dx = at.f_82479_ - self.m_20185_();
        double dz = at.f_82481_ - self.m_20189_();
        // Turning is skipped when the point is practically straight above or below, where the
        // angle is undefined; the head still looks at the point.
        if (dx * dx + dz * dz > 1e-4) {
            float yaw = Mth.m_14148_(self.m_146908_(),
                    (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90.0F, turn);
            self.m_146922_(yaw);
            self.m_5618_(yaw);
            self.m_5616_(yaw);
        }
        self.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 30.0F, 30.0F);
    }

    /** A flat impulse along a direction, keeping the vertical motion. */
    static void dash(PathfinderMob self, Vec3 direction, double strength) {
        Vec3 flat = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        // A direction with no horizontal part cannot be normalised, so it gives no impulse.
        if (flat.m_82556_() < 1e-6) return;
        flat = flat.m_82541_().m_82490_(strength);
        self.m_20334_(flat.f_82479_, self.m_20184_().f_82480_, flat.f_82481_);
        // The changed motion is flagged so that it is sent on to the clients.
        self.f_19812_ = true;
    }

    /**
     * Pulls a body the last bit toward a spot. The pull is kept small and never
     * more than half the remaining distance.
     */
    static void nudge(PathfinderMob self, Vec3 spot, double pace) {
        double dx = spot.f_82479_ - self.m_20185_();
        double dz = spot.f_82481_ - self.m_20189_();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Under 0.08 blocks off, the body is left as it is.
        if (d < 0.08) return;
        // For example, pace 0.12 at 1.0 block off moves 0.12, but at 0.1 blocks off only 0.05,
        // half the gap.
        double s = Math.min(pace, d * 0.5) / d;
        self.m_20334_(dx * s, self.m_20184_().f_82480_, dz * s);
    }

    /** Eye position of a body. */
    static Vec3 eyes(PathfinderMob other) {
        return new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
    }

    /** The point a body looks at when working: the block's middle, or near its bottom when low. */
    static Vec3 lookPoint(BlockPos target, boolean low) {
        return new Vec3(target.m_123341_() + 0.5, target.m_123342_() + (low ? 0.1 : 0.5),
                target.m_123343_() + 0.5);
    }

    // ----- Stay: standing still with words and looks -------------------------

    /**
     * Standing still: optionally walks to a spot first, glances around a view
     * point, and says its line from time to time until the time for this act
     * is up.
     */
    static final class Stay implements Act {

        private final LivingData.Place place;
        private final BlockPos spot;
        private final Vec3 view;
        private final String topic;
        private final long ticks;
        private final Stride stride = new Stride();
        private boolean there;
        private long until;
        private long nextGlance;
        private long nextWord;
        private Vec3 glance;

        Stay(Life life, LivingData.Place place, BlockPos spot, Vec3 view, String topic, long ticks) {
            this.place = place;
            this.spot = spot;
            this.view = view;
            this.topic = topic;
            this.ticks = ticks;
            // With no spot the stand begins at once, timed from the level's game time.
            if (spot != null) stride.to(life, spot, 1.0);
            else {
                there = true;
                until = life.level().m_46467_() + ticks;
            }
        }

        @Override
        public boolean tick(Life life, long dayTime) {
            if (!there) {
                Stride.State s = stride.tick(life, dayTime);
                if (s == Stride.State.LOST) {
                    life.blocked(place, stride.why());
                    return false;
                }
                if (s != Stride.State.ARRIVED) return true;
                there = true;
                life.reached(place);
                until = dayTime + ticks;
                // nextWord is only set on arrival; with no spot it stays 0, so a topic would be
                // said on the first tick.
                nextWord = dayTime + 60L + life.random(200);
            }
            if (view != null) {
                if (dayTime >= nextGlance) {
                    // Look off the view point by up to 30 degrees either way.
                    double a = (life.random(60) - 30) * 0.017453292F;
                    Vec3 d = view.m_82546_(life.self.m_20182_());
                    glance = life.self.m_20182_().m_82520_(
                            d.f_82479_ * Math.cos(a) - d.f_82481_ * Math.sin(a), d.f_82480_ + (life.random(3) - 1),
                            d.f_82479_ * Math.sin(a) + d.f_82481_ * Math.cos(a));
                    nextGlance = dayTime + 60L + life.random(80);
                }
                // Until the first glance is picked, the view point itself is faced.
                face(life.self, glance != null ? glance : view, 6.0F);
            }
            if (topic != null && dayTime >= nextWord) {
                // Watchers only comment while someone holds the sparring place.
                if (place == null || !"zuschauen".equals(place.group())
                        || Village.holderOf(life.level(), watchedPlace(life)) != null)
                    Speech.say(life, topic);
                nextWord = dayTime + 300L + life.random(300);
            }
            // A mark given one tick ends on the tick after arrival.
            return dayTime < until;
        }

        /** Whether the body has arrived at the stand. */
        boolean there() {
            return there;
        }

        /** The first sparring place, the one the watchers watch. */
        private String watchedPlace(Life life) {
            // Only the first resolved place counts; when there is none, the result is null.
            for (LivingData.Place p : life.world().resolve("sparring")) return p.id();
            return null;
        }

        @Override
        public void stop(Life life) {
            // Open places are never held, so there is nothing to release.
            if (place != null && !place.open()) Village.release(life.level(), place.id(), life.id());
        }

        @Override
        public String describe() {
            return "standing at " + (place == null ? "their spot" : place.id());
        }
    }

    static Act pause(Life life, long ticks) {
        // The point lies six blocks ahead along the present yaw and 1.5 up, so a pause keeps
        // looking the way the body was going.
        Vec3 ahead = life.self.m_20182_()
                .m_82549_(net.minecraft.world.phys.Vec3.m_82498_(0.0F, life.self.m_146908_()).m_82490_(6.0))
                .m_82520_(0.0, 1.5, 0.0);
        return new Stay(life, null, null, ahead, null, ticks);
    }

    // ----- Work: the rounds at the trade place --------------------------------

    /**
     * Works a trade place: walks to its stands, nearest first, and beats their
     * targets with the work's particles and sounds. Several stands are walked
     * back and forth.
     */
    static final class Work implements Act {

        private static final net.minecraft.resources.ResourceLocation SOIL =
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "namek_grass_block");

        /** The flowers planted on the soil, and weeded again now and then. */
        private static final net.minecraft.resources.ResourceLocation[] FLOWERS = {
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "chrysanthemum_flower"),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "amaryllis_flower"),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dragonminez", "marigold_flower"),
        };

        private final LivingData.Place place;
        private final String work;
        private final long ticks;
        /**
         * Holds indices into both stands() and targets(), which must line up position for
         * position.
         */
        private final List<Integer> order = new ArrayList<>(); // the stands in walking order
        private final Stride stride = new Stride();
        private int at;
        private boolean there;
        /**
         * Long.MAX_VALUE marks that no stand has been reached yet.
         */
        private long until = Long.MAX_VALUE;
        private long nextBeat;
        private int beats;
        private long nextWord;

        /** Ticks a stand is held at least before walking on to a far one. */
        static final long HOLD = 1200L;

        /** Stands at most this far apart count as a row and are walked on at once. */
        static final double ALONG = 2.5;

        /** A player this close to the way between two far stands keeps the body where it is. */
        static final double CLEAR = 8.0;

        /**
         * Whether to walk on to the next stand: always along a row, otherwise
         * only after the hold, with a hold left to spend there, and no player
         * on the way.
         *
         * @param held     how long the present stand has been held
         * @param left     how long the whole work has left to run
         * @param step     how far the next stand is
         * @param playerOn whether a player stands on the way
         */
        static boolean moveOn(long held, long left, double step, boolean playerOn) {
            // For example: a 12-block step moves on after 1200 ticks held, with 1200 left and no
            // player near the way, while a 2.0-block step moves on at once.
            return step <= ALONG || !playerOn && held >= HOLD && left >= HOLD;
        }

        Work(Life life, LivingData.Place place, String work, long ticks) {
            this.place = place;
            this.work = work;
            this.ticks = ticks;
            // The nearest stand comes first.
            for (int i = 0; i < place.stands().size(); i++) order.add(i);
            // Squared distances are enough for ordering. At least one stand is required, since
            // get(0) follows.
            order.sort(java.util.Comparator.comparingDouble(
                    i -> life.self.m_20238_(Vec3.m_82539_(place.stands().get(i)))));
            stride.to(life, place.stands().get(order.get(0)), 1.0);
        }

        /** The target of the present stand. */
        private BlockPos target() {
            // Valid only while at indexes order, which the walking logic in beat keeps in range.
            return place.targets().get(order.get(at));
        }

        /** When the present stand was reached. */
        private long heldSince;

        @Override
        public boolean tick(Life life, long dayTime) {
            if (!there) {
                Stride.State s = stride.tick(life, dayTime);
                if (s == Stride.State.LOST) {
                    life.blocked(place, stride.why());
                    return false;
                }
                if (s != Stride.State.ARRIVED) return true;
                there = true;
                heldSince = dayTime;
                life.reached(place);
                beats = 0;
                nextBeat = dayTime + 10L;
                if (until == Long.MAX_VALUE) { // the clock starts with the first work, not on the way
                    until = dayTime + ticks;
                    nextWord = dayTime + 100L + life.random(200);
                }
            }
            // The work shows on the body only while at the stand.
            if (life.self instanceof ResidentBody body)
                body.setWork(there ? work : "");
            PathfinderMob self = life.self;
            // Plants and water are looked at near their bottom.
            boolean low = place.plants() || "wasser".equals(work) || "giessen".equals(work);
            face(self, lookPoint(target(), low), 12.0F);
            // Handing over and fetching say no work line here.
            if (dayTime >= nextWord && !work.equals("abgeben") && !work.equals("abholen")) {
                Speech.say(life, "work." + work);
                nextWord = dayTime + 400L + life.random(300);
            }
            if (dayTime >= nextBeat) beat(life, dayTime);
            // A beat cycle begun before the time is up is finished first; beats is 0 between
            // cycles.
            return dayTime < until || beats != 0;
        }

        private void beat(Life life, long dayTime) {
            ServerLevel level = life.level();
            BlockPos t = target();
            Vec3 p = lookPoint(t, true);
            PathfinderMob self = life.self;
            // beats climbs to the case's of and is reset to 0 below once a cycle is complete.
            beats++;
            int of;
            long gap;
            switch (work) {
                case "beet" -> { // the bed is tended on the last of six beats
                    of = 6;
                    gap = 25L;
                    gesture(self);
                    // The field is tended only on the sixth beat; earlier beats show particles and
                    // a sound.
                    if (beats >= of) {
                        tend(level, t, dayTime);
                    } else {
                        level.m_8767_(ParticleTypes.f_123748_, p.f_82479_, p.f_82480_ + 0.2,
                                p.f_82481_, 3, 0.25, 0.15, 0.25, 0.0);
                        level.m_5594_(null, t, net.minecraft.sounds.SoundEvents.f_11990_,
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.1F);
                    }
                }
                case "schiff", "wartung", "werk" -> { // tools: sparks and metallic clicks
                    of = 6;
                    // The last of the six beats is followed by a longer pause.
                    gap = beats == of ? 50 + life.random(30) : 20L;
                    gesture(self);
                    Vec3 h = lookPoint(t, false);
                    level.m_8767_(ParticleTypes.f_175830_, h.f_82479_, h.f_82480_, h.f_82481_,
                            4, 0.15, 0.15, 0.15, 0.05);
                    level.m_5594_(null, t, net.minecraft.sounds.SoundEvents.f_11671_,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.2F, 1.6F + life.random(4) * 0.05F);
                }
                case "markt", "kisten" -> { // the counter: slow beats, a sound for the crates
                    of = 3;
                    gap = 60 + life.random(40);
                    gesture(self);
                    if (beats == 1 && "kisten".equals(work))
                        level.m_5594_(null, t, net.minecraft.sounds.SoundEvents.f_12635_,
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.4F, 0.9F);
                }
                case "analyse" -> { // the terminals: short ticks, several beats per spot
                    of = 4;
                    gap = beats == of ? 60 + life.random(40) : 30L;
                    level.m_5594_(null, t,
                            net.minecraft.sounds.SoundEvents.f_12170_.m_203334_(),
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.15F, 1.5F + life.random(5) * 0.1F);
                }
                case "wasser" -> { // splashes above the target
                    of = 3;
                    gap = 30L;
                    gesture(self);
                    level.m_8767_(ParticleTypes.f_123769_, p.f_82479_, p.f_82480_ + 0.9,
                            p.f_82481_, 14, 0.3, 0.1, 0.3, 0.1);
                    if (beats == 1) level.m_5594_(null, t, net.minecraft.sounds.SoundEvents.f_11781_,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.0F);
                }
                case "giessen" -> { // light splashes at the plants
                    of = 3;
                    gap = 22L;
                    gesture(self);
                    level.m_8767_(ParticleTypes.f_123769_, p.f_82479_, p.f_82480_ + 0.3,
                            p.f_82481_, 12, 0.25, 0.1, 0.25, 0.1);
                    if (beats == 1) level.m_5594_(null, t, net.minecraft.sounds.SoundEvents.f_11778_,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.35F, 1.3F);
                }
                default -> { // any other work: one swing and its line
                    of = 1;
                    // This single beat waits longer than the whole act, so no second beat comes
                    // before it ends.
                    gap = ticks + 20L;
                    gesture(self);
                    Speech.say(life, "work." + work);
                }
            }
            nextBeat = dayTime + gap;
            if (beats >= of) {
                beats = 0;
                // With more than one stand and time left, walk on to the next
                // one when moveOn allows it.
                if (order.size() > 1 && dayTime < until) {
                    BlockPos from = place.stands().get(order.get(at));
                    BlockPos to = place.stands().get(
                            order.get(at + 1 < order.size() ? at + 1 : order.size() - 2));
                    double step = Math.sqrt(from.m_123331_(to));
                    if (moveOn(dayTime - heldSince, until - dayTime, step,
                            step > ALONG && playerOnWay(level, from, to))) {
                        // Advancing and reversing must land on the stand chosen as to above, or
                        // the walk would head for one stand while at names another.
                        at = (at + 1) % order.size();
                        if (at == 0) { // at the last stand: walk the stands back
                            java.util.Collections.reverse(order);
                            at = 1;
                        }
                        there = false;
                        // Walks between stands go at the slower pace 0.8.
                        stride.to(life, to, 0.8);
                    }
                }
            }
        }

        /** Whether a non-spectator player stands within {@link #CLEAR} of the way between the stands. */
        private static boolean playerOnWay(ServerLevel level, BlockPos from, BlockPos to) {
            Vec3 a = Vec3.m_82539_(from), b = Vec3.m_82539_(to);
            for (ServerPlayer p : level.m_6907_()) {
                if (!p.m_5833_() && flatToSegment(p.m_20182_(), a, b) <= CLEAR) return true;
            }
            return false;
        }

        /** Swings the hand, unless the body shows the work with a pose of its own. */
        private void gesture(PathfinderMob self) {
            if (self instanceof ResidentBody && SaiyanResident.workPose(work) != null) return;
            self.m_6674_(InteractionHand.MAIN_HAND);
        }

        /**
         * Tends a field on the soil: plants one of the flowers on an empty
         * field, sometimes weeds out one of them again, and otherwise only
         * shows particles.
         */
        private void tend(ServerLevel level, BlockPos field, long dayTime) {
            Block soil = ForgeRegistries.BLOCKS.getValue(SOIL);
            // Only for planting places, and only on a field whose block below is the soil.
            if (place.plants() && soil != null && level.m_8055_(field.m_7495_()).m_60713_(soil)) {
                BlockState here = level.m_8055_(field);
                Vec3 p = lookPoint(field, true);
                if (here.m_60795_()) {
                    // The flower changes with time and along the row.
                    Block flower = ForgeRegistries.BLOCKS.getValue(FLOWERS[Math.floorMod(
                            (int) (dayTime / 1200L) + field.m_123341_(), FLOWERS.length)]);
                    if (flower != null) {
                        // Flag 3 updates the neighbours and sends the change to the clients.
                        level.m_7731_(field, flower.m_49966_(), 3);
                        level.m_8767_(ParticleTypes.f_123748_, p.f_82479_, p.f_82480_ + 0.3,
                                p.f_82481_, 8, 0.3, 0.2, 0.3, 0.0);
                        level.m_5594_(null, field, net.minecraft.sounds.SoundEvents.f_11839_,
                                net.minecraft.sounds.SoundSource.NEUTRAL, 0.7F, 1.0F);
                    }
                } else if (ours(here) && level.m_213780_().m_188503_(4) == 0) {
                    // The flower is removed without drops.
                    level.m_46961_(field, false);
                } else
                    level.m_8767_(ParticleTypes.f_123748_, p.f_82479_, p.f_82480_ + 0.3,
                            p.f_82481_, 6, 0.3, 0.2, 0.3, 0.0);
            }
        }

        /** Whether a block is one of the flowers the work plants. */
        private static boolean ours(BlockState state) {
            for (net.minecraft.resources.ResourceLocation id : FLOWERS) {
                // Looked up on every call; a flower missing from the registry is skipped.
                Block block = ForgeRegistries.BLOCKS.getValue(id);
                if (block != null && state.m_60713_(block)) return true;
            }
            return false;
        }

        @Override
        public void stop(Life life) {
            if (life.self instanceof ResidentBody body) body.setWork("");
            // Released even when the stand was never reached.
            Village.release(life.level(), place.id(), life.id());
        }

        @Override
        public String describe() {
            return "working (" + work + ") at " + place.id();
        }
    }

    // ----- Patrol: the rounds of the village guard ----------------------------

    /**
     * The guard's round: walks the route's marks in order, standing watch at
     * each for a while, or passing by marks meant for that.
     */
    static final class Patrol implements Act {

        private final List<LivingData.Place> route;
        private final int minSeconds;
        private final int maxSeconds;
        private final boolean pendulum;
        private int at;
        private Stay stay;
        private boolean told;
        private long startedAt = -1L;

        /** Whether this patrol logs every mark it reaches; only a life's first patrol does. */
        private final boolean detailed;

        /** Forgets when each body last logged a finished round. */
        static void forget() {
            LAST_ROUND_LINE.clear();
        }

        /** The last time each body logged the end of a round. */
        private static final Map<String, Long> LAST_ROUND_LINE = new ConcurrentHashMap<>();

        /** Ticks between two logged round ends of the same body. */
        private static final long ROUND_LINE = 12_000L;

        /**
         * @param lookouts route marks, in order
         * @param minSeconds shortest stand per mark
         * @param maxSeconds longest stand per mark
         */
        Patrol(Life life, List<LivingData.Place> lookouts, int minSeconds, int maxSeconds) {
            this(life, lookouts, minSeconds, maxSeconds, false);
        }

        /**
         * @param pendulum walk out to one end and back instead of walking the
         *        marks in a round (see {@link #order})
         */
        Patrol(Life life, List<LivingData.Place> lookouts, int minSeconds, int maxSeconds, boolean pendulum) {
            this.minSeconds = minSeconds;
            this.maxSeconds = maxSeconds;
            this.pendulum = pendulum;
            // Only a life's first patrol is detailed, since the flag is set here for every later
            // one.
            this.detailed = !life.patrolTold;
            life.patrolTold = true;
            List<LivingData.Place> all = new ArrayList<>(lookouts);
            // Start at the mark that lies nearest.
            int first = 0;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < all.size(); i++) {
                // Squared distances to each mark's where(), enough to pick the nearest.
                double d = life.self.m_20238_(Vec3.m_82539_(all.get(i).where()));
                if (d < best) {
                    best = d;
                    first = i;
                }
            }
            route = new ArrayList<>();
            for (int i : order(all.size(), first, pendulum)) route.add(all.get(i));
            next(life);
        }

        /**
         * The order the marks are walked in, starting from the nearest one.
         *
         * <p>Without pendulum the marks are walked as a round. With pendulum the
         * walk goes from the nearest mark to the nearer end, then back through
         * all marks to the other end; a mark repeated right after itself is
         * dropped.
         */
        static List<Integer> order(int n, int nearest, boolean pendulum) {
            List<Integer> out = new ArrayList<>();
            if (!pendulum) {
                // For example, n 4 with nearest 2 gives 2, 3, 0, 1.
                for (int i = 0; i < n; i++) out.add((nearest + i) % n);
                return out;
            }
            // For example, n 5 with nearest 1 gives 1, 0, 1, 2, 3, 4, and nearest 3 gives 3, 4, 3,
            // 2, 1, 0. A mark that is not at an end is visited twice.
            if (nearest <= n - 1 - nearest) {
                for (int i = nearest; i >= 0; i--) out.add(i); // towards the first mark
                for (int i = 1; i < n; i++) out.add(i);        // and back to the last
            } else {
                for (int i = nearest; i < n; i++) out.add(i);     // towards the last mark
                for (int i = n - 2; i >= 0; i--) out.add(i);      // and back to the first
            }
            for (int i = out.size() - 1; i > 0; i--)
                if (out.get(i).equals(out.get(i - 1))) out.remove(i);
            return out;
        }

        private void next(Life life) {
            var p = route.get(at);
            // A pendulum's first mark is only passed when the body already stands there.
            boolean pass = p.passBy() || pendulum && at == 0 && route.size() > 1
                    && life.self.m_20182_().m_82554_(Vec3.m_82539_(p.stands().get(0))) < 2.0;
            // Seconds become ticks at 20 per second. A pass-by gets a single tick and no words.
            stay = new Stay(life, p, p.stands().get(0),
                    lookPoint(p.targets().get(0), false),
                    pass ? null : "work.wache",
                    pass ? 1L : 20L * (minSeconds + life.random(maxSeconds - minSeconds + 1)));
        }

        @Override
        public boolean tick(Life life, long dayTime) {
            // The logged round time starts at the first tick, not at construction.
            if (startedAt < 0L) startedAt = dayTime;
            boolean going = stay.tick(life, dayTime);
            // told is cleared for each mark, so each mark is logged once, on arrival.
            if (!told && stay.there()) {
                told = true;
                reached(life, route.get(at));
            }
            if (going) return true;
            // at may now equal route.size(); describe() clamps it for that.
            if (++at >= route.size()) {
                roundDone(life, dayTime);
                return false; // round walked: the schedule continues
            }
            told = false;
            next(life);
            return true;
        }

        /** Logs that a mark has been reached, when detail is requested. */
        private void reached(Life life, LivingData.Place p) {
            if (!detailed || !LivingCommand.steps()) return;
            DMZSparking.LOGGER.info("[Living] patrol {} {} reached {}{} ({}/{}) at {} {} {}.",
                    p.group(), life.id(), p.id(), p.passBy() ? " (pass-by)" : "",
                    at + 1, route.size(), Math.round(life.self.m_20185_()),
                    Math.round(life.self.m_20186_()), Math.round(life.self.m_20189_()));
        }

        /** Logs that a round has been walked: who, how many marks, how long. */
        private void roundDone(Life life, long dayTime) {
            String group = route.get(0).group();
            Long last = LAST_ROUND_LINE.get(life.id());
            // Detailed patrols log every round. The others log at most once per 12000 ticks for
            // each body.
            if (!LivingCommand.steps() || !detailed && last != null && dayTime - last < ROUND_LINE) return;
            LAST_ROUND_LINE.put(life.id(), dayTime);
            DMZSparking.LOGGER.info("[Living] patrol {} {} round done: {} points in {} s.",
                    group, life.id(), route.size(), (dayTime - startedAt) / 20L);
        }

        @Override
        public String describe() {
            return "on watch, at " + route.get(Math.min(at, route.size() - 1)).id();
        }
    }

    // ----- Kata: moving through the forms ------------------------------------

    /**
     * Alone at the kata place: walks to the stance mark, then strikes through
     * the forms, turning to the sides in between, and ends with a technique.
     */
    static final class Kata implements Act {

        /** Ticks per form beat. */
        static final int BEAT = 12;

        private final LivingData.Place place;

        private final Vec3 view;
        private final long ticks;
        private final Stride stride = new Stride();
        private boolean there;
        private long until;
        private long start;

        /**
         * @param spot stance mark
         * @param view spot to face
         */
        Kata(Life life, LivingData.Place place, BlockPos spot, Vec3 view, long ticks) {
            this.place = place;
            this.view = view;
            this.ticks = ticks;
            stride.to(life, spot, 1.0);
        }

        @Override
        public boolean tick(Life life, long dayTime) {
            if (!there) {
                Stride.State s = stride.tick(life, dayTime);
                if (s == Stride.State.LOST) {
                    life.blocked(place, stride.why());
                    return false;
                }
                if (s != Stride.State.ARRIVED) return true;
                there = true;
                start = dayTime;
                until = dayTime + ticks;
            }
            form(life, dayTime - start, Vec3.m_82539_(stride.goal()), view);
            if (dayTime >= until) {
                Techniques.show(life, view);
                return false;
            }
            return true;
        }

        /**
         * One tick of the form around the home spot: a strike on every beat,
         * facing front, then right, front and left in a cycle of 24 beats. The
         * home spot is kept by nudging.
         */
        static void form(Life life, long t, Vec3 home, Vec3 front) {
            // For example, t 100 gives beat 8, tick 4 within it, part 8: the first beat facing a
            // side.
            long beat = t / BEAT;
            long in = t % BEAT;
            int part = (int) (beat % 24);
            Vec3 f = new Vec3(front.f_82479_ - home.f_82479_, 0, front.f_82481_ - home.f_82481_);
            // When the view point lies on the home spot, +z stands in as front.
            f = f.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : f.m_82541_();
            // Parts 0 to 7 and 12 to 19 face front, 8 to 11 one side, and 20 to 23 the other. At
            // 12 ticks per beat, the 24 beats take 288 ticks.
            Vec3 dir = part < 8 || part >= 12 && part < 20 ? f
                    : part < 12 ? new Vec3(f.f_82481_, 0, -f.f_82479_) : new Vec3(-f.f_82481_, 0, f.f_82479_);
            PathfinderMob self = life.self;
            // The body faces a point 6 blocks out, at eye height.
            face(self, home.m_82549_(dir.m_82490_(6.0)).m_82520_(0.0, self.m_20192_(), 0.0), 20.0F);
            if (in == 0) { // stroke and sound on the beat
                self.m_6674_(InteractionHand.MAIN_HAND);
                life.level().m_6269_(null, self, net.minecraft.sounds.SoundEvents.f_12317_,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.25F, 1.4F + life.random(4) * 0.05F);
                // On the last front beat before each turn, half the time.
                if ((part == 7 || part == 19) && life.random(2) == 0) Speech.say(life, "kata");
            }
            double dx = self.m_20185_() - home.f_82479_;
            double dz = self.m_20189_() - home.f_82481_;
            // 0.09 is 0.3 squared: the body is pulled back once more than 0.3 blocks off home.
            if (dx * dx + dz * dz > 0.09) nudge(self, home, 0.08);
        }

        @Override
        public void stop(Life life) {
            Village.release(life.level(), place.id(), life.id());
            // The time spent in the forms counts as training.
            if (there) Growth.trained(life, Math.min(life.level().m_46467_(), until) - start, 1);
        }

        @Override
        public String describe() {
            return "kata alone at " + place.id();
        }
    }

    // ----- Follow: keeping close to a leader ----------------------------------

    /**
     * Keeps close to a leader and looks at it, for a limited time. Ends when
     * the leader dies or is in another level.
     */
    static final class Follow implements Act {

        private final Life leader;
        private final long until;
        private final Stride stride = new Stride();
        private long nextPath;

        Follow(Life life, Life leader) {
            this.leader = leader;
            // Fixed at construction: the follow lasts 400 ticks from creation, not from arrival.
            this.until = life.level().m_46467_() + 400L; // ~20s of following
        }

        @Override
        public boolean tick(Life life, long dayTime) {
            if (!leader.self.m_6084_() || leader.self.m_9236_() != life.self.m_9236_()
                    || dayTime >= until) return false;
            double d = life.self.m_20270_(leader.self);
            if (d > 4.0) {
                // nextPath starts at 0, so the first far tick sets a goal before stride.tick reads
                // it.
                if (dayTime >= nextPath) {
                    stride.to(life, leader.self.m_20183_(), 1.1);
                    nextPath = dayTime + 20L;
                }
                // The walk's state is not checked; a lost walk is restarted by the next repath.
                stride.tick(life, dayTime);
            } else {
                life.self.m_21573_().m_26573_();
                face(life.self, eyes(leader.self), 8.0F);
            }
            return true;
        }

        @Override
        public String describe() {
            return "with " + leader.id();
        }
    }

    // ----- Defend: meeting an invading soldier --------------------------------

    /**
     * Goes after the nearest invading soldier in sight and strikes it when in
     * reach, aiming techniques at it on the way.
     */
    static final class Defend implements Act {

        /** How far a soldier is seen. */
        static final double SIGHT = 24.0;

        /** How near a soldier must be to be struck. */
        static final double REACH = 2.6;

        /** Share of the soldier's maximum health a blow deals, at least 1. */
        static final float SHARE = 0.05F;

        private final LivingEntity soldier;
        private final Stride stride = new Stride();
        private long nextPath;
        private long nextBlow;

        Defend(LivingEntity soldier) {
            this.soldier = soldier;
        }

        /** The nearest soldier standing in sight, or none. */
        static Defend near(Life life) {
            LivingEntity best = null;
            // Starting at SIGHT squared drops bodies in the corners of the box, which lie beyond
            // 24 blocks.
            double bestDistance = SIGHT * SIGHT;
            for (LivingEntity e : life.level().m_6443_(LivingEntity.class,
                    life.self.m_20191_().m_82400_(SIGHT),
                    x -> x.m_6084_() && FriezaInvasion.isSoldier(x))) {
                double d = e.m_20280_(life.self);
                if (d < bestDistance) {
                    best = e;
                    bestDistance = d;
                }
            }
            return best == null ? null : new Defend(best);
        }

        @Override
        public boolean tick(Life life, long dayTime) {
            if (!soldier.m_6084_() || soldier.m_213877_() || soldier.m_9236_() != life.self.m_9236_()
                    || !PlanetFolk.defends(life)
                    // A soldier far beyond sight is given up.
                    || life.self.m_20270_(soldier) > SIGHT * 1.5) {
                life.self.m_21573_().m_26573_();
                return false;
            }
            if (life.self.m_20270_(soldier) > REACH) {
                if (dayTime >= nextPath) {
                    stride.to(life, soldier.m_20183_(), 1.2);
                    nextPath = dayTime + 20L;
                }
                stride.tick(life, dayTime);
                // The damage is 5% of maximum health, at least 1. For example, 60 health gives 3,
                // and 10 health gives 0.5, raised to 1.
                Techniques.aimAt(life, soldier, Techniques.Target.INVADER,
                        Techniques.Purpose.DEFEND, Math.max(1.0F, soldier.m_21233_() * SHARE), 120L);
            } else {
                life.self.m_21573_().m_26573_();
                face(life.self, soldier.m_146892_(), 30.0F);
                // nextBlow starts at 0, so the first blow in reach comes at once.
                if (dayTime >= nextBlow) { // a blow every 30 ticks
                    nextBlow = dayTime + 30L;
                    life.self.m_6674_(InteractionHand.MAIN_HAND);
                    soldier.m_6469_(life.level().m_269111_().m_269333_(life.self),
                            Math.max(1.0F, soldier.m_21233_() * SHARE));
                }
            }
            return true;
        }

        @Override
        public void stop(Life life) {
            life.self.m_21573_().m_26573_();
        }

        @Override
        public boolean calm() {
            return false;
        }

        @Override
        public String describe() {
            return "defends against " + soldier.m_20149_();
        }
    }

    /** The horizontal distance from a point to the segment between two points. */
    static double flatToSegment(Vec3 p, Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double len = dx * dx + dz * dz;
        // The projection is clamped to the segment's ends, and a segment of no length measures to
        // a.
        double t = len < 1e-9 ? 0.0
                : Mth.m_14008_(((p.f_82479_ - a.f_82479_) * dx + (p.f_82481_ - a.f_82481_) * dz) / len, 0.0, 1.0);
        double ex = a.f_82479_ + dx * t - p.f_82479_;
        double ez = a.f_82481_ + dz * t - p.f_82481_;
        return Math.sqrt(ex * ex + ez * ez);
    }

    /**
     * Checks the rule for walking on between stands, and the distance to the
     * way, without a world; returns what is wrong.
     */
    public static java.util.List<String> checkWorkHold() {
        java.util.List<String> wrong = new java.util.ArrayList<>();
        long h = Work.HOLD;
        // Each case pins one side of moveOn. They are held before HOLD, moved at HOLD with HOLD
        // left, held with one tick too little left, held across a player, a row step taken at
        // once, and 2.51 just past ALONG.
        if (Work.moveOn(h - 1L, 10_000L, 12.0, false))
            wrong.add("a far stand is changed before the hold (" + (h - 1L) + " ticks)");
        if (!Work.moveOn(h, h, 12.0, false))
            wrong.add("a far stand is never changed after the hold");
        if (Work.moveOn(h, h - 1L, 12.0, false))
            wrong.add("a far stand is changed with less than the hold left to keep there");
        if (Work.moveOn(10_000L, 10_000L, 12.0, true))
            wrong.add("a far stand is walked to across a player");
        if (!Work.moveOn(0L, 0L, 2.0, true))
            wrong.add("a row's next field is no longer worked on");
        if (Work.moveOn(0L, 10_000L, 2.51, false))
            wrong.add("a step just past a row's reach counts as a row");
        // The distance ignores height: in the middle, beyond an end, and to a way of no length.
        Vec3 a = new Vec3(258.5, 153, -225.5), b = new Vec3(246.5, 153, -225.5);
        if (Math.abs(flatToSegment(new Vec3(252.5, 160, -231.5), a, b) - 6.0) > 1e-6
                || Math.abs(flatToSegment(new Vec3(262.5, 153, -222.5), a, b) - 5.0) > 1e-6
                || Math.abs(flatToSegment(new Vec3(252.5, 153, -225.5), a, a) - 6.0) > 1e-6)
            wrong.add("the distance to the way is wrong (middle, beyond its end, a way of no length)");
        return wrong;
    }

}
