package com.nornelio.dmzsparking.testbau;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Das Licht des Brutkastens, abhaengig von Farbe, Dimension und Fusszelle.
 */
public final class IncubatorLight {

    /** Liefert auf dem Client die Dimension, wenn sie sich nicht aus dem Zugriff ablesen laesst. */
    public static volatile Supplier<String> clientDimension = () -> null;

    private IncubatorLight() {}

    /**
     * Das Licht eines Brutkastenteils; ohne Farbe oder bei {@code on == 0} bleibt es {@code on}.
     */
    public static int emission(BlockState state, BlockGetter level, BlockPos pos, int on) {
        if (on == 0 || !state.m_61138_(TestbauBlocks.Capsule.COLOUR)) return on;
        // The upper part uses the cell below, so both parts compute from the same foot position
        // and get the same light.
        BlockPos foot = state.m_61143_(TestbauBlocks.Capsule.PART) == 0 ? pos : pos.m_7495_();
        return IncubatorSelection.light(on, IncubatorSelection.detail(IncubatorSelection.everyFull, false,
                state.m_61143_(TestbauBlocks.Capsule.COLOUR), dimensionOf(level),
                foot.m_123341_(), foot.m_123342_(), foot.m_123343_()));
    }

    /**
     * Die Dimension des Zugriffs: aus einer Welt oder einem geladenen Chunk, {@code null} fuer
     * andere Chunks, sonst die des Clients.
     */
    static String dimensionOf(BlockGetter level) {
        // Order matters: a LevelChunk is also a ChunkAccess, so it is tested first. Other chunks
        // give no dimension rather than the client's.
        if (level instanceof Level l) return l.m_46472_().m_135782_().toString();
        if (level instanceof LevelChunk chunk) return chunk.m_62953_().m_46472_().m_135782_().toString();
        if (level instanceof ChunkAccess) return null;
        return clientDimension.get();
    }

    static void onLoad(BlockEntity be) {
        if (!(be.m_58904_() instanceof ServerLevel level)) return;
        BlockPos foot = be.m_58899_();
        BlockState state = be.m_58900_();
        // This probes with on = 1, so a relight is scheduled only when a coloured incubator would
        // give no light.
        if (!state.m_61138_(TestbauBlocks.Capsule.COLOUR) || emission(state, level, foot, 1) != 0) return;
        // Die Lichtneuberechnung laeuft spaeter auf dem Serverthread.
        level.m_7654_().execute(() -> IncubatorLight.relight(level, foot));
    }

    /** Laesst das Licht der Fusszelle und der Zelle darueber neu pruefen. */
    private static void relight(ServerLevel level, BlockPos foot) {
        // This is checked again when the task runs, because the foot may have changed or gone
        // since loading.
        if (!level.m_46749_(foot) || !level.m_8055_(foot).m_61138_(TestbauBlocks.Capsule.COLOUR)) return;
        // Both the foot and the cell above are rechecked, since both parts take their light from
        // one foot.
        level.m_7726_().m_7827_().m_7174_(foot);
        level.m_7726_().m_7827_().m_7174_(foot.m_7494_());
    }
}
