// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * A level (dimension), held wholly in memory: block states by position (where nothing was set,
 * the generated ground: air here, a server level's generator's), block entities, entities, times,
 * weather, game rules (in its level data) and a border. Every chunk counts as present. Nothing
 * ticks by itself.
 */
public abstract class Level implements LevelAccessor {
    private static final ResourceKey<net.minecraft.core.Registry<Level>> DIMENSION_REGISTRY =
            net.minecraft.core.registries.Registries.f_256858_;
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.m_135785_(DIMENSION_REGISTRY, new ResourceLocation("minecraft", "the_end"));
    /** SRG names of the three vanilla dimension keys. */
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;

    /** Whether this is the client's copy of the level. */
    public final boolean isClientSide;
    public final boolean f_46443_;
    public final RandomSource random;
    public final RandomSource f_46441_;

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    private final ServerLevelData levelData;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Long, Holder<Biome>> biomes = new HashMap<>();
    private Holder<Biome> defaultBiome = Holder.direct(new Biome());
    private float rainLevel;
    private float thunderLevel;
    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess.Simple();

    /** A block or fluid tick asked for at a game time. */
    public record ScheduledTick(BlockPos pos, Object type, long dueTime) {
    }

    /** An overworld on the server side. */
    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this(dimension, clientSide, -64, 384, new PrimaryLevelData());
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height, ServerLevelData levelData) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.f_46443_ = clientSide;
        this.random = RandomSource.m_216327_();
        this.f_46441_ = this.random;
        this.minY = minY;
        this.height = height;
        this.levelData = levelData;
    }

    // ---- identity ----

    public ResourceKey<Level> m_46472_() { return dimension; }
    public ResourceKey<Level> dimension() { return m_46472_(); }

    @Override
    public boolean m_5776_() { return isClientSide; }

    @Override
    public MinecraftServer m_7654_() { return null; }

    @Override
    public RandomSource m_213780_() { return random; }

    /** The registries of this level (its own, unless a server level gives the server's). */
    public net.minecraft.core.RegistryAccess registryAccess() { return m_9598_(); }
    public net.minecraft.core.RegistryAccess m_9598_() { return registryAccess; }

    @Override
    public LevelData m_6106_() { return levelData; }

    public GameRules m_46469_() { return levelData.getGameRules(); }
    public GameRules getGameRules() { return m_46469_(); }

    public WorldBorder m_6857_() { return worldBorder; }
    public WorldBorder getWorldBorder() { return m_6857_(); }

    @Override
    public int m_141928_() { return height; }

    @Override
    public int m_141937_() { return minY; }

    // ---- time and weather ----

    public long m_46467_() { return levelData.getGameTime(); }
    public long getGameTime() { return m_46467_(); }

    public long m_46468_() { return levelData.getDayTime(); }
    public long getDayTime() { return m_46468_(); }

    /** Sets the time of day (ticks). */
    public void setDayTime(long time) { levelData.setDayTime(time); }

    /** Sets the game time (ticks). */
    public void setGameTime(long time) { levelData.setGameTime(time); }

    /** Advances the game time (and, when the daylight rule is on, the day time) by one tick. */
    public void advanceTime() {
        levelData.setGameTime(levelData.getGameTime() + 1);
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) levelData.setDayTime(levelData.getDayTime() + 1);
    }

    /** The sun's angle as a fraction of a day (0 = noon-ish, as in Minecraft's curve). */
    public float getTimeOfDay(float partialTick) {
        double d = ((getDayTime() % 24000L) + partialTick) / 24000.0 - 0.25;
        d = d - Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) ((d * 2.0 + e) / 3.0);
    }
    public float m_46942_(float partialTick) { return getTimeOfDay(partialTick); }

    public int m_46941_() { return (int) (getDayTime() / 24000L % 8L + 8L) % 8; }
    public int getMoonPhase() { return m_46941_(); }

    /** Day: the time of day is between 23000 and 13000 (wrapping). */
    public boolean isDay() {
        long t = Math.floorMod(getDayTime(), 24000L);
        return t < 13000L || t >= 23000L;
    }

    public boolean m_46462_() { return !isDay(); }
    public boolean isNight() { return m_46462_(); }

    public boolean m_46471_() { return levelData.isRaining() || rainLevel > 0.2F; }
    public boolean isRaining() { return m_46471_(); }

    public boolean m_46470_() { return isRaining() && (levelData.isThundering() || thunderLevel > 0.9F); }
    public boolean isThundering() { return m_46470_(); }

    public float m_46722_(float partialTick) { return levelData.isRaining() ? Math.max(rainLevel, 1.0F) : rainLevel; }
    public float getRainLevel(float partialTick) { return m_46722_(partialTick); }

    public float getThunderLevel(float partialTick) {
        return (levelData.isThundering() ? Math.max(thunderLevel, 1.0F) : thunderLevel) * getRainLevel(partialTick);
    }

    public void setRainLevel(float level) { this.rainLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public void setThunderLevel(float level) { this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level)); }

    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_();
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.VOID_AIR.defaultBlockState();
        touch(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        BlockState s = blocks.get(pos.m_121878_());
        return s == null ? generatedState(pos) : s;
    }

    /** The ground generated at a position where no block was set (air here). */
    protected BlockState generatedState(BlockPos pos) {
        return Blocks.AIR.defaultBlockState();
    }

    /** A block of the chunk is read or set (a server level generates the chunk first). */
    protected void touch(int chunkX, int chunkZ) {
    }

    /**
     * Sets the block. The old block hears it is removed, the new one that it is placed; a block
     * entity of a new entity block is made (and one of the old block dropped).
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) return false;
        if (state.isAir() && generatedState(at).isAir()) blocks.remove(at.m_121878_());
        else blocks.put(at.m_121878_(), state);
        changed(at);
        if ((flags & 64) == 0 || old.getBlock() != state.getBlock()) old.onRemove(this, at, state, (flags & 64) != 0);
        if (old.getBlock() != state.getBlock() && blockEntities.containsKey(at.m_121878_())) {
            BlockEntity be = blockEntities.get(at.m_121878_());
            if (!(state.getBlock() instanceof EntityBlock)) removeBlockEntity(at);
            else if (be != null) be.m_155250_(state);
        }
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(at.m_121878_());
            if (be == null) {
                BlockEntity made = eb.m_142194_(at, state);
                if (made != null) setBlockEntity(made);
            } else {
                be.m_155250_(state);
            }
        }
        state.onPlace(this, at, old, (flags & 64) != 0);
        // Flag 1: neighbours hear of the change. Without flag 16: neighbours update their shapes.
        if ((flags & 1) != 0) updateNeighborsAt(at, old.getBlock());
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                BlockPos n = at.m_121945_(d);
                BlockState ns = m_8055_(n);
                if (ns.isAir()) continue;
                BlockState updated = ns.updateShape(d.m_122424_(), m_8055_(at), this, n, at);
                if (updated != ns) m_7731_(n, updated, flags & ~(1 | 32), recursionLeft - 1);
            }
        }
        return true;
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState s = m_8055_(pos);
        if (s.isAir()) return false;
        return m_7731_(pos, m_6425_(pos).createLegacyBlock(), 3, recursionLeft);
    }

    /** Every position where a block was set (air only where it replaced generated ground). */
    public Map<Long, BlockState> storedBlocks() { return Collections.unmodifiableMap(blocks); }

    /** A block was set (a server level marks its chunk for saving). */
    protected void changed(BlockPos pos) {
    }

    /** Puts a block read from a save back as it was, with nothing told of it. */
    public void restoreBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.m_121878_(), state);
    }

    // ---- block entities ----

    @Override
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    /**
     * Puts the block entity at its position (dropping one that was there); a new one is told it is
     * loaded, as Forge does when one is set or read with its chunk.
     */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        BlockEntity old = blockEntities.put(pos.m_121878_(), be);
        if (old != null && old != be) old.m_7651_();
        be.m_142339_(this);
        be.clearRemoved();
        if (old != be) be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_121878_());
        if (be != null) be.m_7651_();
    }
    public void m_46747_(BlockPos pos) { removeBlockEntity(pos); }

    /** Every block entity held. */
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    // ---- entities ----

    /** Adds the entity (and moves it into this level). */
    @Override
    public boolean m_7967_(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        // Forge: the join event may cancel the addition.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** Takes the entity out of this level's list. */
    public void removeEntityFromList(Entity entity) { entities.remove(entity); }

    @Override
    public List<? extends Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.m_213877_()) out.add(e);
        return out;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.m_213877_()) out.add(p);
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.m_19879_() == id && !e.m_213877_()) return e;
        return null;
    }
    public Entity m_6815_(int id) { return getEntity(id); }

    // ---- damage, events, structures ----

    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();
    private StructureManager structureManager;

    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources; }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return m_269111_(); }

    /** Tells watchers an entity took damage (no watchers here). */
    public void broadcastDamageEvent(Entity entity, net.minecraft.world.damagesource.DamageSource source) {
    }
    public void m_269196_(Entity entity, net.minecraft.world.damagesource.DamageSource source) { broadcastDamageEvent(entity, source); }

    /** Tells watchers of an entity event (no watchers here). */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }
    public void m_7605_(Entity entity, byte event) { broadcastEntityEvent(entity, event); }

    /** Plays a sound at an entity (at its position). */
    public void m_6269_(Player except, Entity at, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                        float volume, float pitch) {
        m_6263_(except, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, source, volume, pitch);
    }
    public void playSound(Player except, Entity at, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                          float volume, float pitch) {
        m_6269_(except, at, sound, source, volume, pitch);
    }

    /** Inside the build height and the horizontal world limit. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !m_151570_(pos) && pos.m_123341_() >= -30000000 && pos.m_123343_() >= -30000000
                && pos.m_123341_() < 30000000 && pos.m_123343_() < 30000000;
    }
    public boolean m_46739_(BlockPos pos) { return isInWorldBounds(pos); }

    /** Structure questions about this level. */
    public StructureManager structureManager() {
        if (structureManager == null) structureManager = new StructureManager(this);
        return structureManager;
    }
    public StructureManager m_215010_() { return structureManager(); }

    // ---- chunks and biomes ----

    @Override
    public boolean hasChunkLoaded(int x, int z) { return true; }

    public LevelChunk m_46745_(BlockPos pos) { return getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
    /** The level's own chunk source: every chunk is present. */
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource() {
        @Override
        public net.minecraft.world.level.chunk.ChunkAccess m_7587_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) {
            return load || hasChunkLoaded(x, z) ? m_6325_(x, z) : null;
        }
    };

    public net.minecraft.world.level.chunk.ChunkSource m_7726_() { return chunkSource; }
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return m_7726_(); }

    public LevelChunk getChunkAt(BlockPos pos) { return m_46745_(pos); }

    @Override
    public LevelChunk getChunk(int x, int z) { return m_6325_(x, z); }

    @Override
    public LevelChunk m_6325_(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        Holder<Biome> b = biomes.get(ChunkPos.asLong(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return b != null ? b : generatedBiome(pos);
    }

    /** The biome of a column not given one (the default biome here). */
    protected Holder<Biome> generatedBiome(BlockPos pos) {
        return defaultBiome;
    }

    /** Sets the biome of the chunk column holding {@code pos}. */
    public void setBiome(BlockPos pos, Holder<Biome> biome) {
        biomes.put(ChunkPos.asLong(pos.m_123341_() >> 4, pos.m_123343_() >> 4), biome);
    }

    /** The biomes this level gives: the default one and those set on columns. */
    public java.util.stream.Stream<Holder<Biome>> biomesInUse() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(defaultBiome), biomes.values().stream()).distinct();
    }

    /** Sets the biome of every column not given one. */
    public void setDefaultBiome(Holder<Biome> biome) { this.defaultBiome = biome; }

    // ---- ticks ----

    /** Scheduled ticks of one kind, kept in a list (a server level runs the block ticks that fall due). */
    public final class TickList<T> implements net.minecraft.world.ticks.LevelTickAccess<T> {
        private final List<ScheduledTick> ticks = new ArrayList<>();

        @Override
        public boolean m_183582_(BlockPos pos, T type) {
            for (ScheduledTick t : ticks) if (t.pos().equals(pos) && t.type() == type) return true;
            return false;
        }

        @Override
        public void m_193234_(net.minecraft.world.level.levelgen.structure.BoundingBox box) {
            ticks.removeIf(t -> box.isInside(t.pos()));
        }

        @Override
        public void schedule(BlockPos pos, T type, int delay) {
            ticks.add(new ScheduledTick(pos.m_7949_(), type, getGameTime() + delay));
        }

        /** Every tick waiting. */
        public List<ScheduledTick> all() { return Collections.unmodifiableList(ticks); }

        /** Takes out the ticks due by the time at the positions that tick, the earliest first. */
        public List<ScheduledTick> takeDue(long now, java.util.function.Predicate<BlockPos> ticking) {
            List<ScheduledTick> due = new ArrayList<>();
            for (ScheduledTick t : ticks) if (t.dueTime() <= now && ticking.test(t.pos())) due.add(t);
            ticks.removeAll(due);
            due.sort(java.util.Comparator.comparingLong(ScheduledTick::dueTime));
            return due;
        }
    }

    private final TickList<Block> blockTicks = new TickList<>();
    private final TickList<Fluid> fluidTicks = new TickList<>();

    public net.minecraft.world.ticks.LevelTickAccess<Block> getBlockTicks() { return m_183326_(); }
    public net.minecraft.world.ticks.LevelTickAccess<Block> m_183326_() { return blockTicks; }

    /** The block ticks asked for. */
    protected TickList<Block> blockTickList() { return blockTicks; }

    public net.minecraft.world.ticks.LevelTickAccess<Fluid> getFluidTicks() { return m_183324_(); }
    public net.minecraft.world.ticks.LevelTickAccess<Fluid> m_183324_() { return fluidTicks; }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) { blockTicks.schedule(pos, block, delay); }

    @Override
    public void m_186469_(BlockPos pos, Fluid fluid, int delay) { fluidTicks.schedule(pos, fluid, delay); }

    /** Every block and fluid tick asked for and not yet run. */
    public List<ScheduledTick> scheduledTicks() {
        List<ScheduledTick> out = new ArrayList<>(blockTicks.all());
        out.addAll(fluidTicks.all());
        return out;
    }

    /** Whether blocks in the chunk tick: a player is within 8 chunks. */
    public boolean shouldTickBlocksAt(long chunk) {
        ChunkPos c = new ChunkPos(chunk);
        for (Player p : m_6907_()) {
            ChunkPos at = new ChunkPos(p.m_20183_());
            if (at.getChessboardDistance(c) <= 8) return true;
        }
        return false;
    }
    public boolean m_183438_(long chunk) { return shouldTickBlocksAt(chunk); }

    public boolean shouldTickBlocksAt(BlockPos pos) { return m_183438_(ChunkPos.asLong(pos)); }

    // ---- explosions ----

    /** How an explosion deals with blocks. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /**
     * An explosion, as the game makes it: Forge's ExplosionEvent.Start (cancelled: nothing happens),
     * what it reaches (see {@link Explosion#explode}), Forge's Detonate, which may change the blocks
     * and entities it hits, then the blast (see {@link Explosion#finalizeExplosion}). It breaks
     * blocks unless NONE (a mob's only while the mobGriefing rule holds).
     */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        boolean breaks = interaction == ExplosionInteraction.MOB ? m_46469_().m_46207_(GameRules.RULE_MOBGRIEFING)
                : interaction != ExplosionInteraction.NONE;
        Explosion explosion = new Explosion(this, source, x, y, z, radius, false,
                breaks ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP);
        if (f_46443_ || net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Start(this, explosion))) {
            return explosion;
        }
        List<Entity> hit = explosion.explode();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(this, explosion, explosion.getToBlow(), hit));
        explosion.finalizeExplosion(hit);
        return explosion;
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_254849_(source, x, y, z, radius, interaction);
    }

    // ---- neighbours and updates ----

    /** Tells watchers a block changed (no watchers here). */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }
    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) { sendBlockUpdated(pos, old, now, flags); }

    /**
     * Tells the six neighbours that the block at {@code pos} changed, after Forge's
     * NeighborNotifyEvent (cancelled: they hear nothing).
     */
    public void updateNeighborsAt(BlockPos pos, Block from) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.NeighborNotifyEvent(
                this, pos, m_8055_(pos), java.util.EnumSet.allOf(net.minecraft.core.Direction.class), false))) return;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            m_8055_(n).getBlock().m_6861_(m_8055_(n), this, n, from, pos, false);
        }
    }
    public void m_46672_(BlockPos pos, Block from) { updateNeighborsAt(pos, from); }

    /** The kind of this dimension. */
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return m_6042_(); }
    public net.minecraft.world.level.dimension.DimensionType m_6042_() { return dimensionType; }

    private final net.minecraft.world.level.dimension.DimensionType dimensionType = new net.minecraft.world.level.dimension.DimensionType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.m_135782_() + "]";
    }
}
