package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.client.SpaceSteering;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.space.StarSystem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A rideable pod that flies a scripted ascent or descent, or moves in space
 * either by hand or along a synced {@link Course}.
 */
public class TravelPod extends Entity implements GeoEntity {
    /** Which leg of the flight a pod is on. */
    public enum Flight { ASCENT, DESCENT, SPACE }

    /** How the pod moves in space. {@link #HAND} steers by hand; the others
     * follow a {@link Course}. */
    public enum Mode { HAND, AUTOPILOT, HOLD, ENTRY, OUT, CHARGE, TRANSIT }

    /**
     * Stored as the enum ordinal, and flight() reads an out-of-range byte as ASCENT, so reordering
     * Flight changes what synced and spawned values mean.
     */
    private static final EntityDataAccessor<Byte> FLIGHT =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135027_);
    /**
     * Kept as a float, so the base height loses precision past float range before heightAt adds
     * the scripted rise.
     */
    private static final EntityDataAccessor<Float> BASE_Y =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135029_);
    // Start tick: the low 31 bits of game time.
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135028_);
    // Target body ordinal, -1 for none.
    private static final EntityDataAccessor<Byte> TO =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135027_);
    /**
     * Only meaningful in SPACE: mode() reports HAND for every other flight, whatever this byte
     * holds.
     */
    private static final EntityDataAccessor<Byte> MODE =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135027_);
    /**
     * course() reparses only when a different tag object is set here, so editing the synced tag in
     * place would leave the cached Course stale.
     */
    private static final EntityDataAccessor<CompoundTag> COURSE =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135042_);
    // Shown as a bare capsule: the closing animation stops.
    private static final EntityDataAccessor<Boolean> CAPSULE =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135035_);
    // Warp progress and rate. A negative progress means not voyaging.
    private static final EntityDataAccessor<Float> VOYAGE =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> VOYAGE_RATE =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135029_);
    /** The course clock: from anchor tick {@code at} with clock value
     * {@code base}, slewing from rate {@code from} to {@code to} over
     * {@code ramp} ticks. Empty means the raw flight ticks at pace 1. */
    private static final EntityDataAccessor<CompoundTag> CLOCK =
            SynchedEntityData.m_135353_(TravelPod.class, EntityDataSerializers.f_135042_);
    /** Ticks of clock-anchor lead over now: pace changes are scheduled in
     * the future so clients learn the new anchor before it applies. */
    static final int CLOCK_LEAD = 10;
    /** How long a pace change takes to reach the new rate. */
    static final int CLOCK_RAMP = 30;

    private static final RawAnimation SHUT = RawAnimation.begin()
            .then("close", Animation.LoopType.HOLD_ON_LAST_FRAME);

    /** Empty ticks before an abandoned pod despawns. */
    private static final int ALONE_TICKS = 40;

    /**
     * Not read by the tick code: the snap distance there is the literal 512, and the nudge
     * interval is the literal 10.
     */
    public static final double HAND_LIMIT = 9.9;
    public static final double RESYNC = 512.0;
    public static final int NUDGE_EVERY = 10;

    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    /**
     * Consecutive server ticks with no rider; any rider resets it to zero.
     */
    private int alone;

    /** Client: the entity tick the flight clock started at. */
    private int clockStart = Integer.MIN_VALUE;
    /** Client: the {@link #START} value the anchor belongs to. */
    private int clockFor;

    /** Client: the {@link #START} value the blend was taken for. */
    private int blendFor = Integer.MIN_VALUE;
    /** Client: the offset from the course being blended out. */
    private Vec3 blend = Vec3.f_82478_;
    /** Client: ticks of blend left. */
    private int blendLeft;

    /** Client: the position to step toward while flying by hand. */
    private Vec3 lerpTarget;
    /**
     * Interpolation steps left toward lerpTarget; always set to at least 1.
     */
    private int lerpSteps;

    /** The pod's velocity, kept apart from the movement deltas. */
    private Vec3 velocity = Vec3.f_82478_;

    /** Cache of the parsed course, reparsed when its tag changes. */
    private CompoundTag courseTag;
    private Course course;

    /** Smoothed speed for display (client). */
    private double shownSpeed;

    public TravelPod(EntityType<? extends TravelPod> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    /** Script the vertical flight from {@code baseY}, starting at the given
     * game time. */
    public void fly(Flight flight, double baseY, long startGameTime) {
        f_19804_.m_135381_(FLIGHT, (byte) flight.ordinal());
        f_19804_.m_135381_(BASE_Y, (float) baseY);
        // Masked to 31 bits so the start always fits a non-negative int, e.g. game time 0x80000005
        // is stored as 5.
        f_19804_.m_135381_(START, (int) (startGameTime & 0x7fffffffL));
    }

    /** Switch the pod to hand flight in space. */
    public void flySpace(StarSystem.Body target) {
        f_19804_.m_135381_(FLIGHT, (byte) Flight.SPACE.ordinal());
        // A null target is stored as -1, and the byte cast limits usable body ordinals to 127.
        f_19804_.m_135381_(TO, (byte) (target == null ? -1 : target.ordinal()));
        f_19804_.m_135381_(MODE, (byte) Mode.HAND.ordinal());
    }

    /** Change the body this pod flies toward. */
    public void setTarget(StarSystem.Body target) {
        f_19804_.m_135381_(TO, (byte) (target == null ? -1 : target.ordinal()));
    }

    /** Put the pod on a course in the given mode, restarting its clock. */
    public void follow(Course next, Mode mode, long now) {
        // START restarts with the new course, so the raw flight ticks count from zero again.
        f_19804_.m_135381_(COURSE, next.save());
        f_19804_.m_135381_(START, (int) (now & 0x7fffffffL));
        f_19804_.m_135381_(MODE, (byte) mode.ordinal());
        // The clock restarts with the course but keeps the current pace.
        double pace = coursePace();
        // Read before CLOCK is replaced, so this is the old pace. Anchoring at tick 0 with clock
        // value 0 and no ramp makes the restarted clock run at that pace from its first tick. At
        // pace 1 the tag stays empty, which means raw ticks.
        CompoundTag clock = new CompoundTag();
        if (pace != 1.0) {
            clock.m_128356_("at", 0L);
            clock.m_128347_("base", 0.0);
            clock.m_128350_("from", (float) pace);
            clock.m_128350_("to", (float) pace);
            clock.m_128405_("ramp", 0);
        }
        f_19804_.m_135381_(CLOCK, clock);
        this.velocity = Vec3.f_82478_;
        // Send the exact position so clients start the course where the server has the pod.
        if (m_9236_() instanceof ServerLevel server)
            server.m_7726_().m_8445_(this, new ClientboundTeleportEntityPacket(this));
    }

    /** Show the pod as a bare capsule. */
    public void showCapsule() {
        f_19804_.m_135381_(CAPSULE, true);
    }

    public boolean capsule() {
        return f_19804_.m_135370_(CAPSULE);
    }

    /** Copy another pod's target, course, clock and voyage state. */
    public void copyCourseFrom(TravelPod other) {
        // FLIGHT and BASE_Y are not copied, so this pod reports HAND mode and no course unless it
        // is already in SPACE.
        f_19804_.m_135381_(TO, other.f_19804_.m_135370_(TO));
        f_19804_.m_135381_(COURSE, other.f_19804_.m_135370_(COURSE));
        f_19804_.m_135381_(START, other.f_19804_.m_135370_(START));
        f_19804_.m_135381_(MODE, other.f_19804_.m_135370_(MODE));
        f_19804_.m_135381_(VOYAGE, other.f_19804_.m_135370_(VOYAGE));
        f_19804_.m_135381_(VOYAGE_RATE, other.f_19804_.m_135370_(VOYAGE_RATE));
        // By value, so the two pods' clocks stay independent.
        f_19804_.m_135381_(CLOCK, other.f_19804_.m_135370_(CLOCK).m_6426_());
    }

    /** Set the warp progress and rate. */
    public void voyage(double progress, double rate) {
        f_19804_.m_135381_(VOYAGE, (float) progress);
        f_19804_.m_135381_(VOYAGE_RATE, (float) rate);
    }

    /** The warp progress in transit; -1 otherwise. */
    public double voyage() {
        // Outside TRANSIT this is -1 whatever VOYAGE holds, so voyaging() is false in every other
        // mode.
        return mode() == Mode.TRANSIT ? f_19804_.m_135370_(VOYAGE) : -1.0;
    }

    public boolean voyaging() {
        return voyage() >= 0.0;
    }

    public double voyageRate() {
        return f_19804_.m_135370_(VOYAGE_RATE);
    }

    /** Return the pod to hand flight, stopping it and handing the pilot over
     * to {@link PodGuard}. */
    public void takeHelm() {
        // MODE must be HAND before the pilot lookup below, since the controlling rider is only
        // reported in hand flight.
        this.f_19804_.m_135381_(MODE, (byte) Mode.HAND.ordinal());
        m_20256_(Vec3.f_82478_);
        this.velocity = Vec3.f_82478_;
        if (m_6688_() instanceof ServerPlayer pilot) {
            PodGuard.handOver(pilot, this);
        }
    }

    /** Snap to {@code at}, stop the pod and reposition its riders. */
    public void settle(Vec3 at) {
        m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        m_146867_();
        this.velocity = Vec3.f_82478_;
        m_20256_(Vec3.f_82478_);
        for (Entity rider : m_20197_()) {
            m_7332_(rider);
            rider.m_146867_();
        }
    }

    public Mode mode() {
        byte index = f_19804_.m_135370_(MODE);
        return flight() == Flight.SPACE && index >= 0 && index < Mode.values().length
                ? Mode.values()[index] : Mode.HAND;
    }

    public boolean autopilot() {
        return mode() == Mode.AUTOPILOT;
    }

    /** The course being followed, parsed cache-first; null while flying by
     * hand. */
    public Course course() {
        // In HAND mode this is null even if COURSE still holds a saved course.
        if (mode() == Mode.HAND) return null;
        CompoundTag tag = f_19804_.m_135370_(COURSE);
        // The cache starts null and the default tag is never null, so the first call always
        // parses.
        if (tag != courseTag) {
            courseTag = tag;
            course = Course.load(tag);
        }
        return course;
    }

    /** The course clock: flight ticks through the slewed rate. */
    public double courseTime() {
        CompoundTag clock = f_19804_.m_135370_(CLOCK);
        long raw = ticksFlown();
        // An empty clock means the raw flight ticks at pace 1.
        return clock.m_128456_() ? raw : CourseFlight.clockAt(raw,
                clock.m_128454_("at"), clock.m_128459_("base"),
                clock.m_128457_("from"), clock.m_128457_("to"),
                clock.m_128451_("ramp"));
    }

    /** The rate the clock is committed to (the target while slewing). */
    public double coursePace() {
        CompoundTag clock = f_19804_.m_135370_(CLOCK);
        return clock.m_128456_() ? 1.0 : clock.m_128457_("to");
    }

    /** Set the course pace, slewed in over {@link #CLOCK_RAMP} ticks
     * from a {@link #CLOCK_LEAD}-tick future anchor so the position never
     * jumps. Server-side only. */
    public void paceCourse(double pace) {
        if (m_9236_().f_46443_ || course() == null) return;
        // Clamped to 0.02..1, e.g. 1.5 becomes 1.0.
        pace = Math.max(0.02, Math.min(1.0, pace));
        double now = coursePace();
        if (Math.abs(pace - now) < 0.02) return; // too small a change to act on
        CompoundTag clock = f_19804_.m_135370_(CLOCK);
        long raw = ticksFlown();
        // No re-anchoring while a slew is still running.
        if (!clock.m_128456_() && raw < clock.m_128454_("at") + clock.m_128451_("ramp"))
            return;
        long at = raw + CLOCK_LEAD; // the future: clients learn it first
        // With an empty clock, clock time equals raw ticks, so the base at the anchor is the
        // anchor tick itself.
        double base = clock.m_128456_() ? at : CourseFlight.clockAt(at,
                clock.m_128454_("at"), clock.m_128459_("base"),
                clock.m_128457_("from"), clock.m_128457_("to"),
                clock.m_128451_("ramp")); // the clock is continuous
        CompoundTag next = new CompoundTag();
        next.m_128356_("at", at);
        next.m_128347_("base", base);
        next.m_128350_("from", (float) now);
        next.m_128350_("to", (float) pace);
        next.m_128405_("ramp", CLOCK_RAMP);
        f_19804_.m_135381_(CLOCK, next);
    }

    /** True once a timed course has run out. Endless and unset courses
     * never are. */
    public boolean courseDone() {
        Course c = course();
        return c != null && !c.endless() && courseTime() >= c.duration();
    }

    public StarSystem.Body target() {
        return StarSystem.Body.byOrdinal(f_19804_.m_135370_(TO));
    }

    /** Game ticks left on a timed course at the current pace; -1 for
     * endless or unset courses. */
    public int courseTicksLeft() {
        Course c = course();
        if (c == null || c.endless())
            return -1;
        // Clock ticks left divided by the pace, e.g. 60 left at pace 0.5 gives 120 game ticks.
        // Paces under 0.05 count as 0.05. The result is never negative.
        return (int) Math.max(0L, Math.round(
                (c.duration() - courseTime()) / Math.max(0.05, coursePace())));
    }

    /** Ticks flown since {@link #START}: from game time on the server; on the
     * client, extrapolated on the entity tick from a local anchor. */
    public long ticksFlown() {
        int start = f_19804_.m_135370_(START);
        // The server counts from game time; the client instead counts entity ticks from a local
        // anchor, which keeps its clock steady between updates.
        if (!m_9236_().f_46443_) return elapsed(m_9236_().m_46467_(), start);
        // Re-anchor only when the start changes.
        if (clockStart == Integer.MIN_VALUE || start != clockFor) {
            // Re-anchored when START changes or the anchor has been cleared to MIN_VALUE. The
            // look-back is capped at 1,000,000 ticks, and a start ahead of game time gives zero.
            clockStart = f_19797_
                    - (int) Math.min(sinceStart(m_9236_().m_46467_(), start), 1_000_000L);
            clockFor = start;
        }
        // Never negative, even if a nudge moves the anchor past the current tick.
        return Math.max(0L, (long) f_19797_ - clockStart);
    }

    /** Flight ticks with a frame's fraction, one tick behind. */
    public double flown(float partialTick) {
        // A partial tick of 0 gives one tick less than ticksFlown(). The result is never negative.
        return Math.max(0.0, ticksFlown() - 1.0 + partialTick);
    }

    /** Ticks since {@code startGameTime}, both read as 31-bit game ticks,
     * counting across the wrap. */
    public static long elapsed(long gameTime, int startGameTime) {
        // Across the wrap: now 3 with start 0x7ffffffe gives 3 + 2 = 5. A start ahead of now gives
        // nearly 2^31, never zero.
        long now = gameTime & 0x7fffffffL;
        return now >= startGameTime ? now - startGameTime
                : now + 0x80000000L - startGameTime;
    }

    /** Modular 31-bit ticks since {@code startGameTime}; more than 2^30
     * ticks reads as a backward wrap and gives zero. */
    public static long sinceStart(long gameTime, int startGameTime) {
        // The subtraction happens before the mask, e.g. now 3 with start 0x7ffffffe gives 5. A
        // start 5 ticks ahead gives 2^31 - 5, which is over 2^30 and reads as zero.
        long delta = (gameTime & 0x7fffffffL) - startGameTime & 0x7fffffffL;
        return delta > 1 << 30 ? 0 : delta;
    }

    /** Allowed drift, in ticks, before {@link #clockNudge} corrects. */
    public static final long CLOCK_SLACK = 4;

    /** Every tenth tick, a ±1 step that moves the local clock toward the
     * server-derived one when they differ by more than {@link #CLOCK_SLACK}. */
    public static int clockNudge(long own, long server, int tick) {
        // Adding the result to the anchor moves the local clock the opposite way. Own 110 against
        // server 100 gives +1, so own drops to 109. At most one tick is corrected per ten ticks.
        if (tick % NUDGE_EVERY != 0)
            return 0;
        long ahead = own - server;
        return ahead > CLOCK_SLACK ? 1
                : ahead < -CLOCK_SLACK ? -1 : 0;
    }

    /** The height a pod flies at {@code ticks} into its scripted flight. */
    public static double heightAt(Flight flight, double baseY, long ticks) {
        return switch (flight) {
            case ASCENT -> baseY + PodTakeover.ascentHeight(ticks);
            case DESCENT -> baseY + PodTakeover.descentHeight(ticks);
            case SPACE -> baseY;
        };
    }

    /** One tick of hand flight along the look vector; returns the new
     * velocity and position. */
    public static Vec3[] steer(Vec3 pos, Vec3 velocity, Vec3 look,
                               double forward, double right, double up, double dayTime) {
        return PodHand.steer(pos, velocity, look, forward, right, up, dayTime);
    }

    public Flight flight() {
        byte index = f_19804_.m_135370_(FLIGHT);
        // An out-of-range byte reads as ASCENT.
        return index >= 0 && index < Flight.values().length ? Flight.values()[index] : Flight.ASCENT;
    }

    @Override
    protected void m_8097_() {
        // These defaults mean no target, hand mode, not voyaging, and an empty clock at pace 1.
        f_19804_.m_135372_(FLIGHT, (byte) Flight.ASCENT.ordinal());
        f_19804_.m_135372_(BASE_Y, 0f);
        f_19804_.m_135372_(START, 0);
        f_19804_.m_135372_(TO, (byte) -1);
        f_19804_.m_135372_(MODE, (byte) Mode.HAND.ordinal());
        f_19804_.m_135372_(COURSE, new CompoundTag());
        f_19804_.m_135372_(CAPSULE, false);
        f_19804_.m_135372_(VOYAGE, -1f);
        f_19804_.m_135372_(VOYAGE_RATE, 0f);
        f_19804_.m_135372_(CLOCK, new CompoundTag());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public LivingEntity m_6688_() {
        // Only a player in hand flight in space controls the pod.
        return flight() == Flight.SPACE && mode() == Mode.HAND
                && m_146895_() instanceof Player player ? player : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Face where the pilot looks.
        if (m_146895_() instanceof Player rider && atHelm(rider))
            m_146922_(rider.m_146908_());

        Flight flight = flight();
        if (flight == Flight.SPACE) {
            Course c = course();
            // Client: walk the local clock toward the server-derived one.
            if (c != null && m_9236_().f_46443_ && clockStart != Integer.MIN_VALUE
                    && clockFor == f_19804_.m_135370_(START)) {
                // Only when the anchor belongs to the current START; after a restart ticksFlown()
                // re-anchors first.
                long own = (long) f_19797_ - clockStart;
                clockStart += clockNudge(own,
                        sinceStart(m_9236_().m_46467_(), clockFor), f_19797_);
            }
            if (c != null) {
                // An endless course is sampled unclamped.
                double time = courseTime();
                // A timed course is clamped to its duration, so the pod holds at the end point.
                Vec3 at = c.at(c.endless() ? time : Math.min(time, c.duration()));
                if (m_9236_().f_46443_) {
                    at = blendIn(at);
                    // The client velocity is the blended step. blendIn uses it to predict where
                    // the pod would be on the next course change.
                    this.velocity = at.m_82546_(m_20182_());
                }
                m_20256_(at.m_82546_(m_20182_()));
                m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            } else if (m_6109_() && m_9236_().f_46443_) {
                // The local pilot steers.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SpaceSteering.steer(this));
            } else if (m_9236_().f_46443_ && lerpSteps > 0 && lerpTarget != null) {
                // Otherwise step toward the last server position.
                Vec3 step = lerpTarget.m_82546_(m_20182_()).m_82490_(1.0 / lerpSteps);
                // Each step covers the remaining distance divided by the remaining steps, so the
                // pod reaches the target exactly as lerpSteps hits zero.
                m_6034_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
                lerpSteps--;
            }
        } else {
            // Scripted flights set only the height; X and Z stay as they are.
            m_6034_(m_20185_(), heightAt(flight, f_19804_.m_135370_(BASE_Y), ticksFlown()), m_20189_());
        }

        if (m_9236_().f_46443_) {
            double moved = Math.sqrt(m_20275_(f_19854_, f_19855_, f_19856_));
            // A move of more than 64 blocks is a teleport, not a speed.
            shownSpeed = moved > 64 ? 0 : shownSpeed + (moved - shownSpeed) * 0.15;
            // Clients never count empty ticks or despawn a pod.
            return;
        }

        // Despawn pods left empty too long.
        alone = m_20197_().isEmpty() ? alone + 1 : 0;
        // Despawns on the 41st consecutive empty server tick.
        if (alone > ALONE_TICKS) m_146870_();
    }

    /** Glide onto a fresh course instead of teleporting: on a new start the
     * offset from the velocity-predicted position is eased out over twenty
     * ticks, unless the pod is 64 or more blocks away. */
    private Vec3 blendIn(Vec3 onCourse) {
        int start = f_19804_.m_135370_(START);
        // Taken once per START value, from the position predicted one tick ahead.
        if (blendFor != start) {
            blendFor = start;
            Vec3 off = m_20182_().m_82549_(velocity).m_82546_(onCourse);
            boolean near = off.m_82556_() < 64 * 64;
            blend = near ? off : Vec3.f_82478_;
            blendLeft = near ? 20 : 0;
        }
        if (blendLeft <= 0) return onCourse;
        // The first eased tick adds the whole offset (20/20), the last adds 1/20, then the pod
        // sits on the course.
        Vec3 eased = onCourse.m_82549_(blend.m_82490_(blendLeft / 20.0));
        blendLeft--;
        return eased;
    }

    /** Client, hand flight only: take over the given velocity. */
    public void carry(Vec3 motion) {
        if (m_9236_().f_46443_ && mode() == Mode.HAND) this.velocity = motion;
    }

    /** Steer or coast by hand: update the velocity, bleed it toward
     * {@link #speedCap()} when over it, and move. */
    public void applySteer(Vec3 look, double forward, double right, double up) {
        double scale = handScale();
        // Scale 1 takes the plain steer path; any other value goes through the scaled one.
        Vec3[] steered = scale == 1
                ? steer(m_20182_(), velocity, look, forward, right, up, m_9236_().m_46468_())
                : PodHand.steerScaled(m_20182_(), velocity, look, forward, right, up, m_9236_().m_46468_(), scale);
        this.velocity = steered[0];
        Vec3 to = steered[1];
        double cap = speedCap();
        double speed = velocity.m_82553_();
        if (cap > 0 && speed > cap) {
            // Lose at most 10% a tick, and move the position with the slower velocity.
            Vec3 slower = velocity.m_82490_(Math.max(cap, speed * 0.9) / speed);
            // With cap 1 and speed 2, speed drops to 1.8 this tick, then 1.62, and so on until it
            // reaches 1.
            to = to.m_82546_(velocity).m_82549_(slower);
            velocity = slower;
        }
        m_20256_(velocity);
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
    }

    /** This pod's speed cap in blocks per tick; zero means none. */
    protected double speedCap() {
        // Subclasses override this; any positive value enables the bleed in applySteer.
        return 0;
    }

    /** Whether the given rider steers the pod. */
    public boolean atHelm(Entity rider) {
        return true;
    }

    /** Lets a rider leave the seat; false by default. */
    public boolean standUp(ServerPlayer rider) {
        return false;
    }

    /** The hand-flight acceleration scale. */
    protected double handScale() {
        return 1;
    }

    public double pace() {
        return handScale();
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        if (flight() == Flight.SPACE && mode() == Mode.HAND) {
            // Never zero steps: the step divides by it.
            lerpTarget = new Vec3(x, y, z);
            lerpSteps = Math.max(1, steps);
        } else if (flight() == Flight.SPACE && m_20182_().m_82531_(x, y, z) > RESYNC * RESYNC) {
            // A jump of more than 512 blocks snaps instead of interpolating.
            m_7678_(x, y, z, m_146908_(), m_146909_());
            for (Entity rider : m_20197_()) {
                m_7332_(rider);
                rider.m_146867_();
            }
            // Clearing the anchor and marking the current START as already blended makes the next
            // tick re-anchor the clock and sit straight on the course.
            this.clockStart = Integer.MIN_VALUE;
            this.blendFor = f_19804_.m_135370_(START);
            this.blendLeft = 0;
        }
        // With a rider the tick already faces the pilot's look, so server rotation is applied only
        // when empty.
        if (m_146895_() == null) m_19915_(yRot, xRot);
    }

    /** Smoothed travel speed, blocks per tick. */
    public double shownSpeed() {
        return shownSpeed;
    }

    @Override
    public void m_6001_(double x, double y, double z) {
    }

    @Override
    public boolean m_142389_() {
        return true;
    }

    /** Keep a boarded body facing the pod's yaw. */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        super.m_19956_(passenger, move);
        if (passenger instanceof LivingEntity living) living.f_20883_ = m_146908_();
    }

    /** The pod takes no damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /** Seat exactly one player. */
    @Override
    protected boolean m_7310_(Entity passenger) {
        // A second passenger or any non-player is refused.
        return this.m_20197_().isEmpty() && passenger instanceof Player;
    }

    public Vec3 seatFor(Entity rider) {
        // Seat height is the pod position plus 0.4 plus the rider's own offset.
        return m_20182_().m_82520_(0, m_6048_() + rider.m_6049_(), 0);
    }

    @Override
    public double m_6048_() {
        return 0.4;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "controller", 0, state -> {
            // Hold the closed pose unless shown as a bare capsule.
            if (capsule()) return PlayState.STOP;
            state.getController().setAnimation(SHUT);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
