// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel (Minecraft can't be had here).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A level on the server: its server, its entities also by id, its saved data and chunks (files in
 * its folder of the world), its chunk source, seed, spawn point and weather. The server ticks it (time
 * passes, entities tick).
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData data;
    private final Map<UUID, Entity> byId = new HashMap<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final long seed;
    private net.minecraft.world.level.StructureManager structures;
    private net.minecraft.world.entity.ai.village.poi.PoiManager poi;
    private final it.unimi.dsi.fastutil.longs.LongSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this(server, dimension, seed, new PrimaryLevelData());
    }

    /** A level whose blocks span its dimension type's height. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed,
                       net.minecraft.world.level.dimension.DimensionType type) {
        this(server, dimension, seed, new PrimaryLevelData(), type.minY(), type.height());
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, PrimaryLevelData data) {
        this(server, dimension, seed, data, -64, 384);
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, PrimaryLevelData data,
                        int minY, int height) {
        super(dimension, false, minY, height, data);
        this.server = server;
        this.data = data;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(server.getDimensionPath(dimension).resolve("data").toFile());
    }

    // ---- identity ---------------------------------------------------------------------------------

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    /** Saves the level: its chunks whose blocks changed and its saved data are written, then Forge's save event. */
    public void save() {
        chunkSource.save();
        dataStorage.save();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Save(this));
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public ServerChunkCache getChunkSource() {
        return m_7726_();
    }

    public RegistryAccess m_9598_() {
        return server.m_206579_();
    }

    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> registry) {
        return m_9598_().<T>m_175515_(registry).m_255303_();
    }

    public net.minecraft.world.level.StructureManager m_215010_() {
        if (structures == null) {
            structures = new net.minecraft.world.level.StructureManager(this, server.m_129910_().m_246337_().m_247749_());
        }
        return structures;
    }

    public net.minecraft.world.entity.ai.village.poi.PoiManager m_8904_() {
        if (poi == null) poi = new net.minecraft.world.entity.ai.village.poi.PoiManager();
        return poi;
    }

    /**
     * The nearest start (by chunk, out to radius chunks) of a structure in the tag, as the middle of
     * its chunk at height 0; null when none is found.
     */
    public BlockPos m_215011_(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag,
                              BlockPos from, int radius, boolean skipKnown) {
        Registry<net.minecraft.world.level.levelgen.structure.Structure> registry =
                m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_);
        Predicate<net.minecraft.world.level.levelgen.structure.Structure> inTag =
                s -> registry.m_263177_(s).m_203656_(tag);
        int cx = from.m_123341_() >> 4;
        int cz = from.m_123343_() >> 4;
        for (int r = 0; r <= radius; r++) {
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(cx + dx, cz + dz);
                    if (m_215010_().m_220477_(chunk, inTag).isEmpty()) continue;
                    BlockPos at = new BlockPos((chunk.f_45578_ << 4) + 8, 0, (chunk.f_45579_ << 4) + 8);
                    double d = at.m_123331_(from.m_175288_(0));
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = at;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
        return server.m_236738_();
    }

    // ---- generation -------------------------------------------------------------------------------

    /** The chunk, generated when it is first asked for. */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int x, int z) {
        net.minecraft.world.level.chunk.LevelChunk chunk = super.m_6325_(x, z);
        chunkSource.generate(x, z);
        return chunk;
    }

    @Override
    protected void touch(int chunkX, int chunkZ) {
        chunkSource.generate(chunkX, chunkZ);
    }

    /** Sets the block; a block of a point of interest (a bell) records it, one replaced drops it, as the game does. */
    @Override
    public boolean m_7731_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags, int recursionLeft) {
        net.minecraft.world.level.block.state.BlockState old = m_8055_(pos);
        if (!super.m_7731_(pos, state, flags, recursionLeft)) return false;
        var was = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(old);
        var now = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(state);
        if (was != now) {
            if (was != null) m_8904_().m_27079_(pos.m_7949_());
            if (now != null) m_8904_().m_217919_(pos, now);
        }
        return true;
    }

    /** A block read back from a save; a point of interest's block records it again. */
    @Override
    public void restoreBlock(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.restoreBlock(pos, state);
        var poi = net.minecraft.world.entity.ai.village.poi.PoiTypes.forState(state);
        if (poi != null) m_8904_().m_217919_(pos, poi);
    }

    @Override
    protected void changed(BlockPos pos) {
        chunkSource.changed(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState generatedState(BlockPos pos) {
        return chunkSource.m_8481_().baseState(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), this, chunkSource.m_214994_());
    }

    /** The biome the generator's biome source gives (the level's own biomes when it reads those). */
    @Override
    protected Holder<Biome> generatedBiome(BlockPos pos) {
        net.minecraft.world.level.biome.BiomeSource source = chunkSource.m_8481_().m_62218_();
        if (source == null || source instanceof ServerChunkCache.LevelBiomes) return super.generatedBiome(pos);
        return source.m_203407_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2, chunkSource.m_214994_().m_224579_());
    }

    // ---- spawn, time, weather ---------------------------------------------------------------------

    public BlockPos m_220360_() {
        return new BlockPos(data.getXSpawn(), data.getYSpawn(), data.getZSpawn());
    }

    public void m_8615_(long time) {
        setDayTime(time);
    }

    /** Sets the weather: clear for clearTime ticks, or rain/thunder for weatherTime ticks. */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        data.setClearWeatherTime(clearTime);
        data.setRainTime(weatherTime);
        data.setThunderTime(weatherTime);
        data.setRaining(raining);
        data.setThundering(thundering);
    }

    // ---- entities ---------------------------------------------------------------------------------

    /** Adds an entity to this level; false when one with its id is already here. */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null) return false;
        Entity here = byId.get(entity.m_20148_());
        if (here != null && !here.m_213877_()) return false;
        if (!super.m_7967_(entity)) return false;
        if (entity.m_9236_() != this) entity.m_284535_(this);
        byId.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    /** Takes an entity out of this level (it keeps its own state). */
    public void removeEntity(Entity entity) {
        removeEntityFromList(entity);
        if (byId.get(entity.m_20148_()) == entity) byId.remove(entity.m_20148_());
        entity.onRemovedFromWorld();
    }

    public Entity m_8791_(UUID id) {
        Entity e = id == null ? null : byId.get(id);
        return e != null && !e.m_213877_() && e.m_9236_() == this ? e : null;
    }

    public Entity getEntity(UUID id) {
        return m_8791_(id);
    }

    /** Every entity here (a snapshot). */
    public Iterable<Entity> m_8583_() {
        return new ArrayList<Entity>(allEntities());
    }

    public LevelEntityGetter<Entity> m_142646_() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity m_142694_(UUID id) {
                return m_8791_(id);
            }

            @Override
            public Iterable<Entity> m_142273_() {
                return m_8583_();
            }
        };
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> players() {
        return m_6907_();
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) {
            if (test.test(p)) out.add(p);
        }
        return out;
    }

    /** The entities of a type that pass the test. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> m_143280_(EntityType<T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e.m_6095_() == type && test.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /** Whether entities at the position tick; every loaded position does, here. */
    public boolean m_143340_(BlockPos pos) {
        return true;
    }

    /**
     * The nearest position (in steps of horizontalStep / verticalStep, out to radius blocks)
     * whose biome passes the test, with that biome; null when none does.
     */
    public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> test, BlockPos from, int radius,
                                                    int horizontalStep, int verticalStep) {
        int h = Math.max(1, horizontalStep);
        int v = Math.max(1, verticalStep);
        for (int r = 0; r <= radius; r += h) {
            for (int dx = -r; dx <= r; dx += h) {
                for (int dz = -r; dz <= r; dz += h) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int y = m_141937_(); y < m_141937_() + m_141928_(); y += v) {
                        BlockPos at = new BlockPos(from.m_123341_() + dx, y, from.m_123343_() + dz);
                        Holder<Biome> biome = m_204166_(at);
                        if (test.test(biome)) return Pair.of(at, biome);
                    }
                }
            }
        }
        return null;
    }

    /** The chunks (packed ChunkPos) forced to stay loaded. */
    public it.unimi.dsi.fastutil.longs.LongSet m_8902_() {
        return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks);
    }

    /** Forces a chunk to stay loaded (or lets it go); answers whether that changed anything. */
    public boolean m_8602_(int x, int z, boolean forced) {
        long chunk = net.minecraft.world.level.ChunkPos.m_45589_(x, z);
        return forced ? forcedChunks.add(chunk) : forcedChunks.remove(chunk);
    }

    /** Whether the entities of the chunk (a packed ChunkPos) are loaded; every chunk is, here. */
    public boolean m_143319_(long chunkPos) {
        return true;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return m_143319_(chunkPos);
    }

    // ---- sounds -------------------------------------------------------------------------------------

    /** Sends a sound to the players near enough to hear it (all but the one who made it). */
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume,
                        float pitch) {
        double reach = sound.range() * Math.max(1.0F, volume);
        net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> holder =
                net.minecraft.core.registries.BuiltInRegistries.f_256894_.m_263177_(sound);
        for (ServerPlayer p : m_6907_()) {
            if (p == except || p.f_8906_ == null || p.m_20275_(x, y, z) > reach * reach) continue;
            p.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundSoundPacket(holder, source, x, y, z,
                    volume, pitch, m_213780_().m_188505_()));
        }
    }

    /** Sends a sound at an entity's position. */
    public void m_6269_(net.minecraft.world.entity.player.Player except, Entity at, net.minecraft.sounds.SoundEvent sound,
                        net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        m_6263_(except, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, source, volume, pitch);
    }

    // ---- particles ----------------------------------------------------------------------------------

    /** Sends particles to the players here (nothing is drawn); returns how many players got them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) {
            if (m_8624_(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        }
        return sent;
    }

    /** Sends particles to one player if it is here and near enough (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x,
                                                       double y, double z, int count, double dx, double dy,
                                                       double dz, double speed) {
        if (player.m_9236_() != this) return false;
        double reach = force ? 512.0 : 32.0;
        return player.m_20275_(x, y, z) < reach * reach;
    }

    // ---- ticking ------------------------------------------------------------------------------------

    /**
     * One tick: time passes (once a second monsters may spawn), the saved chunks near a player
     * are read back (their block entities loaded), the scheduled block ticks that fall due run (in chunks near a player, where the
     * block is still the one that asked), every entity that is not a player and not riding ticks
     * (its riders with it, as riders), the block entities near a player run their block's ticker,
     * removed entities leave, then the players' tracking is brought up to date.
     */
    public void tick(BooleanSupplier hasTime) {
        advanceTime();
        if (m_46467_() % 20 == 0) spawnMonsters();
        chunkSource.loadAround(m_6907_());
        for (ScheduledTick t : blockTickList().takeDue(m_46467_(), this::shouldTickBlocksAt)) {
            net.minecraft.world.level.block.state.BlockState state = m_8055_(t.pos());
            if (state.m_60713_((net.minecraft.world.level.block.Block) t.type())) state.tick(this, t.pos(), random);
        }
        for (Entity e : new ArrayList<Entity>(allEntities())) {
            if (e.m_213877_() || e.m_9236_() != this || e.m_20202_() != null) continue;
            if (!(e instanceof ServerPlayer)) e.m_8119_();
            tickPassengers(e);
        }
        for (net.minecraft.world.level.block.entity.BlockEntity be : blockEntities()) {
            if (be.m_58901_() || !shouldTickBlocksAt(be.m_58899_())) continue;
            tickBlockEntity(be);
        }
        for (Entity e : new ArrayList<>(byId.values())) {
            if (e.m_213877_() && !(e instanceof ServerPlayer)) removeEntity(e);
        }
        chunkSource.f_8325_.tick(this);
    }

    /**
     * The game's natural spawning of monsters in its plainest form: once a second, near each player
     * (not a spectator) where it is dark - night, in a level with a sky (no light is reckoned here) -
     * and fewer than 5 monsters are within 128 blocks of him, a monster of the biome's kind (see
     * Biome#monsters) may appear on the ground at a random spot 24 to 48 blocks from him: Forge's
     * SpawnPlacementCheck (by default it needs a solid block under two free ones; DENY: not there),
     * then FinalizeSpawn as a natural spawn (its spawn cancelled: not at all), then it joins the
     * level (Forge's join event may still refuse it).
     */
    private void spawnMonsters() {
        if (!m_6042_().hasSkyLight() || !m_46462_()) return;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_5833_() || m_6443_(Entity.class, player.m_20191_().m_82400_(128.0),
                    e -> e.m_6095_().m_20674_() == net.minecraft.world.entity.MobCategory.MONSTER).size() >= 5) continue;
            double angle = f_46441_.m_188500_() * Math.PI * 2.0, far = 24.0 + f_46441_.m_188500_() * 24.0;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * far), z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * far);
            BlockPos at = new BlockPos(x, m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z), z);
            List<String> kinds = m_204166_(at).m_203334_().monsters();
            if (kinds.isEmpty()) continue;
            EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7745_(
                    new net.minecraft.resources.ResourceLocation(kinds.get(f_46441_.m_188503_(kinds.size()))));
            if (type == null || type.m_20674_() != net.minecraft.world.entity.MobCategory.MONSTER) continue;
            boolean fits = !m_8055_(at.m_7495_()).m_60812_(this, at.m_7495_()).m_83281_() && m_8055_(at).m_60812_(this, at).m_83281_()
                    && m_8055_(at.m_7494_()).m_60812_(this, at.m_7494_()).m_83281_() && m_6425_(at).m_76178_();
            var check = new net.minecraftforge.event.entity.living.MobSpawnEvent.SpawnPlacementCheck(type, this,
                    net.minecraft.world.entity.MobSpawnType.NATURAL, at, f_46441_, fits);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(check);
            if (check.getResult() == net.minecraftforge.eventbus.api.Event.Result.DENY
                    || check.getResult() == net.minecraftforge.eventbus.api.Event.Result.DEFAULT && !fits) continue;
            if (!(type.m_20615_(this) instanceof net.minecraft.world.entity.Mob mob)) continue;
            mob.m_7678_(x + 0.5, at.m_123342_(), z + 0.5, f_46441_.m_188501_() * 360.0F, 0.0F);
            var finalize = new net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn(mob, this, x + 0.5, at.m_123342_(), z + 0.5,
                    m_6436_(at), net.minecraft.world.entity.MobSpawnType.NATURAL, null, null);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(finalize)) {
                mob.m_6518_(this, m_6436_(at), net.minecraft.world.entity.MobSpawnType.NATURAL, null, null);
            }
            if (!finalize.isSpawnCancelled()) m_7967_(mob);
        }
    }

    /** The riders of a ticked entity tick as riders, then their own riders (players tick with the server's players). */
    private void tickPassengers(Entity vehicle) {
        for (Entity passenger : new ArrayList<>(vehicle.m_20197_())) {
            if (passenger.m_213877_() || passenger.m_20202_() != vehicle || passenger instanceof ServerPlayer) continue;
            passenger.m_6083_();
            tickPassengers(passenger);
        }
    }

    /** Runs the ticker the block entity's block gives for it, if any. */
    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(T be) {
        net.minecraft.world.level.block.state.BlockState state = m_8055_(be.m_58899_());
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) return;
        net.minecraft.world.level.block.entity.BlockEntityTicker<T> ticker =
                block.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
