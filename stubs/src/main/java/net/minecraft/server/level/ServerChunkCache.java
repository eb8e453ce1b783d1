// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A server level's chunk source: its generator, light engine, chunk map and the chunk tickets
 * held on it (kept in a list, see tickets()).
 */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    public final ChunkMap f_8325_ = new ChunkMap();
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final List<Ticket<?>> tickets = new ArrayList<>();
    private ChunkGenerator generator;
    private RandomState randomState;
    private ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** A chunk ticket: type, chunk, distance and the owner value. */
    public record Ticket<T>(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket<>(type, pos, distance, value));
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        Iterator<Ticket<?>> it = tickets.iterator();
        while (it.hasNext()) {
            Ticket<?> t = it.next();
            if (t.type() == type && t.pos().equals(pos) && t.distance() == distance && Objects.equals(t.value(), value)) {
                it.remove();
                return;
            }
        }
    }

    /** The chunk if present (every chunk of the level is). */
    public LevelChunk m_7131_(int x, int z) {
        return level.m_6325_(x, z);
    }

    public LevelChunk m_62227_(int x, int z, boolean load) {
        return level.m_6325_(x, z);
    }

    public ChunkAccess m_7587_(int x, int z, ChunkStatus status, boolean load) {
        return load || level.hasChunkLoaded(x, z) ? level.m_6325_(x, z) : null;
    }

    public boolean m_5563_(int x, int z) {
        return level.hasChunkLoaded(x, z);
    }

    /**
     * The generator; a level started without one gets a plain one that generates nothing (air
     * columns) and gives the level's own biomes, with a random state of the level's seed.
     */
    public ChunkGenerator m_8481_() {
        if (generator == null) {
            generator = new ChunkGenerator(new LevelBiomes(level)) { };
            if (randomState == null) randomState = RandomState.create(null, level.m_7328_());
        }
        return generator;
    }

    /** A biome source that reads the biomes kept with the level. */
    private static final class LevelBiomes extends net.minecraft.world.level.biome.BiomeSource {
        private final ServerLevel level;

        LevelBiomes(ServerLevel level) {
            this.level = level;
        }

        @Override
        protected com.mojang.serialization.Codec<? extends net.minecraft.world.level.biome.BiomeSource> m_5820_() {
            return null;
        }

        @Override
        protected java.util.stream.Stream<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> m_274359_() {
            return level.biomesInUse();
        }

        @Override
        public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203407_(int qx, int qy, int qz,
                net.minecraft.world.level.biome.Climate.Sampler sampler) {
            return level.m_204166_(new net.minecraft.core.BlockPos(qx << 2, qy << 2, qz << 2));
        }
    }

    public ChunkGenerator getGenerator() {
        return m_8481_();
    }

    public void setGenerator(ChunkGenerator generator, RandomState randomState, ChunkGeneratorStructureState state) {
        this.generator = generator;
        this.randomState = randomState;
        this.generatorState = state;
    }

    public RandomState m_214994_() {
        if (randomState == null) m_8481_();
        return randomState;
    }

    public RandomState randomState() {
        return m_214994_();
    }

    public ChunkGeneratorStructureState m_255415_() {
        return generatorState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return m_255415_();
    }

    public ThreadedLevelLightEngine m_7827_() {
        return lightEngine;
    }

    /** Updates which chunks a player sees after it moved; all chunks are present here. */
    public void m_8385_(ServerPlayer player) {
    }

    /** Sends a packet about an entity to every player of the level. */
    public void m_8445_(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.f_8906_ != null) p.f_8906_.m_9829_(packet);
        }
    }
}
