// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockBehaviour (Minecraft can't be had here).
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The overridable behaviour of a block, taking the state it acts for. */
public abstract class BlockBehaviour {
    /** A test of a state at a position. */
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** A test of a state at a position for an entity type. */
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;
    protected final float friction;
    protected final float speedFactor;
    protected final float jumpFactor;
    protected final boolean dynamicShape;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.dynamicShape = properties.dynamicShape;
    }


    // ---- behaviour, overridden by blocks (SRG names) ----

    /** The outline shape: a whole block (air has none). */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    /** The collision shape: the outline shape when the block has collision, else nothing. */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    /** The shape whose faces hold what stands on them: the collision shape (leaves hold nothing). */
    public VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return m_5939_(state, level, pos, CollisionContext.empty());
    }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }

    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }

    /**
     * This stub tests canOcclude, whereas Minecraft tests whether the outline shape is a full
     * block. So a full-cube block built with noOcclusion lets skylight down here but not by
     * Minecraft's default.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.canOcclude() && state.getFluidState().isEmpty();
    }

    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return state.propagatesSkylightDown(level, pos) ? 0 : 1;
    }

    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }

    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                              BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    /** How much of the block one tick of mining takes away (0 when unbreakable). */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // This stub ignores the player and the tool, whereas Minecraft divides the player's dig
        // speed by hardness and then by 30 with the right tool or 100 without. Here hardness 1.5
        // gives 1 / 1.5 / 30 ≈ 0.022 per tick, about 45 ticks to break, and hardness 0 gives 1, an
        // instant break.
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        return 1.0F / hardness / 30.0F;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
    }

    /** When the block is replaced: a block entity of the old block goes away. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        m_213897_(state, level, pos, random);
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
    }

    public boolean m_5946_(BlockState state, Fluid fluid) {
        return state.canBeReplaced() || !state.isSolid();
    }

    public FluidState m_5888_(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    public boolean m_6864_(BlockState state, net.minecraft.world.item.context.BlockPlaceContext context) {
        // This stub ignores the placement context, whereas Minecraft also refuses when the item
        // being placed is this block's own item.
        return state.canBeReplaced();
    }

    public PushReaction m_5537_(BlockState state) { return properties.pushReaction; }

    /**
     * This stub applies the map colour function to a null state, whereas Minecraft passes the
     * block's default state, so a function that reads the state fails here.
     */
    public MapColor defaultMapColor() { return properties.mapColor.apply(null); }

    /** The loot table id: empty when the block drops nothing, else {@code <namespace>:blocks/<path>}. */
    public net.minecraft.resources.ResourceLocation getLootTable() {
        if (properties.noLootTable || !(this instanceof Block b)) return net.minecraft.world.level.storage.loot.BuiltInLootTables.EMPTY;
        String id = b.registryId();
        net.minecraft.resources.ResourceLocation rl = id != null ? net.minecraft.resources.ResourceLocation.m_135820_(id)
                : net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(b);
        return rl == null ? net.minecraft.world.level.storage.loot.BuiltInLootTables.EMPTY
                : new net.minecraft.resources.ResourceLocation(rl.m_135827_(), "blocks/" + rl.m_135815_());
    }
    public final net.minecraft.resources.ResourceLocation m_60589_() { return getLootTable(); }

    public float defaultDestroyTime() { return properties.destroyTime; }


    // ---- Forge additions ----

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos,
                                        net.minecraft.world.level.Explosion explosion) {
        return explosionResistance;
    }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.lightEmission.applyAsInt(state);
    }

    /** Forge: how slippery the block is for an entity. */
    public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return friction;
    }

    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, net.minecraft.world.entity.LivingEntity entity) {
        // Always false in this stub, whereas Forge's default treats blocks in the climbable tag as
        // ladders.
        return false;
    }

    /** Forge: the player broke the block; by default the block has its say, then it becomes the fluid it held (air when none). */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                       boolean willHarvest, FluidState fluid) {
        if (this instanceof net.minecraft.world.level.block.Block block) block.m_5707_(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide() ? 11 : 3);
    }

    // ---- the settings of a block ----

    /** The settings a block is made with. */
    public static class Properties {
        java.util.function.Function<BlockState, MapColor> mapColor = s -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean isRandomlyTicking;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        boolean canOcclude = true;
        boolean isAir;
        boolean ignitedByLava;
        boolean liquid;
        boolean forceSolidOff;
        boolean forceSolidOn;
        boolean replaceable;
        boolean noLootTable;
        boolean dynamicShape;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Always true in this stub, whereas Minecraft's default requires a sturdy top face and
         * light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, e) -> true;
        /**
         * These three default to true for every block in this stub. Minecraft bases them on
         * whether the collision shape is a full block, and suffocation and view blocking also
         * require that the block blocks motion.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> true;
        StatePredicate isSuffocating = (s, l, p) -> true;
        StatePredicate isViewBlocking = (s, l, p) -> true;
        StatePredicate hasPostProcess = (s, l, p) -> false;
        StatePredicate emissiveRendering = (s, l, p) -> false;

        protected Properties() {
        }

        public static Properties of() { return new Properties(); }
        public static Properties m_284310_() { return of(); }

        /** The settings of another block. */
        public static Properties copy(BlockBehaviour other) {
            Properties o = other.properties, p = new Properties();
            p.mapColor = o.mapColor;
            p.hasCollision = o.hasCollision;
            p.soundType = o.soundType;
            p.lightEmission = o.lightEmission;
            p.explosionResistance = o.explosionResistance;
            p.destroyTime = o.destroyTime;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.ignitedByLava = o.ignitedByLava;
            p.liquid = o.liquid;
            p.forceSolidOff = o.forceSolidOff;
            p.forceSolidOn = o.forceSolidOn;
            p.replaceable = o.replaceable;
            p.noLootTable = o.noLootTable;
            p.dynamicShape = o.dynamicShape;
            p.pushReaction = o.pushReaction;
            p.isValidSpawn = o.isValidSpawn;
            p.isRedstoneConductor = o.isRedstoneConductor;
            p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking;
            p.hasPostProcess = o.hasPostProcess;
            p.emissiveRendering = o.emissiveRendering;
            return p;
        }
        public static Properties m_60926_(BlockBehaviour other) { return copy(other); }

        public Properties mapColor(MapColor c) { this.mapColor = s -> c; return this; }
        public Properties m_284180_(MapColor c) { return mapColor(c); }

        /**
         * This stub ignores the dye and sets MapColor.NONE, whereas Minecraft uses the dye's own
         * map colour.
         */
        public Properties mapColor(net.minecraft.world.item.DyeColor c) { return mapColor(MapColor.NONE); }

        public Properties mapColor(java.util.function.Function<BlockState, MapColor> f) { this.mapColor = f; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_60910_() { return noCollission(); }

        public Properties noOcclusion() { this.canOcclude = false; return this; }
        public Properties m_60955_() { return noOcclusion(); }

        public Properties friction(float f) { this.friction = f; return this; }

        public Properties speedFactor(float f) { this.speedFactor = f; return this; }

        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }

        public Properties sound(SoundType s) { this.soundType = s; return this; }
        public Properties m_60918_(SoundType s) { return sound(s); }

        public Properties lightLevel(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { return lightLevel(f); }

        public Properties strength(float destroy, float resist) {
            this.destroyTime = destroy;
            this.explosionResistance = Math.max(0.0F, resist);
            return this;
        }
        public Properties m_60913_(float destroy, float resist) { return strength(destroy, resist); }

        public Properties strength(float both) { return strength(both, both); }
        public Properties m_60978_(float both) { return strength(both); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties destroyTime(float t) { this.destroyTime = t; return this; }

        public Properties explosionResistance(float r) { this.explosionResistance = Math.max(0.0F, r); return this; }

        public Properties randomTicks() { this.isRandomlyTicking = true; return this; }

        public Properties dynamicShape() { this.dynamicShape = true; return this; }
        public Properties m_60988_() { return dynamicShape(); }

        public Properties noLootTable() { this.noLootTable = true; return this; }
        public Properties m_222994_() { return noLootTable(); }

        public Properties air() { this.isAir = true; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties m_60999_() { return requiresCorrectToolForDrops(); }

        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }

        public Properties liquid() { this.liquid = true; return this; }

        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }

        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties pushReaction(PushReaction r) { this.pushReaction = r; return this; }
        public Properties m_278166_(PushReaction r) { return pushReaction(r); }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { return isValidSpawn(p); }

        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties m_60924_(StatePredicate p) { return isRedstoneConductor(p); }

        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties m_60960_(StatePredicate p) { return isSuffocating(p); }

        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }
        public Properties m_60971_(StatePredicate p) { return isViewBlocking(p); }

        public Properties hasPostProcess(StatePredicate p) { this.hasPostProcess = p; return this; }

        public Properties emissiveRendering(StatePredicate p) { this.emissiveRendering = p; return this; }
    }

    // ---- the per-state view ----

    /** A block state: the block plus property values; questions go to the block's behaviour. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public Block m_60734_() { return getBlock(); }

        public boolean is(Block block) { return owner == block; }
        public boolean m_60713_(Block block) { return is(block); }

        public boolean is(net.minecraft.tags.TagKey<Block> tag) { return owner.isIn(tag); }
        public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) { return is(tag); }

        public boolean isAir() { return owner.properties.isAir; }
        public boolean m_60795_() { return isAir(); }

        public FluidState getFluidState() { return owner.m_5888_(asState()); }
        public FluidState m_60819_() { return getFluidState(); }

        public boolean liquid() { return owner.properties.liquid; }
        public boolean m_278721_() { return liquid(); }

        public boolean canBeReplaced() { return owner.properties.replaceable; }
        public boolean m_247087_() { return canBeReplaced(); }

        public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext ctx) { return owner.m_6864_(asState(), ctx); }

        public boolean canBeReplaced(Fluid fluid) { return owner.m_5946_(asState(), fluid); }

        /** Solid: not forced off, and either forced on or its collision fills a good part of the block. */
        public boolean isSolid() {
            if (owner.properties.forceSolidOff) return false;
            if (owner.properties.forceSolidOn) return true;
            if (!owner.hasCollision) return false;
            VoxelShape s = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            if (s.isEmpty()) return false;
            net.minecraft.world.phys.AABB b = s.bounds();
            // This stub multiplies the box's three sizes, whereas Minecraft compares their average
            // with the threshold. A bottom slab (1 × 0.5 × 1) gives 0.5 here and is not solid, but
            // it averages about 0.83 and is solid in Minecraft.
            return b.getXsize() * b.getYsize() * b.getZsize() >= 0.7291666666666666 || b.getYsize() >= 1.0;
        }
        public boolean m_280555_() { return isSolid(); }

        public boolean canOcclude() { return owner.properties.canOcclude; }

        public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
        public boolean m_155947_() { return hasBlockEntity(); }

        public RenderShape getRenderShape() { return owner.m_7514_(asState()); }
        public RenderShape m_60799_() { return getRenderShape(); }

        public SoundType getSoundType() { return owner.soundType; }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }

        public PushReaction getPistonPushReaction() { return owner.m_5537_(asState()); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties.mapColor.apply(asState()); }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.m_5880_(asState(), player, level, pos);
        }

        public boolean requiresCorrectToolForDrops() { return owner.properties.requiresCorrectToolForDrops; }

        public boolean isRandomlyTicking() { return owner.properties.isRandomlyTicking; }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5940_(asState(), level, pos, ctx); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(asState(), level, pos, ctx); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape s = getCollisionShape(level, pos);
            if (s.isEmpty()) return false;
            net.minecraft.world.phys.AABB b = s.bounds();
            // This stub checks only the bounding box, so a shape with gaps that still spans the
            // whole cube counts as full. Minecraft compares the shape itself with a full block.
            return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && isCollisionShapeFullBlock(level, pos);
        }
        public boolean m_60804_(BlockGetter level, BlockPos pos) { return isSolidRender(level, pos); }

        /** Whether the face on {@code side} is covered by the support shape. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
            // This stub judges each face only by the bounds of the support shape, whereas
            // Minecraft compares the face of the shape with a full face, so an open or hollow
            // shape can count as sturdy here.
            VoxelShape s = owner.getBlockSupportShape(asState(), level, pos);
            if (s.isEmpty()) return false;
            net.minecraft.world.phys.AABB b = s.bounds();
            switch (side) {
                case UP: return b.maxY >= 1 && b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case DOWN: return b.minY <= 0 && b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case NORTH: return b.minZ <= 0 && b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
                case SOUTH: return b.maxZ >= 1 && b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
                case WEST: return b.minX <= 0 && b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
                default: return b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1 && b.minY <= 0 && b.maxY >= 1;
            }
        }
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) { return isFaceSturdy(level, pos, side); }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties.isRedstoneConductor.test(asState(), level, pos); }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties.isSuffocating.test(asState(), level, pos); }
        public boolean m_60828_(BlockGetter level, BlockPos pos) { return isSuffocating(level, pos); }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties.isViewBlocking.test(asState(), level, pos); }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
            return owner.properties.isValidSpawn.test(asState(), level, pos, type);
        }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.m_7420_(asState(), level, pos); }

        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.m_7753_(asState(), level, pos); }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.m_7898_(asState(), level, pos); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return canSurvive(level, pos); }

        public BlockState updateShape(Direction d, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos from) {
            return owner.m_7417_(asState(), d, neighbour, level, pos, from);
        }
        public BlockState m_60728_(Direction d, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos from) {
            return updateShape(d, neighbour, level, pos, from);
        }

        public BlockState rotate(Rotation r) { return owner.m_6843_(asState(), r); }
        public BlockState m_60717_(Rotation r) { return rotate(r); }

        public BlockState mirror(Mirror m) { return owner.m_6943_(asState(), m); }
        public BlockState m_60715_(Mirror m) { return mirror(m); }

        public InteractionResult use(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.m_6227_(asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return use(level, player, hand, hit);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moving) { owner.m_6807_(asState(), level, pos, old, moving); }

        public void onRemove(Level level, BlockPos pos, BlockState now, boolean moving) { owner.m_6810_(asState(), level, pos, now, moving); }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213897_(asState(), level, pos, random); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213898_(asState(), level, pos, random); }

        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.m_7892_(asState(), level, pos, entity); }

        public boolean isPathfindable(BlockGetter level, BlockPos pos, net.minecraft.world.level.pathfinder.PathComputationType type) {
            // This stub ignores the computation type. Minecraft's default answers water paths by
            // whether the fluid here is water, and land and air paths by this same full-block
            // test.
            return !isCollisionShapeFullBlock(level, pos);
        }
        public boolean m_60647_(BlockGetter level, BlockPos pos, net.minecraft.world.level.pathfinder.PathComputationType type) {
            return isPathfindable(level, pos, type);
        }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
            return owner.getExplosionResistance(asState(), level, pos, explosion);
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) { return owner.getLightEmission(asState(), level, pos); }

        public float getFriction(LevelReader level, BlockPos pos, Entity entity) { return owner.getFriction(asState(), level, pos, entity); }

        public boolean isLadder(LevelReader level, BlockPos pos, net.minecraft.world.entity.LivingEntity entity) {
            return owner.isLadder(asState(), level, pos, entity);
        }
    }
}
