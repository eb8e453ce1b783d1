package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world's network of far ways. It finds the trunk places near a span, pairs
 * them ({@link FarRoadRules#edgesNear}) and lays routes between them, keeping
 * every place's disk clear - memoised per place, per pair and per route, so every
 * chunk sees the same ways its neighbours saw.
 *
 * <p>Ground is read from the world's generator, per chunk grid where the noise
 * settings are known, else per column ({@link #column(int, int)}). Places and ways
 * are also kept in the world's {@link FarRoadStore}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FarRoadNetwork implements FarRoadRules.Ground {

    /** The tile size (blocks) the network is worked out in. */
    static final int TILE = 512;
    static final int ENDS = FarRoadRules.ENDS;
    static final int WITNESS = FarRoadRules.WITNESS;
    /** Disk padding beyond a place's reach; the rim beam adds about 3.5 more. */
    static final int DISK_PAD = 6;
    /** The farthest reach a disk ever needs: 128 + 32. */
    static final int REACH_MAX = 160;
    static final int GUARD = 4;
    /** The column memo is bounded: past this many columns it starts over. */
    static final int COLUMNS_MAX = 200_000;

    /** The trunk-line kinds. */
    static final String[] TRUNK = {"dorf", "weiler", "aussenposten", "nordpass", "westwacht", "kuestenposten", "technikweiler"};
    /** The spur kinds. */
    static final String[] SPUR = {"landeplatz", "trainingslager"};
    /** Kinds whose missing structure is reported at debug level instead of a warning. */
    static final Set<String> OPTIONAL = Set.of("technikweiler");
    /** The duty kinds: their node keys carry bit 60. */
    static final Set<String> DUTY_KINDS = Set.of("nordpass", "westwacht", "kuestenposten");
    /** The least distance (blocks) between ramp ends whose links are tried. */
    static final int LINK_TRY_APART = 32;
    /** How many ramp ends of one valley exit get a link tried. */
    static final int LINK_TRIES = 8;
    /** How far (blocks) a valley exit's link may reach. */
    static final int LINK_REACH = 1600;
    /** The area (blocks) a link may touch around its descent. */
    static final int LINK_AREA = 1600 + (int) Math.ceil(FarRoadRules.REACH) + 2;
    /** Valley ground weight from which a link counts as closed. */
    static final double RIM = 0.4;
    static final int LINK_WINDOW = 32;
    /** A valley exit's node kind - above every trunk and spur kind. */
    static final int EXIT_KIND = TRUNK.length + SPUR.length;

    /** One kind wired into the network. */
    private record Kind(int index, String name, Holder<Structure> holder, VegetaSiteStructure site,
                        List<StructurePlacement> placements, boolean trunk) {
        /** The node key of a place of this kind; duty places carry bit 60. */
        long key(int cx, int cz) {
            // Bit 60 lies above the kind bits, so a duty place's key is larger than every non-duty
            // key. Candidates are sorted by key, and "earlier" in kept follows key order, so
            // moving this bit changes which way yields.
            return FarRoadNetwork.key(index, cx, cz) | (DUTY_KINDS.contains(name) ? (1L << 60) : 0);
        }
    }

    /**
     * One far way end: the node, its kind, the place's middle coordinates and its
     * reach out of the middle.
     */
    record Place(FarRoadRules.Node node, String kind, int middleX, int middleZ, int reach) {}

    /** A way: the pair of its two nodes' ids. */
    private record EdgeKey(long a, long b) {}

    private final List<Kind> kinds = new ArrayList<>();
    /** Column memo: (x, z) packed to a long -> {floor y, surface y}. */
    private final Map<Long, int[]> columns = new ConcurrentHashMap<>();
    /** Whole-chunk ground grids: one evaluation pass per chunk instead of one per column. */
    private final Map<Long, int[]> chunkGround = new ConcurrentHashMap<>();
    /** How often each chunk was asked for ground before it had a grid. */
    private final Map<Long, AtomicInteger> chunkAsks = new ConcurrentHashMap<>();
    /** Bound of the whole-chunk memo: past this many chunks it starts over. */
    static final int CHUNKS_MAX = 4096;
    private final Aquifer.FluidPicker fluid;
    private final Holder<NoiseGeneratorSettings> settings;
    private final FarRoadStore store;
    private final ChunkGenerator generator;
    private final ChunkGenerator placeGenerator;
    private final CoarseTerrain coarse;
    private final RandomState randomState;
    private final BiomeSource biomes;
    private final RegistryAccess registries;
    private final StructureTemplateManager templates;
    private final ChunkGeneratorStructureState state;
    private final long seed;
    private final LevelHeightAccessor height;

    /** Place memo: the place of a node key (empty when the site has no exit). */
    private final Map<Long, CompletableFuture<Optional<Place>>> places = new ConcurrentHashMap<>();
    /** Route memo: the route of a node pair. */
    private final Map<EdgeKey, CompletableFuture<Optional<FarRoadRules.Route>>> routes = new ConcurrentHashMap<>();
    /** Yield memo: whether a pair's route is kept against earlier ways. */
    private final Map<EdgeKey, CompletableFuture<Boolean>> kept = new ConcurrentHashMap<>();
    /** Link memo. */
    private final Map<Long, CompletableFuture<Optional<FarRoadRules.Route>>> links = new ConcurrentHashMap<>();
    /** The instance of the current world. */
    private static volatile FarRoadNetwork current;
    /** Whether the bound deviation of a place has been reported yet. */
    private static volatile boolean boundReported;

    /**
     * The far-way store of the Vegeta level, set on {@code LevelEvent.Load} and read
     * when an instance is made by {@link #of}.
     */
    private static volatile FarRoadStore STORE;

    /**
     * STORE is null when no Vegeta level has loaded; the network then gets a fresh store.
     */
    private FarRoadNetwork(ServerLevel level, ChunkGenerator generator) {
        this(generator, level.m_7726_().m_214994_(), level.m_9598_(),
            level.m_215082_(), level.m_7726_().m_255415_(),
            level.m_141937_(), level.m_141928_(), STORE);
    }

    /**
     * Builds a network over the given generator and world geometry; {@code kept} is
     * the store to use, or {@code null} for a fresh one.
     */
    FarRoadNetwork(ChunkGenerator generator, RandomState randomState, RegistryAccess registries,
                   StructureTemplateManager templates, ChunkGeneratorStructureState state,
                   int min, int h, FarRoadStore kept) {
        this.generator = generator;
        this.randomState = randomState;
        this.biomes = generator.m_62218_();
        this.registries = registries;
        this.templates = templates;
        this.state = state;
        this.seed = state.m_254887_();
        // Only a noise-based generator supplies settings for chunk grids and for the Batching
        // generator. Otherwise settings stays null and ground() reads single columns.
        if (generator instanceof NoiseBasedChunkGenerator noise) {
            this.settings = noise.m_224341_();
            this.fluid = ChunkColumns.fluidPicker(this.settings.m_203334_());
            // structure placement reads go through the batching generator
            this.placeGenerator = new Batching(generator.m_62218_(), this.settings);
        } else {
            // no noise settings: ground comes column by column from the generator itself
            this.settings = null;
            this.fluid = null;
            this.placeGenerator = generator;
        }
        // A passed-in store is bound to this generator's seed as well.
        this.store = kept != null ? kept : new FarRoadStore();
        this.store.bind(this.seed);
        // the geometry is fixed at construction
        this.height = new LevelHeightAccessor() {
            public int m_141928_() { return h; }
            public int m_141937_() { return min; }
        };
        this.coarse = new CoarseTerrain(randomState, this.biomes, generator.m_6337_(),
            min, min + h, this.store);
        int index = 0;
        for (String[] group : new String[][] { TRUNK, SPUR }) {
            for (String name : group) {
                ResourceKey<Structure> key = ResourceKey.m_135785_(Registries.f_256944_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta_" + name));
                Optional<? extends Holder<Structure>> holder = registries
                    .m_175515_(Registries.f_256944_).m_203636_(key);
                if (holder.isEmpty()
                        || !(holder.get().m_203334_() instanceof VegetaSiteStructure site)) {
                    if (OPTIONAL.contains(name)) {
                        DMZSparking.LOGGER.debug(
                            "[Vegeta] far ways: optional structure {} is not registered.", key.m_135782_());
                    } else {
                        DMZSparking.LOGGER.warn(
                            "[Vegeta] far ways: structure {} is missing - its places get no way.", key.m_135782_());
                    }
                    // The index advances before skipping a missing kind. Indices therefore follow
                    // the position in TRUNK then SPUR (dorf 0 ... technikweiler 6, landeplatz 7,
                    // trainingslager 8), and node keys and stored places stay the same whichever
                    // structures are registered.
                    index++;
                    continue;
                }
                this.kinds.add(new Kind(index++, name, holder.get(), site,
                    state.m_255260_(holder.get()), group == TRUNK));
            }
        }
    }

    /**
     * The network of the given level and generator: the current instance while it
     * matches the generator and seed, else a new one that becomes current.
     */
    static FarRoadNetwork of(ServerLevel level, ChunkGenerator generator) {
        // A volatile read serves the common case. The synchronized block repeats the test, so two
        // threads that see a mismatching instance build only one new network.
        FarRoadNetwork n = current;
        if (n != null && n.generator == generator
                && n.seed == level.m_7726_().m_255415_().m_254887_()) {
            return n;
        }
        synchronized (FarRoadNetwork.class) {
            n = current;
            if (!(n != null && n.generator == generator
                    && n.seed == level.m_7726_().m_255415_().m_254887_())) {
                n = new FarRoadNetwork(level, generator);
                current = n;
            }
            return n;
        }
    }

    /**
     * Opens the far-way store of the Vegeta level, binds it to the level's seed and
     * starts working out the valley exits' descents ahead.
     */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Only the VEGETA dimension gets a store. STORE is read by the next network that of makes.
        if (event.getLevel() instanceof ServerLevel level
                && com.nornelio.dmzsparking.vegeta.VegetaWorldgen.VEGETA.equals(level.m_46472_())) {
            FarRoadStore s = level.m_8895_().m_164861_(FarRoadStore::load, FarRoadStore::new,
                "dmzsparking_fernwege");
            s.bind(level.m_7328_());
            STORE = s;
            descentsAhead(level);
        }
    }

    /**
     * Works out every valley exit's descent on a low-priority daemon thread, while
     * the network stays current.
     */
    private static void descentsAhead(ServerLevel level) {
        if (VegetaGround.get() == null || ValleyDescent.exits().isEmpty()) return;
        FarRoadNetwork net = of(level, level.m_7726_().m_8481_());
        Thread t = new Thread(() -> {
            long t0 = System.nanoTime();
            // The loop checks before each exit whether this network is still current. It stops
            // once another network is made or the server stops and sets current to null.
            for (int i = 0; i < ValleyExits.EXITS.size() && current == net; i++) {
                try {
                    // A failure is logged for that exit and the loop goes on. The memo removes the
                    // failed future, so a chunk can ask for that index again.
                    net.descent(i);
                } catch (RuntimeException e) {
                    DMZSparking.LOGGER.error(
                        "[Vegeta] the descent of {} could not be worked out ahead - a chunk will try again.",
                        ValleyExits.EXITS.get(i).name(), e);
                }
            }
            DMZSparking.LOGGER.info(
                "[Vegeta] valley exits' descents worked out ahead ({} s).",
                String.format("%.1f", (System.nanoTime() - t0) / 1e9));
        }, "DMZSparking Vegeta descents");
        // Daemon, so the thread never holds the process open at shutdown.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** Drops the world's state: the current instance, the store and the laid footprints. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // boundReported and diskBound are not reset here and last for the whole process.
        current = null;
        STORE = null;
        VegetaSiteStructure.forgetLaid();
    }

    /**
     * The whole-chunk ground grid: one evaluation pass per chunk, as
     * {floor, surface} pairs in z*16+x order.
     */
    int[] chunkGround(int cx, int cz) {
        long key = (long) cx << 32 | (cz & 0xffffffffL);
        int[] g = this.chunkGround.get(key);
        if (g == null) {
            g = ChunkColumns.chunk(this.settings, this.fluid, this.randomState, this.height, cx, cz);
            // The size is checked before the put, so the memo holds up to CHUNKS_MAX + 1 grids.
            // The ask counts are cleared along with it, so each chunk starts again on single
            // columns.
            if (this.chunkGround.size() > CHUNKS_MAX) {
                this.chunkGround.clear(); // a dropped chunk is just computed again
                this.chunkAsks.clear();
            }
            this.chunkGround.put(key, g);
        }
        return g;
    }

    /** One column's {floor, surface}. */
    int[] ground(int x, int z) {
        // without noise settings there is no chunk grid: ask per column
        if (this.settings == null) return column(x, z);
        // x >> 4 floors for negatives, so x = -1 lands in chunk -1 at local 15, matching the key
        // chunkGround uses.
        long key = (long) (x >> 4) << 32 | ((z >> 4) & 0xffffffffL);
        // a chunk gets its grid from its second asked column on
        int[] g = this.chunkGround.get(key);
        // Only the first ask of a chunk (count 1) is served column by column. The second and every
        // later ask builds the whole grid, so a chunk touched once never pays for 256 columns.
        if (g == null && this.chunkAsks.computeIfAbsent(key, k -> new AtomicInteger())
                        .incrementAndGet() < 2) return column(x, z);
        if (g == null) g = chunkGround(x >> 4, z >> 4);
        // Example: x = -13 gives x & 15 = 3 and z = 34 gives z & 15 = 2, so i = (2*16 + 3) * 2 =
        // 70, with floor at g[70] and surface at g[71].
        int i = ((z & 15) << 4 | (x & 15)) * 2; // grid order: z*16+x
        return new int[] { g[i], g[i + 1] };
    }

    /**
     * The generator used for structure placement: its column reads and its two
     * ground heightmaps are answered from this network's ground; every other
     * heightmap stays the base generator's.
     */
    private final class Batching extends NoiseBasedChunkGenerator {

        Batching(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) {
            super(biomes, settings);
        }

        @Override
        public net.minecraft.world.level.levelgen.NoiseColumn m_214184_(int x, int z,
                LevelHeightAccessor h, RandomState r) {
            int[] g = FarRoadNetwork.this.ground(x, z);
            int min = h.m_141937_();
            net.minecraft.world.level.block.state.BlockState[] states =
                new net.minecraft.world.level.block.state.BlockState[h.m_141928_()];
            net.minecraft.world.level.block.state.BlockState air = Blocks.f_50016_.m_49966_();
            net.minecraft.world.level.block.state.BlockState water = Blocks.f_49990_.m_49966_();
            net.minecraft.world.level.block.state.BlockState stone = Blocks.f_50069_.m_49966_();
            for (int y = min; y < min + h.m_141928_(); y++)
                states[y - min] = y > g[1] ? air : y > g[0] ? water : stone;
            return new net.minecraft.world.level.levelgen.NoiseColumn(min, states);
        }

        @Override
        public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor h, RandomState r) {
            // Heightmaps give the height one above the top block, hence the +1 on both floor and
            // surface.
            if (type == Heightmap.Types.OCEAN_FLOOR_WG) return FarRoadNetwork.this.ground(x, z)[0] + 1;
            if (type == Heightmap.Types.WORLD_SURFACE_WG) return FarRoadNetwork.this.ground(x, z)[1] + 1;
            return super.m_214096_(x, z, type, h, r);
        }
    }

    private int[] column(int x, int z) {
        long key = ((long) x << 32) | (z & 0xffffffffL);
        int[] c = this.columns.get(key);
        if (c != null) return c;
        NoiseColumn col = this.generator.m_214184_(x, z, this.height, this.randomState);
        int min = this.height.m_141937_();
        int surface = Integer.MIN_VALUE;
        int floor = Integer.MIN_VALUE;
        // The scan runs top down. The first y passing the first test sets surface; the first
        // passing the second test sets floor and ends the scan. When both are found, surface is
        // therefore at or above floor.
        for (int y = this.height.m_151558_() - 1; y >= min; y--) {
            net.minecraft.world.level.block.state.BlockState s = col.m_183556_(y);
            if (surface == Integer.MIN_VALUE && !s.m_60795_()) surface = y;
            if (s.m_280555_()) { floor = y; break; }
        }
        // When nothing matches, floor is min - 1 and the max below lifts an unset surface to the
        // same value, so the column reads as dry.
        if (floor == Integer.MIN_VALUE) floor = min - 1;      // nothing solid in the column
        c = new int[] { floor, Math.max(surface, floor) };
        // The memo is cleared whole before the put, never evicted piece by piece, so it never
        // exceeds COLUMNS_MAX + 1 entries.
        if (this.columns.size() > COLUMNS_MAX) this.columns.clear();
        this.columns.put(key, c);
        return c;
    }

    @Override
    public int floor(int x, int z) {
        return ground(x, z)[0];
    }

    @Override
    public boolean wet(int x, int z) {
        int[] c = ground(x, z);
        return c[1] > c[0];
    }

    @Override
    public int surface(int x, int z) {
        return ground(x, z)[1];
    }

    @Override
    public boolean blocked(int x, int z) {
        return valley(x, z);
    }

    /**
     * Whether valley ground or a slice chunk lies at this column or at its
     * neighbours 4 blocks away.
     */
    static boolean valley(int x, int z) {
        VegetaGround g = VegetaGround.get();
        Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        // Nine samples: the column and its neighbours at -4, 0 and +4 on each axis. Chunks are
        // found by floorDiv, so negative coordinates land in the right chunk.
        for (int dx = -4; dx <= 4; dx += 4) for (int dz = -4; dz <= 4; dz += 4) {
            if (g != null && g.weight(x + dx, z + dz) > 0.0) return true;
            if (slices.containsKey(SliceCells.pack(Math.floorDiv(x + dx, 16), Math.floorDiv(z + dz, 16)))) return true;
        }
        return false;
    }

    /**
     * Once-only memo across threads: the first asker computes, every other thread
     * joins its future instead of recomputing (the map is never locked across the
     * computation).
     */
    private static <K, V> V memo(Map<K, CompletableFuture<V>> map, K key, Supplier<V> compute) {
        // The fast path reads without inserting. Only the thread whose putIfAbsent wins computes.
        // A compute must not ask the same map for its own key, or it would join its own unfinished
        // future.
        CompletableFuture<V> f = map.get(key);
        if (f == null) {
            CompletableFuture<V> mine = new CompletableFuture<>();
            f = map.putIfAbsent(key, mine);
            if (f == null) {
                try {
                    mine.complete(compute.get());
                } catch (RuntimeException | Error e) {
                    // a failed compute wakes its joiners with the failure; the key
                    // stays open for the next asker
                    mine.completeExceptionally(e);
                    // remove(key, mine) drops only this thread's future, never one a later asker
                    // put in.
                    map.remove(key, mine);
                    throw e;
                }
                // mine is already complete here, so join returns at once.
                return mine.join();
            }
        }
        return f.join();
    }

    /** A node's identity: site kind, chunk coordinates. */
    static long key(int kind, int cx, int cz) {
        // Layout: the kind sits in bits 44 and up, chunk x in bits 22-43 and chunk z in bits 0-21.
        // Each chunk coordinate is masked to 22 bits, so values from -2097152 to 2097151 stay
        // distinct. Example: key(9, 1, -1) = 9<<44 | 1<<22 | 0x3fffff.
        return ((long) kind << 44) | (((long) (cx) & 0x3fffffL) << 22) | ((long) (cz) & 0x3fffffL);
    }

    /** The kind a node key was packed with. */
    static int kindOf(long key) {
        // Only the four bits 44-47 are read, so the duty bit 60 never changes the kind. Kinds must
        // stay below 16; the exit kind is 9.
        return (int) ((key >>> 44) & 0xF);
    }

    /**
     * The place of one site, computed on first view and kept in the
     * {@link FarRoadStore}: the exit node, the middle and the reach. Empty, and
     * remembered, when the site has no exit.
     */
    private Optional<Place> place(Kind kind, ChunkPos chunk) {
        long k = kind.key(chunk.f_45578_, chunk.f_45579_);
        return memo(this.places, k, () -> {
            // Stored layout: {found, exit x, exit z, middle x, middle z, reach}. found = 0 records
            // a site without an exit, so it is not computed again.
            int[] kept = this.store.place(k);
            if (kept != null) return kept[0] == 0 ? Optional.empty()
                : Optional.of(new Place(new FarRoadRules.Node(k, kept[1], kept[2], kind.trunk()),
                    kind.name(), kept[3], kept[4], kept[5]));
            Structure.GenerationContext context = new Structure.GenerationContext(
                this.registries, this.placeGenerator, this.biomes, this.randomState, this.templates,
                this.seed, chunk, this.height, kind.holder().m_203334_().m_226559_()::m_203333_);
            VegetaSiteStructure.Exit e = kind.site().exit(context);
            this.store.place(k, e == null ? new int[] { 0, 0, 0, 0, 0, 0 }
                : new int[] { 1, e.x(), e.z(), e.middleX(), e.middleZ(), e.reach() });
            if (e == null) return Optional.empty();
            // the exit node should stand at most 128 blocks from the middle and the
            // reach stay within the disk bound; the first place breaking this is reported
            if ((Math.hypot(e.x() - e.middleX(), e.z() - e.middleZ()) > 128
                    || e.reach() > diskBound()) && !boundReported) {
                boundReported = true;
                DMZSparking.LOGGER.error(
                    "[Vegeta] far ways: the place at {} {} ends its way out {} blocks"
                        + " from its middle and reaches {} (bounds {} and {}) - far ways"
                        + " near it may differ by the order chunks are made.",
                    e.middleX(), e.middleZ(),
                    (int) Math.hypot(e.x() - e.middleX(), e.z() - e.middleZ()), e.reach(),
                    128, diskBound());
            }
            return Optional.of(new Place(new FarRoadRules.Node(k, e.x(), e.z(), kind.trunk()),
                kind.name(), e.middleX(), e.middleZ(), e.reach()));
        });
    }

    /** A candidate: a place near a span, to link and to witness with. */
    private final class Candidate implements FarRoadRules.Candidate {

        private final Kind kind;
        private final ChunkPos chunk;
        /** A place handed in directly (valley exits), not computed from a chunk. */
        private final Place fixed;
        private final long key;

        Candidate(Kind kind, ChunkPos chunk) {
            this.kind = kind;
            this.chunk = chunk;
            this.fixed = null;
            this.key = kind.key(chunk.f_45578_, chunk.f_45579_);
        }

        Candidate(Place exit) {
            this.kind = null;
            this.chunk = null;
            this.fixed = exit;
            this.key = exit.node().key();
        }

        public long key() {
            return this.key;
        }

        public boolean trunk() {
            // Places handed in directly (valley exits) always count as trunk.
            return this.kind == null || this.kind.trunk();
        }

        public int middleX() {
            return this.fixed != null ? this.fixed.middleX() : this.chunk.m_151390_();
        }

        public int middleZ() {
            return this.fixed != null ? this.fixed.middleZ() : this.chunk.m_151393_();
        }

        Optional<Place> place() {
            return this.fixed != null ? Optional.of(this.fixed) : FarRoadNetwork.this.place(this.kind, this.chunk);
        }

        /** Whether the place is on hand - memoised or stored (nothing is computed). */
        public boolean known() {
            if (this.fixed != null) return true;
            CompletableFuture<Optional<Place>> f = FarRoadNetwork.this.places.get(this.key);
            // An unfinished or failed computation does not count, and known never starts one.
            if (f != null && f.isDone() && !f.isCompletedExceptionally()) return true;
            return FarRoadNetwork.this.store.place(this.key) != null;
        }

        public FarRoadRules.Node node() {
            return place().map(Place::node).orElse(null);
        }
    }

    /** The places of the candidates of a span. */
    List<Place> places(int x0, int z0, int x1, int z1, boolean trunk, boolean spur) {
        List<Place> out = new ArrayList<>();
        for (Candidate c : candidates(x0, z0, x1, z1, trunk, spur)) c.place().ifPresent(out::add);
        return out;
    }

    /**
     * The candidate places whose chunks lie in the span, asked per kind from its
     * placements, plus the valley exits when trunk places are asked; sorted by key.
     */
    List<Candidate> candidates(int x0, int z0, int x1, int z1, boolean trunk, boolean spur) {
        int c0x = Math.floorDiv(x0, 16), c0z = Math.floorDiv(z0, 16);
        int c1x = Math.floorDiv(x1, 16), c1z = Math.floorDiv(z1, 16);
        List<Candidate> out = new ArrayList<>();
        for (Kind k : this.kinds) {
            if (k.trunk() ? !trunk : !spur) continue;
            Set<ChunkPos> seen = new HashSet<>();
            for (StructurePlacement p : k.placements()) {
                List<ChunkPos> candidates = new ArrayList<>();
                if (p instanceof RandomSpreadStructurePlacement rs) {
                    int s = rs.m_205003_(); // spacing in chunks
                    // the potential chunk of every spread cell over the span
                    for (int i = Math.floorDiv(c0x, s); i <= Math.floorDiv(c1x, s); i++)
                        for (int j = Math.floorDiv(c0z, s); j <= Math.floorDiv(c1z, s); j++)
                            candidates.add(rs.m_227008_(this.seed, i * s, j * s));
                } else if (p instanceof FixedPlacement f) {
                    candidates.addAll(f.chunks());
                }
                for (ChunkPos c : candidates) {
                    // A cell's chunk only has to lie somewhere in its cell, so it may fall outside
                    // the span.
                    if (c.f_45578_ < c0x || c.f_45578_ > c1x || c.f_45579_ < c0z || c.f_45579_ > c1z) continue;
                    // seen is kept per kind, so a chunk produced by two placements of one kind
                    // counts once.
                    if (!seen.add(c)) continue; // a chunk seen before
                    // the placement's own test for this chunk
                    if (!p.m_255071_(this.state, c.f_45578_, c.f_45579_)) continue;
                    out.add(new Candidate(k, c));
                }
            }
        }
        // the valley exits' nodes belong to the trunk net
        if (trunk) for (ValleyExits.Exit e : ValleyExits.EXITS) {
            int cx = e.x() >> 4, cz = e.z() >> 4;
            if (cx >= c0x && cx <= c1x && cz >= c0z && cz <= c1z)
                out.add(new Candidate(new Place(new FarRoadRules.Node(exitKey(e),
                    e.x(), e.z(), true), "talausgang", e.x(), e.z(), 0)));
        }

        // Key order makes the result independent of how kinds and placements are walked; the
        // valley exits appended last are sorted in too.
        out.sort(Comparator.comparingLong(Candidate::key));
        return out;
    }

    /** Whether a node is a valley exit's node. */
    static boolean exit(FarRoadRules.Node n) {
        return FarRoadNetwork.kindOf(n.key()) == EXIT_KIND
            && ValleyExits.at(n.x(), n.z()) != null;
    }

    /** A valley exit's node key: the exit kind, its chunk and bit 60. */
    static long exitKey(ValleyExits.Exit e) {
        return FarRoadNetwork.key(EXIT_KIND, e.x() >> 4, e.z() >> 4) | (1L << 60);
    }

    /**
     * The ground of one pair: the world's ground, closed at the disks of the places
     * near the pair and at the valley (or, for a valley exit's way, at the exit's
     * closed area).
     */
    private FarRoadRules.Ground ground(FarRoadRules.Node a, FarRoadRules.Node b) {
        // This is the search box around the pair's midpoint, with half side limit + 160 + 16.
        int r = (int) Math.ceil(FarRoadRules.limit(a, b)) + REACH_MAX + 16;
        int mx = (a.x() + b.x()) / 2, mz = (a.z() + b.z()) / 2;
        // places whose middles lie too far off the pair's ellipse cannot reach the way
        double limit = FarRoadRules.limit(a, b);
        // A place counts only when the distances from its middle to both ends add up to at most
        // limit plus twice the widest disk and margin. Example: limit 1000 and diskBound 201 give
        // skip = 1000 + 2*211 = 1422.
        double skip = limit + 2.0 * (diskBound() + 8 + 2);
        List<Place> near = new ArrayList<>();
        for (Candidate c : candidates(mx - r, mz - r, mx + r, mz + r, true, true)) {
            if (Math.hypot(c.middleX() - a.x(), c.middleZ() - a.z())
                    + Math.hypot(c.middleX() - b.x(), c.middleZ() - b.z()) > skip) continue;
            c.place().ifPresent(near::add);
        }
        List<int[]> disks = new ArrayList<>();
        for (Place p : near) {
            // Example: reach 100 gives radius 100 + 6 + 4 = 110.
            int radius = p.reach() + DISK_PAD + (int) Math.ceil(FarRoadRules.REACH); // rim beam reaches ~3.5 out of the cache
            boolean end = p.node().key() == a.key() || p.node().key() == b.key();
            // a valley exit at an end of the way gets no disk
            if (end && exit(p.node())) continue;
            // an end's own disk shrinks to let the way reach its exit node
            if (end) {
                int exit = (int) Math.floor(Math.hypot(p.node().x() - p.middleX(),
                    p.node().z() - p.middleZ()));
                // The disk stops 8 blocks short of the exit node: a node 60 blocks from the middle
                // leaves a radius of at most 52.
                radius = Math.min(radius, exit - 8);
            }
            disks.add(new int[] { p.middleX(), p.middleZ(), radius });
        }
        FarRoadNetwork self = this;
        FarRoadRules.Node exitNode = exit(a) ? a : exit(b) ? b : null;
        return new FarRoadRules.Ground() {
            public int floor(int x, int z) {
                return self.floor(x, z);
            }

            public boolean wet(int x, int z) {
                return self.wet(x, z);
            }

            public boolean blocked(int x, int z) {
                for (int[] d : disks) {
                    long dx = x - d[0], dz = z - d[1];
                    // Longs, so the squared distances of far columns do not overflow int.
                    if (dx * dx + dz * dz <= (long) d[2] * d[2]) return true;
                }
                // A way with a valley exit at one end swaps the valley test for the exit's closed
                // area, which lets it leave the valley there.
                return exitNode != null ? exitBlocked(exitNode, x, z) : valley(x, z);
            }
        };
    }

    /** The closed area around a valley exit's node, as {@link ValleyExits#blocked} rules it. */
    static boolean exitBlocked(FarRoadRules.Node exit, int x, int z) {
        VegetaGround g = VegetaGround.get();
        boolean pure = g != null && g.weight(x, z) >= 1.0;
        boolean slice = SliceCells.cells()
            .containsKey(SliceCells.pack(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        return ValleyExits.blocked(pure, slice, Math.hypot(x - exit.x(), z - exit.z()));
    }

    /** The valley exits' nodes, built once. */
    private static final List<FarRoadRules.Node> EXIT_NODES = exitNodes();

    private static List<FarRoadRules.Node> exitNodes() {
        List<FarRoadRules.Node> out = new ArrayList<>();
        for (ValleyExits.Exit e : ValleyExits.EXITS)
            out.add(new FarRoadRules.Node(exitKey(e), e.x(), e.z(), true));
        return List.copyOf(out);
    }

    /**
     * Whether no far way can reach into the span: every column is valley and closed
     * around every valley exit (or there is no valley ground at all).
     */
    static boolean wayless(int x0, int z0, int x1, int z1) {
        // Without valley ground every span counts as wayless.
        if (VegetaGround.get() == null) return true;
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            if (!valley(x, z)) return false;
            for (FarRoadRules.Node e : EXIT_NODES)
                if (!exitBlocked(e, x, z)) return false;
        }
        return true;
    }

    /** The route of a pair, from the store or planned. From any thread. */
    private Optional<FarRoadRules.Route> route(FarRoadRules.Node a, FarRoadRules.Node b) {
        return memo(this.routes, new EdgeKey(a.key(), b.key()), () -> {
            FarRoadStore.Way kept = this.store.way(a.key(), b.key());
            // A stored way that was not laid replays as no route.
            if (kept != null) return kept.laid()
                ? Optional.of(new FarRoadRules.Route(a.key(), b.key(),
                    kept.x(), kept.z(), kept.q(), kept.ground()))
                : Optional.empty();
            FarRoadRules.Ground g = ground(a, b);
            FarRoadRules.Route r = FarRoadPlan.plan(a, b, g, this.coarse);
            boolean exact = false;
            // a duty way the coarse plan drops at water or closed ground gets the
            // exact search
            String coarseWhy = FarRoadPlan.WHY.get();
            // Matching the coarse plan's message text is the only trigger for the exact search.
            // Rewording that message in FarRoadPlan turns the exact search off.
            if (r == null && FarRoadRules.dutyWay(a, b)
                    && coarseWhy != null && coarseWhy.startsWith("the smoothed line meets water or closed ground at ")) {
                r = FarRoadRules.route(a, b, g);
                exact = r != null;
                DMZSparking.LOGGER.info("[Vegeta] duty far way {} {} -> {} {}: coarse plan {}, exact search {}.",
                    a.x(), a.z(), b.x(), b.z(), coarseWhy,
                    r == null ? FarRoadRules.WHY.get() : "laid " + r.samples() + " blocks");
            }
            // a missing way and an exact-search way are stored
            if (r == null) this.store.way(a.key(), b.key(), FarRoadStore.Way.NONE);
            else if (exact) this.store.way(a.key(), b.key(),
                new FarRoadStore.Way(true, r.x, r.z, r.q, r.ground));
            if (r == null)
                DMZSparking.LOGGER.debug("[Vegeta] far way {} {} -> {} {} not laid: {}",
                    a.x(), a.z(), b.x(), b.z(), FarRoadPlan.WHY.get());
            else
                DMZSparking.LOGGER.info("[Vegeta] far way laid: {} {} -> {} {}, {} blocks",
                    a.x(), a.z(), b.x(), b.z(), r.samples());
            return Optional.ofNullable(r);
        });
    }

    /** The pairs of a span whose ways may touch the query window (qx0..qz1). */
    private List<FarRoadRules.Node[]> edges(int x0, int z0, int x1, int z1,
                                                   int qx0, int qz0, int qx1, int qz1) {
        List<Candidate>[] c = tileCandidates(x0, z0, x1, z1);
        return FarRoadRules.edgesNear(c[0], c[1],
            x0 - ENDS, z0 - ENDS, x1 + ENDS, z1 + ENDS,
            x0, z0, x1, z1,
            qx0, qz0, qx1, qz1);
    }

    /** One tile's candidate lists: {trunk candidates, spur candidates}. */
    private final Map<Long, List<Candidate>[]> tileCandidates = new ConcurrentHashMap<>();

    /** The tile cache holds no more than this many tiles. */
    static final int TILES_MAX = 256;
    private static volatile int diskBound;

    private List<Candidate>[] tileCandidates(int x0, int z0, int x1, int z1) {
        // only spans that are exactly one tile enter the cache
        boolean tile = Math.floorMod(x0, 512) == 0 && Math.floorMod(z0, 512) == 0
            && x1 == x0 + 511 && z1 == z0 + 511;
        long key = ((long) Math.floorDiv(x0, 512) << 32)
            | (Math.floorDiv(z0, 512) & 0xffffffffL);
        List<Candidate>[] c = tile ? this.tileCandidates.get(key) : null;
        if (c == null) {
            // Trunk candidates reach WITNESS past the span; spur candidates reach ENDS.
            c = new List[] {
                candidates(x0 - WITNESS, z0 - WITNESS, x1 + WITNESS, z1 + WITNESS, true, false),
                candidates(x0 - ENDS, z0 - ENDS, x1 + ENDS, z1 + ENDS, false, true)
            };
            if (tile) {
                // The cache is cleared whole before the put, so it never exceeds TILES_MAX + 1
                // tiles.
                if (this.tileCandidates.size() > TILES_MAX) this.tileCandidates.clear();
                this.tileCandidates.put(key, c);
            }
        }
        return c;
    }

    /**
     * Checks the bounds the network relies on: sampled plans' farthest way-out ends
     * and widest elements against NODE_REACH and the disk bound, plus
     * {@link FarRoadRules#checkNear} and its candidate budget. Returns what is wrong;
     * {@code counts[2]} receives the farthest way-out end.
     */
    public static List<String> checkLazy(int[] counts) {
        List<String> wrong = new ArrayList<>();
        Map<String, SitePlan.Element> table = SitePlan.elements();
        if (table.isEmpty()) { wrong.add("no element table to hold the plans against"); return wrong; }
        int farthest = 0;
        int widest = 0;
        for (String kind : new String[] { "dorf", "weiler", "aussenposten", "landeplatz", "trainingslager" })
            for (long seed = 1; seed <= 300; seed++) {
                SitePlan.Plan plan = SitePlan.plan(kind, seed * -7046029254386353131L, table, VillagePlan.DRY);
                if (plan.paths().isEmpty()) continue;
                int[][] out = plan.paths().get(plan.paths().size() - 1);
                int[] end = out[out.length - 1];
                farthest = Math.max(farthest, (int) Math.ceil(Math.hypot(end[0], end[1])));
                for (SitePlan.Part part : plan.parts()) {
                    SitePlan.Element e = table.get(part.name());
                    // Parts more than 112 blocks out on either axis are left out, the same 112
                    // that diskBound assumes.
                    if (e == null || Math.abs(part.x()) > VegetaSiteStructure.MAX_REACH
                            || Math.abs(part.z()) > VegetaSiteStructure.MAX_REACH) continue;
                    int size = Math.max(e.sizeX(), e.sizeZ());
                    widest = Math.max(widest, (int) Math.ceil(Math.hypot(
                        Math.abs(part.x()) + size, Math.abs(part.z()) + size)));
                }
            }
        if (farthest > 128)
            wrong.add("a way out ends " + farthest + " blocks from its middle, beyond NODE_REACH 128");
        if (widest + DISK_PAD + (int) Math.ceil(FarRoadRules.REACH) > diskBound())
            wrong.add("an element reaches " + widest + " blocks from its middle, beyond the disk bound " + diskBound());
        for (long seed = 1; seed <= 2; seed++)
            wrong.addAll(FarRoadRules.checkNear(seed, counts));
        // The budget is two thirds: 20 of 30 passes and 21 of 30 fails. No candidates at all also
        // fails.
        if (counts[1] == 0 || counts[0] * 3 > counts[1] * 2)
            wrong.add("a chunk's ways laid out " + counts[0] + " of " + counts[1]
                + " candidates (budget two thirds)");
        counts[2] = farthest;
        return wrong;
    }

    /**
     * The worst-case disk radius: elements within 112 blocks of the middle plus the
     * largest element size, padded; computed once.
     */
    static int diskBound() {
        // 0 means not yet worked out. The value is fixed at the first call for the rest of the
        // process, so the element table must be loaded by then. Example: a largest element of 16
        // gives ceil(1.414 * 129) = 183, plus 6 + 4 + 8 = 201; an empty table gives 178.
        int d = FarRoadNetwork.diskBound;
        if (d == 0) {
            int size = 0;
            for (SitePlan.Element e : SitePlan.elements().values())
                size = Math.max(size, Math.max(e.sizeX(), e.sizeZ()));
            d = (int) Math.ceil(Math.sqrt(2.0) * (VegetaSiteStructure.MAX_REACH + size + 1))
                + DISK_PAD + (int) Math.ceil(FarRoadRules.REACH) + 8;
            FarRoadNetwork.diskBound = d;
        }
        return d;
    }

    /** Whether a pair's route is kept: it must not meet an earlier route with a step. */
    private boolean kept(FarRoadRules.Node a, FarRoadRules.Node b, FarRoadRules.Route r) {
        return memo(this.kept, new EdgeKey(a.key(), b.key()), () -> {
            // "earlier" is the order of the node keys
            List<FarRoadRules.Route> earlier = new ArrayList<>();
            for (FarRoadRules.Node[] e : edges(r.minX, r.minZ, r.maxX, r.maxZ,
                    r.minX, r.minZ, r.maxX, r.maxZ)) {
                // Pairs are ordered by first key, then by second key. The pair itself is not
                // before itself, so it is left out.
                boolean before = e[0].key() != a.key() ? e[0].key() < a.key()
                    : e[1].key() < b.key();
                // Earlier routes are taken as planned, whether or not they were kept themselves.
                if (before) route(e[0], e[1]).ifPresent(earlier::add);
            }
            boolean keep = FarRoadRules.keep(r, earlier);
            if (!keep) DMZSparking.LOGGER.info(
                "[Vegeta] far way {} {} -> {} {} yields: it would meet an earlier way with a step.",
                a.x(), a.z(), b.x(), b.z());
            return keep;
        });
    }

    /** The kept routes touching a window: the net's own plus the valley exits' links. */
    List<FarRoadRules.Route> routes(int x0, int z0, int x1, int z1) {
        List<FarRoadRules.Route> out = netRoutes(x0, z0, x1, z1);
        if (VegetaGround.get() == null) return out;
        boolean added = false;
        for (int i = 0; i < ValleyExits.EXITS.size(); i++) {
            // Exits whose descent is far from the window, or whose link is closed all around it,
            // are skipped before descent(i), which may plan.
            if (!nearDescent(i, x0, z0, x1, z1) || linkless(i, x0, z0, x1, z1)) continue;
            Optional<FarRoadRules.Route> l = descent(i).link();
            if (l.isPresent() && l.get().touches(x0, z0, x1, z1) && !out.contains(l.get())) {
                out.add(l.get());
                added = true;
            }
        }
        // netRoutes is already sorted, so only added links call for a new sort by pair keys.
        if (added) out.sort(Comparator.<FarRoadRules.Route>comparingLong(r -> r.a)
            .thenComparingLong(r -> r.b));
        return out;
    }

    /** The net's own kept routes touching a window - no valley exit links. */
    List<FarRoadRules.Route> netRoutes(int x0, int z0, int x1, int z1) {
        if (VegetaGround.get() == null) return new ArrayList<>();
        List<FarRoadRules.Route> out = new ArrayList<>();
        for (int tx = Math.floorDiv(x0, TILE); tx <= Math.floorDiv(x1, TILE); tx++)
            for (int tz = Math.floorDiv(z0, TILE); tz <= Math.floorDiv(z1, TILE); tz++) {
                int t0x = tx * TILE, t0z = tz * TILE;
                int t1x = t0x + TILE - 1, t1z = t0z + TILE - 1;
                for (FarRoadRules.Node[] e : edges(t0x, t0z, t1x, t1z, x0, z0, x1, z1)) {
                    Optional<FarRoadRules.Route> r = route(e[0], e[1]);
                    // A route counts only from a tile it touches. The cheap touch test runs before
                    // kept, which may plan earlier routes, and out.contains drops a route already
                    // found from a neighbouring tile.
                    if (r.isPresent() && r.get().touches(t0x, t0z, t1x, t1z)
                            && kept(e[0], e[1], r.get()) && r.get().touches(x0, z0, x1, z1)
                            && !out.contains(r.get())) out.add(r.get());
                }
            }
        out.sort(Comparator.<FarRoadRules.Route>comparingLong(r -> r.a)
            .thenComparingLong(r -> r.b));
        return out;
    }

    /** Whether a span lies near valley exit {@code i}'s descent, link area included. */
    static boolean nearDescent(int i, int x0, int z0, int x1, int z1) {
        ValleyDescent.Exit d = ValleyDescent.of(ValleyExits.EXITS.get(i).name());
        if (d == null) return false;
        // pad = 72 + 1606 = 1678 blocks around the descent's bounds.
        int pad = 72 + LINK_AREA;
        return x1 >= d.minX - pad && x0 <= d.maxX + pad
            && z1 >= d.minZ - pad && z0 <= d.maxZ + pad;
    }

    /** A valley exit's descent: the chosen foot, its ramp and the link to the net, if any. */
    record Descent(int foot, ValleyDescent.Ramp ramp, Optional<FarRoadRules.Route> link) {}

    private final Map<Integer, CompletableFuture<Descent>> descents = new ConcurrentHashMap<>();

    /**
     * Valley exit {@code i}'s descent: the first foot whose ramp fits, stays clear of
     * the net and can be linked to a trunk place; kept in the store.
     */
    Descent descent(int i) {
        return memo(this.descents, i, () -> {
            ValleyExits.Exit e = ValleyExits.EXITS.get(i);
            ValleyDescent.Exit d = ValleyDescent.of(e.name());
            FarRoadRules.Node node = EXIT_NODES.get(i);
            if (d == null) return new Descent(-1, null, Optional.empty());
            // a stored descent returns with its link
            FarRoadStore.Link kept = this.store.link(node.key());
            // A stored foot is used only while it is still a valid index into the exit's feet.
            if (kept != null && kept.foot() >= 0 && kept.foot() < d.feet.size()) {
                ValleyDescent.Ramp r = ramp(d, kept.foot());
                if (kept.partner() == 0) return new Descent(kept.foot(), r, Optional.empty());
                // a stored link is used only where its ramp can be planned again;
                // otherwise the descent is worked out anew
                if (r != null) {
                    // Route ends are held as smaller key first, then larger key.
                    long a = Math.min(kept.partner(), node.key());
                    long b = Math.max(kept.partner(), node.key());
                    FarRoadStore.Way w = kept.way();
                    return new Descent(kept.foot(), r,
                        Optional.of(new FarRoadRules.Route(a, b, w.x(), w.z(), w.q(), w.ground())));
                }
            }
            long t0 = System.nanoTime();
            // whether a way of the net already ends at this exit's node
            boolean byNetwork = false;
            // A 3x3 window at the exit's node finds the net's ways that end there.
            for (FarRoadRules.Route r : netRoutes(e.x() - 1, e.z() - 1, e.x() + 1, e.z() + 1))
                byNetwork |= r.a == node.key() || r.b == node.key();
            int first = -1;
            ValleyDescent.Ramp firstRamp = null;
            List<String> why = new ArrayList<>();
            List<int[]> tried = new ArrayList<>(); // ramp ends a link was tried from
            for (int k = 0; k < d.feet.size(); k++) {
                ValleyDescent.Ramp r = ramp(d, k);
                if (r == null) continue;
                // a ramp must not run beside a far way
                if (meetsNetwork(r)) {
                    why.add("foot " + k + ": a far way beside its ramp");
                    continue;
                }
                if (first < 0) {
                    first = k;
                    firstRamp = r;
                }
                // joined by the net: the first fitting foot serves, no link needed
                if (byNetwork) break;
                // a link is tried from at most LINK_TRIES ramp ends, LINK_TRY_APART apart
                if (tried.size() >= LINK_TRIES
                        || tried.stream().anyMatch(p -> Math.hypot(p[0] - r.endX(), p[1] - r.endZ()) < LINK_TRY_APART))
                    continue;
                tried.add(new int[] { r.endX(), r.endZ() });
                Optional<FarRoadRules.Route> l = linkFrom(i, d, r, why);
                if (l.isEmpty()) continue;
                FarRoadRules.Route route = l.get();
                long partner = route.a == node.key() ? route.b : route.a;
                this.store.link(node.key(),
                    new FarRoadStore.Link(partner,
                        new FarRoadStore.Way(true, route.x, route.z, route.q, route.ground), k));
                DMZSparking.LOGGER.info("[Vegeta] valley exit {}: descent to foot {} (walking {}), ramp {} blocks to {} {}, far way of {} blocks to the place at {} {} ({} s){}.",
                    e.name(), k, d.feet.get(k).height(), r.length(), r.endX(), r.endZ(),
                    route.samples(),
                    route.a == node.key() ? route.sampleX(route.samples() - 1) : route.sampleX(0),
                    route.a == node.key() ? route.sampleZ(route.samples() - 1) : route.sampleZ(0),
                    String.format("%.1f", (System.nanoTime() - t0) / 1e9),
                    why.isEmpty() ? "" : "; before: " + String.join("; ", why));
                return new Descent(k, r, l);
            }
            // With no fitting ramp the last foot is taken, and firstRamp stays null.
            int foot = first >= 0 ? first : d.feet.size() - 1;
            // Partner 0 stores "no link", so after a reload this descent returns from the store
            // without planning.
            this.store.link(node.key(), new FarRoadStore.Link(0L, FarRoadStore.Way.NONE, foot));
            if (byNetwork)
                DMZSparking.LOGGER.info("[Vegeta] valley exit {} joins the far ways by a way of the network; descent to foot {}.",
                    e.name(), foot);
            else
                DMZSparking.LOGGER.warn("[Vegeta] valley exit {} gets no far way: {}. The descent ends at foot {} ({}) ({} s).",
                    e.name(), why.isEmpty() ? "no foot's ramp fits on this land" : String.join("; ", why),
                    foot, first >= 0 ? "ramp to " + firstRamp.endX() + " " + firstRamp.endZ()
                        : "no ramp: " + ValleyDescent.WHY.get(),
                    String.format("%.1f", (System.nanoTime() - t0) / 1e9));
            return new Descent(foot, firstRamp, Optional.empty());
        });
    }

    ValleyDescent.Ramp ramp(ValleyDescent.Exit d, int k) {
        FarRoadNetwork self = this;
        // a ramp keeps to ground open for links and out of slice chunks
        return ValleyDescent.plan(k, d.feet.get(k), new ValleyDescent.Ground() {
            public int floor(int x, int z) {
                return self.floor(x, z);
            }

            public int surface(int x, int z) {
                return self.ground(x, z)[1];
            }
        }, (x, z) -> !linkClosed(d, x, z),
            (x, z) -> !SliceCells.cells().containsKey(
                SliceCells.pack(Math.floorDiv(x, 16), Math.floorDiv(z, 16))));
    }

    /** Whether a ramp's columns come near a way of the net. */
    private boolean meetsNetwork(ValleyDescent.Ramp r) {
        List<long[]> cols = ValleyDescent.columns(r);
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long[] c : cols) {
            x0 = Math.min(x0, (int) c[0]);
            z0 = Math.min(z0, (int) c[1]);
            x1 = Math.max(x1, (int) c[0]);
            z1 = Math.max(z1, (int) c[1]);
        }
        // pad = 7 + 2 = 9 blocks, wider than the 4.5-block nearness test below.
        int pad = (int) Math.ceil(7.0) + 2;
        List<FarRoadRules.Route> near = netRoutes(x0 - pad, z0 - pad, x1 + pad, z1 + pad);
        for (long[] c : cols) {
            if (FarRoadRules.near(near, (int) c[0], (int) c[1], 4.5))
                return true;
        }
        return false;
    }

    /** Whether a column is closed to a valley exit's link: valley ground, a slice chunk or the exit's zone. */
    static boolean linkClosed(ValleyDescent.Exit d, int x, int z) {
        VegetaGround g = VegetaGround.get();
        return (g != null && g.weight(x, z) >= RIM)
            || SliceCells.cells().containsKey(SliceCells.pack(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))
            || d.zone(x, z);
    }

    /** Whether valley exit {@code i}'s link is closed everywhere around the span. */
    static boolean linkless(int i, int x0, int z0, int x1, int z1) {
        ValleyDescent.Exit d = ValleyDescent.of(ValleyExits.EXITS.get(i).name());
        if (d == null) return true; // no descent: nothing to link
        // pad = 4 + 1 = 5 blocks past the span.
        int pad = (int) Math.ceil(FarRoadRules.REACH) + 1;
        for (int x = x0 - pad; x <= x1 + pad; x++)
            for (int z = z0 - pad; z <= z1 + pad; z++)
                if (!linkClosed(d, x, z)) return false;
        return true;
    }

    /**
     * A link from a ramp's end to a trunk place within {@link #LINK_REACH} that a way
     * can reach; empty (with the reason added to {@code why}) when none is found.
     */
    private Optional<FarRoadRules.Route> linkFrom(int i, ValleyDescent.Exit d, ValleyDescent.Ramp r, List<String> why) {
        // the link starts at the ramp's end, under the exit's node key
        FarRoadRules.Node x = new FarRoadRules.Node(EXIT_NODES.get(i).key(),
            r.endX(), r.endZ(), true);
        FarRoadPlan.Area disk = (px, pz) -> Math.hypot(px - x.x(), pz - x.z()) <= LINK_REACH;
        Set<Long> reached = FarRoadPlan.reach(x, footGround(x, d, r, List.of(), List.of()),
            this.coarse, disk);
        // span = 1600 + max(diskBound, 128) + 32, since a goal's middle may stand a disk or a node
        // reach beyond the 1600-block link reach.
        int span = LINK_REACH + Math.max(diskBound(), 128) + LINK_WINDOW;
        List<Candidate> round = candidates(x.x() - span, x.z() - span, x.x() + span, x.z() + span, true, true);
        List<Candidate> near = new ArrayList<>();
        List<FarRoadRules.Node> goals = new ArrayList<>();
        for (Candidate c : round) {
            // valley exits are never goals of a link
            if (!c.trunk() || FarRoadNetwork.kindOf(c.key()) == EXIT_KIND) continue;
            // A middle must be within 152 blocks of a reached lattice point, and the node within
            // 24, before the place becomes a goal. The place is computed only after the middle
            // passes.
            if (!nextTo(reached, c.middleX(), c.middleZ(), 152.0)) continue;
            Optional<Place> p = c.place();
            if (p.isEmpty()
                    || Math.hypot(p.get().node().x() - x.x(), p.get().node().z() - x.z()) > LINK_REACH)
                continue;
            if (nextTo(reached, p.get().node().x(), p.get().node().z(), 24.0))
                goals.add(p.get().node());
        }
        if (goals.isEmpty()) {
            why.add("foot " + r.foot() + ": no trunk place stands next to the land a way can reach from "
                + x.x() + " " + x.z() + " (" + reached.size() + " lattice points)");
            return Optional.empty();
        }
        // near holds every non-exit candidate, spurs included, so their disks close the link's
        // ground.
        for (Candidate c : round)
            if (FarRoadNetwork.kindOf(c.key()) != EXIT_KIND) near.add(c);
        goals.sort(Comparator.comparingLong(FarRoadRules.Node::key));
        FarRoadRules.Route route = FarRoadPlan.link(x, goals,
            footGround(x, d, r, near, goals),
            to -> footGround(x, d, r, near, List.of(to)),
            this.coarse, LINK_REACH, way -> yields(way, i));
        if (route == null) {
            why.add("foot " + r.foot() + ": " + FarRoadPlan.WHY.get()
                + " (" + goals.size() + " places in reach)");
            return Optional.empty();
        }
        return Optional.of(route);
    }

    /**
     * The ground of a link: the world's ground, dry at the ramp's end, closed where
     * the link is closed, beside the ramp and at the disks of the nearby places
     * (the open goals' disks shrunk to let the way reach their exit nodes).
     */
    private FarRoadRules.Ground footGround(FarRoadRules.Node x, ValleyDescent.Exit d, ValleyDescent.Ramp ramp,
                                           List<Candidate> near, List<FarRoadRules.Node> open) {
        // bucket the candidates by grid cell so each point scans only the nearby ones
        int cell = 256, bound = FarRoadNetwork.diskBound();
        Map<Long, List<Candidate>> grid = new HashMap<>();
        // Candidates are bucketed into 256-block cells, and blocked scans only the cells within
        // diskBound of the point.
        for (Candidate c : near)
            grid.computeIfAbsent(((long) Math.floorDiv(c.middleX(), cell) << 32)
                | (Math.floorDiv(c.middleZ(), cell) & 0xffffffffL), k -> new ArrayList<>()).add(c);
        FarRoadNetwork self = this;
        return new FarRoadRules.Ground() {
            public int floor(int px, int pz) {
                // the ramp's end answers the ramp's own floor
                return px == x.x() && pz == x.z() ? ramp.endFeet() - 1 : self.floor(px, pz);
            }

            public boolean wet(int px, int pz) {
                // the ramp's end is dry
                return !(px == x.x() && pz == x.z()) && self.wet(px, pz);
            }

            public int surface(int px, int pz) {
                return px == x.x() && pz == x.z() ? ramp.endFeet() - 1 : self.ground(px, pz)[1];
            }

            public boolean blocked(int px, int pz) {
                if (FarRoadNetwork.linkClosed(d, px, pz) || ramp.beside(px, pz)) return true;
                for (int gx = Math.floorDiv(px - bound, cell); gx <= Math.floorDiv(px + bound, cell); gx++)
                    for (int gz = Math.floorDiv(pz - bound, cell); gz <= Math.floorDiv(pz + bound, cell); gz++)
                        for (Candidate c : grid.getOrDefault(
                                ((long) gx << 32) | (gz & 0xffffffffL), List.of())) {
                            long cx = px - c.middleX(), cz = pz - c.middleZ();
                            // Candidates farther than diskBound are dropped before place(), so far
                            // sites are never computed here.
                            if (cx * cx + cz * cz > (long) bound * bound) continue;
                            Place p = c.place().orElse(null);
                            if (p == null) continue;
                            int radius = p.reach() + FarRoadNetwork.DISK_PAD + (int) Math.ceil(FarRoadRules.REACH);
                            if (open.contains(p.node())) {
                                int exit = (int) Math.floor(
                                    Math.hypot(p.node().x() - p.middleX(), p.node().z() - p.middleZ()));
                                radius = Math.min(radius, exit - 8);
                            }
                            if (cx * cx + cz * cz <= (long) radius * radius) return true;
                        }
                return false;
            }
        };
    }

    /** Whether the column belongs to a valley exit: its descent's columns or its ramp. */
    boolean descentOwns(int x, int z) {
        for (int i = 0; i < ValleyExits.EXITS.size(); i++) {
            ValleyDescent.Exit d = ValleyDescent.of(ValleyExits.EXITS.get(i).name());
            if (d == null || !d.near(x, z, x, z, 0)) continue;
            if (d.columns.contains(ValleyDescent.column(x, z))) return true;
            ValleyDescent.Ramp r = descent(i).ramp();
            if (r != null && r.owns(x, z)) return true;
        }
        return false;
    }

    /** Whether any lattice point stands within range of the column. */
    private static boolean nextTo(Set<Long> points, int x, int z, double r) {
        // Lattice points are 16 blocks apart. The box is widened by r, then each point is tested
        // by its true distance.
        for (int i = (int) Math.floor((x - r) / 16.0); i <= (int) Math.ceil((x + r) / 16.0); i++)
            for (int j = (int) Math.floor((z - r) / 16.0); j <= (int) Math.ceil((z + r) / 16.0); j++)
                if (points.contains(FarRoadPlan.latticeKey(i, j)) && Math.hypot(i * 16 - x, j * 16 - z) <= r)
                    return true;
        return false;
    }

    /**
     * Whether a link may be laid: it must meet no way of the net and no link of an
     * earlier valley exit with a seam.
     */
    private boolean yields(FarRoadRules.Route r, int i) {
        List<FarRoadRules.Route> others = new ArrayList<>();
        int pad = (int) Math.ceil(FarRoadRules.REACH) + 2;
        // gather the net's ways along the link, 32 samples at a time
        for (int k = 0; k < r.samples(); k += 32) {
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            // Each group runs to k + 32 inclusive, so neighbouring boxes share one sample and no
            // stretch between groups is missed.
            for (int j = k; j < Math.min(r.samples(), k + 32 + 1); j++) {
                x0 = Math.min(x0, r.sampleX(j));
                z0 = Math.min(z0, r.sampleZ(j));
                x1 = Math.max(x1, r.sampleX(j));
                z1 = Math.max(z1, r.sampleZ(j));
            }
            for (FarRoadRules.Route o : netRoutes((int) Math.floor(x0) - pad, (int) Math.floor(z0) - pad,
                    (int) Math.ceil(x1) + pad, (int) Math.ceil(z1) + pad))
                if (!others.contains(o)) others.add(o);
        }
        // Only exits with a lower index are checked, so a later exit's link gives way to an
        // earlier one's and never the reverse.
        for (int j = 0; j < i; j++)
            if (nearDescent(j, r.minX, r.minZ, r.maxX, r.maxZ))
                descent(j).link().ifPresent(others::add);
        for (FarRoadRules.Route o : others)
            if (o.touches(r.minX, r.minZ, r.maxX, r.maxZ) && FarRoadRules.seams(r, o) > 0) return false;
        return true;
    }
}
