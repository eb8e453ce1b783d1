// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (Minecraft can't be had here).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A player's game mode on the server (the mode is kept with the player) and the server's part of
 * his right-clicks and block breaking, as the game's packets hand them over.
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return player.gameMode();
    }

    /** Right-click with the stack in the air: Forge's RightClickItem event, then the item's use. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (m_9290_() == GameType.SPECTATOR || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        var used = stack.m_41720_().m_7203_(level, player, hand);
        ItemStack kept = used.m_19095_();
        if (kept != stack) player.m_21008_(hand, kept);
        if (kept.m_41619_()) player.m_21008_(hand, ItemStack.f_41583_);
        return used.getResult();
    }

    /**
     * Right-click on a block: Forge's RightClickBlock event, then the block's use, and, when the
     * block takes no click and the hand holds something, the item's use on the block.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.m_8055_(hit.m_82425_());
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.m_82425_(), hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        if (m_9290_() == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean sneakPastBlock = player.m_6144_() && !(player.m_21205_().m_41619_() && player.m_21206_().m_41619_());
        if (!sneakPastBlock) {
            InteractionResult result = state.m_60664_(level, player, hand, hit);
            if (result.m_19077_()) return result;
        }
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        return stack.m_41720_().m_6225_(new UseOnContext(player, hand, hit));
    }

    /**
     * Breaks the block: Forge's BreakEvent (cancelling it keeps the block and answers false), then
     * the block goes as a player breaks it (the block has its say first).
     */
    public boolean m_9280_(BlockPos pos) {
        ServerLevel level = player.m_284548_();
        BlockState state = level.m_8055_(pos);
        if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
        state.m_60734_().onDestroyedByPlayer(state, level, pos, player, m_9290_() != GameType.CREATIVE, level.m_6425_(pos));
        return true;
    }

    public boolean destroyBlock(BlockPos pos) {
        return m_9280_(pos);
    }
}
