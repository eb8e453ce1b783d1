/*
 * Opens a master's sparring list when the player sneak-clicks him with the main hand, in place of
 * the master's own menu. A master is any MastersEntity or QuestNPCEntity, identified by the id
 * masterId returns. near holds the shared eligibility rule and is also called by the sparring open
 * packet. node builds the /sparring leave command, which ends the player's running spar through
 * SparringService.
 */
package com.nornelio.dmzsparking.sparring;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sparring with a master: sneak-clicking him sends the sparring list, and /sparring leave yields. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class MasterSparring {

    private MasterSparring() {
    }

    /**
     * Returns the master's name or the quest NPC's id; null means the entity is no master, and
     * callers then do nothing.
     */
    private static String masterId(Entity entity) {
        if (entity instanceof MastersEntity master) {
            return master.getMasterName();
        }
        if (entity instanceof QuestNPCEntity npc) {
            return npc.getNpcId();
        }
        return null;
    }

    /**
     * Whether the player may spar with this master now: the master offers fighters, the player is alive, no
     * spectator, has a character, is neither fused nor knocked down, and such a master stands within 6 blocks.
     */
    public static boolean near(ServerPlayer player, String npcId) {
        // A player without stats becomes null here and is rejected in the check below.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // The announcer is never a sparring master, and a master whose roster is empty has no
        // fighters to offer.
        if ("tournament_announcer".equals(npcId) || SparringRoster.forNpc(npcId).isEmpty()
                || !player.m_6084_() || player.m_5833_() || stats == null
                || !stats.getStatus().isHasCreatedCharacter() || stats.getStatus().isFused()
                || stats.getStatus().getFusionPartnerUUID() != null || stats.getStatus().isKnockedDown()) {
            return false;
        }
        // Any living entity with the same master id inside a box grown by 6 around the player
        // counts, so this checks for such a master nearby, not necessarily the one that was
        // clicked.
        return !player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(6.0),
                npc -> npc.m_6084_() && npcId.equals(masterId(npc))
                        && player.m_20280_(npc) <= 36.0).isEmpty();
    }

    /** Sneak-clicking a master with the main hand opens the sparring list instead of his own menu. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMaster(PlayerInteractEvent.EntityInteract event) {
        // On the client the entity is no ServerPlayer, so the list is only sent from the server
        // side.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Interaction events can fire once per hand; requiring the main hand keeps one click to
        // one list.
        if (event.getHand() != InteractionHand.MAIN_HAND || !p.m_6144_()) {
            return;
        }
        String npcId = masterId(event.getTarget());
        // Pins the clicked figure itself: it must be a master, pass the alive check and lie within
        // the same 36.0 bound that near uses.
        if (npcId == null || !event.getTarget().m_6084_() || p.m_20280_(event.getTarget()) > 36.0) {
            return;
        }
        if (!near(p, npcId)) {
            return;
        }
        // Canceling at HIGH priority with CONSUME keeps the master's own menu from opening for
        // this click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        SparkingNetwork.sendSparringList(p, npcId, SparringGate.available(p, npcId));
    }

    /** The command to yield a running spar. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Returns 0 and reports none when no spar runs, 1 after yielding.
        return Commands.m_82127_("sparring")
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    if (!SparringService.isSparring(p.m_20148_())) {
                        p.m_5661_(Component.m_237115_("message.dmzsparking.sparring.none"), true);
                        return 0;
                    }
                    // Ends the spar the same way a logout does.
                    SparringService.playerLeft(p);
                    p.m_5661_(Component.m_237115_("message.dmzsparking.sparring.yielded"), true);
                    return 1;
                }));
    }
}
