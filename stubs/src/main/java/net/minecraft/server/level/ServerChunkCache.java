// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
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
 * locating. Chunks whose blocks changed are saved to the level's folder and read back from it.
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

    /** Plain ground of the level's own biomes: land a block over the sea level, the fluid under it where the biome is water. */
    public ChunkGenerator plainGenerator(net.minecraft.world.level.block.Block block, net.minecraft.world.level.block.Block fluid, int seaLevel) {
        return plainGenerator(new LevelBiomes(level), block, fluid, seaLevel);
    }

    /** Plain ground of these biomes. */
    public ChunkGenerator plainGenerator(net.minecraft.world.level.biome.BiomeSource biomes, net.minecraft.world.level.block.Block block,
                                         net.minecraft.world.level.block.Block fluid, int seaLevel) {
        return new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(biomes,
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
        if (raced != null) return raced;
        for (var start : made.values()) if (start.isValid()) workedOut.add(start);
        return made;
    }

    /** The starts worked out so far that hold pieces. */
    private final java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> workedOut =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The worked-out starts whose box reaches over the chunk, however far from it they start. */
    public java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> startsOver(ChunkPos chunk) {
        java.util.List<net.minecraft.world.level.levelgen.structure.StructureStart> out = new java.util.ArrayList<>();
        for (var start : workedOut) {
            if (start.getBoundingBox().intersects(chunk.getMinBlockX(), chunk.getMinBlockZ(), chunk.getMaxBlockX(), chunk.getMaxBlockZ()))
                out.add(start);
        }
        return out;
    }

    /** Whether the chunk has been generated. */
    public boolean generated(int x, int z) {
        return generated.contains(ChunkPos.asLong(x, z));
    }

    /**
     * Generates the chunk unless it was, or another chunk's generation is running (its features
     * then read and write the ground of this one, which is generated when it is next asked for).
     * A chunk kept in the level's folder is read back first, and one that was generated when it
     * was saved gets its structure starts again but not its decoration. DragonMineZ then sets down
     * the NPCs of the structures starting in it.
     */
    public void generate(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        if (generated.contains(key)) return;
        if (kept().remove(key)) read(x, z);
        if (generating > 0) return;
        generated.add(key);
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
                        if (!e.getValue().getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(),
                                pos.getMaxBlockX(), pos.getMaxBlockZ())) continue;
                        chunk.addReferenceForStructure(e.getKey(), ChunkPos.asLong(x + dx, z + dz));
                        reaching.add(e.getValue());
                    }
            if (!restored.remove(key)) generator.applyBiomeDecoration(level, chunk, level.m_215010_(), reaching);
            for (var start : reaching) start.recordLaid(level);
        } finally {
            generating--;
        }
        for (var start : startsAt(x, z).values()) com.dragonminez.common.events.DMZServerEvents.onStructureLaid(level, start);
    }

    /** Reads the saved chunks within 8 chunks of a player back, as the game's chunk map loads those round its players. */
    void loadAround(List<ServerPlayer> players) {
        for (long key : kept().toLongArray()) {
            ChunkPos chunk = new ChunkPos(key);
            for (ServerPlayer p : players) {
                if (new ChunkPos(p.m_20183_()).getChessboardDistance(chunk) > 8) continue;
                generate(chunk.f_45578_, chunk.f_45579_);
                break;
            }
        }
    }

    // ---- saving -------------------------------------------------------------------------------------

    /** The chunks whose blocks changed since they were saved; the saved chunks not read yet; those read that had been generated. */
    private final it.unimi.dsi.fastutil.longs.LongSet changed = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private it.unimi.dsi.fastutil.longs.LongSet kept;
    private final it.unimi.dsi.fastutil.longs.LongSet restored = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    void changed(int x, int z) {
        changed.add(ChunkPos.asLong(x, z));
    }

    /** The level's chunk files: chunks/c.X.Z.dat in its folder of the world. */
    private java.nio.file.Path folder() {
        return level.m_7654_().getDimensionPath(level.m_46472_()).resolve("chunks");
    }

    private it.unimi.dsi.fastutil.longs.LongSet kept() {
        if (kept != null) return kept;
        kept = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        String[] names = folder().toFile().list();
        for (String name : names == null ? new String[0] : names) {
            String[] xz = name.split("\\.");
            if (xz.length == 4 && xz[0].equals("c")) kept.add(ChunkPos.asLong(Integer.parseInt(xz[1]), Integer.parseInt(xz[2])));
        }
        return kept;
    }

    /**
     * Writes each chunk whose blocks changed, or which holds block entities, to its file, as the
     * game keeps them: the blocks set in it (where they differ from the ground the seed gives), its
     * block entities, and whether it had been generated.
     */
    public void save() {
        java.util.Map<Long, java.util.List<BlockEntity>> entities = new java.util.HashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            long key = ChunkPos.asLong(be.m_58899_().m_123341_() >> 4, be.m_58899_().m_123343_() >> 4);
            changed.add(key);
            entities.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(be);
        }
        if (changed.isEmpty()) return;
        java.util.Map<Long, java.util.List<java.util.Map.Entry<Long, BlockState>>> blocks = new java.util.HashMap<>();
        for (var e : level.storedBlocks().entrySet()) {
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            long key = ChunkPos.asLong(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (changed.contains(key)) blocks.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(e);
        }
        for (long key : changed) {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("Generated", generated.contains(key));
            java.util.List<BlockState> palette = new java.util.ArrayList<>();
            var set = blocks.getOrDefault(key, java.util.List.of());
            long[] positions = new long[set.size()];
            int[] states = new int[set.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = set.get(i).getKey();
                int index = palette.indexOf(set.get(i).getValue());
                if (index < 0) { index = palette.size(); palette.add(set.get(i).getValue()); }
                states[i] = index;
            }
            ListTag paletteTag = new ListTag();
            for (BlockState state : palette) paletteTag.add(NbtUtils.m_129202_(state));
            tag.m_128365_("Palette", paletteTag);
            tag.m_128388_("Positions", positions);
            tag.m_128385_("States", states);
            ListTag entityTags = new ListTag();
            for (BlockEntity be : entities.getOrDefault(key, java.util.List.of())) {
                CompoundTag one = be.saveWithoutMetadata();
                one.m_128356_("Pos", be.m_58899_().m_121878_());
                entityTags.add(one);
            }
            tag.m_128365_("BlockEntities", entityTags);
            java.nio.file.Path file = folder().resolve("c." + ChunkPos.getX(key) + "." + ChunkPos.getZ(key) + ".dat");
            try {
                java.nio.file.Files.createDirectories(file.getParent());
                try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
                    NbtIo.m_128947_(tag, out);
                }
            } catch (java.io.IOException e) {
                System.out.println("[server] Could not save chunk " + ChunkPos.getX(key) + ", " + ChunkPos.getZ(key) + ": " + e);
            }
        }
        changed.clear();
    }

    /** Reads a saved chunk back: its blocks and block entities as they were. */
    private void read(int x, int z) {
        CompoundTag tag;
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(folder().resolve("c." + x + "." + z + ".dat"))) {
            tag = NbtIo.m_128939_(in);
        } catch (java.io.IOException e) {
            System.out.println("[server] Could not read chunk " + x + ", " + z + ": " + e);
            return;
        }
        ListTag paletteTag = tag.m_128437_("Palette", net.minecraft.nbt.Tag.TAG_COMPOUND);
        BlockState[] palette = new BlockState[paletteTag.size()];
        for (int i = 0; i < palette.length; i++)
            palette[i] = NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i));
        long[] positions = tag.m_128467_("Positions");
        int[] states = tag.m_128465_("States");
        for (int i = 0; i < positions.length; i++) level.restoreBlock(BlockPos.m_122022_(positions[i]), palette[states[i]]);
        ListTag entityTags = tag.m_128437_("BlockEntities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < entityTags.size(); i++) {
            CompoundTag one = entityTags.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(one.m_128454_("Pos"));
            BlockState state = level.m_8055_(pos);
            if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) continue;
            BlockEntity be = block.m_142194_(pos, state);
            if (be == null) continue;
            be.m_142466_(one);
            level.setBlockEntity(be);
        }
        if (tag.m_128471_("Generated")) restored.add(ChunkPos.asLong(x, z));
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

    /** Sends a packet about an entity to the players tracking it. */
    public void m_8445_(Entity entity, Packet<?> packet) {
        f_8325_.broadcast(entity, packet);
    }
}
