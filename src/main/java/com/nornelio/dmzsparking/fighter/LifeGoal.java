/*
 * Drives a fighter's everyday life as a mob AI goal by running one Job at a time that FighterLife
 * hands out. A poll asks FighterLife for a job about once a second, and the job is kept only while
 * the fighter has no target and no sparring partner and FighterLife still counts it as current.
 * Starting a job stops navigation, clears sitting and meditation, copies the job's Doing onto the
 * fighter and calls begin; stopping calls end and then calm. Each Job subclass is a small
 * tick-driven state machine (errand, bed, lead, hide, contest, watch, help), and they share the
 * static walk, prop and calm helpers.
 */
package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Runs the one {@link Job} that {@link FighterLife} picks for a fighter, through the mob AI.
 * While a job runs the goal holds movement and looking; it yields to a target or a sparring partner.
 */
final class LifeGoal extends Goal {

    /**
     * The fighter this goal belongs to; jobs keep no reference of their own and receive it as an
     * argument on every call.
     */
    private final FighterBody self;
    /**
     * The job in progress, or null between jobs; set by the poll, cleared when the job finishes by
     * itself or the goal stops.
     */
    private Job job;

    // ==== jobs ==================================================================================

    abstract static class Job {
        /**
         * Subclass constructors overwrite this; the goal copies it onto the fighter when the job
         * starts.
         */
        FighterRules.Doing doing = FighterRules.Doing.RESTING;

        /**
         * Hook run once when the goal starts this job, after navigation, sitting and meditation
         * have been reset.
         */
        void begin(FighterBody self) {}

        /** One tick of work. Returns whether the job goes on. */
        abstract boolean tick(FighterBody self);

        /**
         * Runs from the goal's stop path only while the job is still set; a job that finished by
         * returning false from tick is already cleared by then, so its end is not called there.
         */
        void end(FighterBody self) {}

        /** Whether the job still holds. */
        boolean still(FighterBody self) {
            // Jobs whose lifetime depends on FighterLife state (lead, hide, contest) or on a
            // deadline (watch) override this; the rest always hold.
            return true;
        }
    }

    LifeGoal(FighterBody self) {
        this.self = self;
        // Claiming MOVE and LOOK keeps other goals that need those controls from running alongside
        // a job.
        this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Returns true only when FighterLife offers a job, and only on ticks where tick count plus
     * entity id is a multiple of 20. For example, tick 37 with id 3 gives 40 and polls, while tick
     * 38 gives 41 and does not, so fighters with different ids poll on different ticks.
     */
    @Override
    public boolean m_8036_() {
        // Ask for a job once a second, staggered by entity id.
        if ((self.f_19797_ + self.m_19879_()) % 20 != 0) {
            return false;
        }
        job = FighterLife.job(self);
        return job != null;
    }

    /**
     * Any one of these ends the goal: the job was cleared, the fighter took a target, a sparring
     * partner appeared, or FighterLife no longer considers this job current.
     */
    @Override
    public boolean m_8045_() {
        return job != null && self.m_5448_() == null && Fighters.partner(self) == null
                && FighterLife.current(self, job);
    }

    /**
     * Stopping navigation first drops any path left by an earlier goal, so the job's own walking
     * starts fresh; the Doing is set before begin so begin already sees it.
     */
    @Override
    public void m_8056_() {
        self.m_21573_().m_26573_();
        self.sit(false);
        self.meditate(false);
        self.doing = job.doing;
        job.begin(self);
    }

    /**
     * Clearing the job before calm guarantees the fighter is left standing, empty-handed, with no
     * work text and no flight target, however the job ended.
     */
    @Override
    public void m_8041_() {
        if (job != null) {
            job.end(self);
        }
        job = null;
        calm(self);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    /**
     * When tick reports the job is over, FighterLife is told through done and the field is
     * cleared; the continue check then fails on the null job, so the goal stops and calm runs.
     */
    @Override
    public void m_8037_() {
        if (job != null && !job.tick(self)) {
            FighterLife.done(self, job);
            job = null;
        }
    }

    /** Puts a man on his feet and out of his errand. */
    static void calm(FighterBody self) {
        self.work("");
        prop(self, "");
        if (self.m_20089_() == Pose.SLEEPING) {
            self.m_21258_();
            self.m_20124_(Pose.STANDING);
        }
        self.sit(false);
        self.meditate(false);
        self.travelTo = null;
    }

    // ==== helpers ===============================================================================

    static void prop(FighterBody self, String id) {
        // A null or empty id leaves this as the empty stack, which clears the main hand.
        ItemStack want = ItemStack.f_41583_;
        if (id != null && !id.isEmpty()) {
            // The id is looked up in the item registry as a namespaced resource location, such as
            // "minecraft:apple".
            want = new ItemStack((ItemLike) BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)));
        }
        // Only swap when the held item actually changes.
        if (!ItemStack.m_41656_(self.m_21205_(), want) || self.m_21205_().m_41619_() != want.m_41619_()) {
            self.m_8061_(EquipmentSlot.MAINHAND, want);
            // The prop never drops as loot.
            self.m_21409_(EquipmentSlot.MAINHAND, 0f);
        }
    }

    /**
     * Closes to within {@code near} and reports arrival. Long trips head for a random point
     * toward the target instead of pathing to it directly.
     */
    static boolean walk(FighterBody self, Vec3 to, double near, double speed) {
        // Only the horizontal distance counts; height is ignored, so a fighter directly above or
        // below the target has arrived. With near 4, offsets dx 3 and dz 2 give 13, which is at
        // most 16, so he has arrived and his path is stopped.
        double dx = to.f_82479_ - self.m_20185_();
        double dz = to.f_82481_ - self.m_20189_();
        if (dx * dx + dz * dz <= near * near) {
            self.m_21573_().m_26573_();
            return true;
        }
        // A new path is issued only when the navigator's check passes, so calling walk each tick
        // does not re-plan a route already being followed.
        if (self.m_21573_().m_26571_()) {
            // Within 24 blocks he paths straight to the target. Beyond that he takes a random step
            // toward it, using 16 and 6 as the search ranges and PI / 3 as the angle. When no step
            // is found, nothing is queued and the next call tries again.
            if (dx * dx + dz * dz <= 24f * 24f) {
                self.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, speed);
            } else {
                Vec3 step = DefaultRandomPos.m_148412_(self, 16, 6, to, Math.PI / 3);
                if (step != null) {
                    self.m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, speed);
                }
            }
        }
        // Reports false until he is within near, so the caller keeps calling walk each tick.
        return false;
    }

    /** A day's errand: go to the spot it needs, if any, and do the thing there. */
    static final class Activity extends Job {
        /**
         * Which errand this is; its slice, needs, prop and work fields drive the Doing, the spot
         * search and what he holds.
         */
        final LifeRules.Activity what;
        /**
         * The schedule value given at creation; it is stored as is and not read in this class.
         */
        final long slice;
        /**
         * The block the errand centres on. It is null for a hunt, and SCOUT replaces it with a
         * high point on its first tick.
         */
        private BlockPos spot;
        /**
         * His position when the errand was created; wandering and flying circle around it.
         */
        private Vec3 anchor;
        private LivingEntity prey;
        /** The apple shaken from the tree. */
        private ItemEntity apple;
        /** Ticks counted within the current step. */
        private int beat;
        /** Step within the errand. */
        private int phase;
        /** Heading used for turning and looking around. */
        private float facing;

        private Activity(LifeRules.Activity what, long slice) {
            this.what = what;
            this.slice = slice;
            // Maps the activity's own slice (not the long slice field) onto a Doing; the switch
            // expression must cover every value of that slice type.
            this.doing = switch (what.slice) {
                case KATA, KI -> FighterRules.Doing.TRAINING;
                case MEDITATE -> FighterRules.Doing.MEDITATING;
                case WALK, EXPLORE -> FighterRules.Doing.TRAVELLING;
                case REST -> FighterRules.Doing.RESTING;
            };
        }

        /**
         * Returns null when the errand's need cannot be met here, so the caller gets no job. For
         * example, FLIGHT for a ROOKIE, or for a fighter with no known technique, leaves both spot
         * and prey null.
         */
        static Activity of(FighterBody self, LifeRules.Activity what, long slice) {
            Activity a = new Activity(what, slice);
            BlockPos at = self.m_20183_();
            switch (what.needs) {
                // Each need fills in spot or prey; the block searches look only at nearby loaded
                // columns and may find nothing.
                case WATER -> a.spot = find(self, 12, p -> self.m_9236_().m_6425_(p).m_192917_(Fluids.f_76193_)
                        && self.m_9236_().m_8055_(p.m_7494_()).m_60795_());
                case FLOWER -> a.spot = find(self, 12, p -> self.m_9236_().m_8055_(p)
                        .m_204336_(BlockTags.f_13041_));
                case LEAVES -> a.spot = leaves(self);
                case PREY -> a.prey = FighterLife.prey(self);
                // The errand stands where he is, but only if the check on the block above his
                // position passes.
                case OPEN_SKY -> a.spot = self.m_9236_().m_45527_(at.m_7494_()) ? at : null;
                // Flight needs a known technique and a rank above rookie.
                case FLIGHT -> a.spot = self.known.isEmpty() || self.rank == FighterRules.Rank.ROOKIE
                        ? null : at;
                case NONE -> a.spot = at;
            }
            // Every need sets one of these two, so both being null means the search failed.
            if (a.spot == null && a.prey == null) {
                return null;
            }
            a.anchor = self.m_20182_();
            return a;
        }

        /** The nearest surface block matching, within reach, on a coarse grid. */
        private static BlockPos find(FighterBody self, int reach, Predicate<BlockPos> test) {
            // Scans a grid with step 2 from -reach to reach on both axes; reach 12 gives 13 by 13,
            // or 169 columns. Columns in chunks that fail the check are skipped (x >> 4 turns a
            // block coordinate into a chunk coordinate). The block tested is the one just under
            // the WORLD_SURFACE height. Distance is the squared horizontal offset, and the strict
            // < keeps the first column found on ties.
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -reach; dx <= reach; dx += 2) {
                for (int dz = -reach; dz <= reach; dz += 2) {
                    int x = self.m_146903_() + dx, z = self.m_146907_() + dz;
                    if (!self.m_9236_().m_7232_(x >> 4, z >> 4)) {
                        continue;
                    }
                    int y = self.m_9236_().m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    BlockPos p = new BlockPos(x, y, z);
                    if (test.test(p) && dx * dx + dz * dz < bestD) {
                        bestD = dx * dx + dz * dz;
                        best = p;
                    }
                }
            }
            return best;
        }

        /** A leaves block a little overhead, close by. */
        private static BlockPos leaves(FighterBody self) {
            // Scans 11 by 11 columns with step 2, checking heights 2 to 6 above his block, 605
            // positions at most. It returns the first match in scan order, which is not
            // necessarily the nearest.
            for (int dx = -10; dx <= 10; dx += 2) {
                for (int dz = -10; dz <= 10; dz += 2) {
                    for (int dy = 2; dy <= 6; dy++) {
                        BlockPos p = self.m_20183_().m_7918_(dx, dy, dz);
                        if (self.m_9236_().m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)
                                && self.m_9236_().m_8055_(p).m_204336_(BlockTags.f_13035_)) {
                            return p;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        void begin(FighterBody self) {
            // Turning during a dance, a scout or training starts from his heading at this moment.
            this.facing = self.m_146908_();
            self.work("");
            prop(self, what.prop);
            FighterLife.began(self, what);
        }

        @Override
        void end(FighterBody self) {
            // Remove the unclaimed apple unless someone joined in.
            if (apple != null && apple.m_6084_() && !FighterLife.joined(self)) {
                apple.m_146870_();
            }
            FighterLife.ended(self, what);
        }

        @Override
        boolean tick(FighterBody self) {
            long now = self.m_9236_().m_46467_();
            // Counts ticks since begin; the apple errand resets it at each phase change, and a
            // hunt resets it when the prey dies.
            beat++;
            switch (what) {
                case FISHING, FLOWER -> {
                    Vec3 stand = Vec3.m_82539_(spot);
                    if (phase == 0) {
                        // A fisher stops 4 blocks from the spot, a flower picker 1.8. After 600
                        // beats he gives up walking and starts the work wherever he stands.
                        if (walk(self, stand, what == LifeRules.Activity.FISHING ? 4 : 1.8, 0.9)
                                || beat > 600) {
                            phase = 1;
                        }
                    } else {
                        // He holds still and looks at the spot's centre; a fisher sits and gains
                        // one training point per tick.
                        self.m_21573_().m_26573_();
                        self.m_21563_().m_24950_(spot.m_123341_() + 0.5, spot.m_123342_() + 0.5,
                                spot.m_123343_() + 0.5, 10, 10);
                        self.sit(what == LifeRules.Activity.FISHING);
                        self.work(what.work);
                        if (what == LifeRules.Activity.FISHING) {
                            self.trained++;
                        }
                    }
                }
                case CAMPFIRE -> {
                    self.m_21573_().m_26573_();
                    self.sit(true);
                    restful(self, now);
                }
                case NAP, STARGAZING, CLOUDS -> {
                    self.m_21573_().m_26573_();
                    if (self.m_20089_() != Pose.SLEEPING) {
                        // The pose is set only when it differs, so it is not reapplied every tick.
                        self.m_20124_(Pose.SLEEPING);
                    }
                    restful(self, now);
                }
                case EATING -> {
                    self.m_21573_().m_26573_();
                    self.sit(true);
                    self.work(what.work);
                    if (beat % 60 == 0) { // one bite every three seconds
                        self.m_6674_(InteractionHand.MAIN_HAND);
                        self.m_5496_(SoundEvents.f_11912_, 0.6f, 1.0f);
                    }
                }
                // APPLE and HUNT are the only errands that can finish on their own; every other
                // case falls through to true and runs until FighterLife or the goal stops it.
                case APPLE -> {
                    return apple(self, now);
                }
                case HUNT -> {
                    return hunt(self);
                }
                case JOG, STROLL, DANCE -> {
                    boolean jog = what == LifeRules.Activity.JOG;
                    if (what == LifeRules.Activity.DANCE) {
                        self.m_21573_().m_26573_();
                        // A step every 12 beats turns him a quarter. The swing hand alternates:
                        // beat 12 gives 12 % 24 = 12, so the off hand, and beat 24 gives the main
                        // hand.
                        if (beat % 12 == 0) {
                            // Turn a quarter and swing, alternating arms.
                            facing += 90;
                            self.m_146922_(facing);
                            self.m_5618_(facing);
                            self.m_6674_(beat % 24 == 0
                                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                        }
                        if (beat % 30 == 0 && self.m_20096_()) {
                            self.m_21569_().m_24901_();
                        }
                        break;
                    }
                    // Wander around the starting point.
                    if (self.m_21573_().m_26571_() && beat % 20 == 0) {
                        // Aims near the anchor with each of x and z shifted by -12 to +12, since
                        // the random value runs 0 to 24; a roll of 0 gives -12 and 24 gives +12.
                        // The search uses 14 as its range when jogging and 10 otherwise, with PI
                        // as the angle. A new point is chosen only every 20 beats, and only when
                        // the navigator's check passes.
                        Vec3 to = DefaultRandomPos.m_148412_(self, jog ? 14 : 10, 4,
                                anchor.m_82520_(self.m_217043_().m_188503_(25) - 12, 0,
                                        self.m_217043_().m_188503_(25) - 12), Math.PI);
                        if (to != null) {
                            self.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_,
                                    jog ? 1.25 : 0.7);
                        }
                    }
                    // A jog gains one training point every 20 beats, one per second.
                    if (jog && beat % 20 == 0) {
                        self.trained++;
                    }
                }
                case FLY -> {
                    // Cruising: a new point when it is reached, when there is none, or every twenty seconds.
                    if (self.travelTo == null || self.m_20238_(Vec3.m_82512_(self.travelTo)) < 64
                            || beat % 400 == 0) {
                        double angle = self.m_217043_().m_188500_() * Math.PI * 2;
                        self.travelTo = BlockPos.m_274561_(anchor.f_82479_ + Math.cos(angle) * 36,
                                anchor.f_82480_, anchor.f_82481_ + Math.sin(angle) * 36);
                    }
                }
                case SCOUT -> {
                    if (phase == 0) {
                        // The high point is chosen once, on the first tick, and then walked to
                        // within 2 blocks; after 600 beats he stops trying and starts looking
                        // around from wherever he is.
                        spot = high(self);
                        phase = 1;
                    }
                    if (phase == 1) {
                        if (walk(self, Vec3.m_82539_(spot), 2, 0.9) || beat > 600) {
                            phase = 2;
                        }
                    } else {
                        // On the high point: look around slowly.
                        self.work(what.work);
                        if (beat % 40 == 0) {
                            // Adding 45 degrees every 40 beats brings him a full turn after 320
                            // beats.
                            facing += 45;
                        }
                        // The look target is 30 blocks out along his heading, with -5 as the
                        // pitch.
                        Vec3 far = self.m_20182_().m_82549_(Vec3.m_82498_(-5f, facing).m_82490_(30));
                        self.m_21563_().m_24950_(far.f_82479_, far.f_82480_, far.f_82481_, 5f, 5f);
                    }
                }
                case STUDY -> {
                    self.m_21573_().m_26573_();
                    self.sit(true);
                    self.work(what.work);
                    self.trained++;
                }
                case KI_BALL -> {
                    self.m_21573_().m_26573_();
                    self.trained++;
                    // In each 100-beat cycle he charges ki for beats 0 to 39, shows a technique at
                    // beat 60, and gains a training point every tick.
                    int cycle = beat % 100;
                    self.setKiCharge(cycle < 40);
                    if (cycle == 60) {
                        Fighters.showTechnique(self);
                    }
                }
                case TRAINING -> {
                    // Stands in place, turning now and then and throwing punches.
                    self.m_21573_().m_26573_();
                    self.trained++;
                    // Every 14 beats there is a one-in-four chance of turning 30 to 89 degrees
                    // either way, since the random part is 0 to 59. He then looks at a point 2
                    // blocks ahead at eye height and punches with a random hand.
                    if (beat % 14 == 0) {
                        if (self.m_217043_().m_188503_(4) == 0) {
                            facing += (self.m_217043_().m_188499_() ? 1 : -1) * (30f + self.m_217043_().m_188503_(60));
                        }
                        Vec3 ahead = self.m_20182_().m_82549_(Vec3.m_82498_(0f, facing).m_82490_(2));
                        self.m_21563_().m_24950_(ahead.f_82479_, self.m_20188_(), ahead.f_82481_, 30f, 30f);
                        self.m_6674_(self.m_217043_().m_188499_() ? InteractionHand.MAIN_HAND
                                : InteractionHand.OFF_HAND);
                    }
                }
            }
            return true;
        }

        /** Slow healing while resting; sky watchers look up. */
        private void restful(FighterBody self, long now) {
            // Heals 1 every 100 ticks of world time, offset by entity id so resting fighters don't
            // heal on the same tick.
            if ((now + self.m_19879_()) % 100L == 0L) {
                self.m_5634_(1f);
            }
            if (what == LifeRules.Activity.STARGAZING || what == LifeRules.Activity.CLOUDS) {
                // Sky watchers look at a point ten blocks above their eyes.
                self.m_21563_().m_24950_(self.m_20185_(), self.m_20188_() + 10, self.m_20189_() + 0.1,
                        5, 5);
            }
        }

        /**
         * Walk under the tree, shake it until an apple drops, go pick it up, then sit and eat.
         */
        private boolean apple(FighterBody self, long now) {
            // Uses his own height, so only the horizontal distance under the tree matters.
            Vec3 under = new Vec3(spot.m_123341_() + 0.5, self.m_20186_(), spot.m_123343_() + 0.5);
            if (phase == 0) {
                // beat is reset at each phase change, so the limits of 600, 75, 200 and 400 each
                // count from the start of their own phase.
                if (walk(self, under, 1.5, 0.9) || beat > 600) {
                    phase = 1;
                    beat = 0;
                }
                return true;
            }
            if (phase == 1) {
                self.m_21563_().m_24950_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        20, 20);
                // Shakes on beats 15, 30, 45, 60 and 75; the apple spawns on the fifth shake.
                if (beat % 15 == 0) {
                    self.m_6674_(InteractionHand.MAIN_HAND);
                    self.m_5496_(SoundEvents.f_11990_, 0.8f, 1.0f);
                }
                if (beat >= 75) {
                    // The apple appears 0.2 below the centre of the leaves block, so it falls from
                    // the tree.
                    apple = new ItemEntity(self.m_9236_(),
                            spot.m_123341_() + 0.5, spot.m_123342_() - 0.2, spot.m_123343_() + 0.5,
                            new ItemStack(Items.f_42410_));
                    apple.m_32010_(20);
                    self.m_9236_().m_7967_(apple);
                    phase = 2;
                    beat = 0;
                }
                return true;
            }
            if (phase == 2) {
                // Someone joined in: leave the apple where it fell.
                if (FighterLife.joined(self)) {
                    // beat is not reset on this path, so the eating phase counts on from the beat
                    // already reached in this phase.
                    phase = 3;
                    return true;
                }
                // Phase 2 ends when the apple is gone, when he reaches it within 1.2, or after 200
                // beats. A reached apple still lying there is removed and shown as the held prop
                // instead.
                if (apple == null || !apple.m_6084_()
                        || walk(self, apple.m_20182_(), 1.2, 0.9) || beat > 200) {
                    if (apple != null && apple.m_6084_()) {
                        apple.m_146870_();
                    }
                    apple = null;
                    prop(self, "minecraft:apple");
                    phase = 3;
                    beat = 0;
                }
                return true;
            }
            // Sit and eat.
            self.m_21573_().m_26573_();
            self.sit(true);
            if (beat % 50 == 0) {
                self.m_6674_(InteractionHand.MAIN_HAND);
                self.m_5496_(SoundEvents.f_11912_, 0.6f, 1.0f);
            }
            return beat < 400;
        }

        /**
         * Hunt: chase the prey, strike it when close, and once it falls clear the meat drops and sit
         * down to eat.
         */
        private boolean hunt(FighterBody self) {
            // The chase goes on only while the prey lives, shares his level and is within 32
            // blocks.
            if (prey != null && prey.m_6084_() && prey.m_9236_() == self.m_9236_()
                    && self.m_20280_(prey) < 32 * 32d) {
                // Beyond 2.5 blocks he re-paths toward the prey every 10 beats at speed 1.25; the
                // chase fails after 1200 beats.
                if (self.m_20280_(prey) > 2.5 * 2.5) {
                    if (beat % 10 == 0) {
                        self.m_21573_().m_5624_(prey, 1.25);
                    }
                    return beat < 1200; // give up on a chase after a minute
                }
                self.m_21563_().m_24960_(prey, 30, 30);
                if (beat % 12 == 0) {
                    self.m_6674_(InteractionHand.MAIN_HAND);
                    // A blow lands every 12 beats, for kiDamage or 4, whichever is larger; a
                    // kiDamage of 2.5 deals 4.
                    prey.m_6469_(self.m_269291_().m_269333_(self), Math.max(4f, self.kiDamage));
                }
                return true;
            }
            // This runs once, on the first tick the prey is seen dead; clearing prey and moving to
            // phase 1 keeps it from running again.
            if (prey != null && !prey.m_6084_()) {
                prey = null;
                phase = 1;
                beat = 0;
                // Meat dropped nearby is taken away unless someone joined in.
                for (var drop : self.m_9236_().m_6443_(ItemEntity.class,
                        self.m_20191_().m_82400_(6), d -> BuiltInRegistries.f_257033_
                                .m_7981_(d.m_32055_().m_41720_()).m_135815_().contains("meat"))) {
                    if (!FighterLife.joined(self)) {
                        drop.m_146870_();
                    }
                }
                prop(self, "dragonminez:cooked_dino_meat");
            }
            if (phase == 1) { // eating
                self.m_21573_().m_26573_();
                self.sit(true);
                if (beat % 50 == 0) {
                    self.m_6674_(InteractionHand.MAIN_HAND);
                    self.m_5496_(SoundEvents.f_11912_, 0.6f, 1.0f);
                }
                return beat < 400;
            }
            // Reached when the prey is alive but on another level or beyond 32 blocks; this phase
            // 0 path ends the job.
            return false; // the prey got away
        }

        /**
         * Samples a 9 by 9 grid with step 4 out to 16 blocks, skipping columns whose chunk fails
         * the check, and reads the MOTION_BLOCKING_NO_LEAVES height. The strict > keeps the first
         * of equal heights, and his own block is the result when nothing sampled is higher.
         */
        private static BlockPos high(FighterBody self) {
            BlockPos best = self.m_20183_();
            for (int dx = -16; dx <= 16; dx += 4) {
                for (int dz = -16; dz <= 16; dz += 4) {
                    int x = self.m_146903_() + dx, z = self.m_146907_() + dz;
                    if (!self.m_9236_().m_7232_(x >> 4, z >> 4)) {
                        continue;
                    }
                    int y = self.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    if (y > best.m_123342_()) {
                        best = new BlockPos(x, y, z);
                    }
                }
            }
            return best;
        }
    }

    /**
     * Returns null when the errand's need can't be met, as Activity.of does.
     */
    static Activity activity(FighterBody self, LifeRules.Activity what, long slice) {
        return Activity.of(self, what, slice);
    }

    /** Into bed: walk to the bed and lie down, or sit if it is gone. */
    static final class Bed extends Job {
        final BlockPos bed;
        final long slice;
        /**
         * Set once he arrives, whether he lay down or sat because the bed was gone, and never
         * reset.
         */
        private boolean lying;

        Bed(BlockPos bed, long slice) {
            this.bed = bed;
            this.slice = slice;
            this.doing = FighterRules.Doing.RESTING;
        }

        @Override
        boolean tick(FighterBody self) {
            if (!lying) {
                // Arrival within 1.6 of the bed's centre lies him down only if the block is still
                // a bed; he is placed at the bed's centre, 0.5625 above its base.
                if (walk(self, Vec3.m_82539_(bed), 1.6, 0.9)) {
                    if (self.m_9236_().m_8055_(bed).m_60734_() instanceof BedBlock) {
                        self.m_20124_(Pose.SLEEPING);
                        self.m_21250_(bed);
                        self.m_6034_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.5625, bed.m_123343_() + 0.5);
                    } else {
                        self.sit(true);
                    }
                    lying = true;
                }
                return true;
            }
            // Lying down: hold still and heal slowly.
            self.m_21573_().m_26573_();
            // Zeroing his movement every tick holds him in place on the bed; the job never ends by
            // itself and runs until the goal stops it.
            self.m_20256_(Vec3.f_82478_);
            if ((self.m_9236_().m_46467_() + self.m_19879_()) % 100L == 0L) {
                self.m_5634_(1f);
            }
            return true;
        }

        @Override
        void end(FighterBody self) {
            // Only a sleeper is moved; he is raised to 0.6 above the bed's base, keeping his x and
            // z.
            if (self.m_20089_() == Pose.SLEEPING) {
                self.m_21258_();
                self.m_20124_(Pose.STANDING);
                // Stand him up just above the bed.
                self.m_6034_(self.m_20185_(), bed.m_123342_() + 0.6, self.m_20189_());
            }
        }
    }

    /** Lead: walk a player to a place, waiting whenever they fall behind. */
    static final class Lead extends Job {
        final UUID player;
        final BlockPos to;

        Lead(UUID player, BlockPos to) {
            this.player = player;
            this.to = to;
            this.doing = FighterRules.Doing.TRAVELLING;
        }

        @Override
        boolean tick(FighterBody self) {
            // The player is looked up by UUID on the server; without a server, or with the player
            // offline or on another level, the job ends.
            ServerPlayer sp = self.m_20194_() == null ? null
                    : self.m_20194_().m_6846_().m_11259_(player);
            if (sp == null || sp.m_9236_() != self.m_9236_()) {
                return false;
            }
            // Beyond 16 blocks he stops and watches the player until they come back within range.
            if (self.m_20280_(sp) > 16 * 16) {
                // Wait and look for the player to catch up.
                self.m_21573_().m_26573_();
                self.m_21563_().m_24960_(sp, 30, 30);
                return true;
            }
            // Fly when the place is far, otherwise walk.
            self.travelTo = self.m_20238_(Vec3.m_82512_(to)) > 40 * 40 ? to : null;
            // Arriving within 5 blocks does not end the job; it lasts until FighterLife stops
            // leading.
            LifeGoal.walk(self, Vec3.m_82539_(to), 5, 1.0);
            return true;
        }

        @Override
        boolean still(FighterBody self) {
            return FighterLife.leading(self, this);
        }
    }

    /** Hide: sit still for as long as {@link FighterLife} keeps him hiding. */
    static final class Hide extends Job {
        final UUID player;

        Hide(UUID player) {
            this.player = player;
            this.doing = FighterRules.Doing.RESTING;
        }

        @Override
        boolean tick(FighterBody self) {
            // He sits in place every tick; only FighterLife's hiding state ends this job.
            self.m_21573_().m_26573_();
            self.sit(true);
            return true;
        }

        @Override
        boolean still(FighterBody self) {
            return FighterLife.hiding(self, this);
        }
    }

    /**
     * Contest: hold position and swing for a minigame. Shadowbox swings fast at the air; mining
     * taps a pickaxe at the ground beside him.
     */
    static final class Contest extends Job {
        final UUID player;
        final LifeRules.Game game;
        private int beat;

        Contest(UUID player, LifeRules.Game game) {
            this.player = player;
            this.game = game;
            this.doing = FighterRules.Doing.TRAINING;
        }

        @Override
        boolean tick(FighterBody self) {
            self.m_21573_().m_26573_();
            beat++;
            // Shadowboxing swings every 6 beats and other games every 14. The hand alternates by
            // swing count: at beat 6 the count is 1, odd, so the off hand swings; at beat 12 the
            // count is 2, so the main hand swings.
            if (beat % (game == LifeRules.Game.SHADOWBOX ? 6 : 14) == 0) {
                if (game == LifeRules.Game.MINING) {
                    // Mining looks at a point one block along +x and half a block below his feet,
                    // the ground beside him.
                    self.m_21563_().m_24950_(self.m_20185_() + 1.0, self.m_20186_() - 0.5,
                            self.m_20189_(), 30f, 30f);
                }
                self.m_6674_((beat / (game == LifeRules.Game.SHADOWBOX ? 6 : 14)) % 2 == 0
                        ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            }
            return true;
        }

        @Override
        void begin(FighterBody self) {
            // Mining holds an iron pickaxe; other games clear the hand.
            prop(self, game == LifeRules.Game.MINING ? "minecraft:iron_pickaxe" : "");
        }

        @Override
        boolean still(FighterBody self) {
            return FighterLife.contesting(self, this);
        }
    }

    /** Watch: stand and look at a spot until a set time, cheering now and then. */
    static final class Watch extends Job {
        final Vec3 at;
        final long until;
        final String cheer;
        private int beat;

        Watch(Vec3 at, long until, String cheer) {
            this.at = at;
            this.until = until;
            this.cheer = cheer;
            this.doing = FighterRules.Doing.RESTING;
        }

        @Override
        boolean tick(FighterBody self) {
            self.m_21573_().m_26573_();
            self.m_21563_().m_24950_(at.f_82479_, at.f_82480_ + 1, at.f_82481_, 20f, 20f);
            beat++;
            // Every 300 beats there is a one-in-three chance of showing the cheer in a bubble,
            // with 60 as its duration.
            if (beat % 300 == 0 && self.m_217043_().m_188503_(3) == 0) {
                self.bubble(cheer, 60L);
            }
            // Ends once world time reaches until; still applies the same deadline.
            return self.m_9236_().m_46467_() < until;
        }

        @Override
        boolean still(FighterBody self) {
            return self.m_9236_().m_46467_() < until;
        }
    }

    /** Help: move toward a foe and take it as his target once close. */
    static final class Help extends Job {
        final Mob foe;
        final long until;

        Help(Mob foe, long until) {
            this.foe = foe;
            this.until = until;
            this.doing = FighterRules.Doing.FIGHTING;
        }

        @Override
        boolean tick(FighterBody self) {
            // Gives up if the foe is dead, is on another level, or the deadline has passed.
            if (!foe.m_6084_() || foe.m_9236_() != self.m_9236_() || self.m_9236_().m_46467_() >= until) {
                return false;
            }
            // Within 20 blocks he takes the foe as his target and ends the job. With a target set,
            // the goal's continue check fails, so ordinary combat takes over.
            if (self.m_20280_(foe) <= 20 * 20) {
                // Close enough: take the fight the ordinary way.
                self.m_6710_(foe);
                return false;
            }
            // He re-paths toward the foe only when the navigator's check passes, at speed 1.3.
            if (self.m_21573_().m_26571_()) {
                self.m_21573_().m_5624_(foe, 1.3);
            }
            return true;
        }
    }

    /**
     * Writes a debug line naming the fighter's person and the given text.
     */
    static void log(FighterBody self, String what) {
        DMZSparking.LOGGER.debug("[Fighters] {} life: {}", self.person(), what);
    }

    /** Mobs a fighter may hunt. */
    static final List<String> PREY = List.of(
            "dragonminez:dino1", "dragonminez:dino2", "dragonminez:dino3",
            "dragonminez:sabertooth");
}
