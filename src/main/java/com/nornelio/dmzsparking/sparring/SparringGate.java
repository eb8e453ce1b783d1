package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.tournament.TournamentRoster;
import com.nornelio.dmzsparking.tournament.TournamentService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Which fighters are offered for sparring, and ending a spar when its player logs out. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SparringGate {

    private SparringGate() {
    }

    /** Once per start: who the announcer offers, of whom we actually have a body. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        List<String> spawnable = new ArrayList<>();
        int noPower = 0, notRegistered = 0;
        for (String fighter : TournamentRoster.everyone()) {
            // A fighter without battle power is counted once, under noPower, and its registration
            // is not checked.
            if (BattlePower.of(fighter) <= 0) {
                noPower++;
                continue;
            }
            if (!exists(fighter)) {
                notRegistered++;
                continue;
            }
            spawnable.add(fighter);
        }
        DMZSparking.LOGGER.info("[Sparring] roster {}, of which {} have no battle power and {} are not registered.",
                TournamentRoster.everyone().size(), noPower, notRegistered);
        // Weakest first.
        spawnable.sort(Comparator.comparingLong(BattlePower::of));
        // The offer is set only here, once per server start.
        SparringRoster.announcerOffers(spawnable);
        DMZSparking.LOGGER.info("[Sparring] the announcer offers {} fighters.", spawnable.size());
    }

    /** Whether an entity type of this name is registered by us or by DragonMineZ. */
    private static boolean exists(String fighter) {
        // Our namespace is tried first, then DragonMineZ. The fighter name becomes the path, so it
        // must be a valid resource path or building the id throws.
        for (String namespace : new String[]{"dmzsparking", "dragonminez"}) {
            if (ForgeRegistries.ENTITY_TYPES
                    .containsKey(ResourceLocation.fromNamespaceAndPath(namespace, fighter))) {
                return true;
            }
        }
        return false;
    }

    /** Which fighters this player may spar with at this master. */
    public static List<String> available(ServerPlayer player, String npcId) {
        // Every player gets the master's whole roster.
        return SparringRoster.forNpc(npcId);
    }

    /** A departure ends the spar and leaves the tournament. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The spar ends before the tournament is left.
            SparringService.playerLeft(player);
            TournamentService.leave(player);
        }
    }

}
