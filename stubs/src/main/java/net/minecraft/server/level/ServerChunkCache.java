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
 * held on it (kept in a list, see tickets()). Every chunk counts as present; a chunk is generated
 * the first time it is asked for or a block of it is read or set (outside another chunk's
 * generation, as the game does): its structure starts and references, then its decoration. The
 * starts of chunks are worked out on their own, without generating them, for references and
 * locating.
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

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket<>(type, pos, distance, value));
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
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
     * The generator; a level started without one gets plain ground of the level's own biomes,
     * with a random state of the level's seed.
     */
    public ChunkGenerator m_8481_() {
        if (generator == null) useGenerator(null, null, false);
        return generator;
    }

    /** Plain ground of the level's own biomes: the block up to the sea level, over the fluid where the biome is water. */
    public ChunkGenerator plainGenerator(net.minecraft.world.level.block.Block block, net.minecraft.world.level.block.Block fluid, int seaLevel) {
        return new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(new LevelBiomes(level),
                net.minecraft.core.Holder.direct(net.minecraft.world.level.levelgen.NoiseGeneratorSettings.plain(
                        level.m_141937_(), level.m_141928_(), block.defaultBlockState(), fluid.defaultBlockState(), seaLevel)));
    }

    /** Uses the generator (plain ground when null), with the structure sets that may start here when structures are on. */
    public void useGenerator(ChunkGenerator generator, net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.StructureSet> sets,
                             boolean structures) {
        this.generator = generator != null ? generator
                : plainGenerator(net.minecraft.world.level.block.Blocks.STONE, net.minecraft.world.level.block.Blocks.WATER, 63);
        this.randomState = RandomState.create(this.generator instanceof net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator noise
                && noise.m_224341_() != null ? noise.m_224341_().m_203334_() : null, level.m_7328_());
        this.generatorState = sets == null || !structures
                ? new ChunkGeneratorStructureState(randomState, this.generator.m_62218_(), level.m_7328_(), java.util.List.of())
                : this.generator.createState(sets, randomState, level.m_7328_());
    }

    // ---- generation ---------------------------------------------------------------------------------

    private final java.util.Map<Long, java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart>> starts = new java.util.concurrent.ConcurrentHashMap<>();
    private final it.unimi.dsi.fastutil.longs.LongSet generated = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private int generating;

    /** How far (in chunks) structure pieces may reach from their start, as the game's references look. */
    static final int REFERENCE_REACH = 8;

    /** The structure starts of the chunk, worked out once (the chunk itself is not generated for it). */
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> startsAt(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        var known = starts.get(key);
        if (known != null) return known;
        m_8481_();
        var made = generator.createStructures(level.m_9598_(), generatorState, level.m_215082_(), new ChunkPos(x, z), level);
        var raced = starts.putIfAbsent(key, made);
        return raced != null ? raced : made;
    }

    /** Whether the chunk has been generated. */
    public boolean generated(int x, int z) {
        return generated.contains(ChunkPos.asLong(x, z));
    }

    /**
     * Generates the chunk unless it was, or another chunk's generation is running (its features
     * then read and write the ground of this one, which is generated when it is next asked for).
     */
    public void generate(int x, int z) {
        if (generating > 0 || !generated.add(ChunkPos.asLong(x, z))) return;
        generating++;
        try {
            m_8481_();
            LevelChunk chunk = level.m_6325_(x, z);
            chunk.setAllStarts(startsAt(x, z));
            java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> reaching = new java.util.ArrayList<>();
            ChunkPos pos = chunk.m_7697_();
            for (int dx = -REFERENCE_REACH; dx <= REFERENCE_REACH; dx++)
                for (int dz = -REFERENCE_REACH; dz <= REFERENCE_REACH; dz++)
                    for (var e : startsAt(x + dx, z + dz).entrySet()) {
                        var box = e.getValue().getBoundingBox();
                        if (box.m_162399_() < pos.getMinBlockX() || box.m_162395_() > pos.getMaxBlockX()
                                || box.m_162401_() < pos.getMinBlockZ() || box.m_162398_() > pos.getMaxBlockZ()) continue;
                        chunk.addReferenceForStructure(e.getKey(), ChunkPos.asLong(x + dx, z + dz));
                        reaching.add(e.getValue());
                    }
            generator.applyBiomeDecoration(level, chunk, level.m_215010_(), reaching);
        } finally {
            generating--;
        }
    }

    /** A biome source that reads the biomes kept with the level. */
    static final class LevelBiomes extends net.minecraft.world.level.biome.BiomeSource {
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
