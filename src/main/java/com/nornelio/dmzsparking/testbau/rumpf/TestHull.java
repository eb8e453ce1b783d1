package com.nornelio.dmzsparking.testbau.rumpf;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * Test hull entity. Its part hitboxes follow the pose computed from the route program; the
 * renderer draws the same boxes so hitbox and model cannot drift apart.
 *
 * <p>{@code BlockPos origin} is where the hull's route is anchored. Speed and size live in
 * synched data.
 *
 * <p>The {@link TestHullPart} children are exposed via {@code getParts()}; position and box are
 * driven here.
 */
public class TestHull extends Entity {

    // --- synched data: pose is NOT here, pose is a function of (speed, elapsed) ---
    private static final EntityDataAccessor<Optional<BlockPos>> ORIGIN =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135039_);
    private static final EntityDataAccessor<Boolean> CORNER =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> WIDTH =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LENGTH =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> SPEED =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> RUNNING =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135035_);
    /** {@code gameTime - elapsed} while the route runs. */
    private static final EntityDataAccessor<Long> START =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_244073_);
    /** Elapsed at the last stop - a stopped route resumes exactly where it stood. */
    private static final EntityDataAccessor<Long> HELD =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Integer> QUARTER =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135028_);
    /** Simulated client tick lag, clamped to 0..40. */
    private static final EntityDataAccessor<Integer> LAG =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135028_);
    /** Logging toggle. */
    private static final EntityDataAccessor<Boolean> LOG =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_135035_);
    /**
     * Trace window: tracing is on from {@link #TRACE_FROM} until {@link #TRACE_UNTIL}, inclusive.
     * Empty window (`until &lt; from`) = never; default `0..-1`. Synched, so the client can read it.
     */
    private static final EntityDataAccessor<Long> TRACE_FROM =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> TRACE_UNTIL =
        SynchedEntityData.m_135353_(TestHull.class, EntityDataSerializers.f_244073_);

    /** Shell parts, or the pod's cells (see {@link #pod()}). */
    private final TestHullPart[] parts;
    private final boolean pod;
    /** Part setup is done - until then the super-constructor calls find empty fields. */
    private boolean ready;
    /** Current world centre of the hull. */
    private Vec3 centre = Vec3.f_82478_;
    /** Current quarter turns of the hull (0..3). */
    private int quarter;
    /** Last pose applied. */
    private HullProgram.Pose pose = new HullProgram.Pose(0, 0, 0, 0, 0, 0);
    /**
     * The last server tick this entity ticked. After a gap > 1 {@code START} is shifted so the
     * route waits while the hull is not ticked. -1 = never ticked, so a fresh spawn and a freshly
     * loaded entity are not mistaken for a gap.
     */
    private long lastServerTick = -1;
    /** {@code running} was read at load - the route resumes on the first tick. */
    private boolean resumeOnFirstTick;
    Vec3 carriedCentre;
    int carriedQuarter;

    public TestHull(EntityType<? extends TestHull> type, Level level) {
        this(type, level, false);
    }

    /**
     * With {@code pod} the hull uses the pod cell layout instead of the six-part shell.
     */
    public TestHull(EntityType<? extends TestHull> type, Level level, boolean pod) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.pod = pod;
        // The array length fixes the part count for the entity's life; applyTime takes box i for
        // every part, so each layout must return at least this many boxes.
        this.parts = new TestHullPart[pod ? PodShape.COUNT : 6];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new TestHullPart(this, i);
        }
        // Reserve the part ids in the same counter entity ids come from; m_20234_ hands the
        // consecutive ids above the hull's own to the parts.
        this.m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
        // Set last: until here m_142242_ falls back to the super box, because the
        // super-constructor reaches it before pod and parts are assigned.
        this.ready = true;
    }

    // --- lifecycle ---

    /**
     * Configuration from the server side: origin, orientation, size and speed of a stopped route.
     */
    public void setup(BlockPos origin, boolean cornerOriented, int width, int length, double speed) {
        this.f_19804_.m_135381_(ORIGIN, Optional.of(origin));
        this.f_19804_.m_135381_(CORNER, cornerOriented);
        this.f_19804_.m_135381_(WIDTH, HullRules.clampSize(width));
        this.f_19804_.m_135381_(LENGTH, HullRules.clampSize(length));
        this.f_19804_.m_135381_(SPEED, (float) HullProgram.clampSpeed(speed));
        this.f_19804_.m_135381_(RUNNING, false);
        this.f_19804_.m_135381_(HELD, 0L);
        this.f_19804_.m_135381_(QUARTER, 0);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(ORIGIN, Optional.empty());
        this.f_19804_.m_135372_(CORNER, false);
        this.f_19804_.m_135372_(WIDTH, 7);
        this.f_19804_.m_135372_(LENGTH, 7);
        this.f_19804_.m_135372_(SPEED, 0.2F);
        this.f_19804_.m_135372_(RUNNING, false);
        this.f_19804_.m_135372_(START, 0L);
        this.f_19804_.m_135372_(HELD, 0L);
        this.f_19804_.m_135372_(QUARTER, 0);
        this.f_19804_.m_135372_(LAG, 0);
        this.f_19804_.m_135372_(LOG, true);
        this.f_19804_.m_135372_(TRACE_FROM, 0L);
        this.f_19804_.m_135372_(TRACE_UNTIL, -1L);
    }

    // --- state ---

    public int width() { return this.f_19804_.m_135370_(WIDTH); }
    public int length() { return this.f_19804_.m_135370_(LENGTH); }
    public double speed() { return this.f_19804_.m_135370_(SPEED); }
    public boolean running() { return this.f_19804_.m_135370_(RUNNING); }
    public int lag() { return this.f_19804_.m_135370_(LAG); }
    public boolean logging() { return this.f_19804_.m_135370_(LOG); }
    /** Is this hull inside its trace window at {@code routeTick}? Client-readable. */
    public boolean tracing(long routeTick) {
        // Both ends are inclusive. The default window 0..-1 matches no tick.
        return routeTick >= this.f_19804_.m_135370_(TRACE_FROM)
            && routeTick <= this.f_19804_.m_135370_(TRACE_UNTIL);
    }
    /** The tick the current trace window was armed at. */
    public long traceRun() { return this.f_19804_.m_135370_(TRACE_FROM); }
    /** Arm a trace window of {@code count} ticks starting at {@code routeTick}. */
    public void trace(long routeTick, int count) {
        this.f_19804_.m_135381_(TRACE_FROM, routeTick);
        // The window spans count + 1 ticks: trace(100, 5) covers 100..105. A count of 0 covers one
        // tick, and a negative count gives an empty window.
        this.f_19804_.m_135381_(TRACE_UNTIL, routeTick + count);
    }
    public boolean placed() { return f_19804_.m_135370_(ORIGIN).isPresent(); }
    /** Current hull centre in world space. */
    public Vec3 centre() { return centre; }
    public int quarter() { return quarter; }
    public HullProgram.Pose pose() { return pose; }
    /** Top of the floor plane in world y. */
    public double floorTop() { return centre.f_82480_ + 0.5; }

    /**
     * This tick's movement step: the current centre minus the previous position.
     */
    public Vec3 step() {
        return centre.m_82492_(f_19854_, f_19855_, f_19856_);
    }

    /** Run-relative time - the one truth everything else derives from. */
    public long elapsed(long gameTime) {
        // The clamp covers a clock that is behind START, such as the lagged client clock just
        // after go; elapsed then reads 0, never negative.
        return running()
            ? Math.max(0, gameTime - this.f_19804_.m_135370_(START))
            : this.f_19804_.m_135370_(HELD);
    }

    /**
     * Client clock for this entity: world time minus the simulated lag.
     */
    long clientNow() {
        // Lag is clamped to 0..40, so the client evaluates the route up to 40 ticks behind the
        // server.
        return this.m_9236_().m_46467_() - lag();
    }

    /** Origin as world position: a block corner, or the middle of the block. */
    public Vec3 base() {
        BlockPos o = f_19804_.m_135370_(ORIGIN).orElse(BlockPos.f_121853_);
        // Only x and z are offset. Origin (10, 64, -3) gives (10.5, 64, -2.5) at the block middle.
        double off = f_19804_.m_135370_(CORNER) ? 0.0 : 0.5;
        return new Vec3(o.m_123341_() + off, o.m_123342_(), o.m_123343_() + off);
    }

    /** Pod rigs use the pod cell layout instead of the shell. */
    public boolean pod() { return pod; }

    /** The collision layout for the current quarter. */
    public List<AABB> localBoxes() {
        return pod ? PodShape.layout(quarter) : HullRules.layout(width(), length(), quarter);
    }

    /** Same layout as world boxes at the current centre - what the part hitboxes show. */
    public List<AABB> worldBoxes() {
        List<AABB> boxes = localBoxes();
        // replaceAll rewrites the list from localBoxes in place, so each layout call must return a
        // mutable list that no one else holds.
        boxes.replaceAll(b -> b.m_82383_(centre));
        return boxes;
    }

    /**
     * Root hitbox: the rotated outer local box anchored at the entity position.
     */
    @Override
    protected AABB m_142242_() {
        // The super-constructor already asks for this box, before pod and parts are set.
        if (!ready) return super.m_142242_();
        return HullRules.rotate(outerLocal(), quarter).m_82386_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    public AABB outerLocal() {
        // Quarter 0 here, because m_142242_ applies the rotation itself.
        return pod ? PodShape.outer() : HullRules.outer(width(), length(), 0);
    }

    /** Inside the floor footprint. */
    public boolean overFloor(Vec3 relative) {
        return pod ? PodShape.overFloor(relative) : HullRules.overFloor(relative, width(), length());
    }

    /**
     * Boarding body - over the floor and within the boarding height.
     */
    public boolean aboard(Vec3 relative) {
        return overFloor(relative) && HullRules.aboardHeight(relative.f_82480_);
    }

    /**
     * Snap body - over the floor and within the snap height.
     */
    public boolean snaps(Vec3 relative) {
        return overFloor(relative) && HullRules.snapHeight(relative.f_82480_);
    }

    /** The name of part {@code index}. */
    public String partName(int index) {
        // Pod parts are numbered by index; shell parts take their names from the list by index.
        return pod ? "pod" + index : HullRules.PART_NAMES.get(index);
    }

    // --- program control (server) ---

    /** Start or resume - the route begins where it stood. */
    public boolean go(long gameTime) {
        if (running()) return false;
        // START is backdated by HELD so elapsed continues from the held value. HELD 100 at
        // gameTime 5000 gives START 4900, so tick 5001 reads elapsed 101.
        this.f_19804_.m_135381_(START, gameTime - this.f_19804_.m_135370_(HELD));
        this.f_19804_.m_135381_(RUNNING, true);
        return true;
    }

    /** Freeze the current route state. */
    public boolean hold(long gameTime) {
        if (!running()) return false;
        // Read elapsed while RUNNING is still true; once it is false, elapsed() returns the old
        // HELD.
        this.f_19804_.m_135381_(HELD, elapsed(gameTime));
        this.f_19804_.m_135381_(RUNNING, false);
        return true;
    }

    /**
     * Change the speed: the held elapsed time is rescaled together with the speed. Refused while
     * running.
     */
    public boolean setSpeed(double newSpeed) {
        if (running()) return false;
        // The float cast makes the speed used for the rescale equal the float stored in SPEED.
        double v = (float) HullProgram.clampSpeed(newSpeed);
        // speed() must still return the old speed here, so this runs before SPEED is overwritten.
        this.f_19804_.m_135381_(HELD, HullProgram.rescale(this.f_19804_.m_135370_(HELD), speed(), v));
        this.f_19804_.m_135381_(SPEED, (float) v);
        return true;
    }

    /** Simulated tick lag, clamped to 0..40 ticks. */
    public void setLag(int ticks) {
        f_19804_.m_135381_(LAG, Math.max(0, Math.min(40, ticks)));
    }

    /** Turns logging on or off. */
    public void setLogging(boolean on) {
        f_19804_.m_135381_(LOG, on);
    }

    /**
     * Apply route state for {@code gameTime} (stopped rigs stay put).
     * One method for server and client - the client calls it in its tick.
     */
    public boolean applyTime(long gameTime) {
        if (!placed()) return false;
        long e = elapsed(gameTime);
        double v = speed();
        HullProgram.Pose p = HullProgram.at(e, v);
        // The pose one tick earlier gives the previous position.
        HullProgram.Pose before = running() ? HullProgram.at(Math.max(0, e - 1), v) : p;
        Vec3 b = base();
        this.pose = p;
        // Stored quarter plus the program's turns.
        this.quarter = Math.floorMod(this.f_19804_.m_135370_(QUARTER) + p.quarter(), 4);
        centre = b.m_82520_(p.x(), p.y(), p.z());
        this.m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        // The previous position comes from the pose one tick earlier, so step() is exactly the
        // program's move per tick. If x is 3.0 now and was 2.8 a tick ago, the step is 0.2. A
        // stopped hull has before equal to p, so its step is zero.
        this.f_19854_ = this.f_19790_ = b.f_82479_ + before.x();
        this.f_19855_ = this.f_19791_ = b.f_82480_ + before.y();
        this.f_19856_ = this.f_19792_ = b.f_82481_ + before.z();
        List<AABB> boxes = worldBoxes();
        for (int i = 0; i < parts.length; i++) {
            parts[i].place(boxes.get(i));
        }
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (m_9236_().f_46443_) {
            // The client evaluates the route on its lagged clock.
            HullRegistry.add(this);
            applyTime(clientNow());
            return;
        }

        // Server flag off -> the hull is inert.
        if (!HullSwitch.on()) return;

        HullRegistry.add(this);
        if (!placed()) {
            // Only the server removes a hull without an origin; the client just skips it in
            // applyTime.
            DMZSparking.LOGGER.warn("[Hull] test hull {} has no origin in its record - removed.", m_20149_());
            m_146870_();
            return;
        }

        long now = m_9236_().m_46467_();
        // A route that was running when saved resumes where it stood.
        if (resumeOnFirstTick) {
            // START is rebuilt from the loaded HELD against the current game time, so time spent
            // unloaded never advances the route.
            resumeOnFirstTick = false;
            this.f_19804_.m_135381_(START, now - this.f_19804_.m_135370_(HELD));
            this.f_19804_.m_135381_(RUNNING, true);
            DMZSparking.LOGGER.info("[Hull] test hull {} resumes after loading at route tick {}.",
                m_20149_(), this.f_19804_.m_135370_(HELD));

        // If ticks were missed, the route waits: START slides by the missed window.
        } else if (running() && lastServerTick >= 0 && now - lastServerTick > 1) {
            // The normal one-tick step is not part of the gap. With the last tick at 100 and now
            // at 105, the gap is 4, START moves by 4, and the route advances one tick.
            long gap = now - lastServerTick - 1;
            this.f_19804_.m_135381_(START, this.f_19804_.m_135370_(START) + gap);
            DMZSparking.LOGGER.info("[Hull] test hull {} was not ticked for {} ticks - its route waited.",
                m_20149_(), gap);
        }
        // The early return when the switch is off skips this line, so ticks spent switched off
        // count as a gap and the route waits through them.
        lastServerTick = now;

        // Report chunk crossings caused by this tick's step.
        ChunkPos before = this.m_146902_();
        applyTime(now);
        ChunkPos after = this.m_146902_();
        if (!before.equals(after)) {
            HullServer.chunkCrossed(this, before, after);
        }
    }

    // --- persistence ---

    @Override
    protected void m_7380_(CompoundTag tag) {
        f_19804_.m_135370_(ORIGIN).ifPresent(o -> tag.m_128356_("origin", o.m_121878_()));
        tag.m_128379_("corner", f_19804_.m_135370_(CORNER));
        tag.m_128405_("width", width());
        tag.m_128405_("length", length());
        tag.m_128350_("speed", f_19804_.m_135370_(SPEED));
        // A hull saved again before its first tick still has RUNNING false, so the pending resume
        // flag keeps it running in the save.
        tag.m_128379_("running", running() || resumeOnFirstTick);
        // Elapsed is saved rather than START, so the value stays valid under a different game time
        // after loading.
        tag.m_128356_("elapsed", elapsed(m_9236_().m_46467_()));
        tag.m_128405_("quarter", f_19804_.m_135370_(QUARTER));
        tag.m_128405_("lag", lag());
        tag.m_128379_("log", logging());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing origin stays empty; the first server tick then removes the hull.
        f_19804_.m_135381_(ORIGIN,
            tag.m_128441_("origin") ? Optional.of(BlockPos.m_122022_(tag.m_128454_("origin"))) : Optional.empty());
        f_19804_.m_135381_(CORNER, tag.m_128471_("corner"));
        // Missing sizes fall back to 7, the same as the synched default.
        f_19804_.m_135381_(WIDTH, tag.m_128441_("width") ? HullRules.clampSize(tag.m_128451_("width")) : 7);
        f_19804_.m_135381_(LENGTH, tag.m_128441_("length") ? HullRules.clampSize(tag.m_128451_("length")) : 7);
        f_19804_.m_135381_(SPEED, (float) HullProgram.clampSpeed(tag.m_128441_("speed") ? tag.m_128457_("speed") : 0.2));
        // A negative stored elapsed is read as 0.
        f_19804_.m_135381_(HELD, Math.max(0, tag.m_128454_("elapsed")));
        // The route stays stopped until the first tick; it resumes there if it was running.
        f_19804_.m_135381_(RUNNING, false);
        f_19804_.m_135381_(QUARTER, Math.floorMod(tag.m_128451_("quarter"), 4));
        f_19804_.m_135381_(LAG, Math.max(0, Math.min(40, tag.m_128451_("lag"))));
        // A missing key reads as logging on, the same as the synched default.
        f_19804_.m_135381_(LOG, !tag.m_128441_("log") || tag.m_128471_("log"));
        this.resumeOnFirstTick = tag.m_128471_("running");
    }

    // --- parts ---

    @Override
    public boolean isMultipartEntity() { return true; }

    @Override
    public PartEntity<?>[] getParts() { return parts; }

    /**
     * The parts take the consecutive ids above the hull's own id.
     */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        for (int i = 0; i < parts.length; i++) {
            // Ids run from id+1 to id+parts.length, matching the parts.length + 1 ids reserved in
            // the constructor.
            parts[i].m_20234_(id + i + 1);
        }
    }

    /**
     * The shell parts; never mutate an element.
     */
    TestHullPart[] hullParts() { return parts; }

    /** Once placed, the hull moves only through {@link #applyTime}. */
    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // Before placement the position updates pass through; after it, they are dropped.
        if (!placed()) super.m_6453_(x, y, z, yRot, xRot, steps, teleport);
    }

    /** {@link #applyTime} owns all movement - keep vanilla motion out of it. */
    @Override
    public void m_6001_(double x, double y, double z) { }

    @Override
    public boolean m_6469_(DamageSource source, float amount) { return false; }

    @Override
    public boolean m_6087_() { return false; }

    @Override
    public boolean m_6094_() { return false; }

    @Override
    public boolean m_5829_() { return false; }

    @Override
    public boolean m_6072_() { return false; }

    @Override
    public AABB m_6921_() {
        return m_20191_().m_82400_(0.5);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Server side: destroying removals are reported.
        if (!m_9236_().f_46443_ && reason.m_146965_()) {
            HullServer.hullDestroyed(this, reason);
        }
        super.m_142687_(reason);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // The hull is also re-added on every tick, so one added while the switch was off joins
        // once it turns on.
        if (m_9236_().f_46443_ || HullSwitch.on()) HullRegistry.add(this);
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        HullRegistry.remove(this);
    }
}
