package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Checks the stored heightmaps of every loading space chunk and marks chunks
 * whose heightmaps were laid out for another world height, so they are
 * written again with the current height.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpaceChunkMigration {

    /**
     * Counts marked chunks across every level for one server run. Only the first mark is logged,
     * and the count is reset on stop, so each run logs its own first chunk.
     */
    private static final AtomicInteger REWRITTEN = new AtomicInteger();

    private SpaceChunkMigration() {
    }

    @SubscribeEvent
    public static void onChunkData(ChunkDataEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(ShipVoyage.SPACE)) {
            return;
        }
        // Stored heightmaps are packed long arrays whose length depends on
        // the world height at save time; a different length means the chunk
        // was saved under another height.
        CompoundTag maps = event.getData().m_128469_("Heightmaps");
        // Example: if the height gives 9 bits, 7 values fit in a long and 256 values need (256 +
        // 6) / 7 = 37 longs.
        int expected = heightmapLongs(level.m_141928_());
        boolean old = false;
        // Only long-array entries are compared. Entries of other tag types never mark the chunk.
        for (String key : maps.m_128431_()) {
            // 12: long array tag
            if (maps.m_128425_(key, 12)
                    && maps.m_128467_(key).length != expected) {
                old = true;
            }
        }
        if (!old) {
            return;
        }
        // Marked unsaved, the chunk is written again on the next save.
        event.getChunk().m_8092_(true);
        // getAndIncrement returns the old value, so exactly one caller sees 0 even when loads run
        // concurrently.
        if (REWRITTEN.getAndIncrement() == 0) {
            DMZSparking.LOGGER.info("[Space] chunks of the space world from before its final "
                    + "height are written anew once (first: {}) - each of them warns once "
                    + "more, then never again.", event.getChunk().m_7697_());
        }
    }

    /** The number of longs, in which the chunk heightmap is stored:
     * {@code ceil(256 / floor(64 / bits))}, bits from the number of build
     * height values. */
    public static int heightmapLongs(int height) {
        int bits = Mth.m_14163_(height + 1);
        int perLong = 64 / bits;
        return (256 + perLong - 1) / perLong;
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // getAndSet(0) reads and clears in one step, so a count is not reported twice.
        int n = REWRITTEN.getAndSet(0);
        if (n > 0) {
            DMZSparking.LOGGER.info("[Space] {} chunks of the space world were marked to be "
                    + "written anew with its final height.", n);
        }
    }
}
