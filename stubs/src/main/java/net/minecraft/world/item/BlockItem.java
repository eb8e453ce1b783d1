// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item of a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block m_40614_() {
        return getBlock();
    }

    public Block getBlock() {
        return block;
    }

    /** Places the block against the clicked face, where that spot is air; a player not in creative gives one up. */
    @Override
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        net.minecraft.world.level.Level level = context.m_43725_();
        net.minecraft.core.BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        if (!level.m_8055_(at).m_60795_()) return net.minecraft.world.InteractionResult.FAIL;
        if (level.f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        level.m_7731_(at, getBlock().m_49966_(), 3);
        net.minecraft.world.entity.player.Player player = context.m_43723_();
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }
}
