/*
 * Tracks ship capsules dropped as item entities, through Forge event handlers. Dropped capsules
 * are kept from expiring, and a capsule entity removed by a kill or discard has its matching
 * VehicleBook entry marked lost with a reason and place. lostOf lists a player's lost entries, and
 * recover hands out a new capsule for one after recoverRule agrees, clearing the lost mark first.
 * lossOf and recoverRule hold the decisions as plain functions so check can test them.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
   modid = "dmzsparking"
)
public final class VehicleLoss {
   private VehicleLoss() {
   }

   // Dropped capsules never despawn.
   @SubscribeEvent
   public static void onExpire(ItemExpireEvent event) {
      // Cancelling the expiry and granting 6000 more ticks keeps the item alive; when that time
      // runs out the event fires again and repeats this.
      if (event.getEntity().m_32055_().m_41720_() instanceof VehicleItem) {
         event.setExtraLife(6000);
         event.setCanceled(true);
      }
   }

   @SubscribeEvent
   public static void onLeave(EntityLeaveLevelEvent event) {
      if (event.getEntity() instanceof ItemEntity item) {
         if (event.getLevel() instanceof ServerLevel level) {
            ItemStack stack = item.m_32055_();
            if (!(stack.m_41720_() instanceof VehicleItem)) {
               return;
            }

            Entity.RemovalReason why = item.m_146911_();
            // A kill or a discard counts as a loss: a discard above the world's floor is a capsule
            // destroyed by a blow (an explosion, a cactus), one below it fell out. Pickup empties the
            // stack first (the return above) and chunk unloading returns null, so those are ignored.
            String how = lossOf(why == Entity.RemovalReason.KILLED, why == Entity.RemovalReason.DISCARDED, item.m_20186_() < (double)level.m_141937_());
            if (how == null) {
               return;
            }

            UUID ship = VehicleItem.ship(stack);
            VehicleBook book = VehicleBook.of(level.m_7654_());
            VehicleBook.Entry e = book.get(ship);
            // An entry missing from the book, or a stack that VehicleItem.valid does not match to
            // the entry, leaves the book untouched.
            if (e != null && VehicleItem.valid(stack, e)) {
               e.lost = true;
               // The reason reads like "fell out of the world at 12, -70, 5 in" followed by the
               // dimension's id.
               e.lostHow = how + " at " + item.m_20183_().m_123344_() + " in " + String.valueOf(level.m_46472_().m_135782_());
               book.m_77762_();
               DMZSparking.LOGGER.info("[Vehicle] capsule of {} {} lost: {}.", new Object[]{e.kind().id(), e.id(), e.lostHow});
            }
         }
      }
   }

   @Nullable
   static String lossOf(boolean killed, boolean discarded, boolean belowWorld) {
      if (killed) {
         return "destroyed";
      } else {
         return discarded ? (belowWorld ? "fell out of the world" : "destroyed") : null;
      }
   }

   static List<VehicleBook.Entry> lostOf(MinecraftServer server, ServerPlayer player) {
      List<VehicleBook.Entry> out = new ArrayList();

      // Only entries flagged lost whose owner is this player's UUID are kept, in the book's order.
      for(VehicleBook.Entry e : VehicleBook.of(server).all()) {
         if (e.lost && player.m_20148_().equals(e.owner())) {
            out.add(e);
         }
      }

      return out;
   }

   @Nullable
   static String recover(MinecraftServer server, ServerPlayer player, UUID ship) {
      VehicleBook book = VehicleBook.of(server);
      VehicleBook.Entry e = book.get(ship);
      // recoverRule refuses whenever the entry is unknown, so e is non-null past this point. A
      // running build or teardown of the same ship counts as building and blocks the fetch.
      String refuse = recoverRule(e != null, e != null && player.m_20148_().equals(e.owner()), e != null && e.lost, VehicleBuild.running(server, ship) || VehicleTeardown.running(server, ship));
      if (refuse != null) {
         return refuse;
      } else {
         // The lost mark is cleared before the new capsule is issued, so a second recover call for
         // the same ship is refused as not lost.
         e.lost = false;
         e.lostHow = null;
         VehicleItem.issue(server, e, player);
         DMZSparking.LOGGER.info("[Vehicle] {} fetches the lost capsule of {} {}.", new Object[]{player.m_36316_().getName(), e.kind().id(), e.id()});
         return null;
      }
   }

   @Nullable
   static String recoverRule(boolean known, boolean owner, boolean lost, boolean building) {
      // Unknown ships and other players' ships get not_yours; the owner gets null only for a lost
      // ship with no build running, and not_lost otherwise.
      return known && owner ? (lost && !building ? null : "message.dmzsparking.vehicle.not_lost") : "message.dmzsparking.vehicle.not_yours";
   }

   /**
    * Runs fixed cases through lossOf and recoverRule; an empty list means every case passed.
    */
   static List<String> check() {
      List<String> wrong = new ArrayList();
      if (lossOf(true, false, false) == null || lossOf(false, true, false) == null || lossOf(false, true, true) == null) {
         wrong.add("a destroyed or fallen capsule is not counted as lost");
      }

      if (lossOf(false, false, false) != null || lossOf(false, false, true) != null) {
         wrong.add("a capsule unloaded with its chunk counts as lost");
      }

      if (recoverRule(true, true, true, false) != null) {
         wrong.add("a proven loss cannot be fetched back (packed or standing)");
      }

      if (recoverRule(true, true, false, false) == null || recoverRule(true, true, true, true) == null || recoverRule(true, false, true, false) == null) {
         wrong.add("a second capsule can be had while the first still exists, during a build, or by a stranger");
      }

      return wrong;
   }
}
