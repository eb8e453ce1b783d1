/*
 * Cancels player interactions with quest NPCs whose id is "tournament_announcer", for both the
 * general and position-specific entity interaction events, through one shared check.
 */
package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class AnnouncerGuard {
  private static final String ANNOUNCER = "tournament_announcer";

  private AnnouncerGuard() {}

  @SubscribeEvent
  public static void interact(final PlayerInteractEvent.EntityInteract incoming) {
    if (!silent(incoming.getTarget())) return;
    // Cancelling with a SUCCESS result marks the interaction as handled, so the NPC's own
    // interaction handling does not run.
    incoming.setCanceled(true);
    incoming.setCancellationResult(InteractionResult.SUCCESS);
  }

  @SubscribeEvent
  public static void interactSpecific(final PlayerInteractEvent.EntityInteractSpecific incoming) {
    if (!silent(incoming.getTarget())) return;
    incoming.setCanceled(true);
    incoming.setCancellationResult(InteractionResult.SUCCESS);
  }

  private static boolean silent(final Entity entity) {
    // A null or non-quest entity fails the instanceof test, and calling equals on the constant
    // returns false for a null id.
    return entity instanceof QuestNPCEntity npc && ANNOUNCER.equals(npc.getNpcId());
  }
}
