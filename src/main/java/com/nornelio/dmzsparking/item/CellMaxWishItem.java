/*
 * Single-use item that, when used on the server, asks CellMax.grant to apply the form to the
 * player's stats and reports the outcome in chat. The stats record is looked up from the player's
 * capability and passed on even when absent, so grant decides how a missing record is reported.
 * Only a GRANTED outcome shrinks the stack by one. Every other outcome leaves the stack as it is,
 * sends an optional red reason and a gray kept notice, and returns the stack.
 */
package com.nornelio.dmzsparking.item;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.form.CellMax;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class CellMaxWishItem extends Item {

    public CellMaxWishItem() {
        // Limits the stack to a single item, so each token is held and used up on its own.
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                      InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls and non-server players return at once with the stack untouched, so the
        // grant, the shrink and the chat messages run only once, on the server.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Granted on the server; the token is only used up on success.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, serverPlayer)
                .orElse(null);
        CellMax.Outcome outcome = CellMax.grant(serverPlayer, stats);
        if (outcome == CellMax.Outcome.GRANTED) {
            stack.m_41774_(1);
            serverPlayer.m_213846_(Component.m_237115_("message.dmzsparking.cellmax.granted")
                    .m_130940_(ChatFormatting.GOLD));
            return InteractionResultHolder.m_19096_(stack);
        }

        // Maps the known failure outcomes to message keys. Any outcome not listed here yields
        // null, so the player then sees only the gray kept notice.
        String reason = switch (outcome) {
            case ALREADY -> "message.dmzsparking.cellmax.already";
            case NOT_BIOANDROID -> "message.dmzsparking.cellmax.not_bioandroid";
            case NO_CHARACTER -> "message.dmzsparking.cellmax.no_character";
            default -> null;
        };
        if (reason != null) {
            serverPlayer.m_213846_(
                    Component.m_237115_(reason).m_130940_(ChatFormatting.RED));
        }
        serverPlayer.m_213846_(Component.m_237115_("message.dmzsparking.cellmax.kept")
                .m_130940_(ChatFormatting.GRAY));
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.dmzsparking.cell_max_wish.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
