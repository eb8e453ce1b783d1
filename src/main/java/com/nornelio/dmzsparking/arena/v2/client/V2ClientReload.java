package com.nornelio.dmzsparking.arena.v2.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts client resource reloads, so it can be read whether this build's
 * client side has loaded and reloaded. The listener below does nothing else.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class V2ClientReload {

    /**
     * Volatile so a read on another thread sees the latest count.
     */
    private static volatile int reloads;

    private V2ClientReload() {}

    /** How many client resource reloads have completed this session. */
    public static int reloads() {
        return reloads;
    }

    @SubscribeEvent
    public static void onRegister(RegisterClientReloadListenersEvent event) {
        // Registered once on the mod bus; every completed client resource reload adds one.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> reloads++);
    }
}
