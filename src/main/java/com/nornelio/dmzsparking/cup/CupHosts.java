package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.comfort.ComfortConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A click on one of DragonMineZ' tournament hosts, or on one of our own
 * hosts, opens the cup offer instead of the master's window.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupHosts {

    /** Talking distance to a host. */
    static final double REACH = 8.0;

    private CupHosts() {}

    /** Whether a click on a master is taken for the cup window. */
    static boolean takes(String npcName, boolean hostWindow, Map<String, String> hosts) {
        return hostWindow && npcName != null && hosts.containsKey(npcName);
    }

    /**
     * Low priority, so handlers at normal and higher priority see the click first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void interact(PlayerInteractEvent.EntityInteract incoming) {
        Entity target = incoming.getTarget();
        if (!(incoming.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Our own host first: he is a quest NPC, not a master.
        boolean ours = CupHostFigures.ours(target);
        // Our own hosts skip the host-window setting and the created-character check. For masters,
        // created() is evaluated last, so the capability is read only for a master who hosts a
        // tournament.
        if (!ours && (!(target instanceof MastersEntity master)
                || !takes(master.getMasterName(), ComfortConfig.cupHostWindow(), TournamentDefinition.HOST_NPCS)
                || !created(player))) {
            return; // a normal master click stays untouched
        }

        // The interaction is cancelled for both hands. The offer is sent only for the main hand,
        // so one click opens the window once.
        incoming.setCanceled(true);
        incoming.setCancellationResult(InteractionResult.SUCCESS);
        if (incoming.getHand() == InteractionHand.MAIN_HAND) {
            // Our host is named by his seat's translation key. A DragonMineZ master is named by
            // his entity type's description id.
            CupNet.send(player, ours
                    ? CupService.offer(player, null, target.m_19879_(),
                            CupHostFigures.nameOf(target), false)
                    : CupService.offer(player, null, target.m_19879_(),
                            target.m_6095_().m_20675_(), true));
        }
    }

    /** Only a player who has created his character gets the offer. */
    private static boolean created(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    /**
     * The "Talk" button: the host answers himself if he is still alive and
     * within reach when the button is pressed.
     */
    static void talk(ServerPlayer player, int npc) {
        // The id is resolved in the player's current level. A host in another level gives null,
        // and the player is told the host is gone.
        Entity target = player.m_284548_().m_6815_(npc);
        if (!(target instanceof MastersEntity master)
                || !mayTalk(master.getMasterName(), player.m_20270_(master), master.m_6084_(),
                        TournamentDefinition.HOST_NPCS)) {
            CupService.sendOffer(player, "message.dmzsparking.cup.host_gone");
            return;
        }
        // The host's own DragonMineZ interaction answers
        master.m_6096_(player, InteractionHand.MAIN_HAND);
    }

    /** Whether talking is allowed - a tournament host alive within reach, and no one else. */
    static boolean mayTalk(String npcName, double distance, boolean alive, Map<String, String> hosts) {
        // The bound is inclusive: 8.0 blocks may talk and 8.5 may not.
        return alive && npcName != null && hosts.containsKey(npcName) && distance <= REACH;
    }

    /** Self-check of the host click and talk rules. */
    static List<String> check() {
        List<String> out = new ArrayList<>();
        Map<String, String> hosts = TournamentDefinition.HOST_NPCS;
        for (String name : hosts.keySet()) {
            if (!takes(name, true, hosts)) {
                out.add("cup hosts: DragonMineZ' host " + name + " does not open the window");
            }
            if (takes(name, false, hosts)) {
                out.add("cup hosts: with hostWindow off the click on " + name + " was still taken");
            }
        }
        // Roshi and the Grand Kai give no tournament. They must stay untouched.
        if (takes("roshi", true, hosts) || takes("grandkai", true, hosts) || takes(null, true, hosts)) {
            out.add("cup hosts: a master who hosts no tournament (Roshi, the Grand Kai) was taken");
        }
        // The button only reaches a living host within 8 blocks.
        String any = hosts.keySet().iterator().next();
        if (!mayTalk(any, 3.0, true, hosts) || mayTalk(any, 8.5, true, hosts)
                || mayTalk(any, 1.0, false, hosts) || mayTalk("roshi", 1.0, true, hosts)) {
            out.add("cup hosts: Talk reached a host out of reach, a dead one or another master (Tor 6)");
        }
        return out;
    }
}
