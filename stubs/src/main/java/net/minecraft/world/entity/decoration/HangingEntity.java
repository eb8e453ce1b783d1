// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.decoration.HangingEntity (Minecraft can't be had here).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Something hanging on a block (painting, item frame, leash knot). */
public abstract class HangingEntity extends Entity {
    protected BlockPos f_31698_ = BlockPos.f_121853_;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) {
        super(type, level);
    }

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) {
        this(type, level);
        this.f_31698_ = pos;
        // Centres the entity on the block with no facing; the game places hanging entities against
        // the block by their direction.
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
    }

    public BlockPos m_31748_() {
        return f_31698_;
    }

    public BlockPos getPos() {
        return m_31748_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TileX", f_31698_.m_123341_());
        tag.m_128405_("TileY", f_31698_.m_123342_());
        tag.m_128405_("TileZ", f_31698_.m_123343_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        f_31698_ = new BlockPos(tag.m_128451_("TileX"), tag.m_128451_("TileY"), tag.m_128451_("TileZ"));
    }
}
