/*
 * Keeps a young flag for each player UUID as it arrives and applies it at the end of every client
 * tick to each player in the current level. Players with no stored flag get false. Nothing runs
 * while no level is loaded, and logging out clears the stored flags.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.story.StoryYouth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class StoryYouthClient {
    private static final Map<UUID, Boolean> STATES = new HashMap<>();

    private StoryYouthClient() {}

    public static void apply(UUID who, boolean young) {
        STATES.put(who, young);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acting once per tick at END stops the flags being applied twice, at both phases.
        if (event.phase != TickEvent.Phase.END) return;
        var level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (var player : level.m_6907_())
            StoryYouth.apply(player, STATES.getOrDefault(player.m_20148_(), false));
    }

    @SubscribeEvent
    public static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }
}
