package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.PackagePause;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Takes over interactions with the tournament hosts, so their own menus do not open.
 *
 * Both interaction events are captured: the plain entity interaction and the specific one.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TournamentHostGuard {

    private TournamentHostGuard() {}

    /** Which of ours answers for which host. */
    public enum Route { ARENA_V2, GRAND_PRIEST_V1, NONE }

    /** Maps a quest NPC id to the route that takes it over; every other NPC is NONE. */
    public static Route routeOf(String npcId) {
        // Ids are matched exactly and case-sensitively. A null id falls through to NONE.
        if ("tournament_announcer".equals(npcId)) return Route.ARENA_V2;
        if ("saga_gp_daishinkan".equals(npcId)) return Route.GRAND_PRIEST_V1;
        return Route.NONE;
    }

    /**
     * Both events are handled alike, so the host's own menu opens from neither path.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        take(event, event.getTarget());
    }

    @SubscribeEvent
    public static void interactSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        take(event, event.getTarget());
    }

    private static void take(PlayerInteractEvent event, Entity target) {
        if (!(target instanceof QuestNPCEntity host)) return;

        Route route = routeOf(host.getNpcId());
        if (route == Route.NONE) return;

        // Cancelling with SUCCESS makes the click count as consumed rather than passing on to
        // other handling.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // On the client only the cancel happens; the refusal is sent through the server player.
        if (event.getEntity() instanceof ServerPlayer server) {
            PackagePause.refuse(server, "arena");
        }
    }
}
