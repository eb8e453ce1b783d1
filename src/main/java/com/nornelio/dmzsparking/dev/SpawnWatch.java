package com.nornelio.dmzsparking.dev;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Optional spawn log for finding out where mobs come from.
 *
 * <p>While {@code spawnWatch} is on in the server config, every {@link MobSpawnEvent.FinalizeSpawn} on the
 * server is tallied by entity type and spawn type, and the tally of the last minute goes to the log.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpawnWatch {

    /**
     * Counters are bumped in place. computeIfAbsent on the concurrent map creates each counter
     * exactly once.
     */
    private static final Map<String, AtomicInteger> TALLY = new ConcurrentHashMap<>();
    /**
     * Counts server ticks since the last report. It stays put while the watch is off, so the first
     * report after switching back on can come early.
     */
    private static long window;

    private SpawnWatch() {
    }

    /**
     * Lowest priority and receiveCanceled let the tally see each spawn's final state, including
     * spawns cancelled by other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        if (!SparkingServerConfig.spawnWatch()) {
            return;
        }
        // Server-side spawns only.
        if (!(incoming.getLevel() instanceof ServerLevelAccessor)) {
            return;
        }
        ResourceLocation kind = ForgeRegistries.ENTITY_TYPES.getKey(incoming.getEntity().m_6095_());
        MobSpawnType how = incoming.getSpawnType();
        // Cancelled spawns are counted under their own key.
        String key = (kind == null ? "unknown" : kind.toString())
                + "  " + (how == null ? "UNKNOWN" : how.name())
                + (incoming.isSpawnCancelled() ? "  (cancelled)" : "");
        TALLY.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so window advances once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!SparkingServerConfig.spawnWatch()) {
            // Switched off: drop anything tallied so far.
            if (!TALLY.isEmpty()) {
                TALLY.clear();
            }
            return;
        }
        // Report once every 1200 ticks.
        if (++window < 1200) {
            return;
        }
        window = 0;
        report();
    }

    private static void report() {
        if (TALLY.isEmpty()) {
            DMZSparking.LOGGER.info("[SpawnWatch] nothing spawned in the last minute.");
            return;
        }
        List<Map.Entry<String, AtomicInteger>> rows = new ArrayList<>(TALLY.entrySet());
        // Sorted by count, highest first.
        rows.sort(Comparator.comparingInt((Map.Entry<String, AtomicInteger> e) -> e.getValue().get()).reversed());
        int total = rows.stream().mapToInt(e -> e.getValue().get()).sum();
        DMZSparking.LOGGER.info("[SpawnWatch] {} spawns in the last minute:", total);
        for (Map.Entry<String, AtomicInteger> row : rows) {
            // Counts are right-aligned to six characters so the rows line up.
            DMZSparking.LOGGER.info("[SpawnWatch]   {} x {}", String.format("%6d", row.getValue().get()), row.getKey());
        }
        TALLY.clear();
    }
}
