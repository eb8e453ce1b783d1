package com.nornelio.dmzsparking;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Lets each key be reported once per server start; the set is cleared when a server is about to start.
@Mod.EventBusSubscriber(modid = DMZSparking.MOD_ID)
public final class ReportOnce {

    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    private ReportOnce() {
    }

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        SEEN.clear();
    }

    /**
     * Returns true only for the first call with a key since the last server start; the concurrent
     * key set means two threads adding the same key get true only once.
     */
    public static boolean first(String key) {
        return SEEN.add(key);
    }
}
