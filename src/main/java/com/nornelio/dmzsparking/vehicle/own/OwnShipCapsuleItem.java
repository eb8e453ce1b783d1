/*
 * Links an item stack to a packed ship by writing the ship's id and name into the stack's tag, and
 * reads the id back when the capsule is used on a block. On the server, that use hands the player,
 * level, clicked position, face and id to OwnShipMenu.offerDeploy, or tells the player in red that
 * the capsule holds no ship. The tooltip shows the stored name in gold, then a fixed grey hint.
 */
package com.nornelio.dmzsparking.vehicle.own;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A capsule holding a packed ship, tagged with the ship's id and name.
 */
public class OwnShipCapsuleItem extends Item {
    static final String SHIP = "schiff";
    static final String NAME = "name";

    public OwnShipCapsuleItem(Properties properties) {
        super(properties);
    }

    static ItemStack of(OwnShipBook.Entry ship) {
        ItemStack stack = new ItemStack(OwnShipRegistration.CAPSULE.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(SHIP, ship.id());
        tag.m_128359_(NAME, ship.name);
        return stack;
    }

    static UUID ship(ItemStack stack) {
        // Returns null for stacks of other items, for stacks without a tag and for tags without
        // the ship key, so callers need only one null check.
        CompoundTag tag = stack.m_41720_() instanceof OwnShipCapsuleItem ? stack.m_41783_() : null;
        return tag != null && tag.m_128403_(SHIP) ? tag.m_128342_(SHIP) : null;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The client only reports success here, and the deploy offer is made on the server alone.
        if (context.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (context.m_43723_() instanceof ServerPlayer player) {
            UUID id = ship(context.m_43722_());
            if (id == null) {
                player.m_213846_(Component.m_237115_("message.dmzsparking.ownship.capsule_empty")
                        .m_130940_(ChatFormatting.RED));
            } else {
                OwnShipMenu.offerDeploy(player, (ServerLevel) context.m_43725_(), context.m_8083_(),
                        context.m_43719_(), id);
            }
        }
        // CONSUME is returned on the server whether or not the capsule held a ship.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(NAME)) {
            lines.add(Component.m_237113_(tag.m_128461_(NAME)).m_130940_(ChatFormatting.GOLD));
        }
        lines.add(Component.m_237115_("item.dmzsparking.own_ship_capsule.hint").m_130940_(ChatFormatting.GRAY));
    }
}
