// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BlockItem (Minecraft can't be had here).
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

/** The item of a block: used on a block, it places its block. */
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

    @Override
    public String m_5524_() {
        return block.m_7705_();
    }

    /** Right click on a block: places this item's block there (see {@link #m_40576_}). */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * Places the block where the context says (the clicked block when it may be replaced, else the
     * one beside the clicked face), as the block wants to stand, and tells Forge (its
     * EntityPlaceEvent, on the server, with the block it was placed against): cancelled, what stood there is put back. Else the block hears
     * who placed it and the stack gives one up (not to a player who builds freely).
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        BlockState replaced = level.m_8055_(pos);
        if (state == null || !level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        if (!level.m_5776_() && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(
                new BlockSnapshot(level.m_46472_(), level, pos, replaced, null, 11), level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_())), player))) {
            level.m_7731_(pos, replaced, 11);
            return InteractionResult.FAIL;
        }
        block.m_6402_(level, pos, state, player, context.m_43722_());
        if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
