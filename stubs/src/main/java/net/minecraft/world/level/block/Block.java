// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block (Minecraft can't be had here).
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of block: its settings, its states and its behaviour. */
public class Block extends BlockBehaviour implements ItemLike {
    protected final StateDefinition<Block, BlockState> stateDefinition;
    /** SRG name of {@link #stateDefinition} (the same object). */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;
    private String descriptionId;
    /** The registry id, when known ("namespace:path"). */
    private String id;
    private Item item;
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        this.m_7926_(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.f_49792_ = this.stateDefinition;
        this.registerDefaultState(this.stateDefinition.any());
    }

    // ---- states ----

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
    protected final void m_49959_(BlockState state) { registerDefaultState(state); }

    public StateDefinition<Block, BlockState> m_49965_() { return stateDefinition; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return m_49965_(); }

    public final BlockState m_49966_() { return defaultBlockState; }
    public final BlockState defaultBlockState() { return m_49966_(); }

    public BlockState m_5573_(BlockPlaceContext context) { return defaultBlockState(); }
    public BlockState getStateForPlacement(BlockPlaceContext context) { return m_5573_(context); }

    // ---- shapes and helpers ----

    /** A box given in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return box(x1, y1, z1, x2, y2, z2);
    }

    /** Whether the block at {@code pos} has a sturdy face (towards {@code side}) in its centre. */
    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction side) {
        // The game asks whether the block's support face is sturdy at the centre and refuses DOWN
        // for blocks tagged as unstable at the bottom centre; this stub reads the collision shape
        // instead, lets only LeavesBlock stand in for that tag, and needs one single box to cover
        // the central 2 by 2 sixteenths.
        BlockState s = level.getBlockState(pos);
        if (side == Direction.DOWN && s.getBlock() instanceof LeavesBlock) return false;
        VoxelShape shape = s.getCollisionShape(level, pos);
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            boolean covers = b.minX <= 7.0 / 16 && b.maxX >= 9.0 / 16 && b.minZ <= 7.0 / 16 && b.maxZ >= 9.0 / 16;
            if (!covers) continue;
            // Only UP and DOWN can give true in this stub, while the game also checks side faces.
            if (side == Direction.UP && b.maxY >= 1.0) return true;
            if (side == Direction.DOWN && b.minY <= 0.0) return true;
        }
        return false;
    }
    public static boolean m_49863_(LevelReader level, BlockPos pos, Direction side) { return canSupportCenter(level, pos, side); }

    /** The state after asking it to update against each of its six neighbours. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState s = state;
        // Direction.values() runs down, up, north, south, west, east, unlike the game's west,
        // east, north, south, down, up, so a state whose update depends on that order can end up
        // different.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            s = s.updateShape(d, level.getBlockState(n), level, pos, n);
        }
        return s;
    }
    public static BlockState m_49931_(BlockState state, LevelAccessor level, BlockPos pos) {
        return updateFromNeighbourShapes(state, level, pos);
    }

    // ---- naming and item ----

    /** Set by the registering code (vanilla blocks get it from {@link Blocks}). */
    public void setRegistryId(String id) { this.id = id; }

    public String registryId() { return id; }

    /** "block.<namespace>.<path>" from the registry id (as given, else as registered with Forge). */
    public String m_7705_() {
        if (descriptionId == null) {
            String rid = id;
            if (rid == null) {
                net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
                if (key == null) return "block.minecraft.unregistered";
                rid = key.toString();
            }
            descriptionId = "block." + rid.replace(':', '.');
        }
        return descriptionId;
    }
    public String getDescriptionId() { return m_7705_(); }

    public MutableComponent m_49954_() { return Component.m_237115_(getDescriptionId()); }
    public MutableComponent getName() { return m_49954_(); }

    /** Links the item that places this block (done by the block's item). */
    public void linkItem(Item item) { this.item = item; }

    @Override
    public Item m_5456_() {
        if (item == null) {
            for (Item i : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
                if (i instanceof net.minecraft.world.item.BlockItem bi && bi.m_40614_() == this) {
                    item = i;
                    break;
                }
            }
        }
        return item != null ? item : net.minecraft.world.item.Items.f_41852_;
    }

    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    // ---- tags (kept per block) ----

    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    /**
     * Tags here are only those put on this block by addTag, unlike the game, where block tags come
     * from tag data bound to the registry.
     */
    public void addTag(TagKey<Block> tag) { tags.add(tag); }

    public Set<TagKey<Block>> tags() { return Collections.unmodifiableSet(tags); }

    // ---- more behaviour ----

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public float m_7325_() { return explosionResistance; }
    public float getExplosionResistance() { return m_7325_(); }

    public float m_49958_() { return friction; }
    public float getFriction() { return m_49958_(); }

    public boolean m_49967_() { return dynamicShape; }
    public boolean hasDynamicShape() { return m_49967_(); }

    public SoundType m_49962_(BlockState state) { return soundType; }
    public SoundType getSoundType(BlockState state) { return m_49962_(state); }

    @Override
    public String toString() {
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
