package com.nornelio.dmzsparking.vehicle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A story-only ship: a synced entity that does nothing but wear a look and
 * ride a {@link SceneryPath} computed on both sides from synced path data.
 * No input, no physics, no seats - a prop. The look is a {@link VehicleKind} id.
 * The entity discards itself once its keep deadline passes (see {@link #keep}).
 * Keyed identities are tracked in a static, in-memory holder map.
 */
public class SceneryShip extends Entity implements GeoEntity {

    /** Look used by the landing pods, sibling to the ship looks. */
    public static final String POD = "dmz_pod";
    /** Server ticks the pod stays open before its doors close. */
    public static final long POD_CLOSE_TICKS = 20L;
    /** Body height of the pod. */
    public static final double POD_HEIGHT = 2.11;

    private static final EntityDataAccessor<String> LOOK =
            SynchedEntityData.m_135353_(SceneryShip.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> OPEN =
            SynchedEntityData.m_135353_(SceneryShip.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<CompoundTag> PATH =
            SynchedEntityData.m_135353_(SceneryShip.class, EntityDataSerializers.f_135042_);

    /**
     * Static and in memory, so keys are shared by every level and are never saved; ships stay held
     * until leave, forget or a failed lookup drops the key.
     */
    private static final java.util.Map<String, java.util.UUID> HOLDERS =
            new java.util.concurrent.ConcurrentHashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * A ship that is never given a deadline discards itself on its first server tick, because
     * every game time is at least Long.MIN_VALUE.
     */
    private long expiresAt = Long.MIN_VALUE;
    /**
     * -1 means no door close is pending.
     */
    private long closeAt = -1;

    public SceneryShip(EntityType<? extends SceneryShip> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        m_20242_(true);
        m_20331_(true);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(LOOK, "");
        this.f_19804_.m_135372_(OPEN, false);
        this.f_19804_.m_135372_(PATH, new CompoundTag());
    }

    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6072_() { return false; }

    public String look() { return this.f_19804_.m_135370_(LOOK); }
    public boolean open() { return this.f_19804_.m_135370_(OPEN); }
    public VehicleKind kind() { return VehicleKind.byId(look()); }

    @Override
    public void m_8119_() {
        super.m_8119_();
        long gameTime = this.m_9236_().m_46467_();
        CompoundTag path = this.f_19804_.m_135370_(PATH);
        // Only path() writes "dur", so a ship without a path stays where it was placed. The
        // position is computed on both sides without any sync of position.
        if (path.m_128441_("dur")) {
            double[] at = SceneryPath.at(
                    new double[] { path.m_128459_("fx"), path.m_128459_("fy"), path.m_128459_("fz") },
                    new double[] { path.m_128459_("tx"), path.m_128459_("ty"), path.m_128459_("tz") },
                    path.m_128454_("start"), path.m_128454_("dur"), path.m_128451_("ease"),
                    path.m_128459_("bob"), gameTime);
            this.m_6034_(at[0], at[1], at[2]);
        }
        if (!this.m_9236_().f_46443_) {
            if (closeAt >= 0 && gameTime >= closeAt) {
                this.f_19804_.m_135381_(OPEN, false);
                // Reset so the close fires once and a later setOpen(true) is not undone.
                closeAt = -1;
            }
            if (gameTime >= expiresAt) {
                this.m_146870_();
            }
        }
    }

    /** SERVER: sync a path; both sides then compute the position from it each tick. */
    public void path(Vec3 from, Vec3 to, long startTick, long duration, int easeTicks, double bobOffset) {
        CompoundTag path = new CompoundTag();
        path.m_128347_("fx", from.f_82479_);
        path.m_128347_("fy", from.f_82480_);
        path.m_128347_("fz", from.f_82481_);
        path.m_128347_("tx", to.f_82479_);
        path.m_128347_("ty", to.f_82480_);
        path.m_128347_("tz", to.f_82481_);
        path.m_128356_("start", startTick);
        // Negative durations clamp to 0, but the key is still written, so even a zero-length path
        // counts as a path.
        path.m_128356_("dur", Math.max(0, duration));
        path.m_128405_("ease", easeTicks);
        path.m_128347_("bob", bobOffset);
        this.f_19804_.m_135381_(PATH, path);
    }

    /** SERVER: whether the current path bobs the hull. */
    public boolean hovering() {
        return this.f_19804_.m_135370_(PATH).m_128459_("bob") > 0;
    }

    /** SERVER: whether the current path has reached its target. */
    public boolean arrived(long gameTime) {
        CompoundTag path = this.f_19804_.m_135370_(PATH);
        // No path counts as arrived. For example, with start 1000 and dur 40, this is true from
        // tick 1040 on.
        return !path.m_128441_("dur") || gameTime >= path.m_128454_("start") + path.m_128454_("dur");
    }

    /** SERVER: refresh the self-discard deadline. */
    public void keep(long until) {
        this.expiresAt = until;
    }

    /** SERVER: drive the hatch/ramp animation. */
    public void setOpen(boolean open) {
        this.f_19804_.m_135381_(OPEN, open);
    }

    /**
     * The keyed spawn-or-find. A live ship already held under the key is
     * returned as is; otherwise a new one is created at the given pose and
     * held under the key. {@code created[0]} is true only when a new ship was
     * made. Returns null if the ship could not be created.
     */
    public static SceneryShip ensure(ServerLevel level, String key, String look,
                                     Vec3 from, float yaw, boolean[] created) {
        // Cleared first so the caller never sees a stale true; the array needs at least one slot.
        created[0] = false;
        java.util.UUID id = HOLDERS.get(key);
        // The held id may name a ship that is unloaded, dead or gone; any of these falls through
        // and makes a new one.
        if (id != null && level.m_8791_(id) instanceof SceneryShip ship && ship.m_6084_()) {
            return ship;
        }
        // Removed before creating, so a failed create leaves no stale key behind.
        HOLDERS.remove(key);
        SceneryShip ship = create(level, look, from, yaw);
        if (ship == null) {
            return null;
        }
        HOLDERS.put(key, ship.m_20148_());
        created[0] = true;
        return ship;
    }

    /**
     * Spawn a ship at rest with this look and pose, kept alive for 100 ticks
     * unless the caller extends it. Returns null if the position's chunk or
     * its entities are not loaded, or the spawn is refused.
     */
    public static SceneryShip create(ServerLevel level, String look, Vec3 from, float yaw) {
        BlockPos home = BlockPos.m_274446_(from);
        // Both the block's chunk and its entities must be loaded.
        if (!level.m_46749_(home) || !level.m_143319_(ChunkPos.m_151388_(home))) {
            return null;
        }
        SceneryShip ship = VehicleRegistration.SCENERY.get().m_20615_(level);
        if (ship == null) {
            return null;
        }
        ship.f_19804_.m_135381_(LOOK, look);
        ship.m_7678_(from.f_82479_, from.f_82480_, from.f_82481_, yaw, 0F);
        // The default life is 100 ticks; a ship made at tick 5000 discards at tick 5100 unless
        // keep is called again.
        ship.keep(level.m_46467_() + 100L);
        return level.m_7967_(ship) ? ship : null;
    }

    /**
     * SERVER: let the vessel go - close it, cue it to fly off by the given
     * offset and forget its identity, so the next {@link #ensure} on that key
     * creates a new one. True if there was a live vessel to release.
     */
    public static boolean leave(ServerLevel level, String key, Vec3 drift, long riseTicks) {
        // The key is freed even when no live ship is found.
        java.util.UUID id = HOLDERS.remove(key);
        if (id == null || !(level.m_8791_(id) instanceof SceneryShip ship) || !ship.m_6084_()) {
            return false;
        }
        long now = level.m_46467_();
        ship.setOpen(false);
        ship.path(ship.m_20182_(), ship.m_20182_().m_82549_(drift), now, riseTicks, 0, 0);
        // This leaves 5 ticks of slack after arrival. With now 2000 and riseTicks 60, the ship
        // arrives at 2060 and is gone at 2065.
        ship.keep(now + riseTicks + 5L);
        return true;
    }

    /** Keys currently held that start with the given prefix. */
    public static java.util.List<String> holders(String prefix) {
        return HOLDERS.keySet().stream().filter(k -> k.startsWith(prefix)).toList();
    }

    public static void forget() {
        HOLDERS.clear();
    }

    /**
     * Spawn an open pod that closes its doors after {@link #POD_CLOSE_TICKS},
     * then rises until its top reaches the given height. True if the pod was spawned.
     */
    public static boolean launchPod(ServerLevel level, Vec3 ground, float yaw, double roofY, long liftTicks) {
        // Pods are not held under any key, so ensure and leave never see them.
        SceneryShip pod = create(level, POD, ground, yaw);
        if (pod == null) {
            return false;
        }
        long now = level.m_46467_();
        pod.setOpen(true);
        pod.closeAt = now + POD_CLOSE_TICKS;
        // The lift starts 5 ticks after the doors close. With now 1000 and liftTicks 40, the doors
        // close at 1020, the lift runs 1025 to 1065, and the pod is discarded at 1070.
        long liftAt = now + POD_CLOSE_TICKS + 5;
        // The target is roofY minus the body height, so the pod's top, not its base, reaches
        // roofY.
        pod.path(ground, new Vec3(ground.f_82479_, roofY - POD_HEIGHT, ground.f_82481_), liftAt, liftTicks, 1, 0);
        pod.keep(liftAt + liftTicks + 5);
        return true;
    }

    /** Culling box sized to the hull rather than the entity's hitbox. */
    @Override
    public AABB m_6921_() {
        VehicleKind kind = kind();
        // An unknown look or a missing spec falls back to a pod-sized box, 2.4 wide and POD_HEIGHT
        // + 0.2 tall.
        VehicleSpec spec = kind == null ? null : VehicleSpec.of(kind);
        if (spec != null) {
            return spec.extent().m_82386_(m_20185_(), m_20186_(), m_20189_()).m_82400_(1.0D);
        }
        return new AABB(m_20185_() - 1.2, m_20186_(), m_20189_() - 1.2, m_20185_() + 1.2, m_20186_() + POD_HEIGHT + 0.2, m_20189_() + 1.2);
    }

    @Override
    public boolean m_6783_(double distance) {
        VehicleKind kind = kind();
        double range = kind == null ? 64.0D : kind.viewDistance();
        // The distance is compared against the square of the range, so a range of 64 means 64
        // blocks.
        return distance < range * range;
    }

    /** Bones a look animates; one state each. */
    static java.util.List<String> tracks(String look) {
        List<String> tracks = switch (look) {
            case "transporter" -> List.of("door_right", "door_left");
            case "frieza_dbs" -> List.of("ramp");
            // The pod animates its whole model through the empty track.
            case POD -> List.of("");
            default -> List.of();
        };
        return tracks;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller per bone track; the empty track is the pod's whole-model hatch.
        for (String track : List.of("door_right", "door_left", "ramp", "")) {
            controllers.add(new AnimationController<>(this, track.isEmpty() ? "hatch" : track, 0, state -> {
                // Every look gets all four controllers; those whose track the look does not list
                // stay stopped.
                if (!tracks(look()).contains(track)) {
                    return PlayState.STOP;
                }
                // For example, an open door_right plays "door_right.open", and the pod plays plain
                // "open". Holding the last frame keeps the door in its final pose.
                String anim = (track.isEmpty() ? "" : track + ".") + (open() ? "open" : "close");
                return state.setAndContinue(RawAnimation.begin().then(anim, Animation.LoopType.HOLD_ON_LAST_FRAME));
            }));
        }
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
