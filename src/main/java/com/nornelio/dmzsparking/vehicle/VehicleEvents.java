/*
 * Handles dismount attempts from ship seats, round ship entities and ship hulls, plus a periodic
 * recipe check and cleanup at logout. onMount runs at low priority and skips events that are
 * already cancelled. For a seat or round ship it asks ExitRule.find for an exit spot and, on
 * success, stores it as the pending exit and lets the dismount proceed. Otherwise the dismount is
 * cancelled, the player is told why, and ClientboundSetPassengersPacket is resent to match the
 * client. onPlayerTick calls VehicleAcquisition.awardRecipes once every RECIPES_EVERY ticks per
 * player.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sneak-dismounts from ship seats go through {@link ExitRule}: the player leaves at a found spot,
 *  or stays seated and is told why. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleEvents {

    private VehicleEvents() { }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onMount(EntityMountEvent event) {
        if (!event.isDismounting() || event.isCanceled()) return;
        if (!(event.getEntityMounting() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;

        Entity vehicle = event.getEntityBeingMounted();
        // Unless these three checks on the player and vehicle all pass, the dismount is left
        // untouched.
        if (!player.m_6084_() || !vehicle.m_6084_() || !player.m_6144_()) return;

        ExitRule.Result result;
        if (vehicle instanceof VehicleSeat seat) {
            result = ExitRule.find(level, player, seat.exits(), seat.exitNames());
            if (result.spot() != null) {
                // Leaving the event uncancelled lets the dismount go ahead; the seat keeps the
                // found spot in pendingExit.
                seat.pendingExit = result.spot();
                return;
            }
        } else if (vehicle instanceof RoundShipEntity ship) {
            // While VehicleVoyage.seatedInFlight holds, no exit is searched and the player stays
            // seated.
            if (VehicleVoyage.seatedInFlight(level.m_7654_(), ship.ship)) {
                seatFast(event, player, vehicle);
                return;
            }
            // A round ship has several seats, so exits are chosen by seat index and the pending
            // exit is stored per player.
            int index = ship.getSeatIndex(player);
            result = ExitRule.find(level, player, ship.exits(index), ship.exitNames(index));
            if (result.spot() != null) {
                ship.pendingExit.put(player.m_20148_(), result.spot());
                return;
            }
        } else if (vehicle instanceof ShipHull hull) {
            // A hull dismount is always cancelled; hull.standUp decides what happens instead.
            event.setCanceled(true);
            player.m_20260_(false);
            // Tell the player when standing up on the hull is not possible.
            if (!hull.standUp(player)) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.voyage_seated"), true);
            }
            player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(vehicle));
            return;
        } else {
            return;
        }

        // Reached only by a seat or round ship for which no exit spot was found, so result is set
        // here.
        event.setCanceled(true);
        player.m_20260_(false);
        player.m_5661_(Component.m_237115_(result.reason()), true);
        // Resend the passengers so the client keeps the player seated.
        player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(vehicle));
    }

    /** Keeps a player seated while the ship is in flight. */
    private static void seatFast(EntityMountEvent event, ServerPlayer player, Entity vehicle) {
        event.setCanceled(true);
        player.m_20260_(false);
        player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.voyage_seated"), true);
        player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(vehicle));
    }

    /** Ticks between two looks at a player's ship recipes. */
    static final int RECIPES_EVERY = 200;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Staggered by entity id.
        if ((player.f_19797_ + player.m_19879_()) % RECIPES_EVERY != 0) return;
        // A RuntimeException is logged with the player name and the exception text only, and does
        // not leave the tick handler.
        try {
            VehicleAcquisition.awardRecipes(player);
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Vehicle] the ship recipes of {} were not looked at: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Entity vehicle = event.getEntity().m_20202_();
        // Only seats and round ships are handled here; for a seat, m_146870_ is also called on the
        // seat itself.
        if (vehicle instanceof VehicleSeat || vehicle instanceof RoundShipEntity) {
            event.getEntity().m_20260_(false);
            event.getEntity().m_8127_();
            if (vehicle instanceof VehicleSeat seat) seat.m_146870_();
        }
    }
}
