/*
 * Stops freshly generated chunks in the space dimension from being saved when they hold nothing.
 * The load handler checks for a new chunk, a server level, the space dimension and a LevelChunk,
 * then clears the unsaved flag on chunks that holdsNothing finds empty. A shared atomic counter
 * logs the first such chunk and the session total at server stop.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps newly generated, empty space chunks from being written to disk.
 *
 * Only chunks that were generated fresh are touched.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SpaceEmptyChunks {

    private static final AtomicInteger KEPT_OUT = new AtomicInteger();

    private SpaceEmptyChunks() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!event.isNewChunk()
                || !(event.getLevel() instanceof ServerLevel level)
                || !level.m_46472_().equals(ShipVoyage.SPACE)
                || !(event.getChunk() instanceof LevelChunk chunk)
                || !holdsNothing(chunk)) {
            return;
        }
        // With the unsaved flag cleared, the next save skips this chunk unless something later
        // marks it unsaved again.
        chunk.m_8092_(false);
        // getAndIncrement returns the old count, so only the first chunk since start or the last
        // reset is logged.
        if (KEPT_OUT.getAndIncrement() == 0) {
            DMZSparking.LOGGER.info("[Space] empty space chunks made new are not written "
                    + "(first: {}).", chunk.m_7697_());
        }
    }

    /** True when the chunk holds no block entity or structure data and all of
     * its sections contain only air. */
    static boolean holdsNothing(LevelChunk chunk) {
        if (!chunk.m_5928_().isEmpty()
                || !chunk.m_6633_().isEmpty()
                || !chunk.m_62769_().isEmpty()) {
            return false;
        }
        for (LevelChunkSection section : chunk.m_7103_()) {
            if (!section.m_188008_()) {
                return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // getAndSet(0) reads and clears in one step, so after a stop the next empty chunk is again
        // logged as the first.
        int n = KEPT_OUT.getAndSet(0);
        if (n > 0) {
            DMZSparking.LOGGER.info("[Space] {} empty space chunks were made this session "
                    + "and not written.", n);
        }
    }
}
