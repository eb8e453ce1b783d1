/*
 * Stops players who are not crew from using item-holding blocks, armor stands and hanging entities
 * that sit on a ship's furnishing spot. Block right-clicks go ahead only when the clicked block
 * entity holds items, either as a Container or through the item-handler capability. Entity clicks
 * and attacks go through guard, which looks only at armor stands and hanging entities. Both paths
 * find the spot with VehicleFurnishing.spotAt, ask VehicleFurnishing.crew about the player, and
 * hand openRule's answer to refuse, which acts only when a reason came back.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Ship containers belong to the crew: a stranger can neither open them nor use the armor stands
 *  and hanging entities furnishing the ship. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleCrewContainers {

    /**
     * Translation key that openRule returns as the refusal reason and that refuse shows to the
     * player.
     */
    static final String NOT_CREW = "message.dmzsparking.vehicle.furnish_not_crew_open";

    private VehicleCrewContainers() { }

    /** Why a player cannot reach what the ship holds, or null. */
    static String openRule(boolean ownItems, boolean member) {
        // Only ownItems true with member false yields a reason; openRule(true, true) and
        // openRule(false, false) both give null. Every caller here passes true for ownItems, so
        // crew membership alone decides.
        return ownItems && !member ? NOT_CREW : null;
    }

    static boolean holdsItems(BlockEntity be) {
        // A null block entity gives false: instanceof fails on null, and the null check guards the
        // capability lookup.
        return be instanceof Container
                || (be != null && be.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent());
    }

    @SubscribeEvent
    public static void onOpen(PlayerInteractEvent.RightClickBlock event) {
        // Client-side events and non-server players are skipped, so the decision and the message
        // happen only on the server.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Blocks whose entity holds no items, or that have no block entity, are never refused
        // here.
        if (!holdsItems(level.m_7702_(event.getPos()))) return;

        VehicleFurnishing.Spot spot = VehicleFurnishing.spotAt(level, event.getPos());
        // Outside any furnishing spot spotAt gives null and the click goes ahead.
        if (spot != null) {
            refuse(event, player, openRule(true,
                    VehicleFurnishing.crew(spot.entry(), player)));
        }
    }

    /**
     * This interaction, the plain entity interaction and the attack all go through guard, so a
     * stranger can neither use nor hit the furnishing.
     */
    @SubscribeEvent
    public static void onStand(PlayerInteractEvent.EntityInteractSpecific event) {
        guard(event, event.getEntity(), event.getTarget());
    }

    @SubscribeEvent
    public static void onFrame(PlayerInteractEvent.EntityInteract event) {
        guard(event, event.getEntity(), event.getTarget());
    }

    @SubscribeEvent
    public static void onHit(AttackEntityEvent event) {
        guard(event, event.getEntity(), event.getTarget());
    }

    private static void guard(Event event, Player actor, Entity target) {
        if (!(actor instanceof ServerPlayer player)) return;
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        // Any other entity type is not guarded here.
        if (!(target instanceof ArmorStand)
                && !(target instanceof HangingEntity)) return;

        VehicleFurnishing.Spot spot = VehicleFurnishing.spotAt(level, target.m_20183_());
        if (spot != null) {
            refuse(event, player, openRule(true,
                    VehicleFurnishing.crew(spot.entry(), player)));
        }
    }

    private static void refuse(Event event, ServerPlayer player, String why) {
        if (why == null) return;
        // Cancelling stops the action; only PlayerInteractEvent carries a cancellation result,
        // hence the instanceof before setting FAIL.
        event.setCanceled(true);
        if (event instanceof PlayerInteractEvent pie) {
            pie.setCancellationResult(InteractionResult.FAIL);
        }
        player.m_5661_(Component.m_237115_(why), true);
    }

    /**
     * Returns one description for each case where openRule departs from the expected answers, and
     * an empty list when it matches all three.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (openRule(true, false) == null) wrong.add("a stranger opens a container in a ship");
        if (openRule(true, true) != null || openRule(false, false) != null) {
            wrong.add("the crew cannot open a container in its ship, or a stranger is stopped at a plain block");
        }
        return wrong;
    }
}
