// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer (Minecraft can't be had here).
package net.minecraft.server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * The server: its levels by dimension key (the overworld is made at once), the player list, the
 * tick count, the command dispatcher and the queue of tasks for the server thread. tickServer()
 * runs one tick with Forge's tick events for the server, each level and each player, and saves
 * every 6000 ticks. What is said to the server itself is printed to standard output.
 */
public class MinecraftServer implements CommandSource {
    private static final ResourceKey<Level> OVERWORLD = Level.f_46428_;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final RegistryAccess.Simple registries = new RegistryAccess.Simple();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private boolean advancementsRead;
    private boolean recipesRead;
    private final net.minecraft.server.packs.resources.ResourceManager resources =
            net.minecraft.server.packs.resources.ResourceManager.classpath(net.minecraft.server.packs.PackType.SERVER_DATA);
    private final StructureTemplateManager templates;
    private final WorldData worldData;
    /** The dimensions the data files give, by id. */
    private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.world.level.dimension.LevelStem> dimensions;
    private final long seed;
    private int tickCount;
    private boolean running = true;
    private boolean stopped;
    private boolean dedicated = true;
    private boolean pvp = true;
    private boolean flightAllowed;
    private float averageTickTime;
    /** How long each of the last 100 ticks took, in nanoseconds (by tick count modulo 100). */
    public final long[] f_129748_ = new long[100];
    private String singleplayerOwner;
    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();
    private Thread serverThread = Thread.currentThread();

    public MinecraftServer() {
        this(Paths.get("world"), 0L);
    }

    public MinecraftServer(Path worldDir, long seed) {
        this.worldDir = worldDir;
        this.seed = seed;
        this.templates = new StructureTemplateManager(worldDir.resolve("generated"));
        WorldOptions options = new WorldOptions(seed, true);
        String name = worldDir.getFileName() == null ? "world" : worldDir.getFileName().toString();
        this.worldData = new WorldData() {
            @Override
            public String m_5462_() {
                return name;
            }

            @Override
            public WorldOptions m_246337_() {
                return options;
            }
        };
        registries.put(BuiltInRegistries.f_256975_);
        registries.put(BuiltInRegistries.f_257033_);
        registries.put(BuiltInRegistries.f_256780_);
        registries.put(BuiltInRegistries.f_256894_);
        registries.put(BuiltInRegistries.f_256974_);
        this.dimensions = net.minecraft.resources.RegistryDataLoader.load(resources, registries);
        createLevel(OVERWORLD);
    }

    // ---- levels -------------------------------------------------------------------------------------

    /**
     * Makes (or gives back) the level of this dimension, with the generator its dimension file
     * gives; one without a file gets plain ground of its own biomes (the nether's of netherrack up
     * to y 33 over lava, the end's none), the overworld's a checkerboard of plains and warm ocean:
     * cells of 1024 blocks, every fourth diagonal of them sea, none of those touching the spawn.
     */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> {
            net.minecraft.world.level.dimension.LevelStem stem = dimensions.get(key.m_135782_());
            // The dimension type its file names, where the data holds one (vanilla's are not held).
            net.minecraft.world.level.dimension.DimensionType type = stem == null ? null : registries
                    .<net.minecraft.world.level.dimension.DimensionType>m_175515_(net.minecraft.core.registries.Registries.f_256787_).m_7745_(stem.type());
            ServerLevel level = type != null ? new ServerLevel(this, key, seed, type) : new ServerLevel(this, key, seed);
            net.minecraft.world.level.chunk.ChunkGenerator generator = stem != null ? stem.generator() : null;
            if (stem == null) {
                var biomes = (net.minecraft.core.MappedRegistry<net.minecraft.world.level.biome.Biome>) registries
                        .<net.minecraft.world.level.biome.Biome>m_175515_(net.minecraft.core.registries.Registries.f_256952_);
                var plains = biomes.holder(new net.minecraft.resources.ResourceLocation("minecraft", "plains"));
                level.setDefaultBiome(plains);
                if (key.equals(Level.NETHER)) generator = level.m_7726_().plainGenerator(net.minecraft.world.level.block.Blocks.NETHERRACK, net.minecraft.world.level.block.Blocks.LAVA, 32);
                else if (key.equals(Level.END)) generator = level.m_7726_().plainGenerator(net.minecraft.world.level.block.Blocks.STONE, net.minecraft.world.level.block.Blocks.WATER, 0);
                else generator = level.m_7726_().plainGenerator(new net.minecraft.world.level.biome.CheckerboardColumnBiomeSource(
                        List.of(plains, biomes.holder(net.minecraft.world.level.biome.Biomes.f_48174_.m_135782_()), plains, plains), 6),
                        net.minecraft.world.level.block.Blocks.STONE, net.minecraft.world.level.block.Blocks.WATER, 63);
            }
            level.m_7726_().useGenerator(generator, registries.m_175515_(net.minecraft.core.registries.Registries.f_256998_),
                    worldData.m_246337_().m_247749_());
            return level;
        });
    }

    public ServerLevel m_129783_() {
        return levels.get(OVERWORLD);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return dimension == null ? null : levels.get(dimension);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return m_129880_(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return Collections.unmodifiableCollection(new ArrayList<>(levels.values()));
    }

    /** The server's registries: the built-in ones, and data registries (empty until filled). */
    public RegistryAccess.Simple m_206579_() {
        return registries;
    }

    /** The server's data files (data/ on the class path). */
    public net.minecraft.server.packs.resources.ResourceManager m_177941_() {
        return resources;
    }

    /** Loads the server's data as Forge does: its AddReloadListenerEvent, then the JSON reload listeners read their files. */
    public void loadData() {
        net.minecraftforge.event.AddReloadListenerEvent reload = new net.minecraftforge.event.AddReloadListenerEvent();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(reload);
        for (net.minecraft.server.packs.resources.PreparableReloadListener listener : reload.getListeners()) {
            if (listener instanceof net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener json) {
                json.reload(m_177941_(), net.minecraft.util.profiling.ProfilerFiller.EMPTY);
            }
        }
    }

    /** What /reload does: the data loads again and goes to every player (Forge's OnDatapackSyncEvent, for all). */
    public void reloadResources() {
        loadData();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(playerList, null));
    }

    /** The advancements (read from the data files the first time they are asked for). */
    public ServerAdvancementManager m_129889_() {
        if (!advancementsRead) {
            advancementsRead = true;
            advancements.reload(resources, net.minecraft.util.profiling.ProfilerFiller.EMPTY);
        }
        return advancements;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public StructureTemplateManager m_236738_() {
        return templates;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.m_78187_()).normalize();
    }

    public Path getWorldPath(LevelResource resource) {
        return m_129843_(resource);
    }

    /**
     * The folder of a level's files, as the game lays them out: the world's own for the overworld,
     * DIM-1 and DIM1 for the nether and the end, dimensions/namespace/path for the others.
     */
    public Path getDimensionPath(ResourceKey<Level> dimension) {
        if (dimension.equals(OVERWORLD)) return worldDir;
        if (dimension.equals(Level.NETHER)) return worldDir.resolve("DIM-1");
        if (dimension.equals(Level.END)) return worldDir.resolve("DIM1");
        return worldDir.resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
    }

    // ---- players, commands ------------------------------------------------------------------------

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() {
        return m_6846_();
    }

    /**
     * Brings a player onto the server: his saved data is read (he comes back where he left, in
     * that level), then he joins his level and the player list, with a connection.
     */
    public ServerPlayer join(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag saved = playerList.m_11224_(player);
        ServerLevel level = saved == null ? null : levels.get(ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(saved.m_128461_("Dimension"))));
        if (level != null) player.m_284535_(level);
        new net.minecraft.server.network.ServerGamePacketListenerImpl(this, new net.minecraft.network.Connection(), player);
        player.m_284548_().m_7967_(player);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.OnDatapackSyncEvent(playerList, player)); // his data
        player.refreshTabListName();
        playerList.add(player);
        profileCache.m_10991_(player.m_36316_());
        return player;
    }

    /** Takes a player off the server, his data saved. */
    public void leave(ServerPlayer player) {
        playerList.m_6765_(player);
        player.disconnect();
        playerList.remove(player);
        player.m_284548_().removeEntity(player);
    }

    public net.minecraft.world.scores.Scoreboard m_129896_() {
        return scoreboard;
    }

    public Commands m_129892_() {
        return commands;
    }

    /** A command source for the server itself (permission level 4). */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        Vec3 at = overworld == null ? new Vec3(0, 0, 0)
                : new Vec3(overworld.m_220360_().m_123341_(), overworld.m_220360_().m_123342_(), overworld.m_220360_().m_123343_());
        return new CommandSourceStack(this, at, new Vec2(0.0F, 0.0F), overworld, 4, "Server",
                Component.m_237113_("Server"), this, null);
    }

    @Override
    public void m_213846_(Component message) {
        System.out.println("[server] " + message.getString());
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }

    // ---- settings and state -----------------------------------------------------------------------

    public int m_129921_() {
        return tickCount;
    }

    public int getTickCount() {
        return m_129921_();
    }

    public boolean m_130010_() {
        return running;
    }

    public boolean m_129918_() {
        return stopped;
    }

    /** Saves every level (each one's saved data), as the game does at an autosave and when it stops. */
    public boolean saveAllChunks() {
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }

    /** An autosave: every player's data, then every level's. */
    public boolean saveEverything() {
        playerList.m_11302_();
        return saveAllChunks();
    }

    /** Stops the server: it stops running and ticking. */
    public void halt(boolean wait) {
        running = false;
        stopped = true;
    }

    /** Whether the profile is the player who hosts this (single-player) world. */
    public boolean m_7779_(com.mojang.authlib.GameProfile profile) {
        return !dedicated && singleplayerOwner != null && profile != null && singleplayerOwner.equals(profile.getName());
    }

    public void setSingleplayerOwner(String name) {
        this.singleplayerOwner = name;
        this.dedicated = name == null;
    }

    /** The recipes (read from the data files the first time they are asked for). */
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() {
        if (!recipesRead) {
            recipesRead = true;
            recipes.reload(resources, net.minecraft.util.profiling.ProfilerFiller.EMPTY);
        }
        return recipes;
    }

    public boolean m_6982_() {
        return dedicated;
    }

    public boolean m_129799_() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public boolean m_129915_() {
        return flightAllowed;
    }

    public void setFlightAllowed(boolean allowed) {
        this.flightAllowed = allowed;
    }

    private int spawnProtection = 16;

    public int m_6396_() {
        return spawnProtection;
    }

    public void setSpawnProtectionRadius(int radius) {
        this.spawnProtection = radius;
    }

    /** The average time a tick took, in milliseconds. */
    public float m_129903_() {
        return averageTickTime;
    }

    // ---- the server thread ----------------------------------------------------------------------------

    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task for the server thread; queued tasks run at the end of each tick. */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Queues a task; it runs at the end of the tick it was made for or the next one. */
    public void m_6937_(TickTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    private void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            next.run();
        }
    }

    // ---- ticking --------------------------------------------------------------------------------------

    /** One server tick: server start event, each level (with its players) and the end event. */
    public void tickServer(BooleanSupplier hasTime) {
        if (stopped) return;
        serverThread = Thread.currentThread();
        long started = System.nanoTime();
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, hasTime, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, hasTime));
            level.tick(hasTime);
            for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
                if (player.m_9236_() != level || player.m_9232_()) continue;
                if (player.m_20159_()) player.m_6083_(); // the level ticks a riding player as its vehicle's passenger
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
                player.m_8119_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, hasTime));
        }
        if (tickCount % 6000 == 0) saveEverything(); // the game's autosave, every five minutes
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, hasTime, this));
        runTasks();
        long tookNanos = System.nanoTime() - started;
        f_129748_[tickCount % f_129748_.length] = tookNanos;
        float took = tookNanos / 1_000_000.0F;
        averageTickTime = averageTickTime * 0.8F + took * 0.2F;
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    /**
     * Moves an entity from one level to another: Forge's travel event first (cancelling stops
     * the move), then it leaves the old level and joins the new one; for a player, Forge's
     * changed-dimension event follows. Returns whether it moved.
     */
    public boolean moveBetweenLevels(Entity entity, ServerLevel from, ServerLevel to) {
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(entity, to.m_46472_()))) return false;
        if (from != null) from.removeEntity(entity);
        entity.m_284535_(to);
        to.m_7967_(entity);
        if (entity instanceof ServerPlayer player) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player,
                    from == null ? null : from.m_46472_(), to.m_46472_()));
        }
        return true;
    }

    @Override
    public String toString() {
        return "MinecraftServer[" + worldDir + ", " + levels.size() + " levels, tick " + tickCount + "]";
    }
}
