/*
 * Previews and carries out engine tier upgrades for the ship returned by
 * VehicleCommands.nearestOwn, charging the item named in OwnShipConfig. upgrade runs in two modes:
 * with a negative from it builds a preview through ShipNet.preview, whose confirm command carries
 * the current tier. A call with that tier as from rechecks every condition before paying and
 * raising the tier. refusal holds the checks shared by both modes, and take removes the cost from
 * the inventory.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vehicle.own.OwnShipConfig;
import com.nornelio.dmzsparking.vehicle.own.OwnShipRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Engine upgrades of the player's nearest own ship, paid with the configured item. */
public final class VehicleEngine {

    /**
     * The preview appends " confirm " and the tier, e.g. "dmzsparking vehicle upgrade confirm 2".
     */
    static final String COMMAND = "dmzsparking vehicle upgrade";

    private VehicleEngine() { }

    private static Component pace(VehicleKind kind, int tier) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale;
        // ShipFlight.pace is shown with two decimals.
        return Component.m_237113_(String.format(Locale.ROOT, "%.2f", ShipFlight.pace(kind, tier)));
    }

    private static Component name(VehicleBook.Entry entry) {
        return Component.m_237115_("ship.dmzsparking." + entry.kind().id());
    }

    /** The answer to show, null when the engine may be upgraded. */
    static String refusal(ServerPlayer player, VehicleBook.Entry entry) {
        // Checks run in order and the first match wins, so a missing ship is reported before its
        // kind, state or tier.
        if (entry == null) return "message.dmzsparking.vehicle.no_own_near";
        if (entry.kind() == VehicleKind.CUBE) return "message.dmzsparking.vehicle.engine_none";
        // A ship that is not parked, is underway or is being built counts as busy.
        if (entry.where() != VehicleBook.Where.PARKED
                || VehicleVoyage.underway(player.m_20194_(), entry.id())
                || VehicleBuild.running(player.m_20194_(), entry.id())) {
            return "message.dmzsparking.vehicle.engine_busy";
        }
        // Tiers at or above OwnShipConfig.maxTier are refused, so this path never raises a tier
        // past the maximum.
        if (entry.tier >= OwnShipConfig.maxTier()) return "message.dmzsparking.vehicle.engine_top";
        return null;
    }

    static int upgrade(ServerPlayer player, int from) {
        // A negative from means preview; zero or more is a confirmation carrying the tier the
        // preview showed.
        boolean confirm = from >= 0;
        VehicleBook.Entry e = VehicleCommands.nearestOwn(player);
        String why = refusal(player, e);
        // why being null here implies e is not null, since refusal answers for a null entry.
        if (why == null && confirm && e.tier != from) {
            // The tier changed since the preview was shown.
            why = "message.dmzsparking.vehicle.engine_changed";
        }

        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(OwnShipConfig.upgradeItem()));
        // The price is for the next tier: a ship at tier 2 is priced with upgradeCost(3,
        // upgradeCount()). Without a ship it stays 0.
        int cost = e == null ? 0 : OwnShipRules.upgradeCost(e.tier + 1, OwnShipConfig.upgradeCount());
        // When the configured name resolves to Items.f_41852_, the upgrade costs nothing.
        if (item == Items.f_41852_) cost = 0;
        // A player for whom m_7500_ is true also pays nothing.
        boolean free = cost == 0 || player.m_7500_();
        int have = player.m_150109_().m_18947_(item);
        // The payment check only sets a reason when no earlier one was found.
        if (why == null && !free && have < cost) why = "message.dmzsparking.vehicle.engine_cannot_pay";

        if (!confirm) {
            List<Component> lines = new ArrayList<>();
            if (e != null) {
                // Math.min caps the shown target tier, e.g. with max 5 a tier 5 ship shows 5 to 5;
                // refusal already rejects such a ship.
                lines.add(Component.m_237110_("gui.dmzsparking.vehicle.engine_line",
                        e.tier, Math.min(e.tier + 1, OwnShipConfig.maxTier()), OwnShipConfig.maxTier(),
                        pace(e.kind(), e.tier), pace(e.kind(), Math.min(e.tier + 1, OwnShipConfig.maxTier()))));
                lines.add(free
                        ? Component.m_237115_("gui.dmzsparking.vehicle.engine_free")
                        : Component.m_237110_("gui.dmzsparking.vehicle.engine_price", cost, item.m_41466_(), have));
                lines.add(Component.m_237115_("gui.dmzsparking.vehicle.engine_paint"));
            }
            if (why != null) lines.add(Component.m_237115_(why).m_130940_(ChatFormatting.RED));
            // Without a reason the preview offers a confirm label and command; with one, both are
            // empty. e.tier is read only when why is null, so e is present.
            ShipNet.preview(player,
                    e == null ? Component.m_237115_("gui.dmzsparking.vehicle.engine_title_none")
                              : Component.m_237110_("gui.dmzsparking.vehicle.engine_title", name(e)),
                    lines, why == null ? Component.m_237115_("gui.dmzsparking.vehicle.engine_confirm")
                            : Component.m_237119_(),
                    why == null ? COMMAND + " confirm " + e.tier : "");
            return why == null ? 1 : 0;
        }

        if (why != null) {
            player.m_5661_(Component.m_237115_(why), true);
            return 0;
        }
        // Payment comes before the tier change, and have >= cost was checked above, so take finds
        // enough items.
        if (!free) take(player, item, cost);
        e.tier++;
        VehicleBook.of(player.m_20194_()).m_77762_();
        player.m_213846_(Component.m_237110_("message.dmzsparking.vehicle.engine_done",
                name(e), e.tier, pace(e.kind(), e.tier)).m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[Vehicle] {} upgrades the engine of {} {} to tier {} ({} x {}).",
                player.m_36316_().getName(), e.kind().id(), e.id(), e.tier,
                free ? 0 : cost, BuiltInRegistries.f_257033_.m_7981_(item));
        return 1;
    }

    private static void take(ServerPlayer player, Item item, int count) {
        // Slots are walked in index order and the loop stops once count reaches 0; each stack
        // gives at most what is still owed, e.g. a cost of 10 over stacks of 4 and 64 takes 4,
        // then 6.
        for (int i = 0; i < player.m_150109_().m_6643_() && count > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_150930_(item)) continue;
            int taken = Math.min(count, stack.m_41613_());
            stack.m_41774_(taken);
            count -= taken;
        }
        player.m_150109_().m_6596_();
    }
}
