// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity (Minecraft can't be had here).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A thing in a level: keeps its type, level, position, rotation, motion, tags, persistent data,
 * custom name, passengers and vehicle.
 */
public abstract class Entity {
    /** Hands out entity ids. */
    protected static final java.util.concurrent.atomic.AtomicInteger f_19843_ = new java.util.concurrent.atomic.AtomicInteger();

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() {
            return shouldDestroy();
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean m_146966_() {
            return shouldSave();
        }

        public boolean shouldSave() {
            return save;
        }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    private final EntityType<?> type;
    /** The level the entity is in (Minecraft's field {@code level}). */
    public Level f_19853_;
    private int id = f_19843_.incrementAndGet();
    private UUID uuid = UUID.randomUUID();

    private double x;
    private double y;
    private double z;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** The same values as f_19854_, f_19855_ and f_19856_ (mapped names), copied whenever they are set here. */
    public double xo;
    public double yo;
    public double zo;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    private float yRot;
    private float xRot;
    public float f_19859_;
    public float f_19860_;
    private Vec3 deltaMovement;
    private boolean onGround;
    public boolean f_19862_;
    public boolean f_19863_;
    /** Whether the last move ended on something below (set with the ground flag here). */
    public boolean f_201939_;
    public boolean f_19864_;
    public boolean f_19794_;
    public float f_19789_;
    public int f_19797_;
    /** Same count as {@link #f_19797_} (Minecraft's mapped name); kept equal each tick. */
    public int tickCount;
    public boolean f_19812_;
    private float maxUpStep = 0.6f;
    public boolean f_19811_;
    public float f_19867_;
    public float f_19787_;
    public int f_19802_;
    public final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();

    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowing;
    private boolean silent;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private int portalCooldown;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private AABB bb;
    private boolean addedToWorld;

    /**
     * Posts no Forge EntityConstructing event and attaches no capabilities, though Forge's
     * constructor does both.
     */
    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.f_19853_ = level;
        this.deltaMovement = new Vec3(0, 0, 0);
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6f, 1.8f) : type.m_20680_();
        this.eyeHeight = this.m_6380_(Pose.STANDING, this.dimensions);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
    }

    /** Sets up synched data; subclasses add theirs. */
    protected void m_8097_() {
    }

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    // ---- type, identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public EntityType<?> getType() {
        return m_6095_();
    }

    public int m_19879_() {
        return id;
    }

    public int getId() {
        return m_19879_();
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public String m_20149_() {
        return uuid.toString();
    }

    public String getStringUUID() {
        return m_20149_();
    }

    public String m_6302_() {
        return m_20149_();
    }

    public Level m_9236_() {
        return f_19853_;
    }

    public Level level() {
        return m_9236_();
    }

    public void m_284535_(Level level) {
        this.f_19853_ = level;
    }

    public MinecraftServer m_20194_() {
        return f_19853_ == null ? null : f_19853_.m_7654_();
    }

    public MinecraftServer getServer() {
        return m_20194_();
    }

    public net.minecraft.util.RandomSource m_217043_() {
        return f_19796_;
    }

    public net.minecraft.util.RandomSource getRandom() {
        return m_217043_();
    }

    // ---- names ----

    public Component m_7755_() {
        Component custom = m_7770_();
        return custom != null ? custom : m_5677_();
    }

    public Component getName() {
        return m_7755_();
    }

    /** The name used when no custom name is set: the type's description. */
    protected Component m_5677_() {
        return type == null ? Component.m_237113_("entity") : type.m_20676_();
    }

    public Component m_5446_() {
        return m_7755_();
    }

    public Component getDisplayName() {
        return m_5446_();
    }

    public Component m_7770_() {
        return customName;
    }

    public Component getCustomName() {
        return m_7770_();
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public void setCustomName(Component name) {
        m_6593_(name);
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- tags and persistent data ----

    public Set<String> m_19880_() {
        return tags;
    }

    public Set<String> getTags() {
        return m_19880_();
    }

    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean addTag(String tag) {
        return m_20049_(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /** Forge's per-entity data that mods keep across saves. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    // ---- position and rotation ----

    public double m_20185_() {
        return x;
    }

    public double getX() {
        return m_20185_();
    }

    public double m_20186_() {
        return y;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return z;
    }

    public double getZ() {
        return m_20189_();
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public Vec3 position() {
        return m_20182_();
    }

    public Vec3 m_146892_() {
        return new Vec3(x, m_20188_(), z);
    }

    public Vec3 m_20299_(float partialTick) {
        double px = f_19854_ + (x - f_19854_) * partialTick;
        double py = f_19855_ + (y - f_19855_) * partialTick + eyeHeight;
        double pz = f_19856_ + (z - f_19856_) * partialTick;
        return new Vec3(px, py, pz);
    }

    public Vec3 getPosition(float partialTick) {
        return m_20318_(partialTick);
    }

    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (x - f_19854_) * partialTick,
                f_19855_ + (y - f_19855_) * partialTick,
                f_19856_ + (z - f_19856_) * partialTick);
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public net.minecraft.world.level.ChunkPos m_146902_() {
        return new net.minecraft.world.level.ChunkPos(m_20183_());
    }

    public int m_146903_() {
        return (int) Math.floor(x);
    }

    public int m_146904_() {
        return (int) Math.floor(y);
    }

    public int m_146907_() {
        return (int) Math.floor(z);
    }

    public void m_6034_(double x, double y, double z) {
        this.m_20343_(x, y, z);
        this.bb = m_142242_();
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    /** Sets the coordinates only. */
    public void m_20343_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        xo = f_19854_;
        yo = f_19855_;
        zo = f_19856_;
        this.f_19790_ = x;
        this.f_19791_ = y;
        this.f_19792_ = z;
        this.m_146922_(yRot);
        this.m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /**
     * Takes both angles as given and leaves the old rotation alone; the game's absolute move wraps
     * yaw by 360, clamps pitch to -90..90 and copies the new angles into the old ones.
     */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /** Moves to the point, old position included. */
    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        xo = f_19854_;
        yo = f_19855_;
        zo = f_19856_;
    }

    public void m_146867_() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        xo = f_19854_;
        yo = f_19855_;
        zo = f_19856_;
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    public void m_6001_(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    protected void m_19915_(float yRot, float xRot) {
        m_146922_(yRot % 360.0f);
        m_146926_(xRot % 360.0f);
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return m_146909_();
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_6080_() {
        return 0.0f;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void setYHeadRot(float yHeadRot) {
        m_5616_(yHeadRot);
    }

    public void setYBodyRot(float yBodyRot) {
        m_5618_(yBodyRot);
    }

    public void m_5618_(float yBodyRot) {
    }

    public Vec3 m_20154_() {
        return m_20252_(1.0f);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    /**
     * Ignores partialTick and uses the current angles; the game blends the old and current angles
     * by it whenever it is not 1.
     */
    public Vec3 m_20252_(float partialTick) {
        return m_20171_(xRot, yRot);
    }

    protected final Vec3 m_20171_(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180f);
        float g = -yRot * ((float) Math.PI / 180f);
        float h = (float) Math.cos(g);
        float i = (float) Math.sin(g);
        float j = (float) Math.cos(f);
        float k = (float) Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public net.minecraft.core.Direction m_6350_() {
        return net.minecraft.core.Direction.m_122364_(yRot);
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z);
    }

    public void m_147240_(double strength, double x, double z) {
        double len = Math.sqrt(x * x + z * z);
        if (strength <= 0 || len < 1.0e-5) {
            return;
        }
        double vx = -x / len * strength;
        double vz = -z / len * strength;
        m_20334_(deltaMovement.f_82479_ / 2 + vx,
                onGround ? Math.min(0.4, deltaMovement.f_82480_ / 2 + strength) : deltaMovement.f_82480_,
                deltaMovement.f_82481_ / 2 + vz);
    }

    /**
     * Moves by the given offset. The only collision in this stand-in: a fall stops on top of the
     * first block below the entity's position that has a collision shape (then it is on ground and
     * its fall distance starts over); any other move leaves the ground.
     */
    public void m_6478_(MoverType mover, Vec3 offset) {
        if (f_19794_ || mover != null) {
            double dy = offset.f_82480_;
            if (!f_19794_ && f_19853_ != null) {
                boolean landed = false;
                int bx = (int) Math.floor(x);
                int bz = (int) Math.floor(z);
                for (int by = (int) Math.floor(y - 1.0e-7); dy < 0 && by >= (int) Math.floor(y + dy); by--) {
                    net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(bx, by, bz);
                    net.minecraft.world.phys.shapes.VoxelShape shape = f_19853_.m_8055_(at).m_60812_(f_19853_, at);
                    if (!shape.m_83281_()) {
                        dy = Math.max(dy, by + shape.m_83297_(net.minecraft.core.Direction.Axis.Y) - y);
                        landed = true;
                        break;
                    }
                }
                m_6853_(landed);
                if (landed) {
                    if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().fall());
                    m_183634_();
                } else if (dy < 0) f_19789_ -= (float) dy;
            }
            m_6034_(x + offset.f_82479_, y + dy, z + offset.f_82481_);
            if (f_19853_ != null) checkInsideBlocks();
        }
    }

    /** Tells each block the entity's box stands in that the entity is inside it, as the game does after a move. */
    protected void checkInsideBlocks() {
        AABB box = m_20191_().m_82406_(1.0e-7);
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by <= (int) Math.floor(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_); bz++) {
                    BlockPos at = new BlockPos(bx, by, bz);
                    f_19853_.m_8055_(at).entityInside(f_19853_, at, this);
                }
    }

    public void move(MoverType mover, Vec3 offset) {
        m_6478_(mover, offset);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return m_20096_();
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
        this.f_201939_ = onGround;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    /** A fall of that distance has ended on the ground: its damage (none for most entities); answers whether it hurt. */
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    public void m_183634_() {
        this.f_19789_ = 0f;
    }

    public void resetFallDistance() {
        m_183634_();
    }

    /** What the entity looks at within the distance (blocks only). */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 eye = m_20299_(partialTick);
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(distance));
        return f_19853_.m_45547_(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        return m_19907_(distance, partialTick, fluids);
    }

    /** The yaw after turning the entity with a structure rotation. */
    public float m_7890_(net.minecraft.world.level.block.Rotation rotation) {
        // Wraps yaw with % 360, which keeps its sign, where the game wraps into -180..180: a yaw
        // of 270 turned CLOCKWISE_90 gives 360 here and 0 in the game.
        float yaw = yRot % 360.0f;
        switch (rotation) {
            case CLOCKWISE_180:
                return yaw + 180.0f;
            case COUNTERCLOCKWISE_90:
                return yaw + 270.0f;
            case CLOCKWISE_90:
                return yaw + 90.0f;
            default:
                return yaw;
        }
    }

    /** The item a creative player picks for this entity; null when none. */
    public net.minecraft.world.item.ItemStack m_142340_() {
        return null;
    }

    public boolean m_6109_() {
        return f_19853_ != null && !f_19853_.f_46443_;
    }

    // ---- distance ----

    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double x, double y, double z) {
        return m_20275_(x, y, z);
    }

    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public double distanceToSqr(Vec3 pos) {
        return m_20238_(pos);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public float distanceTo(Entity other) {
        return m_20270_(other);
    }

    public boolean m_19950_(Entity other, double distance) {
        return m_20280_(other) < distance * distance;
    }

    public boolean closerThan(Entity other, double distance) {
        return m_19950_(other, distance);
    }

    // ---- size and box ----

    public EntityDimensions m_6972_(Pose pose) {
        return type == null ? dimensions : type.m_20680_();
    }

    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return m_6431_(pose, dimensions);
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85f;
    }

    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.eyeHeight = m_6380_(pose, dimensions);
        this.bb = m_142242_();
    }

    public void refreshDimensions() {
        m_6210_();
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float getBbWidth() {
        return m_20205_();
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public float getBbHeight() {
        return m_20206_();
    }

    public float m_20192_() {
        return eyeHeight;
    }

    protected AABB m_142242_() {
        return dimensions.m_20384_(x, y, z);
    }

    public AABB m_20191_() {
        if (bb == null) {
            bb = m_142242_();
        }
        return bb;
    }

    public AABB getBoundingBox() {
        return m_20191_();
    }

    public void m_20011_(AABB box) {
        this.bb = box;
    }

    public AABB m_6921_() {
        return m_20191_().m_82400_(0.5);
    }

    /**
     * Always true here; the game compares the squared distance with a limit built from the box
     * size times 64 and the view scale.
     */
    public boolean m_6783_(double distance) {
        return true;
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    public void setPose(Pose pose) {
        m_20124_(pose);
    }

    // ---- flags ----

    public boolean m_20145_() {
        return invisible;
    }

    public boolean isInvisible() {
        return m_20145_();
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void setInvisible(boolean invisible) {
        m_6842_(invisible);
    }

    /**
     * Ignores the viewer here; in the game, spectators and team mates allowed to see invisible
     * friends still see the entity.
     */
    public boolean m_20177_(Player viewer) {
        return invisible;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public boolean isInvulnerable() {
        return m_20147_();
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        m_20331_(invulnerable);
    }

    /**
     * Ignores the source here; the game lets creative players and sources that bypass
     * invulnerability through, and adds fire and fall immunity.
     */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** Whether water fills a block the entity's box stands in. */
    public boolean m_20069_() {
        return inFluid(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** Whether a fluid of the tag fills a block the entity's box stands in. */
    private boolean inFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        if (f_19853_ == null) return false;
        AABB box = m_20191_().m_82406_(0.001);
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by <= (int) Math.floor(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_); bz++)
                    if (f_19853_.m_6425_(new BlockPos(bx, by, bz)).m_205070_(tag)) return true;
        return false;
    }

    /** Forge: whether the entity is in any fluid. */
    public boolean isInFluidType() {
        return m_20069_() || m_20077_();
    }

    public float m_274421_() {
        return maxUpStep;
    }

    public float maxUpStep() {
        return m_274421_();
    }

    public boolean m_20072_() {
        return m_20069_();
    }

    /** Whether the entity's eyes are inside a solid block. */
    public boolean m_5830_() {
        if (f_19794_ || f_19853_ == null) {
            return false;
        }
        net.minecraft.core.BlockPos eyes = net.minecraft.core.BlockPos.m_274561_(x, m_20188_(), z);
        net.minecraft.world.level.block.state.BlockState state = f_19853_.m_8055_(eyes);
        return !state.m_60795_() && state.m_60828_(f_19853_, eyes);
    }

    /** Whether lava fills a block the entity's box stands in. */
    public boolean m_20077_() {
        return inFluid(net.minecraft.tags.FluidTags.f_13132_);
    }

    /**
     * Ignores fire immunity, which makes this false in the game.
     */
    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5829_() {
        return false;
    }

    public boolean m_142391_() {
        return true;
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean isSpectator() {
        return m_5833_();
    }

    public boolean m_7306_(Entity other) {
        return this == other;
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_6072_() {
        return true;
    }

    public boolean m_142389_() {
        return false;
    }

    public boolean m_6785_(double distance) {
        return false;
    }

    // ---- lifecycle ----

    public void m_8119_() {
        this.m_6075_();
    }

    public void tick() {
        m_8119_();
    }

    /** The shared part of every entity's tick. */
    public void m_6075_() {
        // The game advances the tick count and old position in the level's per-entity tick; here
        // this method does both, so each call counts a tick. It also burns no health, handles no
        // fluids or portals and never kills an entity below the world.
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        xo = f_19854_;
        yo = f_19855_;
        zo = f_19856_;
        f_19859_ = yRot;
        f_19860_ = xRot;
        f_19797_++;
        tickCount = f_19797_;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }

    /** Whether this entity may be sent to the player's client at all; the tracking asks it of each player in range. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) {
        return true;
    }

    public boolean m_6084_() {
        return !m_213877_();
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** Marks the entity removed; its level drops it and posts the leave event. */
    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) {
            return;
        }
        removalReason = reason;
        if (reason.m_146965_()) {
            m_20153_();
            m_8127_();
        }
        if (addedToWorld) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.EntityLeaveLevelEvent(this, f_19853_));
            onRemovedFromWorld();
        }
    }

    /** Marks the entity removed without the rest of removal. */
    public void m_142467_(RemovalReason reason) {
        // Only records the first reason here; the game's version also ends the riding when the
        // reason destroys, makes every passenger dismount and tells the level the entity left.
        if (removalReason == null) {
            removalReason = reason;
        }
    }

    public void setRemoved(RemovalReason reason) {
        m_142467_(reason);
    }

    public void remove(RemovalReason reason) {
        m_142687_(reason);
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public void kill() {
        m_6074_();
    }

    public void m_146912_() {
        this.removalReason = null;
    }

    public void unsetRemoved() {
        m_146912_();
    }

    /** Forge: called when the entity is added to a level. */
    public void onAddedToWorld() {
        this.addedToWorld = true;
    }

    /** Forge: called when the entity leaves a level. */
    public void onRemovedFromWorld() {
        this.addedToWorld = false;
    }

    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    /** Forge: whether riders of this entity are shown sitting. */
    public boolean shouldRiderSit() {
        return true;
    }

    /** Scale of the distance at which entities are rendered (client setting). */
    private static double viewScale = 1.0;

    public static double m_20150_() {
        return viewScale;
    }

    public static double getViewScale() {
        return m_20150_();
    }

    public boolean isMultipartEntity() {
        return false;
    }

    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    // ---- damage ----

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) {
            return false;
        }
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    public DamageSources m_269291_() {
        // A new set on each call here, where the game returns the level's shared one.
        return new DamageSources();
    }

    public DamageSources damageSources() {
        return m_269291_();
    }

    // ---- passengers and vehicle ----

    public List<Entity> m_20197_() {
        return Collections.unmodifiableList(passengers);
    }

    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity m_6688_() {
        return null;
    }

    public boolean m_20363_(Entity other) {
        for (Entity passenger : passengers) {
            if (passenger.equals(other) || passenger.m_20363_(other)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPassenger(Entity other) {
        return passengers.contains(other);
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public Entity getVehicle() {
        return m_20202_();
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) {
            root = root.vehicle;
        }
        return root;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // Only a direct two-way loop is refused: with A on B and B on C, C may still mount A here,
        // while the game walks the whole vehicle chain and refuses.
        if (vehicle == this || vehicle == null || vehicle.vehicle == this) {
            return false;
        }
        if (!force && !vehicle.m_7310_(this)) {
            return false;
        }
        // Forge: the mount event may cancel the mounting.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, vehicle, f_19853_, true))) {
            return false;
        }
        if (this.vehicle != null) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    protected void m_20348_(Entity passenger) {
        // Appends at the end; on the server the game puts a player first when the first passenger
        // is not a player, which decides who the first passenger is.
        passengers.add(passenger);
    }

    protected void m_20351_(Entity passenger) {
        passengers.remove(passenger);
    }

    public void m_8127_() {
        m_6038_();
    }

    protected void m_6038_() {
        if (vehicle != null) {
            Entity old = vehicle;
            // Forge: the dismount event may cancel the dismounting of a living rider.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityMountEvent(this, old, f_19853_, false))
                    && old.m_6084_() && !m_213877_()) {
                return;
            }
            vehicle = null;
            old.m_20351_(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.m_8127_();
        }
    }

    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    /** A rider's tick: it ticks without motion of its own, then its vehicle places it. */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (m_20159_()) m_20202_().m_7332_(this);
    }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) {
            double py = y + m_6048_() + passenger.m_6049_();
            move.m_20372_(passenger, x, py, z);
        }
    }

    public double m_6048_() {
        return m_20206_() * 0.75;
    }

    public double m_6049_() {
        return 0.0;
    }

    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(x, m_20191_().f_82292_, z);
    }

    public void m_7340_(Entity passenger) {
    }

    protected void m_7324_(Entity other) {
    }

    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return m_6096_(player, hand);
    }

    // ---- synched data ----

    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
    }

    /** The synched data of this entity (Minecraft's field {@code entityData}). */
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_ =
            new net.minecraft.network.syncher.SynchedEntityData(this);

    public net.minecraft.network.syncher.SynchedEntityData m_20088_() {
        return f_19804_;
    }

    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(this);
    }

    // ---- saving ----

    /** Writes the entity (without its type id) into the tag and returns it. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Uses its own keys (X, Y, Z, YRot, MotionX and so on) instead of the game's Pos, Motion
        // and Rotation lists, writes Fire and Air as ints rather than shorts and the custom name
        // as plain text rather than component JSON, so tags from real saves do not match.
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128362_("UUID", uuid);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("Glowing", glowing);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        if (customName != null) {
            tag.m_128359_("CustomName", customName.getString());
        }
        tag.m_128379_("CustomNameVisible", customNameVisible);
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) {
                list.add(net.minecraft.nbt.StringTag.m_129297_(t));
            }
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    /** Writes the entity with its type id; false when it should not be saved. */
    public boolean m_20223_(CompoundTag tag) {
        // The game's save returns false for an entity that rides another, leaving it to be saved
        // with its vehicle; here a rider is written like any other entity.
        if (removalReason != null && !removalReason.m_146966_()) {
            return false;
        }
        String id = m_20078_();
        if (id == null) {
            return false;
        }
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public boolean save(CompoundTag tag) {
        return m_20223_(tag);
    }

    public String m_20078_() {
        if (type == null || !type.m_20584_()) {
            return null;
        }
        net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(type);
        return key == null ? null : key.toString();
    }

    /** Reads the entity back from a tag written by {@link #m_20240_}. */
    public void m_20258_(CompoundTag tag) {
        // Reads position and motion as stored; the game rejects non-finite values, zeroes any
        // motion part above 10 in size and reads at most 1024 tags, where this reads them all.
        m_6034_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        xo = f_19854_;
        yo = f_19855_;
        zo = f_19856_;
        m_146922_(tag.m_128457_("YRot"));
        m_146926_(tag.m_128457_("XRot"));
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        noGravity = tag.m_128471_("NoGravity");
        silent = tag.m_128471_("Silent");
        glowing = tag.m_128471_("Glowing");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) {
            airSupply = tag.m_128451_("Air");
        }
        if (tag.m_128441_("CustomName")) {
            customName = Component.m_237113_(tag.m_128461_("CustomName"));
        }
        customNameVisible = tag.m_128471_("CustomNameVisible");
        tags.clear();
        if (tag.m_128441_("Tags")) {
            net.minecraft.nbt.ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) {
                tags.add(list.m_128778_(i));
            }
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData");
        }
        m_7378_(tag);
    }

    public void load(CompoundTag tag) {
        m_20258_(tag);
    }

    // ---- messages ----

    /** Shows a system message to this entity; only players print it. */
    public void m_213846_(Component message) {
    }

    public void sendSystemMessage(Component message) {
        m_213846_(message);
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public net.minecraft.commands.CommandSourceStack m_20203_() {
        return new net.minecraft.commands.CommandSourceStack(this);
    }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return m_20203_();
    }

    /**
     * Moves the entity to another level of the server, keeping its position (Forge's travel event
     * first; cancelling it stops the move). Returns the entity, or null when it did not move.
     */
    public Entity m_5489_(net.minecraft.server.level.ServerLevel destination) {
        return changeDimension(destination, new net.minecraftforge.common.util.ITeleporter() {
        });
    }

    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination) {
        return m_5489_(destination);
    }

    /** Forge's variant: the teleporter says where the entity arrives. */
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination,
                                  net.minecraftforge.common.util.ITeleporter teleporter) {
        // The game moves a non-player entity by making a copy of it in the destination and
        // removing this one; here the same object is moved and returned.
        if (destination == null || destination == f_19853_) return this;
        net.minecraft.server.level.ServerLevel from =
                f_19853_ instanceof net.minecraft.server.level.ServerLevel s ? s : null;
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, destination,
                level -> new net.minecraft.world.level.portal.PortalInfo(m_20182_(), m_20184_(), m_146908_(), m_146909_()));
        if (info == null) return null;
        boolean moved = destination.m_7654_() != null
                ? destination.m_7654_().moveBetweenLevels(this, from, destination)
                : destination.m_7967_(this);
        if (!moved) return null;
        m_7678_(info.pos.f_82479_, info.pos.f_82480_, info.pos.f_82481_, info.yRot, info.xRot);
        m_20256_(info.speed);
        return this;
    }

    /**
     * Plays nothing here; the game plays the sound at the entity unless it is silent.
     */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        m_5496_(sound, volume, pitch);
    }

    public void m_216990_(net.minecraft.sounds.SoundEvent sound) {
        m_5496_(sound, 1.0f, 1.0f);
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound) {
        m_216990_(sound);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity e && e.id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y
                + ", z=" + z + "]";
    }
}
