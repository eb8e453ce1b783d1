/*
 * Defines an item whose use on the server asks MasterTrials.orange for a verdict on the using
 * player. A GRANTED result takes one item from the held stack and sends a gold message. Any other
 * result sends a red message keyed by the result's name, then a gray message, and leaves the stack
 * as it was.
 */
package com.nornelio.dmzsparking.item;

import com.nornelio.dmzsparking.form.FormPathRules;
import com.nornelio.dmzsparking.form.MasterTrials;

import java.util.List;
import java.util.Locale;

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

/**
 * Right-click to attempt the Orange grant through {@link MasterTrials#orange}. One item is
 * consumed on success; a refusal names the reason and keeps the item.
 */
public final class PotentialWishItem extends Item {

    public PotentialWishItem() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side calls and players that are not ServerPlayer return early with the stack
        // untouched, so the trial runs only on the server.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        FormPathRules.Orange result = MasterTrials.orange(sp);
        if (result == FormPathRules.Orange.GRANTED) {
            stack.m_41774_(1);
            sp.m_213846_(Component.m_237115_("message.dmzsparking.orange.granted").m_130940_(ChatFormatting.GOLD));
            return InteractionResultHolder.m_19096_(stack);
        }
        // The key uses the constant's name lowercased with Locale.ROOT, so a constant named
        // NOT_READY maps to message.dmzsparking.orange.not_ready on any server locale.
        sp.m_213846_(Component.m_237115_("message.dmzsparking.orange." + result.name().toLowerCase(Locale.ROOT))
                .m_130940_(ChatFormatting.RED));
        sp.m_213846_(Component.m_237115_("message.dmzsparking.cellmax.kept").m_130940_(ChatFormatting.GRAY));
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tip, TooltipFlag flag) {
        // The same tooltip line is added for every stack; the stack and flag are not read.
        tip.add(Component.m_237115_("item.dmzsparking.potential_wish.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
