package com.nornelio.dmzsparking.comfort;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ki ward: while it stands, ki blasts harm no block in the cube around it.
 *
 * <p>The rule itself lives in {@link KiWards}; placing and removing the block
 * keep that record of the wards standing in the level up to date.
 */
public final class KiWardBlock extends Block {

    public KiWardBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Only the server keeps the ward record. A state change on a standing ward arrives with
        // the old state already this block and is skipped; KiWards.add also ignores a repeat.
        if (level instanceof ServerLevel server && !oldState.m_60713_(this)) {
            KiWards.add(server, pos);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A new state of this same block keeps the ward listed; any other new state drops it.
        if (level instanceof ServerLevel server && !newState.m_60713_(this)) {
            KiWards.remove(server, pos);
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    /** Explains the rule and its radius under the item's name. */
    public static final class Item extends BlockItem {
        public Item(Block block, net.minecraft.world.item.Item.Properties props) {
            super(block, props);
        }

        @Override
        public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
            // The off text shows in both cases where covers() answers false for every block: wards
            // disabled or radius 0.
            tooltip.add(ComfortConfig.wardOn() && ComfortConfig.wardRadius() > 0
                    ? Component.m_237110_("tooltip.dmzsparking.ki_ward",
                            ComfortConfig.wardRadius()).m_130940_(ChatFormatting.GRAY)
                    : Component.m_237115_("tooltip.dmzsparking.ki_ward.off").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
