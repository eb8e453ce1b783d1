package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.server.world.structure.placement.BiomeAwareUniquePlacement;
import com.dragonminez.server.world.structure.placement.FixedStructurePlacement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Places Vegeta's pod beside the city's seat, falling back to a biome-aware spot when the city
 * finds no seat, and lays the pod into a world whose chunk there was generated without it.
 */
public class PodBesideCity extends FixedStructurePlacement {

    /**
     * valid_biomes is read back from the fallback placement, since only the fallback keeps it.
     * city and offset round-trip as given.
     */
    public static final Codec<PodBesideCity> CODEC = RecordCodecBuilder.create(i -> m_227041_(i)
            .and(i.group(
                    RegistryCodecs.m_206277_(Registries.f_256952_).fieldOf("valid_biomes")
                            .forGetter(p -> p.fallback.getValidBiomes()),
                    ResourceLocation.f_135803_.fieldOf("city").forGetter(p -> p.city),
                    Vec3i.f_123287_.fieldOf("offset").forGetter(p -> p.offset)))
            .apply(i, PodBesideCity::new));

    /** The pod's offset from the city's corner block, in blocks. */
    static final Vec3i OFFSET = new Vec3i(640, 0, 262);
    /** The sea level the seat search reads at. */
    static final int SEA_LEVEL = 63;

    private final BiomeAwareUniquePlacement fallback;
    private final ResourceLocation city;
    private final Vec3i offset;
    /** The pod's chunk per planned city chunk, read once. */
    private final Map<Long, Optional<ChunkPos>> beside = new ConcurrentHashMap<>();
    /** Where the quest leads per server, and whether the pod is still owed there. */
    private final Map<MinecraftServer, ChunkPos> led = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Both maps are weakly keyed by server, so a new server object starts with no lead and nothing
     * owed.
     */
    private final Map<MinecraftServer, Boolean> owed = Collections.synchronizedMap(new WeakHashMap<>());
    static final ResourceLocation POD = new ResourceLocation("dragonminez", "vegeta_pod");

    public PodBesideCity(Vec3i locateOffset, StructurePlacement.FrequencyReductionMethod method, float frequency,
                         int salt, Optional<StructurePlacement.ExclusionZone> exclusion, HolderSet<Biome> validBiomes,
                         ResourceLocation city, Vec3i offset) {
        // The fixed chunk passed up is 0, 0. getFixedX and getFixedZ report the led chunk instead.
        super(locateOffset, method, frequency, salt, exclusion, 0, 0, Rotation.NONE);
        this.fallback = new BiomeAwareUniquePlacement(locateOffset, method, frequency, salt, exclusion, validBiomes);
        this.city = city;
        this.offset = offset;
    }

    public int podSalt() {
        return this.m_227075_();
    }

    @Override
    protected boolean m_214090_(ChunkGeneratorStructureState state, int x, int z) {
        // With custom structures switched off in the server config, the pod is never placed,
        // neither beside the city nor at the fallback.
        if (!ConfigManager.getServerConfig().getWorldGen().getGenerateCustomStructures()) {
            return false;
        }
        // Only the single chunk that placed() names gets a start.
        ChunkPos at = this.placed(state);
        return at != null && at.f_45578_ == x && at.f_45579_ == z;
    }

    /** Where the pod stands this world: beside the city's seat, or the fallback's own chunk when
     * the city finds no seat. */
    ChunkPos placed(ChunkGeneratorStructureState state) {
        BiomeSource source = biomeSource(state);
        // Only the first set whose first structure is the named city, placed by a biome-aware plan
        // and built as an incremental flat jigsaw, is used. Every other set is passed over.
        for (Holder<StructureSet> holder : state.m_255252_()) {
            StructureSet set = holder.m_203334_();
            if (set.f_210003_().isEmpty()
                    || !set.f_210003_().get(0).f_210026_().m_203373_(this.city)
                    || !(set.f_210004_() instanceof BiomeAwareUniquePlacement plan)
                    || !(set.f_210003_().get(0).f_210026_().m_203334_() instanceof IncrementalFlatJigsawStructure town)) {
                continue;
            }
            ChunkPos planned = plan.getStructureChunk(state.m_254887_(), source, state.m_255046_(), state);
            // With no planned city chunk there is no pod either. The fallback is not asked.
            if (planned == null) {
                return null; // the city has no planned chunk in this world
            }
            // Keyed by the planned chunk's packed long. A result with no seat is stored as empty,
            // so the search runs only once per planned chunk either way.
            Optional<ChunkPos> at = this.beside.computeIfAbsent(planned.m_45588_(),
                    k -> Optional.ofNullable(this.seatChunk(town, source, state, planned)));
            if (at.isPresent()) {
                return at.get();
            }
            // No seat, so the loop is left and the fallback's chunk is used.
            break;
        }
        // Also reached when no set matches the city.
        return this.fallback.getStructureChunk(state.m_254887_(), source, state.m_255046_(), state);
    }

    /** The pod's chunk beside the city's seat, or null when the city finds no seat. */
    private ChunkPos seatChunk(IncrementalFlatJigsawStructure town, BiomeSource source,
                               ChunkGeneratorStructureState state, ChunkPos planned) {
        FlatJigsawStructure.Grid grid = town.layout();
        // SEA_LEVEL must equal the sea level the city's own seat() reads from its generation
        // context, or pod and city pick different seats.
        int[] seat = town.search(source, state.m_255046_().m_224579_(), SEA_LEVEL, planned, grid).seat();
        return seat == null ? null // no seat: the fallback holds the place
                : besideCorner(planned.f_45578_ + seat[0], planned.f_45579_ + seat[1],
                grid.gridX(), grid.gridZ(), this.offset);
    }

    /**
     * The pod's chunk for a city seated at chunk {@code sx, sz} with a {@code gx} by {@code gz}
     * grid: the city's corner block shifted by {@code offset}. Pure arithmetic, so the self-test
     * runs on it.
     */
    static ChunkPos besideCorner(int sx, int sz, int gx, int gz, Vec3i offset) {
        // gx / 2 truncates, so an odd grid is centred on chunk sx. For sx 100, gx 35 and OFFSET:
        // (100 - 17) * 16 = 1328, plus 640 is 1968, which is chunk 123. For z, (-40 - 17) * 16 =
        // -912, plus 262 is -650, and >> 4 floors it to chunk -41.
        int cornerX = (sx - gx / 2) * 16;
        int cornerZ = (sz - gz / 2) * 16;
        return new ChunkPos((cornerX + offset.m_123341_()) >> 4, (cornerZ + offset.m_123343_()) >> 4);
    }

    /** The chunk the quest leads to, or 0 when no world is loaded. */
    public int getFixedX() {
        // led() can also be null with a server loaded, when the city has no planned chunk.
        ChunkPos c = led();
        return c == null ? 0 : c.f_45578_;
    }

    /**
     * The z counterpart of getFixedX. It is also 0 when no chunk is led to.
     */
    public int getFixedZ() {
        ChunkPos c = led();
        return c == null ? 0 : c.f_45579_;
    }

    /**
     * The chunk the quest leads to on the current server, decided once per server. If that chunk
     * was already generated without the pod, the pod is owed there and laid later.
     */
    ChunkPos led() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) {
            return null; // no server or overworld
        }
        // computeIfAbsent stores nothing for a null result, so a missing lead is retried on every
        // call. Once decided, the lead holds for the server unless layOwed replaces it.
        return this.led.computeIfAbsent(server, s -> {
            ChunkGeneratorStructureState state = overworld.m_7726_().m_255415_();
            ChunkPos fresh = this.placed(state);
            if (fresh == null) {
                return null; // no chunk to lead to
            }
            // true means the pod stands there. false means the chunk got its structure starts
            // without the pod. null means the chunk is not that far yet or could not be read, so
            // its generation still brings the pod.
            Boolean hasPod = podAt(overworld, fresh);
            if (Boolean.FALSE.equals(hasPod)) {
                // The old chunk is read only for the log line.
                ChunkPos old = this.fallback.getStructureChunk(state.m_254887_(), biomeSource(state),
                        state.m_255046_(), state);
                this.owed.put(s, Boolean.TRUE);
                DMZSparking.LOGGER.info("[Story] Tor-3 vegeta_pod: the chunk beside West City {} was generated before the pod moved there - the pod is laid there once its chunks are loaded; the quest leads there, the pod this world already has at chunk {} stays.",
                        fresh, old);
                return fresh;
            }
            DMZSparking.LOGGER.info("[Story] Tor-3 vegeta_pod: the quest leads beside West City, chunk {} ({}).",
                    fresh, hasPod == null ? "not generated yet - the pod comes with it" : "the pod stands there");
            return fresh;
        });
    }

    /** Lays the owed pod into its lead chunk once every chunk it covers is loaded; if the ground
     * refuses it, the quest leads to the fallback chunk instead. */
    void layOwed(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        if (!ConfigManager.getServerConfig().getWorldGen().getGenerateCustomStructures()) {
            return; // custom structures are off, so the pod is not laid
        }
        // only while the pod is owed
        ChunkPos at = Boolean.TRUE.equals(this.owed.get(server)) ? this.led() : null;
        LevelChunk origin = at == null ? null : level.m_7726_().m_7131_(at.f_45578_, at.f_45579_);
        if (origin == null) {
            return; // not owed, or the lead chunk is not loaded
        }
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(POD);
        if (structure == null || origin.m_213652_(structure) != null) {
            this.owed.put(server, Boolean.FALSE); // no pod structure, or the chunk already holds its start
            return;
        }
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // The start is built at the lead chunk with every biome accepted, so only the ground can
        // refuse it.
        StructureStart start = structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(),
                level.m_7726_().m_214994_(), level.m_215082_(), level.m_7328_(), at, 0, level, biome -> true);
        if (!start.m_73603_()) {
            // the ground refuses the pod: lead to the pod the world already has
            ChunkGeneratorStructureState state = level.m_7726_().m_255415_();
            ChunkPos old = this.fallback.getStructureChunk(state.m_254887_(), biomeSource(state),
                    state.m_255046_(), state);
            this.owed.put(server, Boolean.FALSE);
            // With no fallback chunk, the lead stays at the refused chunk.
            if (old != null) {
                this.led.put(server, old);
            }
            DMZSparking.LOGGER.warn("[Story] Tor-3 vegeta_pod: the ground beside West City {} refuses the pod - the quest leads to the pod this world already has at chunk {}.", at, old);
            return;
        }
        BoundingBox box = start.m_73601_();
        // >> 4 turns block coordinates into chunk coordinates, flooring: block -5 is chunk -1.
        ChunkPos min = new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4);
        ChunkPos max = new ChunkPos(box.m_162399_() >> 4, box.m_162401_() >> 4);
        List<LevelChunk> chunks = new ArrayList<>();
        // Every covered chunk must be loaded before anything is written. An early return leaves
        // the pod owed, to be retried on a later pass.
        for (ChunkPos c : (Iterable<ChunkPos>) ChunkPos.m_45599_(min, max)::iterator) {
            LevelChunk chunk = level.m_7726_().m_7131_(c.f_45578_, c.f_45579_);
            if (chunk == null) {
                return; // wait until every chunk the pod covers is loaded
            }
            chunks.add(chunk);
        }
        // The start goes on the lead chunk, and every covered chunk gets a reference back to it,
        // before any blocks are placed.
        origin.m_213792_(structure, start);
        for (LevelChunk chunk : chunks) {
            ChunkPos c = chunk.m_7697_();
            chunk.m_213843_(structure, at.m_45588_());
            // Placement runs once per chunk, with a box limited to that chunk's x and z span.
            start.m_226850_(level, level.m_215010_(), generator, level.m_213780_(),
                    new BoundingBox(c.m_45604_(), level.m_141937_(), c.m_45605_(),
                            c.m_45608_(), level.m_151558_(), c.m_45609_()), c);
            chunk.m_8092_(true);
        }
        // Cleared only after every covered chunk has been placed.
        this.owed.put(server, Boolean.FALSE);
        DMZSparking.LOGGER.info("[Story] Tor-3 vegeta_pod: laid beside West City at chunk {}, box {} .. {} ({} chunks) - the quest leads here.", at, min, max, chunks.size());
    }

    /** Every 100 ticks in an overworld with players, decides the lead and lays an owed pod. */
    @Mod.EventBusSubscriber(modid = "dmzsparking")
    public static final class Owed {
        private Owed() {
        }

        @SubscribeEvent
        public static void onLevelTick(TickEvent.LevelTickEvent event) {
            // Acts only at the end of server level ticks.
            if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
                return;
            }
            // Runs only in the overworld with players present, when game time is 37 past a
            // multiple of 100, which is once per 100 ticks.
            if (level.m_46472_() != Level.f_46428_ || level.m_6907_().isEmpty()
                    || level.m_46467_() % 100L != 37L) {
                return;
            }
            for (StructureSet set : level.m_9598_().m_175515_(Registries.f_256998_)) {
                if (set.f_210004_() instanceof PodBesideCity beside) {
                    beside.led(); // decides the lead, and whether the pod is owed
                    // led() runs first, so a pod found owed on this pass is laid on the same tick.
                    beside.layOwed(level);
                }
            }
        }
    }

    /** The chunk the pod's quest leads to in this world, or null when there is none. */
    public static ChunkPos ledIn(ServerLevel overworld) {
        // Only the first PodBesideCity set found is asked.
        for (StructureSet set : overworld.m_9598_().m_175515_(Registries.f_256998_)) {
            if (set.f_210004_() instanceof PodBesideCity beside) {
                return beside.led();
            }
        }
        return null;
    }

    /** Whether the chunk already holds the pod: a loaded chunk consults its own starts, an
     * unloaded one its saved data. A chunk not yet past structure starts, or one that cannot be
     * read, yields null. */
    static Boolean podAt(ServerLevel level, ChunkPos pos) {
        ChunkAccess chunk = level.m_7726_().m_7587_(pos.f_45578_, pos.f_45579_, ChunkStatus.f_62315_, false);
        ResourceLocation pod = POD;
        if (chunk != null) {
            return chunk.m_6633_().keySet().stream().anyMatch(s ->
                    pod.equals(level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(s)));
        }
        try {
            // join() blocks the calling thread until the saved chunk has been read.
            Optional<CompoundTag> saved = level.m_7726_().f_8325_.m_223454_(pos).join();
            // A saved status before structure starts means its starts are not written yet, so the
            // result is null and the pod still comes with generation. A chunk with no saved data
            // is null too.
            return saved.map(tag -> startsLaid(tag.m_128461_("Status")) ? tag.m_128469_("structures")
                    .m_128469_("starts").m_128441_(pod.toString()) : null).orElse(null);
        } catch (RuntimeException unreadable) {
            // Any read failure is treated like an ungenerated chunk, so the quest still leads
            // beside the city.
            DMZSparking.LOGGER.warn("[Story] vegeta_pod: chunk {} could not be read ({}) - led beside West City.", pos, unreadable.toString());
            return null;
        }
    }

    /** Whether a chunk saved at {@code status} holds its structure starts; an empty status reads
     * as empty. */
    static boolean startsLaid(String status) {
        // Saved statuses carry a minecraft: prefix, which is stripped before the lookup. An empty
        // status reads as empty, which is before structure starts.
        ChunkStatus s = ChunkStatus.m_62397_(status.isEmpty() ? "empty" : status.replace("minecraft:", ""));
        return s.m_62427_(ChunkStatus.f_62315_);
    }

    /** The state's biome source field, found by its type. */
    private static Field biomeSourceField;

    private static BiomeSource biomeSource(ChunkGeneratorStructureState state) {
        try {
            // The field is searched once and cached statically, taking the first declared field of
            // a BiomeSource type. If none is found it stays null, the search repeats on every
            // call, and callers receive null.
            if (biomeSourceField == null) {
                for (Field f : ChunkGeneratorStructureState.class.getDeclaredFields()) {
                    if (BiomeSource.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        biomeSourceField = f;
                        break;
                    }
                }
            }
            return biomeSourceField == null ? null : (BiomeSource) biomeSourceField.get(state);
        } catch (ReflectiveOperationException e) {
            // A reflection failure also yields null.
            return null;
        }
    }

    @Override
    public StructurePlacementType<?> m_203443_() {
        return SparkingStructures.POD_BESIDE_CITY.get();
    }

    /**
     * Checks the pod's seat arithmetic against a sample city and the reading of saved chunk
     * statuses.
     */
    public static List<String> selfTest() {
        // An empty list means every check held.
        List<String> out = new ArrayList<>();
        Vec3i offset = OFFSET;
        // a 35 by 35 city seated at chunk 100, -40
        ChunkPos at = besideCorner(100, -40, 35, 35, offset);
        int corner = 100 * 16 - 16 * (35 / 2); // 1328: the city's corner block
        int cornerZ = -40 * 16 - 16 * (35 / 2); // -912
        // With OFFSET, besideCorner gives chunk 123, -41. 123 * 16 = 1968 is 640 past the corner
        // 1328, which clears the 120 + 6 + 500 = 626 the x test demands.
        if (at.m_45604_() - corner < 120 + 6 + 500
                || Math.abs(at.m_151393_() - (cornerZ + 269)) > 16) {
            out.add("pod beside city: the pod's chunk " + at + " is inside West City's footprint"
                    + " or ring, or not level with Capsule Corporation");
        }
        // a saved chunk holds its starts from structure_starts on, not at empty or an empty status
        if (!startsLaid("minecraft:structure_starts") || !startsLaid("minecraft:full")
                || startsLaid("minecraft:empty") || startsLaid("")) {
            out.add("pod beside city: a saved chunk's status is read wrongly - an old world would"
                    + " be led to a place without its pod");
        }
        return out;
    }
}
