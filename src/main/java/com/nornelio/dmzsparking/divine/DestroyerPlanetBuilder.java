package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.CityBuilder;
import com.nornelio.dmzsparking.farworld.FarWorlds;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rebuilds the chunks of Beerus's planet that still hold the old map.
 *
 * <p>Old chunks are rebuilt a few at a time around the players on the planet, or all at once
 * around a point through {@link #buildNow}. Which of the old map's slabs each chunk holds is read
 * from {@code beerus_planet_1509.bin}; {@link #selfTest()} checks that table.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerPlanetBuilder {

    private static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "beerus_planet"));

    /** The old map's half-width in chunks; beyond it there is no old map. */
    static final int OLD_REACH = 29;
    /** The old map table's side length in chunks. */
    static final int OLD_SIDE = 59;
    /** The lowest block of the old map's first slab. */
    static final int OLD_FIRST = 32;
    /** The height of one slab, and the number of slabs. */
    static final int SLAB = 32;
    static final int OLD_SLABS = 8;
    /** Chunks rebuilt per tick across all players, and at most per readiness check. */
    static final int PER_TICK = 2;
    static final int PER_ASK = 8;

    private DestroyerPlanetBuilder() {}

    public static boolean isPlanet(Level level) { return level.m_46472_() == DIMENSION; }

    /** Always false. */
    public static boolean mapMissing(ServerLevel level) { return false; }

    /**
     * Rebuilds the old <b>loaded</b> chunks within {@code blocks} of {@code around} (at most
     * {@link #PER_ASK} per call) and answers whether there is nothing left to do. A chunk not
     * loaded yet counts as not ready.
     */
    public static boolean readyAround(ServerLevel level, BlockPos around, int blocks) {
        // Radius in chunks, one beyond the block distance. For example, blocks 40 gives 40 >> 4 =
        // 2, plus 1 = 3, so a 7×7 square of chunks is checked.
        int r = (blocks >> 4) + 1;
        ChunkPos c = new ChunkPos(around);
        int budget = PER_ASK;
        boolean ready = true;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(c.f_45578_ + dx, c.f_45579_ + dz);
                if (chunk == null) {
                    // Returns at once, so chunks later in the square are not rebuilt on this call.
                    return false; // not loaded yet
                }
                if (old(chunk)) {
                    // The budget is tested first, so rebuild is not called once it is spent. ready
                    // comes last, so a chunk is still rebuilt after an earlier failure. A spent
                    // budget or a failed rebuild makes the answer false.
                    ready = budget-- > 0 && rebuild(level, chunk) && ready;
                }
            }
        }
        return ready;
    }

    /** Keeps the chunks around a landing loaded for a while. */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_("dmzsparking_beerus_landing",
            Comparator.comparingLong(ChunkPos::m_45588_), 600);

    public static boolean buildNow(ServerLevel level, BlockPos around, int blocks) {
        ChunkPos centre = new ChunkPos(around);
        // Under a ticket, so they do not unload while they are being rebuilt.
        level.m_7726_().m_8387_(TICKET, centre, (blocks >> 4) + 2, centre);
        int r = (blocks >> 4) + 1;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                level.m_6325_(centre.f_45578_ + dx, centre.f_45579_ + dz); // loads the chunk
            }
        }
        // This still answers false when more than PER_ASK old chunks lie in range. The rest are
        // left for a later call or for the tick.
        return readyAround(level, around, blocks);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || !isPlanet(level) || level.m_6907_().isEmpty()) {
            return;
        }
        // A shared budget per tick; around each player, ring by ring outward from his chunk,
        // up to one chunk beyond the view distance. Only loaded chunks are rebuilt.
        int budget = PER_TICK;
        int range = level.m_7654_().m_6846_().m_11312_() + 1;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos centre = player.m_146902_();
            // The budget is shared. With PER_TICK 2, players listed first get their nearest chunks
            // first, and later players may get none that tick.
            for (int ring = 0; ring <= range && budget > 0; ring++) {
                for (int dx = -ring; dx <= ring && budget > 0; dx++) {
                    for (int dz = -ring; dz <= ring && budget > 0; dz++) {
                        // Ring is the Chebyshev distance. Ring 0 is the player's own chunk and
                        // ring 1 the eight around it.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue; // only the ring's edge
                        }
                        LevelChunk chunk = level.m_7726_().m_7131_(centre.f_45578_ + dx, centre.f_45579_ + dz);
                        if (chunk != null && old(chunk)) {
                            // A failed rebuild still uses budget and leaves the chunk old, so it
                            // is tried again next tick.
                            rebuild(level, chunk);
                            budget--;
                        }
                    }
                }
            }
        }
    }

    /** Whether a chunk lies in the old build chain's area: the old map, OLD_REACH chunks around the middle. */
    static boolean inChainArea(long chunk) {
        return Math.abs(ChunkPos.m_45592_(chunk)) <= OLD_REACH && Math.abs(ChunkPos.m_45602_(chunk)) <= OLD_REACH;
    }

    /** How many force-loaded chunks the old build chain left in its area. */
    public static int forcedInChainArea(ServerLevel level) {
        int n = 0;
        for (long chunk : level.m_8902_()) if (inChainArea(chunk)) n++;
        return n;
    }

    /**
     * Whether the old build chain demonstrably ran and never finished: a scoreboard objective of
     * the planet's build still holds a score above 0.
     */
    public static boolean oldChainLeftLoads(ServerLevel level) {
        net.minecraft.world.scores.Scoreboard board = level.m_7654_().m_129896_();
        for (net.minecraft.world.scores.Objective objective : board.m_83466_()) {
            String name = objective.m_83320_().toLowerCase(java.util.Locale.ROOT);
            if (!name.contains("beerus") && !name.contains("planet")) continue;
            for (net.minecraft.world.scores.Score score : board.m_83498_(objective)) {
                if (score.m_83400_() > 0) return true;
            }
        }
        return false;
    }

    /** Releases every force-loaded chunk in the old chain's area; answers how many were released. */
    public static int releaseChainArea(ServerLevel level) {
        // A copy, since releasing changes the set being walked.
        long[] forced = level.m_8902_().toLongArray();
        int released = 0;
        for (long chunk : forced) {
            if (inChainArea(chunk) && level.m_8602_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk), false)) released++;
        }
        if (released > 0) {
            DMZSparking.LOGGER.info("[Planet] {} force-loaded chunks of the old build chain released.", released);
        }
        return released;
    }

    /** Whether the loaded chunk at {@code x, z} is still an old one. */
    public static boolean oldAt(ServerLevel level, double x, double z) {
        // floor before the cast keeps negative coordinates in the right chunk. x -0.5 floors to
        // -1, giving chunk -1, where a plain cast would give 0 and chunk 0.
        LevelChunk chunk = level.m_7726_().m_7131_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        return chunk != null && old(chunk);
    }

    /**
     * A chunk on the planet is old until a rebuild has laid its floor block on the bottom layer;
     * the four corners are checked for it.
     */
    static boolean old(LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        if (!onPlanet(pos)) {
            return false;
        }
        int y = chunk.m_141937_();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int corner = 0; corner < 4; corner++) {
            // The corners are offsets (0,0), (15,0), (0,15) and (15,15) from the chunk's first
            // block.
            at.m_122178_(pos.m_45604_() + (corner & 1) * 15, y, pos.m_45605_() + (corner >> 1) * 15);
            if (chunk.m_8055_(at).m_60713_(Blocks.f_50454_)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the chunk reaches into the planet's area (blocks -1025 to 1025 on both axes). */
    static boolean onPlanet(ChunkPos pos) {
        // This is an overlap test. Chunk -65 spans -1040 to -1025 and counts, while chunk -66 ends
        // at -1041 and does not. Chunk 64 starts at 1024 and counts, while chunk 65 starts at 1040
        // and does not.
        return pos.m_45608_() >= -1025
                && pos.m_45604_() <= 1025
                && pos.m_45609_() >= -1025
                && pos.m_45605_() <= 1025;
    }

    /**
     * Clears the old map's slabs, places the planet's feature into the chunk and then lays the
     * floor that marks it as rebuilt. Answers false when placing failed; the chunk stays old.
     */
    static boolean rebuild(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        // Bit i stands for blocks 32 + 32i to 63 + 32i. Bit 0 is 32 to 63, and bit 7 is 256 to
        // 287.
        int mask = oldSlabs(pos.f_45578_, pos.f_45579_);
        for (int i = 0; i < OLD_SLABS; i++) {
            if ((mask & (1 << i)) != 0) {
                CityBuilder.clear(level, pos, OLD_FIRST + i * SLAB, OLD_FIRST + i * SLAB + SLAB - 1);
            }
        }
        try {
            FarWorlds.BEERUS_LAND.get().m_142674_(new FeaturePlaceContext<>(
                    Optional.empty(), inSections(level, chunk), level.m_7726_().m_8481_(),
                    level.m_213780_(), pos.m_45615_(), NoneFeatureConfiguration.f_67816_));
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.error("[DestroyerPlanet] chunk {} could not be rebuilt - it stays as it is and is tried again.", pos, broken);
            return false;
        }
        // The floor on the bottom layer is what marks the chunk as rebuilt.
        BlockState floor = Blocks.f_50454_.m_49966_();
        int y = chunk.m_141937_();
        // The bottom layer lies in the lowest section, and y & 15 is its row within that section.
        LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                section.m_62991_(x, y & 15, z, floor, false);
            }
        }
        // Writes straight into sections skip the usual heightmap upkeep, so every heightmap type
        // is recomputed here.
        Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
        chunk.m_284190_();
        // Marked unsaved so the rebuilt chunk, and its floor marker, are written to disk.
        chunk.m_8092_(true);
        CityBuilder.supply(level, chunk);
        DMZSparking.LOGGER.info("[DestroyerPlanet] old chunk {} rebuilt as the new planet (old map slabs {} cleared).",
                pos, slabs(mask));
        return true;
    }

    /**
     * A view of {@code level} whose block setting writes straight into {@code chunk}'s sections,
     * only inside that chunk and within the build height; every other call goes to the level.
     */
    private static WorldGenLevel inSections(ServerLevel level, LevelChunk chunk) {
        ChunkPos own = chunk.m_7697_();
        return (WorldGenLevel) Proxy.newProxyInstance(DestroyerPlanetBuilder.class.getClassLoader(),
                new Class<?>[]{ WorldGenLevel.class }, (proxy, m, args) -> {
            Class<?>[] p = m.getParameterTypes();
            // Any three-argument boolean method taking BlockPos, BlockState and int is treated as
            // block setting. Every other method goes to the level unchanged.
            if (p.length == 3 && p[0] == BlockPos.class && p[1] == BlockState.class && p[2] == int.class
                    && m.getReturnType() == boolean.class) {
                BlockPos at = (BlockPos) args[0];
                // Writes outside this chunk or outside the build height are dropped and report
                // false, so the feature cannot reach into neighbouring chunks.
                if (at.m_123341_() >> 4 != own.f_45578_ || at.m_123343_() >> 4 != own.f_45579_ || level.m_151570_(at)) {
                    return false;
                }
                chunk.m_183278_(chunk.m_151564_(at.m_123342_()))
                        .m_62991_(at.m_123341_() & 15, at.m_123342_() & 15, at.m_123343_() & 15, (BlockState) args[1], false);
                return true;
            }
            try {
                return m.invoke(level, args);
            } catch (InvocationTargetException thrown) {
                // The real exception is rethrown. A checked cause surfaces as
                // UndeclaredThrowableException, which is still a RuntimeException, so rebuild's
                // catch covers both.
                throw thrown.getCause();
            }
        });
    }

    /** Each byte is a bitmask of the old map's slabs (blocks 32 to 287) in that chunk. */
    static int oldSlabs(int cx, int cz) {
        // The table covers chunks -29 to 29 on both axes. Every chunk outside that has no old
        // slabs.
        if (Math.abs(cx) <= OLD_REACH && Math.abs(cz) <= OLD_REACH) {
            byte[] map = oldMap();
            int side = 2 * OLD_REACH + 1;
            // Row-major by cx. Chunk (-29,-29) is index 0, (0,0) is 29 × 59 + 29 = 1740, and
            // (29,29) is 3480. A table of any other length gives 0, so nothing is cleared.
            return map.length == side * side ? map[(cx + OLD_REACH) * side + cz + OLD_REACH] & 0xFF : 0;
        }
        return 0;
    }

    private static byte[] oldMap;

    /**
     * Synchronized so the resource is read once. A missing or unreadable table is cached as empty,
     * so the error is logged only once.
     */
    private static synchronized byte[] oldMap() {
        if (oldMap == null) {
            try (InputStream in = DestroyerPlanetBuilder.class.getResourceAsStream("/dmzsparking/beerus_planet_1509.bin")) {
                oldMap = in == null ? new byte[0] : in.readAllBytes();
            } catch (IOException broken) {
                oldMap = new byte[0];
            }
            if (oldMap.length != (2 * OLD_REACH + 1) * (2 * OLD_REACH + 1)) {
                DMZSparking.LOGGER.error("[DestroyerPlanet] the old map's table is missing or broken ({} bytes) - old chunks keep their map above the new ground.", oldMap.length);
            }
        }
        return oldMap;
    }

    private static String slabs(int mask) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < OLD_SLABS; i++) {
            if ((mask & (1 << i)) != 0) {
                out.add((OLD_FIRST + i * SLAB) + "-" + (OLD_FIRST + i * SLAB + SLAB - 1));
            }
        }
        return out.isEmpty() ? "none" : String.join(", ", out);
    }

    /** Checks the old map's table and the planet's bounds; returns the problems found. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        int chunks = 0;
        int templates = 0;
        // Walks the full 59×59 table. chunks counts non-zero entries and templates counts set
        // bits.
        for (int cx = -OLD_REACH; cx <= OLD_REACH; cx++) {
            for (int cz = -OLD_REACH; cz <= OLD_REACH; cz++) {
                int m = oldSlabs(cx, cz);
                chunks += m != 0 ? 1 : 0;
                templates += Integer.bitCount(m);
            }
        }
        // The table must match the expected counts and sample entries.
        if (chunks != 3110 || templates != 10169 || oldSlabs(-10, -10) != 0b1000011
                || oldSlabs(30, 0) != 0
                ) {
            out.add("beerus rebuild: the old map's table is not 1.5.0.9.1's (" + chunks + " chunks, "
                    + templates + " slabs)");
        }
        // Chunks at the planet's edge count as on it; those just beyond do not.
        if (!onPlanet(new ChunkPos(0, 0)) || !onPlanet(new ChunkPos(-65, 64))
                || onPlanet(new ChunkPos(-66, 0)) || onPlanet(new ChunkPos(0, 65))
                ) {
            out.add("beerus rebuild: an old chunk of the planet is not rebuilt, or one beyond it would be");
        }
        return out;
    }
}
