package com.nornelio.dmzsparking.story;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.mojang.datafixers.util.Pair;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Where the Classic 5 happens: the riverside Goku's lesson starts at, kept in
 * the world's save, and the open desert Pilaf's ambush is read on. Both are
 * found by walking rings of columns around a centre - nearest first, loaded
 * chunks only, a budget of columns per call.
 */
public final class ClassicSites extends SavedData {

    static final String DATA = "dmzsparking_classic";

    public record Entry(BlockPos shore, BlockPos water, String why) {
        CompoundTag write() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("sx", shore.m_123341_());
            t.m_128405_("sy", shore.m_123342_());
            t.m_128405_("sz", shore.m_123343_());
            t.m_128405_("wx", water.m_123341_());
            t.m_128405_("wy", water.m_123342_());
            t.m_128405_("wz", water.m_123343_());
            t.m_128359_("why", why);
            return t;
        }

        static Entry read(CompoundTag t) {
            // An empty or partial tag reads as no riverside. This is how a fresh save reports that
            // nothing is known yet.
            if (t == null || !t.m_128441_("sx") || !t.m_128441_("wx")) return null;
            return new Entry(new BlockPos(t.m_128451_("sx"), t.m_128451_("sy"), t.m_128451_("sz")),
                    new BlockPos(t.m_128451_("wx"), t.m_128451_("wy"), t.m_128451_("wz")), t.m_128461_("why"));
        }

        /** Where Goku stands: the bottom centre of the shore block. */
        Vec3 shoreSpot() {
            return Vec3.m_82539_(shore);
        }

        /** Where the fish rises: centred over the water, a little below its surface. */
        Vec3 fishSpot() {
            // Example: water at y 62 puts the fish at y 60.8, centred in the block.
            return new Vec3(water.m_123341_() + 0.5, water.m_123342_() - 1.2, water.m_123343_() + 0.5);
        }
    }

    private CompoundTag entry = new CompoundTag();

    static ClassicSites of(MinecraftServer server) {
        // The record lives in the overworld's data storage under DATA, whichever level the search
        // runs in.
        return server.m_129783_().m_8895_()
                .m_164861_(ClassicSites::load, ClassicSites::new, DATA);
    }

    static ClassicSites load(CompoundTag tag) {
        ClassicSites sites = new ClassicSites();
        // When there is no stored entry, entry() yields null.
        sites.entry = tag.m_128469_("entry");
        return sites;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128365_("entry", entry.m_6426_());
        return tag;
    }

    Entry entry() {
        return Entry.read(entry);
    }

    void setEntry(Entry found) {
        CompoundTag next = found.write();
        // The save is marked dirty only when the riverside really changes.
        if (!next.equals(entry)) {
            entry = next;
            m_77762_();
        }
    }

    /** The riverside search band, in blocks from the landing. */
    static final int ENTRY_MIN = 32;
    static final int ENTRY_MAX = 160;
    /**
     * How far from the landing DragonMineZ' Goku House may stand, horizontally,
     * and still be the centre of the riverside search.
     */
    static final int HOUSE_REACH = 256;
    /** The riverside search band around DragonMineZ' Goku House. */
    static final int HOUSE_MIN = 12;
    static final int HOUSE_MAX = 96;
    /**
     * How far above or below the search's ground a bank may be, and how deep the
     * water beside it must be.
     */
    static final int REACH_DY = 24;
    static final int WATER_DEPTH = 2;
    /** Pilaf's desert search band around the place Yamcha was met. */
    static final int PILAF_MIN = 40;
    static final int PILAF_MAX = 200;
    /** Loaded columns read per call. */
    static final int BUDGET = 48;
    /** Blocks between the riverside ring's columns. */
    static final int STEP = 3;

    /**
     * A ring of column offsets between {@code min} and {@code max} blocks around a
     * centre, nearest first.
     */
    public static List<int[]> ring(int min, int max, int step) {
        List<int[]> out = new ArrayList<>();
        for (int dx = -max; dx <= max; dx += step) {
            for (int dz = -max; dz <= max; dz += step) {
                int d2 = dx * dx + dz * dz;
                // The band is inclusive at both ends and compared on squares. A min of 0 keeps the
                // centre (0, 0), which then sorts first.
                if (d2 < min * min || d2 > max * max) continue;
                out.add(new int[] {dx, dz});
            }
        }
        // Ties in distance are broken by dx, then dz, so the same inputs always give the same
        // order and the same winner.
        out.sort(Comparator.<int[]>comparingInt(o -> o[0] * o[0] + o[1] * o[1])
                .thenComparingInt(o -> o[0]).thenComparingInt(o -> o[1]));
        return out;
    }

    /**
     * The riverside verdict: empty when the bank is taken, else the first reason
     * it is not.
     */
    public static String shoreWhy(boolean dry, boolean standable, boolean waterTag, boolean sky,
            int dy, int depth) {
        if (!dry || !standable) return "no dry ground to stand on";
        if (!waterTag) return "not in a river, beach or ocean biome - DragonMineZ would refuse the start here";
        if (!sky) return "under cover";
        if (Math.abs(dy) > REACH_DY) return "out of reach (" + dy + " blocks up or down)";
        if (depth < WATER_DEPTH) return "no water deep enough for the fish nearby";
        return "";
    }

    /**
     * The ambush verdict: empty when the place is an open, dry desert flat to a
     * block, else the first reason it is not.
     */
    public static String ambushWhy(boolean desert, boolean dry, boolean sky, int spread) {
        // The strict rule allows at most one block of spread.
        return ambushWhy(desert, dry, sky, spread, 1);
    }

    /**
     * The ambush verdict against a height spread of at most {@code maxSpread}
     * blocks - wider for the fallback than for the strict rule.
     */
    public static String ambushWhy(boolean desert, boolean dry, boolean sky, int spread, int maxSpread) {
        if (!desert) return "not a desert - DragonMineZ' Classic 5 asks for one";
        if (!dry) return "water";
        if (!sky) return "under cover";
        if (spread > maxSpread) return "not flat (" + spread + ")";
        return "";
    }

    /**
     * How fit a bank is to be the riverside: 2 in a river or by river water, 1
     * by beach or ocean water only, 0 without water near.
     */
    public static int bankRank(boolean ownRiver, boolean riverWater, boolean seaWater) {
        return ownRiver ? 2 : riverWater ? 2 : (seaWater ? 1 : 0);
    }

    /**
     * Whether a finished pass that found no riverside settles for the best bank
     * it saw: only on a later pass, with no unloaded column near the centre, and
     * only for a bank by some water.
     */
    public static boolean takeFallback(boolean laterPass, boolean done, int skippedNear, int rank) {
        // A rank of 0, or the unset MIN_VALUE, never settles.
        return laterPass && done && skippedNear == 0 && rank > 0;
    }

    /**
     * Whether the riverside search centres on DragonMineZ' Goku House rather than
     * the landing: only while the house lies within {@link #HOUSE_REACH},
     * horizontally.
     */
    public static boolean preferHouse(BlockPos landing, BlockPos house) {
        // The reach is inclusive. A house at (200, 150) is 250 blocks out and centres the search;
        // one at (300, 0) does not.
        return landing != null && house != null && horizontal(landing, house) <= HOUSE_REACH;
    }

    /** Horizontal distance between two positions. */
    static double horizontal(BlockPos a, BlockPos b) {
        double dx = a.m_123341_() - b.m_123341_();
        double dz = a.m_123343_() - b.m_123343_();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * One ring search in progress: its centre, its ring and the next column to
     * read. It counts the unloaded columns it skipped (and those near the
     * centre), keeps the best fallback offered, and notes whether any desert was
     * seen. {@code laterPass} marks a pass after one that found nothing.
     */
    static final class Search {
        final BlockPos centre;
        final int ground;
        final List<int[]> ring;
        final String why;
        final boolean laterPass;
        int next;
        int skippedUnloaded;
        int skippedNear;
        BlockPos fallback;
        BlockPos fallbackWater;
        int fallbackScore = Integer.MIN_VALUE;
        boolean desertSeen;

        Search(BlockPos centre, int ground, List<int[]> ring, String why) {
            this(centre, ground, ring, why, false);
        }

        Search(BlockPos centre, int ground, List<int[]> ring, String why, boolean laterPass) {
            this.centre = centre;
            this.ground = ground;
            this.ring = ring;
            this.why = why;
            this.laterPass = laterPass;
        }

        /** Keeps the first offer of the best score: the ring is nearest first. */
        void offer(BlockPos at, BlockPos water, int score) {
            // The strict comparison keeps the earliest of equal scores. Because the ring is
            // nearest first, the nearest column of the best score wins. The MIN_VALUE start lets
            // any first offer in.
            if (score > fallbackScore) {
                fallback = at;
                fallbackWater = water;
                fallbackScore = score;
            }
        }

        void skip(int[] o) {
            skippedUnloaded++;
            // Near is measured from the centre and inclusive: an offset of (64, 0) counts, (70, 0)
            // does not.
            if (o[0] * o[0] + o[1] * o[1] <= NEAR * NEAR) skippedNear++;
        }

        boolean done() {
            return next >= ring.size();
        }
    }

    /**
     * Run state lives only in memory. clearRun empties it, and forget empties one owner's part.
     */
    private static final Map<String, Search> SEARCHES = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXHAUSTED = new ConcurrentHashMap<>();
    private static final Map<String, BlockPos> HOUSES = new ConcurrentHashMap<>();
    private static final Set<String> HOUSE_ASKED = ConcurrentHashMap.newKeySet();

    /** How long a pass that found nothing rests before the next one starts. */
    static final long RETRY_TICKS = 1200L;

    /** Columns within this many blocks of the centre count as near. */
    static final int NEAR = 64;

    /** The prefix that marks a riverside settled for as a pass-end fallback. */
    static final String FALLBACK = "fallback ";

    /** Whether a column can be read - {@link WaitingActor#loaded} decides. */
    static boolean loaded(ServerLevel level, int x, int z) {
        return WaitingActor.loaded(level, x, z);
    }

    /**
     * DragonMineZ' structure locator, asked once per structure per run; the
     * answer is remembered. A locator that throws is logged and not asked again.
     */
    static BlockPos house(ServerLevel level, ResourceKey<Structure> key, BlockPos from) {
        String id = key.m_135782_().toString();
        // The add succeeds only on the first ask per structure id. The locator is never asked
        // again this run, whether it answered, found nothing or threw. Only non-null answers are
        // stored.
        if (HOUSE_ASKED.add(id)) {
            try {
                BlockPos found = StructureLocator.locateStructure(level, key, from);
                if (found != null) HOUSES.put(id, found);
                DMZSparking.LOGGER.info("[Story] Classic: DragonMineZ' locator for {} answered {}.",
                        id, found == null ? "nothing" : found.m_123344_());
            } catch (RuntimeException unavailable) {
                DMZSparking.LOGGER.info("[Story] Classic: DragonMineZ' locator for {} is not available ({}).",
                        id, unavailable.toString());
            }
        }
        return HOUSES.get(id);
    }

    /**
     * The biome the generator gives a spot, read from the chunk generator's biome
     * source rather than from the level.
     */
    static Holder<Biome> generatedBiome(ServerLevel level, BlockPos pos) {
        // QuartPos turns block coordinates into biome cells of four blocks: x = 100 becomes cell
        // 25.
        return level.m_7726_().m_8481_().m_62218_()
                .m_203407_(QuartPos.m_175400_(pos.m_123341_()), QuartPos.m_175400_(pos.m_123342_()),
                        QuartPos.m_175400_(pos.m_123343_()), level.m_7726_().m_214994_().m_224579_());
    }

    /**
     * DragonMineZ' Yamcha House, when the locator found one whose generated biome
     * is a desert; else null.
     */
    static BlockPos yamchaHouse(ServerLevel level, BlockPos from) {
        BlockPos house = house(level, DMZStructures.YAMCHA_HOUSE, from);
        if (house == null) return null;
        // The biome is read from the generator at height 128 over the house, so no chunk needs to
        // be loaded there.
        Holder<Biome> painted = generatedBiome(level, house.m_175288_(128));
        return painted.m_203565_(Biomes.f_48203_) ? house : null;
    }

    /**
     * Advances Goku's riverside search around a landing: resumes the pass from
     * where it last stopped, reads the loaded ground within a call's budget, and
     * settles once a column is chosen. Returns whether the riverside is known -
     * now or already.
     */
    static boolean searchEntry(ServerLevel level, BlockPos landing) {
        ClassicSites sites = of(level.m_7654_());
        // A saved riverside ends every search, even after a restart. The search state in the
        // static maps is not saved.
        if (sites.entry() != null) return true;
        String key = "entry";
        Search search = SEARCHES.get(key);
        long now = level.m_46467_();
        if (search == null) {
            Long rested = EXHAUSTED.get(key);
            // A pass that ended empty blocks new passes for RETRY_TICKS (1200 game ticks) from
            // when it ended.
            if (rested != null && now - rested < RETRY_TICKS) return false;
            // Every pass after the first empty one is a later pass. It skips the house, centres on
            // the given position and reads from distance 0. The EXHAUSTED mark stays until a
            // fallback is taken or the run is cleared.
            boolean later = rested != null;
            BlockPos house = later ? null : house(level, DMZStructures.GOKU_HOUSE, landing);
            boolean atHouse = preferHouse(landing, house);
            BlockPos centre = atHouse ? house : landing;
            // Ground is fixed once per pass. If the centre is unloaded, it is the centre's own
            // height.
            int ground = groundAt(level, centre);
            search = new Search(centre, ground, atHouse ? ring(HOUSE_MIN, HOUSE_MAX, STEP)
                    : ring(later ? 0 : ENTRY_MIN, ENTRY_MAX, STEP),
                    atHouse ? "near DragonMineZ' Goku House"
                    : later ? "near the river the tracker leads to" : "near the landing", later);
            SEARCHES.put(key, search);
            DMZSparking.LOGGER.info("[Story] Classic: searching the riverside {} at {} (ground {}), {} columns, loaded chunks only.",
                    search.why, centre.m_123344_(), ground, search.ring.size());
        }
        int read = 0;
        // The budget counts only loaded columns actually read. Unloaded ones are skipped without
        // limit, so one call can walk far through unloaded ground.
        while (read < BUDGET && !search.done()) {
            int[] o = search.ring.get(search.next);
            int x = search.centre.m_123341_() + o[0], z = search.centre.m_123343_() + o[1];
            if (!loaded(level, x, z)) {
                search.skip(o);
            } else {
                read++;
                Entry found = shoreAt(level, x, z, search.ground, search.why, search);
                if (found != null) {
                    sites.setEntry(found);
                    SEARCHES.remove(key);
                    DMZSparking.LOGGER.info("[Story] Classic: Goku's riverside at {} ({}), the fish rises at {} - {} blocks from the centre; below {}, at feet {}, over head {}.",
                            found.shore().m_123344_(), found.why(), found.water().m_123344_(),
                            Math.round(horizontal(found.shore(), search.centre)),
                            level.m_8055_(found.shore().m_7495_()).m_60734_(),
                            level.m_8055_(found.shore()).m_60734_(),
                            level.m_8055_(found.shore().m_6630_(2)).m_60734_());
                    return true;
                }
            }
            // The cursor moves past skipped columns too, so an unloaded column is not looked at
            // again in this pass.
            search.next++;
        }
        if (search.done()) {
            SEARCHES.remove(key);
            // fallbackScore is still MIN_VALUE when nothing was offered, and the rank > 0 test
            // then refuses it, so a null fallback is never saved.
            if (takeFallback(search.laterPass, true, search.skippedNear, search.fallbackScore)) {
                Entry found = new Entry(search.fallback, search.fallbackWater, FALLBACK + search.why);
                sites.setEntry(found);
                // Taking a fallback clears the rest mark, so resting() turns false.
                EXHAUSTED.remove(key);
                DMZSparking.LOGGER.info("[Story] Classic: no bank with deep water {} after a full pass - Goku waits on the nearest bank by {} water instead at {} (water {}); below {}, at feet {}, over head {}.",
                        search.why, search.fallbackScore == 2 ? "river" : "beach or ocean",
                        found.shore().m_123344_(), found.water().m_123344_(),
                        level.m_8055_(found.shore().m_7495_()).m_60734_(),
                        level.m_8055_(found.shore()).m_60734_(),
                        level.m_8055_(found.shore().m_6630_(2)).m_60734_());
                return true;
            }
            // The rest starts now. The next call after RETRY_TICKS starts a later pass.
            EXHAUSTED.put(key, now);
            DMZSparking.LOGGER.info("[Story] Classic: no riverside {} this pass ({} columns not loaded, {} of them near the centre) - tried again in {} ticks.",
                    search.why, search.skippedUnloaded, search.skippedNear, RETRY_TICKS);
        }
        return false;
    }

    /** Whether the last entry search settled for now (quiet waiting, not hunting). */
    static boolean resting() {
        // This is true only between an empty pass ending and the next pass starting.
        return EXHAUSTED.containsKey("entry") && !SEARCHES.containsKey("entry");
    }

    private static final Map<Long, BlockPos> RIVERS = new ConcurrentHashMap<>();

    /** How many blocks around a bank its biomes and water are read. */
    static final int BANK_REACH = 4;

    /**
     * The nearest river column to a point, at sea level, remembered per point -
     * else the point itself.
     */
    static BlockPos nearestRiver(ServerLevel level, BlockPos from) {
        return RIVERS.computeIfAbsent(from.m_121878_(), k -> {
            Pair<BlockPos, Holder<Biome>> found = level.m_215069_(h -> h.m_203656_(BiomeTags.f_207605_),
                    from, 2400, 32, 64);
            // Both a found river and no answer are cached per starting point, so the lookup runs
            // at most once per point. A found river is brought to sea level.
            return found == null ? from : new BlockPos(found.getFirst().m_123341_(), level.m_5736_(),
                    found.getFirst().m_123343_());
        });
    }

    /**
     * The ground height under a column, or the position's own height while its
     * column is not loaded.
     */
    static int groundAt(ServerLevel level, BlockPos at) {
        // An unloaded column gives the position's own height instead of a heightmap read.
        if (!loaded(level, at.m_123341_(), at.m_123343_())) return at.m_123342_();
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
    }

    /**
     * The rank of a bank by the biomes and water around it: 2 in a river or by
     * river water, 1 by beach or ocean water, else 0.
     */
    static int bankRank(ServerLevel level, int x, int feet, int z) {
        boolean sea = false;
        for (int dx = -BANK_REACH; dx <= BANK_REACH; dx++) {
            for (int dz = -BANK_REACH; dz <= BANK_REACH; dz++) {
                int wx = x + dx, wz = z + dz;
                if (!loaded(level, wx, wz)) continue;
                Holder<Biome> biome = level.m_204166_(new BlockPos(wx, feet, wz));
                boolean river = biome.m_203656_(BiomeTags.f_207605_);
                if (!river && !biome.m_203656_(BiomeTags.f_207604_) && !biome.m_203656_(BiomeTags.f_207603_)) continue;
                // A centre column inside a river biome ranks 2 straight away, without any water
                // check. Other river, beach or ocean columns count only if their top block holds
                // water. Sea water keeps the loop going in case river water lies nearer the edge.
                if (dx == 0 && dz == 0 && river) return 2;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, wx, wz);
                if (level.m_6425_(new BlockPos(wx, surface - 1, wz)).m_205070_(FluidTags.f_13131_)) {
                    if (river) return 2;
                    sea = true;
                }
            }
        }
        return bankRank(false, false, sea);
    }

    /** Whether a block has no collision and no fluid. */
    static boolean clear(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_6425_(p).m_76178_();
    }

    /**
     * The riverside at one column: dry ground Goku can stand on, under open sky,
     * within reach of the search's ground, by a river, beach or ocean. A bank by
     * river water deep enough for the fish is returned; any other bank by water
     * is offered to the pass as a fallback.
     */
    static Entry shoreAt(ServerLevel level, int x, int z, int startGround, String why, Search pass) {
        // Dry: no water over the floor, and none at the block below the feet
        int feet = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z);
        BlockPos at = new BlockPos(x, feet, z);
        boolean dry = feet == floor && level.m_6425_(at.m_7495_()).m_76178_();
        boolean standable = dry && level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)
                && clear(level, at) && clear(level, at.m_7494_());
        boolean sky = level.m_45527_(at);
        // Columns refused here, or at rank 0 below, are never offered, so they can never become a
        // fallback.
        if (!dry || !standable || !sky || Math.abs(feet - startGround) > REACH_DY) return null;
        int rank = bankRank(level, x, feet, z);
        if (rank == 0) return null;
        // The deepest water in eight directions, ring by ring outward, stopping at
        // the first ring deep enough
        BlockPos best = null;
        int bestDepth = 0;
        // Water is looked for on rings four to nine blocks out (BANK_REACH to BANK_REACH * 2 + 1)
        // in eight directions, so at most 48 columns per bank. Depth is the gap between the two
        // heightmaps: a surface of 63 over a floor of 60 is depth 3, with the top water block at y
        // 62.
        for (int r = BANK_REACH; r <= BANK_REACH * 2 + 1; r++) {
            for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
                int wx = x + d[0] * r, wz = z + d[1] * r;
                if (!loaded(level, wx, wz)) continue;
                int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, wx, wz);
                int bottom = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, wx, wz);
                int depth = surface - bottom;
                BlockPos top = new BlockPos(wx, surface - 1, wz);
                // Water whose surface is no more than a block over the feet
                if (depth > bestDepth && level.m_6425_(top).m_205070_(FluidTags.f_13131_)
                        && surface <= feet + 1) {
                    best = top;
                    bestDepth = depth;
                }
            }
            // The first ring with water at least WATER_DEPTH deep ends the walk, so nearer water
            // wins over deeper water farther out.
            if (bestDepth >= WATER_DEPTH) break;
        }
        // Dryness, footing, sky and reach were already checked above, so only the depth can refuse
        // the bank here.
        String verdict = shoreWhy(true, true, true, true, feet - startGround, bestDepth);
        // Only a rank-2 bank is taken outright. A bank with deep sea water alone is still only
        // offered as a fallback.
        if (rank >= 2 && verdict.isEmpty()) return new Entry(at, best, why);
        // Not taken: offered to the pass as a fallback, by its rank
        if (pass != null) pass.offer(at, best == null ? at : best, rank);
        return null;
    }

    /**
     * Advances Pilaf's open-desert search around the place Yamcha was met, or
     * around the desert the tracker leads to: resumes the pass where it last
     * stopped, within a call's budget, settling once a column is chosen. Returns
     * the place, or null while none is found yet.
     */
    static BlockPos searchAmbush(ServerLevel level, UUID owner, BlockPos from) {
        // Ambush searches are kept per owner. The riverside search has a single "entry" key.
        String key = "pilaf:" + owner;
        Search search = SEARCHES.get(key);
        long now = level.m_46467_();
        if (search == null) {
            Long rested = EXHAUSTED.get(key);
            if (rested != null && now - rested < RETRY_TICKS) return null;
            // A desert the tracker already found centres the search
            BlockPos lead = AMBUSH_LEADS.get(owner);
            search = lead == null
                    ? new Search(from, groundAt(level, from), ring(PILAF_MIN, PILAF_MAX, 4),
                            "near where Yamcha was met")
                    : new Search(lead, groundAt(level, lead), ring(0, PILAF_MAX, 4),
                            "in the desert the tracker leads to", true);
            SEARCHES.put(key, search);
        }
        int read = 0;
        while (read < BUDGET && !search.done()) {
            int[] o = search.ring.get(search.next);
            int x = search.centre.m_123341_() + o[0], z = search.centre.m_123343_() + o[1];
            // Four blocks out as well: the flatness spread is read across the spot
            if (!loaded(level, x, z) || !loaded(level, x + 4, z + 4) || !loaded(level, x - 4, z - 4)
                    || !loaded(level, x + 4, z - 4) || !loaded(level, x - 4, z + 4)) {
                search.skip(o);
            } else {
                read++;
                BlockPos found = ambushAt(level, x, z, search);
                if (found != null) {
                    SEARCHES.remove(key);
                    DMZSparking.LOGGER.info("[Story] Classic: Pilaf's ambush for {} at {} ({} blocks {}); below {}, at feet {}, over head {}.",
                            owner, found.m_123344_(), Math.round(horizontal(found, from)), search.why,
                            level.m_8055_(found.m_7495_()).m_60734_(),
                            level.m_8055_(found).m_60734_(),
                            level.m_8055_(found.m_6630_(2)).m_60734_());
                    return found;
                }
            }
            search.next++;
        }
        if (search.done()) {
            SEARCHES.remove(key);
            // No flat desert: the flattest open desert the pass saw stands instead
            if (search.fallback != null) {
                BlockPos found = search.fallback;
                // Settling on a fallback drops the lead, so a later search starts again from where
                // Yamcha was met.
                AMBUSH_LEADS.remove(owner);
                DMZSparking.LOGGER.info("[Story] Classic: no flat desert for Pilaf's ambush {} after a full pass - the flattest open desert instead for {} at {} (spread {}); below {}, at feet {}, over head {}.",
                        search.why, owner, found.m_123344_(), -search.fallbackScore,
                        level.m_8055_(found.m_7495_()).m_60734_(),
                        level.m_8055_(found).m_60734_(),
                        level.m_8055_(found.m_6630_(2)).m_60734_());
                return found;
            }
            EXHAUSTED.put(key, now);
            // The tracker runs only when this pass saw no desert at all and no lead exists yet.
            // The next pass then centres on the lead, reading from distance 0.
            if (!search.desertSeen && !AMBUSH_LEADS.containsKey(owner)) {
                Pair<BlockPos, Holder<Biome>> desert = level.m_215069_(
                        h -> h.m_203565_(Biomes.f_48203_), search.centre,
                        2400, 32, 64);
                if (desert != null) {
                    BlockPos lead = new BlockPos(desert.getFirst().m_123341_(),
                            groundAt(level, desert.getFirst()), desert.getFirst().m_123343_());
                    AMBUSH_LEADS.put(owner, lead);
                    DMZSparking.LOGGER.info("[Story] Classic: no desert near {} for Pilaf's ambush of {} - the tracker leads to the nearest one at {}.",
                            search.centre.m_123344_(), owner, lead.m_123344_());
                }
            }
            DMZSparking.LOGGER.info("[Story] Classic: no open desert for Pilaf's ambush {} this pass ({} columns not loaded).",
                    search.why, search.skippedUnloaded);
        }
        return null;
    }

    private static final Map<UUID, BlockPos> AMBUSH_LEADS = new ConcurrentHashMap<>();

    /** Where the tracker found a desert for this owner's ambush, or none yet. */
    static BlockPos ambushLead(UUID owner) {
        return AMBUSH_LEADS.get(owner);
    }

    /**
     * Pilaf's place at one column: a desert, dry and open to the sky, with at
     * most a block of height spread across a 9x9 square sampled every two blocks.
     */
    static BlockPos ambushAt(ServerLevel level, int x, int z, Search pass) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        boolean dry = true;
        // Offsets -4, -2, 0, 2, 4 on each axis give 25 samples. The spread is the highest minus
        // the lowest surface: tops of 70 and 71 give 1, which passes the strict rule, and 70 and
        // 73 give 3, which passes only the fallback.
        for (int dx = -4; dx <= 4; dx += 2) {
            for (int dz = -4; dz <= 4; dz += 2) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x + dx, z + dz);
                int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x + dx, z + dz);
                // One sample whose surface and floor heights differ marks the whole spot as wet.
                dry &= top == floor;
                lo = Math.min(lo, top);
                hi = Math.max(hi, top);
            }
        }
        int feet = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos at = new BlockPos(x, feet, z);
        boolean desert = level.m_204166_(at).m_203565_(Biomes.f_48203_);
        boolean sky = level.m_45527_(at);
        // A desert within the fallback spread is offered to the pass, the flatter
        // the better
        if (pass != null) {
            pass.desertSeen |= desert;
            if (ambushWhy(desert, dry, sky, hi - lo, AMBUSH_FALLBACK_SPREAD).isEmpty()) {
                // The score is the negated spread, so flatter ground scores higher, and the
                // nearest wins among equals. The log at the end of the pass negates it back.
                pass.offer(at, at, -(hi - lo));
            }
        }
        return ambushWhy(desert, dry, sky, hi - lo).isEmpty() ? at : null;
    }

    /** The height spread the ambush fallback still takes. */
    static final int AMBUSH_FALLBACK_SPREAD = 4;

    static void forget(UUID owner) {
        SEARCHES.remove("pilaf:" + owner);
        EXHAUSTED.remove("pilaf:" + owner);
        AMBUSH_LEADS.remove(owner);
    }

    /** Drops every search, lead and locator answer so a new run starts clean. */
    static void clearRun() {
        SEARCHES.clear();
        EXHAUSTED.clear();
        AMBUSH_LEADS.clear();
        HOUSES.clear();
        HOUSE_ASKED.clear();
    }

    /** Checks the rings and the rules without the game. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();

        List<int[]> r = ring(32, 160, 3);
        boolean inBand = true;
        double last = -1;
        boolean ordered = true;
        for (int[] o : r) {
            double d = Math.sqrt(o[0] * o[0] + o[1] * o[1]);
            inBand &= d >= 32 && d <= 160;
            // The tolerance allows for equal distances rounded differently.
            ordered &= d >= last - 1e-9;
            last = d;
        }
        if (r.isEmpty() || !inBand || !ordered) complaints.add("the riverside ring leaves its band or is not nearest first");

        // The riverside rule: a good bank is taken; a wrong biome, no dry ground,
        // cover, too far up or down or too shallow water are refused
        if (!shoreWhy(true, true, true, true, 0, WATER_DEPTH + 1).isEmpty()
                || shoreWhy(true, true, false, true, 0, WATER_DEPTH + 1).isEmpty()
                || shoreWhy(false, true, true, true, 0, WATER_DEPTH + 1).isEmpty()
                || shoreWhy(true, true, true, false, 0, WATER_DEPTH + 1).isEmpty()
                || shoreWhy(true, true, true, true, REACH_DY + 1, WATER_DEPTH + 1).isEmpty()
                || !shoreWhy(true, true, true, true, -REACH_DY, WATER_DEPTH).isEmpty()
                || shoreWhy(true, true, true, true, 0, WATER_DEPTH - 1).isEmpty()) {
            complaints.add("the riverside rule takes a place DragonMineZ would refuse, out of reach, under cover or without deep water - or refuses a good one");
        }

        // The ambush rule: an open, dry, flat desert only
        if (!ambushWhy(true, true, true, 1).isEmpty()
                || ambushWhy(false, true, true, 0).isEmpty()
                || ambushWhy(true, false, true, 0).isEmpty()
                || ambushWhy(true, true, true, 2).isEmpty()
                || ambushWhy(true, true, false, 0).isEmpty()) {
            complaints.add("the ambush rule takes a place that is no open, flat, dry desert - or refuses one");
        }

        // Bank ranks: river or river water 2, sea water 1, none 0
        if (bankRank(false, true, false) != 2 || bankRank(true, false, false) != 2
                || bankRank(false, false, true) != 1 || bankRank(false, false, false) != 0) {
            complaints.add("a bank in another biome by the river's water is not a riverside, or one without water near is");
        }

        // The ambush fallback takes dunes up to its spread, nothing past it
        if (ambushWhy(true, true, true, 3).isEmpty()
                || !ambushWhy(true, true, true, 3, AMBUSH_FALLBACK_SPREAD).isEmpty()
                || ambushWhy(true, true, true, AMBUSH_FALLBACK_SPREAD + 1, AMBUSH_FALLBACK_SPREAD).isEmpty()
                || ambushWhy(false, true, true, 0, AMBUSH_FALLBACK_SPREAD).isEmpty()
                || ambushWhy(true, false, true, 0, AMBUSH_FALLBACK_SPREAD).isEmpty()
                || ambushWhy(true, true, false, 0, AMBUSH_FALLBACK_SPREAD).isEmpty()) {
            complaints.add("the ambush fallback refuses a desert of dunes, or takes water, cover, steeper ground or another biome");
        }

        // The riverside fallback: only a finished later pass with no unloaded
        // column near the centre, and only a bank by some water
        if (!takeFallback(true, true, 0, 2) || !takeFallback(true, true, 0, 1)
                || takeFallback(false, true, 0, 2) || takeFallback(true, false, 0, 2)
                || takeFallback(true, true, 3, 2) || takeFallback(true, true, 0, 0)
                || takeFallback(true, true, 0, Integer.MIN_VALUE)) {
            complaints.add("the riverside fallback settles too early, on unread ground or where DragonMineZ refuses the start - or never");
        }
        // far2 comes first with score 2, so the later equal offer of farther2 must not replace it.
        // The skip at 70 lies beyond NEAR.
        Search pass = new Search(BlockPos.f_121853_, 64, ring(0, 16, 4), "test", true);
        BlockPos far2 = new BlockPos(9, 64, 0), near1 = new BlockPos(1, 64, 0),
                near2 = new BlockPos(2, 64, 0), farther2 = new BlockPos(12, 64, 0);
        pass.offer(near1, near1, 1);
        pass.offer(far2, far2, 2);
        pass.offer(farther2, farther2, 2);
        pass.offer(near2, near2, 1);
        pass.skip(new int[] {70, 0});
        if (!far2.equals(pass.fallback) || pass.fallbackScore != 2 || pass.skippedNear != 0
                || pass.skippedUnloaded != 1)
            complaints.add("the pass's fallback is not the nearest of the best rank, or a far unloaded column holds it back");
        if (ring(0, 16, 4).get(0)[0] != 0 || ring(0, 16, 4).get(0)[1] != 0)
            complaints.add("a later pass does not read the river's own point first");
        Entry fb = new Entry(new BlockPos(1, 64, 1), new BlockPos(1, 64, 1), FALLBACK + "near the river the tracker leads to");
        if (!fb.equals(Entry.read(fb.write())) || !Entry.read(fb.write()).why().startsWith(FALLBACK))
            complaints.add("a fallback riverside does not survive saving as one");

        // The Goku House centres the search only within reach of the landing
        BlockPos landing = new BlockPos(0, 70, 0);
        if (!preferHouse(landing, new BlockPos(200, 70, 150))
                || preferHouse(landing, new BlockPos(300, 70, 0))
                || preferHouse(landing, null) || preferHouse(null, landing))
            complaints.add("DragonMineZ' Goku House is not preferred within reach of the landing, or preferred beyond it");

        List<int[]> a = ring(HOUSE_MIN, HOUSE_MAX, STEP);
        // Stability is checked only by comparing the sizes of two builds.
        if (a.size() != ring(HOUSE_MIN, HOUSE_MAX, STEP).size()
                || a.get(0)[0] * a.get(0)[0] + a.get(0)[1] * a.get(0)[1] < HOUSE_MIN * HOUSE_MIN)
            complaints.add("the house ring is not stable or starts inside its inner radius");

        // the saved place survives
        Entry e = new Entry(new BlockPos(5, 64, -3), new BlockPos(11, 62, -3), "near the landing");
        Entry back = Entry.read(e.write());
        // An empty compound must read as no riverside.
        if (back == null || !back.equals(e) || Entry.read(new CompoundTag()) != null)
            complaints.add("the riverside does not survive saving, or an empty record reads as a place");

        return complaints;
    }
}
