package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.story.Arrival;
import com.nornelio.dmzsparking.story.ClassicSites;
import com.nornelio.dmzsparking.story.StructureClearance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The martial-arts school of the human prologue: one building with its
 * grounds ({@link SchoolPlan}) near the spawn, searched the
 * {@link ClassicSites} way on natural, level, dry ground without builds and
 * without structures ({@link StructureClearance}), never inside the spawn's
 * own area and in loaded chunks only. The search runs in passes with a rest
 * in between; the building goes up row by row, is staffed with its figures
 * and training posts, and is protected against breaking, placing and
 * explosions.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class School extends SavedData {

    public enum Stand {
        /** No place looked for yet - the first search waits for the tick. */
        NONE(""),
        /** Searching right now, or an interrupted search (picked up again). */
        SEARCHING("gesucht"),
        /** Place found, building in progress (picked up again). */
        BUILDING("bauend"),
        /** Standing. */
        BUILT("gebaut"),
        /** No place within the search distance: no school, no companions. */
        FAILED("fehlgeschlagen"),
        /** The stored stand word is unknown, or a built or building record
         * names no place - never searched or built over. */
        BROKEN("");

        final String key;

        Stand(final String key) {
            this.key = key;
        }
    }

    /** Holds the school's chunks loaded while building. */
    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_school", String::compareTo);
    /** The SavedData file of the school. */
    static final String DATA = "dmzsparking_kampfschule";

    /** Spread (top minus bottom of the ground) up to which a place counts as
     * level. */
    static final int MAX_SPREAD = 3;
    /** Steepest step at the edge of the grounds that a place may have. */
    static final int MAX_EDGE = 8;
    /** Step of the search ring. */
    static final int STEP = 8;
    /** Search radius. */
    static final int MAX = 512;
    /** Band beyond the first finding within which places are still compared. */
    static final int BAND = 48;
    /** Passes before the search fails. */
    static final int PASSES = 6;
    /** The rest time between two passes: two minutes. */
    static final long REST_TICKS = 2400L;
    /** Largest unloaded share at which a pass without a place counts as
     * failed. */
    static final double BLIND = 0.25;
    /** Unloaded places skipped per tick at most. */
    static final int CHEAP_BUDGET = 96;

    /** Distance to structures that the place must keep. */
    static final int CLEARANCE = 34;

    /**
     * One record per server, kept with the overworld and made on first use by the constructor.
     */
    public static School of(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(School::load, School::new, DATA);
    }

    static School load(final CompoundTag tag) {
        School s = new School();
        String raw = tag.m_128461_("stand");
        s.stand = Stand.NONE;
        // NONE and BROKEN have empty words and are never matched here. An empty or missing word
        // stays NONE.
        for (Stand st : Stand.values()) {
            if (!st.key.isEmpty() && st.key.equals(raw)) {
                s.stand = st;
            }
        }
        if (tag.m_128441_("ort")) {
            CompoundTag o = tag.m_128469_("ort");
            s.floor = new BlockPos(o.m_128451_("x"), o.m_128451_("y"), o.m_128451_("z"));
        }
        try {
            // A missing or unknown rotation name throws from Enum.valueOf and falls back to
            // Rotation.NONE.
            s.rotation = Rotation.valueOf(tag.m_128461_("richtung"));
        } catch (IllegalArgumentException missing) {
            s.rotation = Rotation.NONE;
        }
        s.version = tag.m_128451_("version");
        s.passes = tag.m_128451_("durchgaenge");
        s.why = tag.m_128461_("warum");
        /** The stored word is kept, so an unknown one survives saving. */
        s.raw = raw;
        /** The world's reading, kept once read. */
        s.world = tag.m_128461_("welt");
        // Any word that is not empty and not known makes the record BROKEN and not a new search,
        // so an unknown record is never searched or built over.
        if (!raw.isEmpty() && s.stand == Stand.NONE) {
            s.stand = Stand.BROKEN;
        }
        /** A built or building record without its place is broken, not an
         * open search. */
        if ((s.stand == Stand.BUILT || s.stand == Stand.BUILDING) && s.floor == null) {
            s.stand = Stand.BROKEN;
        }
        return s;
    }

    @Override
    public CompoundTag m_7176_(final CompoundTag tag) {
        // NONE writes no stand word at all, so it loads back as NONE. BROKEN writes the word
        // exactly as it was read, keeping it BROKEN after saving.
        if (stand == Stand.BROKEN) {
            tag.m_128359_("stand", raw);
        } else if (stand != Stand.NONE) {
            tag.m_128359_("stand", stand.key);
        }
        if (floor != null) {
            CompoundTag o = new CompoundTag();
            o.m_128405_("x", floor.m_123341_());
            o.m_128405_("y", floor.m_123342_());
            o.m_128405_("z", floor.m_123343_());
            tag.m_128365_("ort", o);
        }
        tag.m_128359_("richtung", rotation.name());
        tag.m_128405_("version", version);
        tag.m_128405_("durchgaenge", passes);
        tag.m_128359_("warum", why);
        // An unread world writes no "welt" key, so on loading it stays undecided and the next
        // server start decides.
        if (!world.isEmpty()) {
            tag.m_128359_("welt", world);
        }
        return tag;
    }

    private Stand stand = Stand.NONE;
    /** Whether the world was new or existing when first read. Empty = not
     * read yet; the first server start decides, and the decision is saved. */
    private String world = "";

    /** The world's reading: a game clock of zero at the server's start is a
     * new world, anything else an existing one. */
    static final String WORLD_NEW = "neu";
    static final String WORLD_OLD = "bestand";

    static String classify(final long gameTime) {
        return gameTime == 0L ? WORLD_NEW : WORLD_OLD;
    }

    /** Pure gate of the searching, for the self-test: only the switch or an
     * operator's search in a test world allow it, whatever the world's
     * reading. */
    static boolean searchAllowed(final String world, final boolean existingSwitch, final boolean testSearch) {
        return existingSwitch || testSearch;
    }

    /** The operator's search in a test world - in memory only, cleared when
     * the server stops. */
    private static boolean operatorSearch;

    private static boolean searchAllowed(final School s) {
        return searchAllowed(s.world, SparkingServerConfig.schoolInExistingWorlds(), operatorSearch);
    }

    /** Place of the school in the overworld and the prefab's rotation. */
    private BlockPos floor;
    private Rotation rotation = Rotation.NONE;
    /** Layout version of the building - 1 from the first build. */
    private int version;

    /** Passes tried so far. */
    private int passes;
    /** Reason or finding for the log and the status. */
    private String why = "";
    /** The stored stand word as read, written back for a BROKEN record. */
    private String raw = "";

    public Stand stand() {
        return stand;
    }

    /** Floor of the building in the overworld - null as long as no place was
     * found. */
    public BlockPos floor() {
        return floor;
    }

    /** Rotation of the prefab in the world. */
    public Rotation rotation() {
        return rotation;
    }

    public static boolean built(final MinecraftServer server) {
        return server != null && of(server).stand == Stand.BUILT;
    }

    /** Whether the school's search failed, as far as the human prologue is
     * concerned. */
    public static boolean failed(final MinecraftServer server) {
        return server != null
                && failedForPrologue(of(server).stand, HumanPrologue.chapterOn());
    }

    /** Pure gate of {@link #failed}: a failed or broken school counts only
     * while the chapter is open. */
    static boolean failedForPrologue(final Stand stand, final boolean chapterOn) {
        // Example: FAILED counts only with the chapter open. With the chapter shut, even FAILED or
        // BROKEN reports false, and SEARCHING or BUILT never count.
        return chapterOn && (stand == Stand.FAILED || stand == Stand.BROKEN);
    }

    /** Why there is no school yet: "failed", "off", "building" - or null once
     * it stands or without a server. */
    public static String missing(final MinecraftServer server) {
        School s = server == null ? null : of(server);
        if (s != null && s.stand != Stand.BUILT) {
            if (s.stand != Stand.FAILED && s.stand != Stand.BROKEN) {
                // BUILDING always reports "building". "off" is only given while the search may not
                // run, for NONE and SEARCHING.
                return s.stand != Stand.BUILDING && !searchAllowed(s) ? "off" : "building";
            }
            return "failed";
        }
        return null;
    }

    /** World position of a named anchor of the plan, or null. */
    public static BlockPos spot(final MinecraftServer server, final String anchor) {
        School s = server == null ? null : of(server);
        BlockPos local = SchoolPlan.ANCHORS.get(anchor);
        return s != null && s.floor != null && local != null ? SchoolPlan.world(s.floor, s.rotation, local) : null;
    }

    static BlockPos toWorld(final MinecraftServer server, final BlockPos local) {
        School s = of(server);
        return s.floor == null ? null : SchoolPlan.world(s.floor, s.rotation, local);
    }

    static BlockPos toLocal(final MinecraftServer server, final BlockPos world) {
        School s = of(server);
        return s.floor == null ? null : SchoolPlan.local(s.floor, s.rotation, world);
    }

    /** Whether a position lies within the built or building school, widened
     * by {@code extra}. */
    public static boolean within(final Level level, final BlockPos pos, final int extra) {
        if (level instanceof ServerLevel server && level.m_46472_().equals(Level.f_46428_)) {
            School s = of(server.m_7654_());
            // Both BUILDING and BUILT count, so other code sees the area from the moment the place
            // is taken.
            return (s.stand == Stand.BUILT || s.stand == Stand.BUILDING) && s.floor != null
                    && SchoolPlan.within(SchoolPlan.local(s.floor, s.rotation, pos), extra);
        }
        return false;
    }

    /** Nearest distance from the spawn: the spawn's own area plus a margin for
     * the school's footprint, at least 48 blocks. */
    public static int minDistance(final int spawnRadius, final int spawnProtection) {
        // Example: spawn radius 10 and protection 16 give 16 + 34 = 50. Radius 200 gives 234.
        // Radius 0 and protection 0 give 34, raised to 48.
        return Math.max(48, Math.max(spawnRadius, spawnProtection) + 15 + 3 + 16);
    }

    /** First reason that refuses a place, or empty when it may be taken. A
     * build always comes first. */
    public static String siteWhy(final boolean waterBiome, final boolean fluid, final boolean built,
            final int spread, final int edge, final StructureClearance.Verdict clearance) {
        if (built) {
            return "somebody's build stands here (a block nature does not set)";
        }
        if (waterBiome) {
            return "ocean, river or beach";
        }
        if (fluid) {
            return "water or lava in the footprint";
        }
        if (spread > MAX_SPREAD) {
            return "not level (" + spread + " blocks up and down)";
        }
        if (edge > MAX_EDGE) {
            return "the edge falls off too steeply (" + edge + ")";
        }
        if (clearance == StructureClearance.Verdict.BLOCKED) {
            return "a structure stands nearby";
        }
        if (clearance != StructureClearance.Verdict.CLEAR) {
            return "the structures nearby are not known yet";
        }
        return "";
    }

    /** Ground height of a column: down from the surface through air and
     * growth, at most 48 blocks. */
    static int groundAt(final ServerLevel level, final int x, final int z) {
        // Starts one below the WORLD_SURFACE height, which is the top non-air block, and walks
        // down past air and growth.
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, top, z);
        for (int i = 0; i < 48 && p.m_123342_() > level.m_141937_(); i++) {
            BlockState s = level.m_8055_(p);
            if (!s.m_60795_() && !School.growth(s)) {
                return p.m_123342_();
            }
            p.m_122184_(0, -1, 0);
        }
        // No solid ground within 48 steps, or the world's bottom reached: the height reached is
        // returned. Example: a surface block at 120 over nothing but growth yields 72.
        return p.m_123342_();
    }

    static boolean loaded(final ServerLevel level, final List<ChunkPos> chunks) {
        for (ChunkPos c : chunks) {
            if (level.m_7726_().m_7131_(c.f_45578_, c.f_45579_) == null) {
                return false;
            }
        }
        return true;
    }

    /** Reads one place: the footprint's ground, builds, fluids, trees, the
     * spread, the edge, the biome and, if asked, the structures nearby. */
    static Look look(final ServerLevel level, final int cx, final int cz, final BlockPos spawn,
            final boolean checkClearance) {
        BlockPos probe = new BlockPos(cx, 64, cz);
        // Only the chunk disc around y 64 is tested. If any chunk is missing, nothing is read, and
        // the place is reported as unloaded rather than refused.
        if (!loaded(level, chunks(probe))) {
            return new Look(null, "not loaded", true);
        }
        int reach = 18;
        int n = 2 * reach + 1;
        int[] ground = new int[n * n];
        boolean fluid = false;
        boolean built = false;
        int trees = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = cx + dx;
                int z = cz + dz;
                int g = groundAt(level, x, z);
                ground[(dx + reach) * n + dz + reach] = g;
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockState surface = level.m_8055_(p.m_122178_(x, g, z));
                // Any fluid in the ground block or in the block just above it marks the footprint
                // wet.
                if (!surface.m_60819_().m_76178_() || !level.m_6425_(p.m_122178_(x, g + 1, z)).m_76178_()) {
                    fluid = true;
                }
                // Scans from two below the ground up to the surface height. The first block
                // natural() rejects marks a build and stops both loops at once, so the ground
                // array is left partly filled. That is harmless only because the method returns
                // right after.
                for (int y = g - 2; y <= top; y++) {
                    BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                    if (!natural(s)) {
                        built = true;
                        break;
                    }
                    if (s.m_204336_(BlockTags.f_13106_)) {
                        trees++;
                    }
                }
                if (built) {
                    break;
                }
            }
            if (built) {
                break;
            }
        }
        if (built) {
            // A build is a final refusal and not "unloaded", so it counts as seen in the pass.
            return new Look(null, siteWhy(false, false, true, 0, 0, StructureClearance.Verdict.CLEAR), false);
        }
        /** Spread and floor height come from the inner 31 x 31 columns. */
        int[] inner = new int[961];
        int k = 0;
        for (int dx = -15; dx <= 15; dx++) {
            for (int dz = -15; dz <= 15; dz++) {
                inner[k++] = ground[(dx + reach) * n + dz + reach];
            }
        }
        int[] sorted = inner.clone();
        Arrays.sort(sorted);
        // Spread is highest minus lowest inner ground. Example: inner ground between 68 and 71
        // gives 3, still level under MAX_SPREAD; 67 to 71 gives 4 and is refused.
        int spread = sorted[sorted.length - 1] - sorted[0];
        // Floor height is the median of the 961 inner ground heights plus one, so a few high or
        // low columns do not drag it. Example: median 70 puts the floor at 71, whatever the lowest
        // and highest columns are.
        int floorY = sorted[sorted.length / 2] + 1;
        int edge = 0;
        // Edge looks only at columns outside the footprint (outside > 0) within the 37 x 37 read.
        // It keeps the largest height difference to the ground under the floor, floorY - 1, in
        // either direction.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (SchoolPlan.outside(dx, dz) > 0) {
                    edge = Math.max(edge, Math.abs(ground[(dx + reach) * n + dz + reach] - (floorY - 1)));
                }
            }
        }
        Holder<Biome> biome = level.m_204166_(new BlockPos(cx, floorY, cz));
        boolean waterBiome = biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_)
                || biome.m_203656_(BiomeTags.f_207605_) || biome.m_203656_(BiomeTags.f_207604_);
        BlockPos floor = new BlockPos(cx, floorY, cz);
        StructureClearance.Verdict clearance = StructureClearance.checkWithin(level, List.of(floor), CLEARANCE).verdict();
        String why = siteWhy(waterBiome, fluid, false, spread, edge,
                checkClearance ? clearance : StructureClearance.Verdict.CLEAR);
        /** Structures not known yet count as unloaded. */
        if (why.equals(siteWhy(false, false, false, 0, 0, StructureClearance.Verdict.PENDING))) {
            return new Look(null, why, true);
        }
        // The spawn is lifted to floorY, so the distance is horizontal only. Example: 30 east and
        // 40 south of the spawn gives 50, whatever the spawn's height.
        double distance = Math.sqrt(floor.m_123331_(new BlockPos(spawn.m_123341_(), floorY, spawn.m_123343_())));
        return why.isEmpty() ? new Look(new Site(floor, spread, trees, distance), "", false)
                : new Look(null, why, false);
    }

    static boolean natural(final BlockState state) {
        if (state.m_60795_() || state.m_278721_()) {
            return true;
        }
        /** Ground, stone, trees and growth count as nature's - anything else
         * is read as a build. */
        if (state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_278394_)
                || state.m_204336_(BlockTags.f_198156_) || state.m_204336_(BlockTags.f_144279_)
                || state.m_204336_(BlockTags.f_13047_) || state.m_204336_(BlockTags.f_13063_)
                || state.m_204336_(BlockTags.f_144275_) || state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_) || state.m_204336_(BlockTags.f_144264_)
                || state.m_204336_(BlockTags.f_13043_) || state.m_204336_(BlockTags.f_144260_)
                || state.m_204336_(BlockTags.f_144261_) || state.m_204336_(BlockTags.f_144259_)
                || state.m_204336_(BlockTags.f_144263_)) {
            return true;
        }
        Block b = state.m_60734_();
        return NATURAL.contains(b);
    }

    /** Natural blocks the tags miss. */
    private static final Set<Block> NATURAL = Set.of(
            Blocks.f_49994_, Blocks.f_50129_, Blocks.f_50127_, Blocks.f_152499_,
            Blocks.f_152544_, Blocks.f_152543_, Blocks.f_50685_, Blocks.f_50571_,
            Blocks.f_50130_, Blocks.f_50191_, Blocks.f_50072_, Blocks.f_50073_,
            Blocks.f_50180_, Blocks.f_50181_, Blocks.f_50182_, Blocks.f_50133_,
            Blocks.f_50186_, Blocks.f_50717_, Blocks.f_152497_, Blocks.f_152496_,
            Blocks.f_152537_, Blocks.f_152588_, Blocks.f_50128_, Blocks.f_50196_,
            Blocks.f_50037_, Blocks.f_50038_, Blocks.f_50575_, Blocks.f_50576_,
            Blocks.f_50033_, Blocks.f_152541_, Blocks.f_152542_, Blocks.f_152545_,
            Blocks.f_152546_, Blocks.f_152547_, Blocks.f_152548_, Blocks.f_152549_,
            Blocks.f_220833_, Blocks.f_220834_, Blocks.f_152475_, Blocks.f_152540_,
            Blocks.f_50262_, Blocks.f_50080_, Blocks.f_50450_, Blocks.f_152492_,
            Blocks.f_152491_, Blocks.f_152490_, Blocks.f_152597_, Blocks.f_220843_,
            Blocks.f_220864_, Blocks.f_271439_, Blocks.f_276445_, Blocks.f_271445_,
            Blocks.f_276668_, Blocks.f_271329_, Blocks.f_276643_);

    /** What grows and is felled before building. */
    static boolean growth(final BlockState state) {
        /** Replaceable blocks are never growth here. */
        if (state.m_278721_()) {
            return false;
        }
        return state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_278394_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_13104_) || state.m_60713_(Blocks.f_50191_)
                || state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50262_)
                || state.m_60713_(Blocks.f_50717_) || state.m_60713_(Blocks.f_50571_)
                || state.m_60713_(Blocks.f_50130_) || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50072_) || state.m_60713_(Blocks.f_50073_)
                || state.m_60713_(Blocks.f_152543_) || state.m_60713_(Blocks.f_152541_)
                || state.m_60713_(Blocks.f_152542_) || state.m_60713_(Blocks.f_271445_)
                || state.m_60713_(Blocks.f_152475_);
    }

    /** The building's chunks: a disc of radius 19 around the floor, enough for
     * the footprint under every rotation. */
    public static List<ChunkPos> chunks(final BlockPos floor) {
        int r = 19;
        return Arrival.discChunks(List.of(floor), r);
    }

    public record Site(BlockPos floor, int spread, int trees, double distance) {
    }

    /** Ranking of the sites: smaller is better - levellest first, then the
     * fewest trees, then the closest to the spawn. */
    static final Comparator<Site> BETTER =
            Comparator.comparingInt(Site::spread)
                    .thenComparingInt(Site::trees)
                    .thenComparingDouble(Site::distance);

    /** Whether a pass without a place ends the search: after the last pass,
     * or when enough of the ring was loaded to be read. */
    public static boolean passFails(final int seen, final int unloaded, final int passesSoFar) {
        // Example: 100 read and 10 unloaded gives 10 <= 27.5, so a pass with no place fails. 10
        // read and 100 unloaded does not, unless it was the last pass. With nothing seen at all,
        // only the pass count decides.
        int all = seen + unloaded;
        return passesSoFar + 1 >= PASSES
                || (all > 0 && unloaded <= all * BLIND);
    }

    /** State of one running search pass. */
    private static final class Search {
        final BlockPos spawn;
        final List<int[]> ring;
        int next;
        int seen;
        int unloaded;
        Site best;
        /** Ring distance beyond which no place is read any more - set by the
         * first finding plus {@link #BAND}. */
        double until = Double.MAX_VALUE;
        long nanos;

        Search(BlockPos spawn, List<int[]> ring) {
            this.spawn = spawn;
            this.ring = ring;
        }
    }

    /**
     * One pass per server at a time, in memory only. Only the stand and the pass count are kept in
     * the record.
     */
    private static Search search;

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        School school = of(server);
        try {
            switch (school.stand) {
                case NONE, SEARCHING -> {
                    if (searchAllowed(school)) {
                        searchStep(level, school);
                    }
                }
                case BUILDING -> buildStep(level, school);
                case BUILT -> {
                    /** The figures and posts are checked every 100 ticks. */
                    if (server.m_129921_() % 100 == 0) {
                        people(level, school);
                    }
                }
                default -> {
                    /** FAILED and BROKEN: nothing is done. */
                }
            }
        } catch (RuntimeException failure) {
            /** A failing step must not stop the server tick; it is logged and
             * the next tick tries again. */
            DMZSparking.LOGGER.error(
                    "[School] the school's tick failed ({}) - stand {}, nothing more done this tick.",
                    failure.toString(), school.stand);
        }
    }

    /** Next pass no sooner than this game tick. */
    private static long restUntil;

    private static void searchStep(final ServerLevel level, final School school) {
        long now = level.m_46467_();
        if (now < restUntil) {
            return;
        }
        // The stand is moved on before any reading, so a restart mid-search reads as SEARCHING and
        // the search is picked up again.
        if (school.stand == Stand.NONE) {
            school.stand = Stand.SEARCHING;
            school.m_77762_();
        }
        // No pass in memory, either after a restart or after the last pass ended: a fresh pass
        // with a fresh ring starts.
        if (search == null) {
            BlockPos spawn = level.m_220360_();
            int min = minDistance(
                    level.m_46469_().m_46215_(GameRules.f_46147_),
                    level.m_7654_().m_6396_());
            search = new Search(spawn, ring(min, MAX, STEP));
            DMZSparking.LOGGER.info(
                    "[School] searching the school's place round the spawn {} from {} blocks out, {} places, loaded chunks only (pass {} of at most {}).",
                    spawn.m_123344_(), min, search.ring.size(),
                    school.passes + 1, PASSES);
        }
        /** Per tick: unloaded places are skipped up to the budget, at most one
         * loaded place is read. */
        long t0 = System.nanoTime();
        int cheap = 0;
        boolean full = false;
        // Per tick at most 96 unloaded places are skipped and at most one loaded place is read; a
        // loaded place sets full and ends the tick. A ring of a few thousand offsets therefore
        // takes many ticks and never stalls one.
        while (search.next < search.ring.size() && cheap < CHEAP_BUDGET && !full) {
            int[] o = search.ring.get(search.next);
            double d = Math.sqrt((double) o[0] * o[0] + (double) o[1] * o[1]);
            // The check uses the offset's distance from the spawn (ring distance), not the site's
            // measured distance. The first offset past the band ends the pass, and every later
            // offset is left unread.
            if (d > search.until) {
                /** Beyond the band: this pass is decided. */
                search.next = search.ring.size();
                break;
            }
            // The index moves on before the place is checked, so a skipped or read place is never
            // visited twice in the same pass.
            search.next++;
            int cx = search.spawn.m_123341_() + o[0];
            int cz = search.spawn.m_123343_() + o[1];
            /** Not loaded: counted and skipped, nothing is generated. */
            if (!loaded(level, chunks(new BlockPos(cx, 64, cz)))) {
                search.unloaded++;
                cheap++;
                continue;
            }
            full = true;
            Look look = look(level, cx, cz, search.spawn, true);
            if (look.unloaded()) {
                search.unloaded++;
            } else {
                search.seen++;
            }
            if (look.site() != null) {
                /** The first finding opens the band. */
                if (search.best == null) {
                    // Only the first finding sets the band. Example: a first site at ring distance
                    // 100 lets places up to 148 still compete, and the best of them by BETTER
                    // wins.
                    search.until = d + BAND;
                }
                if (search.best == null || BETTER.compare(look.site(), search.best) < 0) {
                    search.best = look.site();
                }
            }
        }
        search.nanos += System.nanoTime() - t0;

        /** Still places to go: next tick. */
        if (search.next < search.ring.size()) {
            return;
        }
        // The pass is dropped before begin() or the rest. A later search, started by the next tick
        // or by an operator, therefore builds a new ring.
        Search done = search;
        search = null;
        if (done.best != null) {
            /** The gate faces the spawn. */
            Rotation r = SchoolPlan.facing(
                    SchoolPlan.towards(done.best.floor(), done.spawn));
            begin(level, school, done.best.floor(), r,
                    "found " + Math.round(done.best.distance())
                            + " blocks from the spawn, spread " + done.best.spread()
                            + ", " + done.best.trees() + " log blocks to fell");
            DMZSparking.LOGGER.info(
                    "[School] the search read {} places and skipped {} unloaded in {} ms in all.",
                    done.seen, done.unloaded, done.nanos / 1_000_000L);
            return;
        }
        /** No place: fail, or rest and try the next pass. */
        boolean fails = passFails(done.seen, done.unloaded, school.passes);
        school.passes++;
        if (fails) {
            school.stand = Stand.FAILED;
            school.why = "no natural, level, dry place without structures within "
                    + MAX + " blocks of the spawn (" + done.seen + " read, "
                    + done.unloaded + " not loaded, pass " + school.passes + ")";
            school.m_77762_();
            DMZSparking.LOGGER.warn(
                    "[School] no place for the school: {} - no companions in this world until an operator tries again ('/dmzsparking origin school search confirm') once more of the world is loaded; in a test world 'origin school preview' and 'place' set it by hand.",
                    school.why);
        } else {
            school.m_77762_();
            // restUntil lives in memory only. After a restart the next pass starts at once, while
            // the pass count is kept in the record.
            restUntil = level.m_46467_() + REST_TICKS;
            DMZSparking.LOGGER.info(
                    "[School] no place this pass ({} read, {} not loaded, {} ms) - tried again in {} ticks as more of the world is loaded.",
                    done.seen, done.unloaded, done.nanos / 1_000_000L, REST_TICKS);
        }
    }

    /** Takes the found or set place: saved, building from the next tick. */
    static void begin(final ServerLevel level, final School school, final BlockPos floor,
            final Rotation rotation, final String why) {
        school.stand = Stand.BUILDING;
        school.floor = floor;
        school.rotation = rotation;
        school.version = 1;
        school.why = why;
        school.m_77762_();
        // A fresh build always begins with the ticket step, even if a build was under way before.
        row = Integer.MIN_VALUE;
        DMZSparking.LOGGER.info(
                "[School] the school's place: floor {} facing {} ({}).",
                floor.m_123344_(), rotation.m_55954_(Direction.SOUTH), why);
    }

    /** The local x row built last; MIN_VALUE while the chunks are not held
     * yet. */
    private static int row = Integer.MIN_VALUE;

    /** Time spent building, for the log. */
    private static long buildNanos;

    /** One local x row of the footprint per tick. */
    private static void buildStep(final ServerLevel level, final School school) {
        List<ChunkPos> set = chunks(school.floor);
        /** First tick: every building chunk gets a ticket; building waits
         * until all are loaded. */
        if (row == Integer.MIN_VALUE) {
            for (ChunkPos c : set) {
                // The tickets are added with level 0 and the same key that the release below uses.
                // A removal with a different key or level would leave the chunks held.
                level.m_7726_().m_8387_(TICKET, c, 0, "dmzsparking_kampfschule");
            }
            // row is increased before use, so the first row built is -18. Rows -18 to 18 take 37
            // ticks, and the tick on which row reaches 19 finishes the build.
            row = -19;
            buildNanos = 0L;
            DMZSparking.LOGGER.info("[School] building at {}: {} chunks held.",
                    school.floor.m_123344_(), set.size());
            return;
        }
        // Waits, without building, until every held chunk is there. The ticket taken on the first
        // tick brings them in.
        if (!loaded(level, set)) {
            return;
        }
        long t0 = System.nanoTime();
        row++;
        int reach = 18;
        if (row <= reach) {
            for (int z = -reach; z <= reach; z++) {
                column(level, school, row, z);
            }
            buildNanos += System.nanoTime() - t0;
            return;
        }
        /** Done: release the chunks, place the people, note it. */
        for (ChunkPos c : set) {
            level.m_7726_().m_8438_(TICKET, c, 0, "dmzsparking_kampfschule");
        }
        // row is kept in memory only. After a restart during BUILDING the tickets are taken again
        // and the build starts over from row -18.
        row = Integer.MIN_VALUE;
        school.stand = Stand.BUILT;
        school.m_77762_();
        people(level, school);
        BlockPos gate = SchoolPlan.world(school.floor, school.rotation, SchoolPlan.ANCHORS.get("tor"));
        DMZSparking.LOGGER.info(
                "[School] built at {} in {} ms over {} rows. Gate spot {}: below {}, at feet {}, over head {}, y {}; standable {}.",
                school.floor.m_123344_(), buildNanos / 1_000_000L, 2 * reach + 1,
                gate.m_123344_(), level.m_8055_(gate.m_7495_()).m_60734_(),
                level.m_8055_(gate).m_60734_(), level.m_8055_(gate.m_6630_(2)).m_60734_(), gate.m_123342_(),
                standable(level, gate));
    }

    /** A sturdy block below and two free blocks of headroom. */
    static boolean standable(final ServerLevel level, final BlockPos feet) {
        return level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                && !level.m_8055_(feet).m_280555_() && !level.m_8055_(feet.m_7494_()).m_280555_();
    }

    /** One column: inside the footprint the ground is filled up, the plan is
     * placed and natural blocks above are cleared; outside it the ground is
     * sloped towards the floor and growth above is cleared. */
    private static void column(final ServerLevel level, final School school, final int lx, final int lz) {
        BlockPos w = SchoolPlan.world(school.floor, school.rotation, new BlockPos(lx, 0, lz));
        int x = w.m_123341_();
        int z = w.m_123343_();
        int floorY = school.floor.m_123342_();
        int g = groundAt(level, x, z);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        /** Send to clients, no neighbour updates. */
        final int flags = 2;
        int out = SchoolPlan.outside(lx, lz);
        if (out == 0) {
            // The fill starts at the lower of g + 1 and floorY - 2. Ground that already reaches
            // floorY - 2 or higher still gets a single block at floorY - 2, so the plan's lowest
            // layer at floorY - 1 always sits on something.
            for (int y = Math.min(g + 1, floorY - 2); y <= floorY - 2; y++) {
                level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50493_.m_49966_(), flags);
            }
            for (int y = -1; y <= 7; y++) {
                BlockState planned = SchoolPlan.block(lx, y, lz);
                if (planned != null) {
                    level.m_7731_(p.m_122178_(x, floorY + y, z), planned.m_60717_(school.rotation), flags);
                }
            }
            // Clears the 24 blocks above the plan's top layer (floorY + 8 to floorY + 31). Only
            // blocks that natural() accepts are removed, so anything read as a build is left
            // standing over the roof.
            for (int y = floorY + 7 + 1; y <= floorY + 7 + 24; y++) {
                BlockState s = level.m_8055_(p.m_122178_(x, y, z));
                if (!s.m_60795_() && natural(s)) {
                    level.m_7731_(p, Blocks.f_50016_.m_49966_(), flags);
                }
            }
            return;
        }
        /** Outside the footprint the ground steps from its own height to the
         * floor's in four steps. */
        int target = floorY - 1 + Math.round((float) (g - (floorY - 1)) * out / 4.0F);
        for (int y = g + 1; y < target; y++) {
            level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50493_.m_49966_(), flags);
        }
        // Lowers the column: everything from just above the target up to the old ground becomes
        // air. The fill loop above only runs when the target lies above the ground, so at most one
        // of the two loops does anything.
        for (int y = target + 1; y <= g; y++) {
            level.m_7731_(p.m_122178_(x, y, z), Blocks.f_50016_.m_49966_(), flags);
        }
        BlockState top = level.m_8055_(p.m_122178_(x, target, z));
        // The top block at the target is replaced when the height changed, or when it carries the
        // first tag natural() checks. A column whose height was kept and whose top lacks that tag
        // keeps its own block.
        if (target != g || top.m_204336_(BlockTags.f_144274_)) {
            level.m_7731_(p, Blocks.f_50440_.m_49966_(), flags);
        }
        for (int y = target + 1; y <= target + 24; y++) {
            BlockState s = level.m_8055_(p.m_122178_(x, y, z));
            if (growth(s) && !s.m_60795_()) {
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), flags);
            }
        }
    }

    /** The students' first names by role. */
    private static final Map<String, String> FIRST_NAMES =
            Map.of("schueler", "Ryo", "schuelerin", "Mika");

    /** The student's look - its source stays {@link SchoolFigure#lookOf}. */
    public static SaiyanLook studentLook(final String role) {
        return SchoolFigure.lookOf(role);
    }

    /** Makes sure every role of the plan has exactly one figure at its place
     * and every training post stands once. */
    static void people(final ServerLevel level, final School school) {
        if (school.floor == null) {
            return;
        }
        BlockPos c = school.floor;
        final int r = 17;
        AABB box = new AABB(c.m_123341_() - r, c.m_123342_() - 8, c.m_123343_() - r,
                c.m_123341_() + r + 1, c.m_123342_() + 16, c.m_123343_() + r + 1);

        /** One figure per role: a second one, or one without a role in the
         * plan, is taken away. Spar bodies and targets are left alone. */
        Map<String, SchoolFigure> found = new HashMap<>();
        // Figures are gathered by tag across the level, not only within the box. Spar bodies and
        // targets are skipped, so they are never counted as duplicates.
        for (SchoolFigure f : level.m_143280_(SparkingEntities.SCHOOL_FIGURE.get(),
                e -> e.m_19880_().contains("dmzsparking.schule") && !e.sparBody() && !e.target())) {
            // The first figure met for a role is kept, and any later one is removed. A role
            // missing from the plan is removed too, even though it was put into the map.
            if (found.putIfAbsent(f.role(), f) != null
                    || !SchoolPlan.FIGURES.containsKey(f.role())) {
                f.m_146870_();
                DMZSparking.LOGGER.info("[School] a second {} of the school was taken away.", f.role());
            }
        }

        for (Map.Entry<String, BlockPos> e : SchoolPlan.FIGURES.entrySet()) {
            String role = e.getKey();
            String place = com.nornelio.dmzsparking.companion.School.placeOfRole(role);
            String person = place == null ? null : CompanionPeople.schoolStudent(
                    level.m_7654_(), "minecraft/overworld", place, SchoolFigure.lookOf(role),
                    FIRST_NAMES.get(role));
            SchoolFigure standing = found.get(role);
            /** The role's person is away with a player: no figure here. */
            if (place != null && person == null) {
                if (standing != null) {
                    standing.m_146870_();
                    DMZSparking.LOGGER.info("[School] the {} figure was taken away - its person is away with a player.",
                            role);
                }
                continue;
            }
            BlockPos at = SchoolPlan.world(c, school.rotation, e.getValue());
            if (standing != null) {
                /** Another person in the role: dressed anew. */
                if (person != null && !person.equals(standing.person())) {
                    dressStudent(level, standing, role, person);
                }
                Vec3 spot = Vec3.m_82539_(at);
                /** A displaced figure that is not sparring is set back. */
                if (SaiyanPrologue.displaced(standing.m_20182_(), spot) && !DojoSpar.busy(standing)) {
                    BlockPos was = standing.m_20183_();
                    standing.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, standing.m_146908_(), 0.0F);
                    standing.m_20256_(Vec3.f_82478_);
                    DMZSparking.LOGGER.info("[School] {} set back from {} to {} | below {} | rule displaced (> {} blocks).",
                            role, was.m_123344_(), at.m_123344_(),
                            level.m_8055_(at.m_7495_()).m_60734_(),
                            1.5);
                }
                continue;
            }
            /** Only where the entities of the chunk are loaded. */
            if (!level.m_143319_(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))) {
                continue;
            }
            // Once the figure limit is reached, every remaining role waits for the next check.
            if (SchoolFigure.full(level)) {
                break;
            }
            SchoolFigure f = SparkingEntities.SCHOOL_FIGURE.get().m_20615_(level);
            if (f == null) {
                continue;
            }
            f.dress(role);
            if (person != null) {
                dressStudent(level, f, role, person);
            }
            float yaw = school.rotation.m_55954_(Direction.SOUTH).m_122435_();
            f.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
            f.m_5616_(yaw);
            if (level.m_7967_(f)) {
                DMZSparking.LOGGER.info("[School] {} stands at {}.", e.getKey(), at.m_123344_());
            }
        }

        /** Training posts: each carries its index; a second post with the same
         * index is taken away, a missing one is placed. */
        Set<Integer> posts = new HashSet<>();
        // Posts are only looked for within the box of radius 17 around the floor. A post outside
        // it counts as missing, and a new one is placed.
        for (TrainingPost t : level.m_6443_(TrainingPost.class, box,
                e -> e.m_19880_().contains("dmzsparking.schule.pfahl"))) {
            // The first post seen with an index stays, and later ones with the same index are
            // removed.
            if (!posts.add(t.index())) {
                t.m_146870_();
            }
        }
        for (int i = 0; i < SchoolPlan.POSTS.size(); i++) {
            BlockPos at = SchoolPlan.world(c, school.rotation, SchoolPlan.POSTS.get(i));
            if (!posts.contains(i) && level.m_143319_(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))) {
                TrainingPost t = SparkingEntities.TRAINING_POST.get().m_20615_(level);
                if (t != null) {
                    // The index is stored under this key together with the tag, so the next check
                    // can find the post and tell it apart.
                    t.getPersistentData().m_128405_("dmzsparking_schule_pfahl", i);
                    t.m_20049_("dmzsparking.schule.pfahl");
                    float yaw = school.rotation.m_55954_(Direction.SOUTH).m_122435_();
                    t.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
                    level.m_7967_(t);
                }
            }
        }
    }

    /** Dresses a figure as its person: the role's own first person keeps the
     * figure's look and name, any other brings its own look and name. */
    private static void dressStudent(final ServerLevel level, final SchoolFigure f,
            final String role, final String person) {
        MinecraftServer server = level.m_7654_();
        // The role's own first person is its place in the form "minecraft/overworld:" plus the
        // place. Only that person keeps the figure's own look and name.
        boolean first = person.equals("minecraft/overworld:"
                + com.nornelio.dmzsparking.companion.School.placeOfRole(role));
        String name = CompanionPeople.name(server, person);
        f.dressAsStudent(role, person,
                first ? null : CompanionPeople.look(server, person),
                first || name == null ? null : Component.m_237113_(name));
    }

    static SchoolFigure figure(final ServerLevel level, final String role) {
        School school = School.of(level.m_7654_());
        if (school.floor == null || !level.m_46472_().equals(Level.f_46428_)) {
            return null;
        }
        BlockPos c = school.floor;
        // The box here is wider than the one used in people() (23 against 17), so a figure that
        // wandered a little is still found. The first figure with the role is returned.
        final int r = 23;
        AABB box = new AABB(c.m_123341_() - r, c.m_123342_() - 8, c.m_123343_() - r,
                c.m_123341_() + r + 1, c.m_123342_() + 16, c.m_123343_() + r + 1);
        for (SchoolFigure f : level.m_6443_(SchoolFigure.class, box,
                e -> e.m_19880_().contains("dmzsparking.schule"))) {
            if (role.equals(f.role())) {
                return f;
            }
        }
        return null;
    }

    /** Protection: inside the school nobody but an operator may break or
     * place blocks. */
    public static boolean refuses(final boolean inside, final boolean operator) {
        return inside && !operator;
    }

    private static boolean operator(final Entity who) {
        return who instanceof ServerPlayer player && player.m_20310_(2);
    }

    /**
     * Only a finished school is guarded. While BUILDING, within() already counts the area, but
     * breaking, placing and explosions there are not refused.
     */
    private static boolean guarded(final Level level, final BlockPos pos) {
        return level instanceof ServerLevel server
                && (level.m_46472_().equals(Level.f_46428_)
                    && of(server.m_7654_()).stand == Stand.BUILT
                    && within(level, pos, 0));
    }

    /**
     * HIGH priority cancels the event before handlers of normal priority see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(final BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level
                && (guarded(level, event.getPos())
                    && refuses(true, operator(event.getPlayer())))) {
            event.setCanceled(true);
            event.getPlayer().m_5661_(
                    Component.m_237115_("prologue.dmzsparking.human.school.protected")
                            .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level
                && (guarded(level, event.getPos())
                    && refuses(true, operator(event.getEntity())))) {
            event.setCanceled(true);
            // Blocks may be placed by any entity, but only a player gets the message.
            if (event.getEntity() instanceof ServerPlayer player) {
                player.m_5661_(
                        Component.m_237115_("prologue.dmzsparking.human.school.protected")
                                .m_130940_(ChatFormatting.GRAY), true);
            }
        }
    }

    /** Explosions spare the finished school's blocks. */
    @SubscribeEvent
    public static void onExplosion(final ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level instanceof ServerLevel
                && level.m_46472_().equals(Level.f_46428_)
                && of(level.m_7654_()).stand == Stand.BUILT) {
            // Only the blocks are spared. Entities and damage from the explosion are not touched.
            event.getAffectedBlocks().removeIf(at -> guarded(level, at));
        }
    }

    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        School school = of(event.getServer());
        /** The world is read once and kept so. */
        if (school.world.isEmpty()) {
            long time = event.getServer().m_129783_().m_46467_();
            school.world = classify(time);
            school.m_77762_();
            DMZSparking.LOGGER.info(
                    "[School] this world is read as {} (game time {} at the server's start, school {}) and kept so.",
                    WORLD_NEW.equals(school.world) ? "new" : "existing", time, school.stand);
        }
        if ((school.stand == Stand.NONE || school.stand == Stand.SEARCHING)
                && !searchAllowed(school)) {
            DMZSparking.LOGGER.info(
                    "[School] no school is searched in this world: [school] buildInExistingWorlds is off (since 1.5.1 for new worlds too).");
        }
        if (school.stand == Stand.FAILED) {
            DMZSparking.LOGGER.warn(
                    "[School] the school found no place ({}) - no companions here; '/dmzsparking origin school search confirm' tries again.",
                    school.why);
        }
        if (school.stand == Stand.BROKEN) {
            DMZSparking.LOGGER.warn(
                    "[School] the world's school record says it was built or building, but names no place - the record is broken; nothing is rebuilt elsewhere. An operator can set it again in a test world.");
        }
    }

    /** In-memory search state belongs to this server run only. */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // These fields are static and outlive a server that stops while the process runs on.
        // Without this, a second world opened in the same process would inherit the pass, the row,
        // the rest and the test-world permission.
        search = null;
        row = Integer.MIN_VALUE;
        restUntil = 0;
        operatorSearch = false;
        PREVIEWS.clear();
    }

    /** A previewed place, placed only by hand with its code. */
    private record Preview(BlockPos floor, Rotation rotation, String code, long until) {
    }

    private static final Map<UUID, Preview> PREVIEWS = new ConcurrentHashMap<>();

    /** A test world is one whose name begins with "test". */
    static boolean testWorld(final MinecraftServer server) {
        String name = server.m_129910_().m_5462_();
        // The name is lowercased first, so "Test..." and "test..." both count.
        return name != null && name.toLowerCase(Locale.ROOT).startsWith("test");
    }

    static String status(final MinecraftServer server) {
        School s = School.of(server);
        return "School: " + (s.stand == Stand.NONE ? "not searched" : s.stand.name().toLowerCase(Locale.ROOT))
                + (s.floor == null ? "" : " at " + s.floor.m_123344_()
                    + " facing " + s.rotation.m_55954_(Direction.SOUTH))
                + ", layout " + s.version + ", passes " + s.passes + (s.why.isEmpty() ? "" : " - " + s.why)
                + ", world " + (s.world.isEmpty() ? "not read yet" : WORLD_NEW.equals(s.world) ? "new"
                    : "existing") + (s.stand == Stand.FAILED ? " - 'search confirm' tries again" : "")
                + (s.stand == Stand.NONE || s.stand == Stand.SEARCHING
                    ? (searchAllowed(s) ? "" : " - not searched: existing world and [school] buildInExistingWorlds is off")
                    : "");
    }

    /** Why {@link #startSearch} refuses, testable without a server: null
     * starts; "built": one school per world; "broken": nothing over a broken
     * record; "off": searching is not allowed outside a test world. */
    static String searchRefusal(final Stand stand, final boolean allowed, final boolean testWorld) {
        // The order matters: a built or building school is refused before a broken record, and
        // both are refused before the switch. A test world only lifts the "off" refusal.
        return stand == Stand.BUILT || stand == Stand.BUILDING ? "built"
                : stand == Stand.BROKEN ? "broken"
                : !allowed && !testWorld ? "off" : null;
    }

    /** The operator's search: starts a new search, also after a failed one. */
    static String startSearch(final MinecraftServer server, final String by) {
        School s = School.of(server);
        boolean test = testWorld(server);
        String refused = searchRefusal(s.stand, searchAllowed(s), test);
        if (refused != null) {
            return switch (refused) {
                case "built" -> "The school is " + s.stand.name().toLowerCase(Locale.ROOT) + " already - one per world.";
                case "broken" -> "The school's record is broken (built without a place) - nothing is searched over it.";
                default -> "This world was there before the school: set [school] buildInExistingWorlds = true in dmzsparking/common.toml first - nothing is built unasked.";
            };
        }
        // A failed search gets its pass count and reason reset, so it has the full six passes
        // again. SEARCHING and NONE keep their count.
        if (s.stand == Stand.FAILED) {
            s.stand = Stand.SEARCHING;
            s.passes = 0;
            s.why = "";
            s.m_77762_();
        }
        /** In a test world the search is allowed until the server stops. */
        operatorSearch |= test;
        // Clears any rest, so the next tick reads at once. A pass already in memory carries on
        // rather than restarting.
        restUntil = 0L;
        DMZSparking.LOGGER.info("[School] {} started the school's search in '{}'{}.",
                by, server.m_129910_().m_5462_(), test ? " (test world)" : "");
        return "The school's search runs now (loaded chunks only) - see the log, or 'origin school status'.";
    }

    /** The operator's preview: reads the place where the player stands and
     * arms a code for {@link #place}. */
    static List<String> preview(final ServerPlayer player) {
        List<String> out = new ArrayList<>();
        ServerLevel level = player.m_284548_();
        if (!level.m_46472_().equals(Level.f_46428_)) {
            out.add("Only in the overworld.");
            return out;
        }
        BlockPos at = player.m_20183_();
        Look look = look(level, at.m_123341_(), at.m_123343_(), level.m_220360_(), false);
        if (look.site() == null) {
            out.add("No school here: " + look.why() + ".");
            return out;
        }
        Rotation r = SchoolPlan.facing(SchoolPlan.towards(look.site().floor(), level.m_220360_()));
        // The code mixes the block position with the game time in minutes and keeps the low 16
        // bits as hex. The mask keeps it non-negative for negative coordinates. Example: x 10, z
        // 20, game time 2400 gives 310 + 340 + 2 = 652, which is "28c".
        String code = Integer.toHexString(((at.m_123341_() * 31 + at.m_123343_() * 17) + (int) (level.m_46467_() / 1200)) & 0xffff);
        // One preview per player: a new preview replaces the old one. It is valid for REST_TICKS,
        // 2400 ticks.
        PREVIEWS.put(player.m_20148_(), new Preview(look.site().floor(), r, code, level.m_46467_() + REST_TICKS));
        StructureClearance.Verdict clearance =
                StructureClearance.checkWithin(level, List.of(look.site().floor()), CLEARANCE).verdict();
        out.add("The school would stand with its floor at " + look.site().floor().m_123344_()
                + ", the gate facing " + r.m_55954_(Direction.SOUTH)
                + ", spread " + look.site().spread()
                + ", " + look.site().trees() + " log blocks felled, "
                + Math.round(look.site().distance()) + " blocks from the spawn; structures nearby: " + clearance + ".");
        out.add("Place it with '/sparking origin school place " + code + "' within two minutes (test world only).");
        return out;
    }

    /** Builds the school at the previewed place - test worlds only. */
    static String place(final ServerPlayer player, final String code) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !testWorld(server)) {
            return "Only in a test world (its name begins with \"Test\").";
        }
        School s = of(server);
        // Only BUILT and BUILDING are refused. Every other stand, FAILED and BROKEN included, is
        // overwritten by begin().
        if (s.stand == Stand.BUILT || s.stand == Stand.BUILDING) {
            return "The school is " + s.stand.name().toLowerCase(Locale.ROOT) + " already - one per world.";
        }
        Preview p = PREVIEWS.get(player.m_20148_());
        // The code must match exactly, and the game time must not have passed the preview's limit.
        // Otherwise the whole preview is treated as absent.
        if (p == null || !p.code().equals(code) || player.m_284548_().m_46467_() > p.until()) {
            return "No preview with this code - run 'origin school preview' where it should stand.";
        }
        PREVIEWS.remove(player.m_20148_());
        begin(player.m_284548_(), s, p.floor(), p.rotation(),
                "set by " + player.m_36316_().getName() + " in a test world");
        return "The school is being built at " + p.floor().m_123344_() + " - a few seconds.";
    }

    /** Self-test of the logic reachable without a server world: returns the
     * failed checks, empty when all pass. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        /** A level, dry, natural place without structures is taken. */
        if (!siteWhy(false, false, false, 3, 8, StructureClearance.Verdict.CLEAR).isEmpty()) {
            wrong.add("a level, dry, natural place without structures is refused");
        }
        /** Every flaw refuses the place with a reason. */
        String[] refused = {
                siteWhy(false, false, true, 0, 0, StructureClearance.Verdict.CLEAR),
                siteWhy(true, false, false, 0, 0, StructureClearance.Verdict.CLEAR),
                siteWhy(false, true, false, 0, 0, StructureClearance.Verdict.CLEAR),
                siteWhy(false, false, false, MAX_SPREAD + 1, 0, StructureClearance.Verdict.CLEAR),
                siteWhy(false, false, false, 0, MAX_EDGE + 1, StructureClearance.Verdict.CLEAR),
                siteWhy(false, false, false, 0, 0, StructureClearance.Verdict.BLOCKED),
                siteWhy(false, false, false, 0, 0, StructureClearance.Verdict.PENDING)
        };
        for (String w : refused) {
            if (w.isEmpty()) {
                wrong.add("a place with a build, water, a slope, a structure or unknown structures is taken");
                break;
            }
        }
        /** A build is always named first. */
        if (!siteWhy(true, true, true, 9, 9, StructureClearance.Verdict.BLOCKED)
                .startsWith("somebody's build")) {
            wrong.add("a build is not the first reason - a player's build must always say so");
        }

        for (Block b : List.of(Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50069_, Blocks.f_152550_,
                Blocks.f_49992_, Blocks.f_49994_, Blocks.f_49999_, Blocks.f_50050_, Blocks.f_50034_, Blocks.f_50112_,
                Blocks.f_50125_, Blocks.f_49996_, Blocks.f_50352_, Blocks.f_50016_, Blocks.f_49990_)) {
            if (!natural(b.m_49966_())) {
                wrong.add(b + " is not read as nature's");
            }
        }
        for (Block b : List.of(Blocks.f_50705_, Blocks.f_50058_, Blocks.f_50081_, Blocks.f_50087_,
                Blocks.f_50652_, Blocks.f_50091_, Blocks.f_50041_, Blocks.f_50222_, Blocks.f_50093_, Blocks.f_152481_,
                Blocks.f_50028_, Blocks.f_50132_)) {
            if (natural(b.m_49966_())) {
                wrong.add(b + " is read as nature's - a build would be overwritten");
            }
        }

        if (growth(Blocks.f_50069_.m_49966_()) || growth(Blocks.f_50493_.m_49966_())
                || !growth(Blocks.f_49999_.m_49966_()) || !growth(Blocks.f_50052_.m_49966_())) {
            wrong.add("felling takes the land, or leaves the trees");
        }

        /** The chunk set covers the footprint under every rotation, without
         * repeats. */
        BlockPos[] floors = {new BlockPos(8, 70, 8), new BlockPos(15, 70, 8), new BlockPos(16, 70, 8),
                new BlockPos(15, 70, 15), new BlockPos(0, 70, 0), new BlockPos(-1, 70, -1), new BlockPos(-333, 70, 517)};
        int reach = 18;
        for (BlockPos f : floors) {
            List<ChunkPos> set = chunks(f);
            Set<ChunkPos> needed = new HashSet<>();
            for (Rotation r : Rotation.values()) {
                for (int dx = -reach; dx <= reach; dx++) {
                    for (int dz = -reach; dz <= reach; dz++) {
                        BlockPos w = SchoolPlan.world(f, r, new BlockPos(dx, 0, dz));
                        needed.add(new ChunkPos(w));
                    }
                }
            }
            if (new HashSet<>(set).size() != set.size() || !new HashSet<>(set).containsAll(needed)) {
                wrong.add("the school's chunk set at " + f.m_123344_()
                        + " misses a chunk the building touches, or repeats one");
            }
        }
        // minDistance(10, 16) is 50 and minDistance(200, 16) is 234, above the limits tested here.
        if (minDistance(10, 16) < 48 || minDistance(10, 16) <= 31 || minDistance(200, 16) <= 215) {
            wrong.add("the school may stand inside the spawn's own area");
        }
        // Worked cases: 100 read and 10 unloaded fails. 10 read and 100 unloaded on the first pass
        // does not. The same on pass 5 fails.
        if (!passFails(100, 10, 0) || passFails(10, 100, 0) || !passFails(10, 100, 5)) {
            wrong.add("a pass fails though it saw little, or never fails though it saw everything or ran out of passes");
        }
        Site level = new Site(BlockPos.f_121853_, 0, 50, 300.0);
        Site steep = new Site(BlockPos.f_121853_, 2, 0, 100.0);
        Site near = new Site(BlockPos.f_121853_, 0, 50, 200.0);
        // level beats steep on spread, 0 against 2. near beats level on distance, 200 against 300,
        // with spread and trees equal.
        if (BETTER.compare(level, steep) >= 0 || BETTER.compare(near, level) >= 0) {
            wrong.add("the better place is not the levellest, then the fewest trees, then the nearest");
        }
        if (load(new CompoundTag()).stand != Stand.NONE) {
            wrong.add("an empty record does not read as not searched");
        }
        CompoundTag broken = new CompoundTag();
        broken.m_128359_("stand", Stand.BUILT.key);
        // A BUILT word without a place must stay BROKEN through a save and a second load.
        if (load(broken).stand != Stand.BROKEN || load(load(broken).m_7176_(new CompoundTag())).stand != Stand.BROKEN) {
            wrong.add("a built record without its place is not read as broken, or saving it turns it into 'not searched'");
        }
        CompoundTag later = new CompoundTag();
        later.m_128359_("stand", "v2_layout");
        if (load(later).stand != Stand.BROKEN) {
            wrong.add("an unknown stand word may start a search or a build");
        }
        School s = new School();
        s.stand = Stand.BUILT;
        s.floor = new BlockPos(120, 71, -340);
        s.rotation = Rotation.CLOCKWISE_90;
        s.version = 1;
        // A full record of stand, place, rotation and layout version must come back equal after a
        // save and a load.
        School back = load(s.m_7176_(new CompoundTag()));
        if (back.stand != Stand.BUILT || !s.floor.equals(back.floor) || back.rotation != Rotation.CLOCKWISE_90
                || back.version != 1) {
            wrong.add("the school does not survive saving");
        }
        if (!WORLD_NEW.equals(classify(0L)) || !WORLD_OLD.equals(classify(1L)) || !WORLD_OLD.equals(classify(500000L))) {
            wrong.add("a never-ticked world is not read as new, or a played one is");
        }
        if (searchAllowed(WORLD_NEW, false, false) || !searchAllowed(WORLD_NEW, true, false)
                || searchAllowed(WORLD_OLD, false, false) || !searchAllowed(WORLD_OLD, true, false)
                || !searchAllowed(WORLD_OLD, false, true) || searchAllowed("", false, false)
                || searchAllowed("v9", false, false)) {
            wrong.add("an existing or undecided world gets a school unasked, or a new one or the switch does not");
        }
        if (failedForPrologue(Stand.FAILED, false) || failedForPrologue(Stand.BROKEN, false)
                || !failedForPrologue(Stand.FAILED, true) || failedForPrologue(Stand.BUILT, true)
                || failedForPrologue(Stand.SEARCHING, true)) {
            wrong.add("the companions' school search moves a waiting human record on while the chapter is shut, or not while it runs");
        }
        if (searchRefusal(Stand.FAILED, true, false) != null || searchRefusal(Stand.NONE, true, false) != null
                || !"off".equals(searchRefusal(Stand.FAILED, false, false))
                || searchRefusal(Stand.FAILED, false, true) != null
                || !"built".equals(searchRefusal(Stand.BUILT, true, true))
                || !"built".equals(searchRefusal(Stand.BUILDING, true, true))
                || !"broken".equals(searchRefusal(Stand.BROKEN, true, true))) {
            wrong.add("a failed school cannot be tried again, or a second school, a broken record or an existing world is searched unasked");
        }
        School told = new School();
        told.world = WORLD_OLD;
        // The world's reading must survive a save. A fresh record must write no "welt" key and
        // read back empty.
        if (!WORLD_OLD.equals(load(told.m_7176_(new CompoundTag())).world) || !load(new CompoundTag()).world.isEmpty()
                || new School().m_7176_(new CompoundTag()).m_128441_("welt")) {
            wrong.add("the world's reading does not survive saving, or a missing one is not 'not decided yet'");
        }
        if (!refuses(true, false) || refuses(true, true) || refuses(false, false)) {
            wrong.add("the protection is not exactly 'inside and no operator'");
        }

        return wrong;
    }

    /** The result of reading one place: the site, or why there is none, and
     * whether the place counted as unloaded. */
    record Look(Site site, String why, boolean unloaded) {
    }

    /** Ring offsets round the spawn, the {@link ClassicSites} way. */
    public static List<int[]> ring(final int min, final int max, final int step) {
        // The ring's order and spacing come from ClassicSites.ring. The band check in searchStep
        // reads each offset's distance from it.
        return ClassicSites.ring(min, max, step);
    }
}
