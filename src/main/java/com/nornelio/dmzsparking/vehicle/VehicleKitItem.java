/*
 * Turns a kit item into a ship grant. On the server a right-click first enforces the TEST rule,
 * then calls VehicleAcquisition.grant and, on success, shrinks the stack and confirms by message.
 * The tooltip adds a notice for kits whose kind is not on sale, a hint line and the yard's part
 * list.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ship kit: a right-click grants a ship of its kind through
 * {@link VehicleAcquisition}. The TEST kit works in creative only.
 */
public class VehicleKitItem extends Item {

    /**
     * Both are fixed per registered kit: kind picks the ship, and source is forwarded to grant
     * unless the player is in creative.
     */
    final VehicleKind kind;
    final VehicleAcquisition.Source source;

    public VehicleKitItem(Properties properties, VehicleKind kind, VehicleAcquisition.Source source) {
        super(properties);
        this.kind = kind;
        this.source = source;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client calls and non-server players return at once, so only the server grants ships.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        boolean creative = sp.m_7500_();
        // A TEST kit used outside creative only shows a message and is not consumed.
        if (source == VehicleAcquisition.Source.TEST && !creative) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "message.dmzsparking.vehicle.kit_creative_only"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // In creative every kit counts as a TEST kit.
        String error = VehicleAcquisition.grant(sp.m_20194_(), sp, kind,
                creative ? VehicleAcquisition.Source.TEST : source);
        // A non-null result is a translation key; the kit stays in the hand.
        if (error != null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_(error), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // One kit is taken off the stack only while the player's f_35937_ ability flag is false;
        // with it set, the same kit can be used again.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "message.dmzsparking.vehicle.kit_done",
                net.minecraft.network.chat.Component.m_237115_("ship.dmzsparking." + kind.id())), false);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // The notice appears only for non-TEST kits whose kind onSale reports as false.
        if (source != VehicleAcquisition.Source.TEST && !VehicleAcquisition.onSale(kind)) {
            lines.add(Component.m_237115_("item.dmzsparking.ship_kit.large_parked")
                    .m_130940_(ChatFormatting.GOLD));
        }
        // The hint key is the item's description id with ".hint" appended.
        lines.add(Component.m_237115_(m_5524_() + ".hint").m_130940_(ChatFormatting.GRAY));
        VehicleAcquisition.Yard yard = VehicleAcquisition.yard().get(kind);
        // TEST kits list no parts.
        if (yard == null || source == VehicleAcquisition.Source.TEST) return;
        for (VehicleAcquisition.Part part : yard.parts()) {
            ResourceLocation id = ResourceLocation.m_135820_(part.item());
            // A part id that fails to parse or is not registered falls back to the raw item string
            // as literal text, so the line still shows.
            Item item = id != null && ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
            lines.add(Component.m_237110_("item.dmzsparking.ship_kit.part", part.count(),
                    item == null ? Component.m_237113_(part.item()) : item.m_41466_())
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
    }
}
