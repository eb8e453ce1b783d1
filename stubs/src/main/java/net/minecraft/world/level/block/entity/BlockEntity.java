// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (Minecraft can't be had here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Data kept at one block position (with the block state it belongs to). */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    private BlockState blockState;
    protected Level f_58857_;
    protected boolean remove;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockEntityType<?> getType() { return m_58903_(); }

    public BlockPos m_58899_() { return f_58858_; }
    public BlockPos getBlockPos() { return m_58899_(); }

    public BlockState m_58900_() { return blockState; }
    public BlockState getBlockState() { return m_58900_(); }

    public void m_155250_(BlockState state) { this.blockState = state; }
    public void setBlockState(BlockState state) { m_155250_(state); }

    public Level m_58904_() { return f_58857_; }
    public Level getLevel() { return m_58904_(); }

    public void m_142339_(Level level) { this.f_58857_ = level; }
    public void setLevel(Level level) { m_142339_(level); }

    public boolean m_58898_() { return f_58857_ != null; }
    public boolean hasLevel() { return m_58898_(); }

    /** Reads the saved fields. */
    public void m_142466_(CompoundTag tag) {
    }
    public void load(CompoundTag tag) { m_142466_(tag); }

    /** Writes the saved fields. */
    protected void m_183515_(CompoundTag tag) {
    }

    public CompoundTag saveWithoutMetadata() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
    public CompoundTag m_187482_() { return saveWithoutMetadata(); }

    public CompoundTag saveWithFullMetadata() {
        CompoundTag tag = saveWithoutMetadata();
        // Minecraft also writes the type's id here, while this stub adds only x, y and z.
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** Marks the data as changed (to be saved). */
    public void m_6596_() { this.changed = true; }
    public void setChanged() { m_6596_(); }

    /**
     * Only in this stub: Minecraft keeps no flag, and its setChanged tells the level, which marks
     * the chunk for saving and updates comparators.
     */
    public boolean isChanged() { return changed; }

    public boolean m_58901_() { return remove; }
    public boolean isRemoved() { return m_58901_(); }

    public void m_7651_() { this.remove = true; }
    public void setRemoved() { m_7651_(); }

    public void m_6339_() { this.remove = false; }
    public void clearRemoved() { m_6339_(); }

    /**
     * Minecraft's default update tag is empty; this stub sends all saved fields.
     */
    public CompoundTag m_5995_() { return saveWithoutMetadata(); }
    public CompoundTag getUpdateTag() { return m_5995_(); }

    /** The packet that sends this block entity to clients (none by default). */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        return null;
    }
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return m_58483_();
    }

    // ---- Forge additions ----

    /** Forge: a capability of this block entity on a side (none here unless a subclass offers one). */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap,
                                                                           net.minecraft.core.Direction side) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) {
        return getCapability(cap, null);
    }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }

    /**
     * Empty here, while Forge's default loads the packet's tag when it has one.
     */
    public void onDataPacket(net.minecraft.network.Connection connection,
                             net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) {
    }

    /** The box the renderer culls by: the block itself. */
    public AABB getRenderBoundingBox() { return new AABB(f_58858_); }
}
