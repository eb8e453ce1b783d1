package com.nornelio.dmzsparking.city;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.world.blend.BlendProfile;
import com.nornelio.dmzsparking.world.blend.TerrainBlend;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityBuildout extends SavedData {

    /**
     * Tickets are told apart by the town dir, so adding and removing must pass the same dir and
     * RING or the chunk stays held.
     */
    private static final TicketType<String> TICKET = TicketType.m_9462_("dmzsparking_city", String::compareTo);
    /**
     * Name of the saved-data file; changing it loses every town's saved progress.
     */
    static final String NAME = "dmzsparking_stadtausbau";

    /** Chunks held by a ticket at once. */
    static final int AT_ONCE = 6;

    /** Ticket level of the held chunks. */
    static final int RING = 1;

    /** Server milliseconds per tick above which no new work is started. */
    static final float BUSY_MS = 25.0F;

    /** How many server ticks one logged measurement covers. */
    static final int REPORT_TICKS = 600;

    /** Time spent beyond the budget, paid back by skipping the following ticks. */
    private static long owedNanos;
    /**
     * Measurement window for the periodic log line, reset after each report.
     */
    private static long windowNanos;
    private static long windowLongest;
    private static int windowTicks;
    /**
     * Keyed by town dir, the same key used in the saved tag.
     */
    private final Map<String, City> cities = new HashMap<>();

    /** The build-out progress of one city. */
    private static final class City {
        /** Chunks whose structure pieces are in the world. */
        final LongOpenHashSet placed = new LongOpenHashSet();
        /** Chunks that are blended and released again. */
        final LongOpenHashSet finished = new LongOpenHashSet();
        /** Chunks currently held by a ticket. */
        final LongOpenHashSet held = new LongOpenHashSet();
        /** Next quarter to paste of a chunk whose pasting ran out of budget. */
        final Long2IntOpenHashMap quarters = new Long2IntOpenHashMap();
        /**
         * Reset when another city takes over, so startedAt restarts and the final duration counts
         * from the last resumption only. Only placed and finished are saved; announced, done, held
         * and quarters start empty after a reload.
         */
        boolean announced;
        boolean done;
        long startedAt;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires at both START and END; working only at END runs the build-out once per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        // In nanoseconds; the default 5 ms gives 5_000_000.
        long budget = CityConfig.buildMillis() * 1_000_000L;

        // Debt is paid at one budget per skipped tick. Spending 12 ms against 5 owes 7 ms, so two
        // ticks are skipped (7, then 2, then 0). Skipped ticks still count in the window, which
        // lowers the average.
        if (owedNanos > 0) {
            owedNanos = Math.max(0, owedNanos - budget);
            windowTicks++;
            return;
        }

        CityBuildout data = null;
        Cities.Town chosen = null;
        StructureStart chosenStart = null;
        double nearest = Double.MAX_VALUE;
        // the unfinished city nearest to a player within reach, otherwise the first one standing
        for (Cities.Town town : Cities.ALL) {
            if (StructureSite.state(server, Level.f_46428_, town.key(), level.m_220360_())
                    != StructureSite.State.READY) {
                continue;
            }
            StructureStart start = StructureSite.start(Level.f_46428_, town.key());
            if (start == null || !start.m_73603_()) {
                continue;
            }
            if (data == null) {
                // Loaded only once a town is ready, so chosen != null implies data != null below.
                data = level.m_8895_().m_164861_(CityBuildout::load, CityBuildout::new, NAME);
            }
            City c = data.cities.computeIfAbsent(town.dir(), k -> new City());
            if (c.done) {
                continue;
            }
            double near = nearestPlayer(level, start.m_73601_());
            // The first candidate is always taken. A later one replaces it only if a player is
            // within NEAR_BLOCKS and nearer. A far first pick stores MAX_VALUE, so any near city
            // beats it.
            if (chosen == null || (near < NEAR_BLOCKS && near < nearest)) {
                chosen = town;
                chosenStart = start;
                nearest = near < NEAR_BLOCKS ? near : Double.MAX_VALUE;
            }
        }
        if (chosen == null) {
            return;
        }

        // the other cities let go of their held chunks while this one is worked on
        for (Map.Entry<String, City> e : data.cities.entrySet()) {
            if (e.getKey().equals(chosen.dir()) || e.getValue().held.isEmpty()) {
                continue;
            }
            for (long ch : e.getValue().held.toLongArray()) {
                level.m_7726_().m_8438_(TICKET, new ChunkPos(ch), RING, e.getKey());
            }
            e.getValue().held.clear();
            e.getValue().announced = false;
        }

        City c = data.cities.get(chosen.dir());
        long t0 = System.nanoTime();
        int total = step(level, chosen, chosenStart, c, data, t0 + budget);
        long spent = System.nanoTime() - t0;
        // Only the excess over the budget is owed; finishing early earns nothing.
        owedNanos = Math.max(0, spent - budget);
        windowNanos += spent;
        windowLongest = Math.max(windowLongest, spent);
        windowTicks++;

        // Reports wait while debt is owed, so a window can run past REPORT_TICKS.
        if (windowTicks >= REPORT_TICKS && owedNanos == 0 && !c.done) {
            double averageMs = windowNanos / 1.0e6 / windowTicks;
            float serverMs = server.m_129903_();
            DMZSparking.LOGGER.info("[City] {}: {}/{} chunks, own work {} ms/tick on average, "
                            + "longest tick {} ms (budget {} ms), server {} ms/tick (limit {} ms) - {}.",
                    chosen.dir(), c.finished.size(), total,
                    String.format(Locale.ROOT, "%.2f", averageMs),
                    String.format(Locale.ROOT, "%.1f", windowLongest / 1.0e6),
                    CityConfig.buildMillis(),
                    String.format(Locale.ROOT, "%.1f", serverMs),
                    BUSY_MS,
                    held(averageMs, CityConfig.buildMillis(), serverMs) ? "budget held" : "BUDGET MISSED");
            windowNanos = 0;
            windowLongest = 0;
            windowTicks = 0;
        }
    }

    /** Players farther than this many blocks from a city do not make it the preferred one. */
    static final int NEAR_BLOCKS = 768;

    /** Distance from the nearest player to a city, measured flat from the edge of its box. */
    static double nearestPlayer(ServerLevel level, BoundingBox box) {
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            best = Math.min(best, flatDistance(box, p.m_20185_(), p.m_20189_()));
        }
        return best;
    }

    static double flatDistance(BoundingBox box, double x, double z) {
        // Box maxima are inclusive, so +1 measures to the far block's outer edge. Inside the box
        // the distance is 0. For 0..431, x=472, z=462 gives dx 40, dz 30, so 50.
        double dx = Math.max(0, Math.max(box.m_162395_() - x, x - (box.m_162399_() + 1)));
        double dz = Math.max(0, Math.max(box.m_162398_() - z, z - (box.m_162401_() + 1)));
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * One tick of work on a city: releases held chunks that are placed and blended,
     * pastes the structure into held chunks quarter by quarter until the budget runs
     * out, and takes on the next chunk, middle first. Returns the city's chunk count.
     */
    private static int step(ServerLevel level, Cities.Town town, StructureStart start,
                            City c, CityBuildout data, long until) {
        BoundingBox box = start.m_73601_();
        List<Long> all = chunks(box);
        if (!c.announced) {
            c.announced = true;
            c.startedAt = System.currentTimeMillis();
            DMZSparking.LOGGER.info("[City] {}: building out {} chunks ({} done before) round {} "
                            + "so it stands whole before anyone arrives.",
                    town.dir(), all.size(), c.finished.size(), box.m_162394_().m_123344_());
        }
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(town.key());

        int placedNow = 0;
        // held chunks that are placed (or lie outside the city) and blended are finished and let go
        for (long ch : c.held.toLongArray()) {
            boolean inCity = intersects(box, ch);

            if (inCity && !c.placed.contains(ch)) {
                continue;
            }
            // An unblended chunk keeps its ticket and one of the AT_ONCE slots until TerrainBlend
            // reports it.
            if (TerrainBlend.blended(level.m_7654_(), town.key(), ch)) {
                c.finished.add(ch);
                c.held.remove(ch);
                level.m_7726_().m_8438_(TICKET, new ChunkPos(ch), RING, town.dir());

                data.m_77762_();
            }
        }

        // Sampled once per tick; while busy, nothing is pasted or taken on, but blended chunks are
        // still released.
        boolean busy = level.m_7654_().m_129903_() > BUSY_MS;

        // paste the structure into held city chunks whose neighbours are loaded; a chunk
        // the budget runs out on resumes at its next quarter on a later tick
        for (long ch : c.held.toLongArray()) {
            // The first quarter of a tick runs even past the deadline, so the build-out cannot
            // stall when one quarter exceeds the budget.
            if (busy || placedNow > 0 && System.nanoTime() >= until) {
                break;
            }

            if (!intersects(box, ch) || c.placed.contains(ch)) {
                continue;
            }

            ChunkPos pos = new ChunkPos(ch);
            LevelChunk loaded = level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_);
            if (loaded == null || !neighboursStand(level, pos)) {
                continue;
            }

            // A chunk already referencing this start, or a null structure, is marked placed
            // without pasting.
            if (structure != null && !loaded.m_213649_(structure).contains(start.m_163625_().m_45588_())) {
                int q = c.quarters.get(ch);
                for (; q < 4 && (placedNow == 0 || System.nanoTime() < until); placedNow++) {
                    start.m_226850_(level, level.m_215010_(), level.m_7726_().m_8481_(),
                            level.m_213780_(), quarter(pos, q++, level.m_141937_(), level.m_151558_()), pos);
                }

                // Keep the resume point and stop, so no second chunk is begun while this one is
                // unfinished.
                if (q < 4) {
                    c.quarters.put(ch, q);
                    break;
                }
                c.quarters.remove(ch);

                // The reference is written only after all four quarters. An interrupted chunk is
                // not caught by the check above and resumes from its stored quarter.
                loaded.m_213843_(structure, start.m_163625_().m_45588_());
                loaded.m_8092_(true);
            }
            c.placed.add(ch);

            data.m_77762_();
        }

        // take on the next chunk, middle first, while fewer than AT_ONCE are held
        for (Long l : all) {
            long ch = l;
            if (busy || c.held.size() >= AT_ONCE || System.nanoTime() >= until) {
                break;
            }

            if (!c.finished.contains(ch) && !c.held.contains(ch)) {
                c.held.add(ch);
                level.m_7726_().m_8387_(TICKET, new ChunkPos(ch), RING, town.dir());

                break;
            }
        }

        // Ring chunks count too: done needs every chunk finished and none held.
        if (c.held.isEmpty() && c.finished.size() >= all.size()) {
            c.done = true;
            DMZSparking.LOGGER.info("[City] {}: built out - {} chunks placed and their land laid in {} s.",
                    town.dir(), all.size(), (System.currentTimeMillis() - c.startedAt) / 1000);
        }
        return all.size();
    }

    /** Whether the nine chunks around {@code pos} are loaded - the pasting's precondition. */
    private static boolean neighboursStand(ServerLevel level, ChunkPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7726_().m_7131_(pos.f_45578_ + dx, pos.f_45579_ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Quarter {@code q} (0–3, x first) of a chunk: an 8x8 column box, so the four
     * quarters together cover the whole chunk.
     */
    static BoundingBox quarter(ChunkPos pos, int q, int minY, int maxY) {
        // Chunk (-3,7) starts at block x -48, z 112; quarter 3 covers x -40..-33, z 120..127.
        int x = pos.m_45604_() + (q & 1) * 8;
        int z = pos.m_45605_() + (q >> 1) * 8;
        return new BoundingBox(x, minY, z, x + 7, maxY, z + 7);
    }

    /** Whether a measurement kept to the budget and the server stayed under its limit. */
    static boolean held(double averageMs, int budgetMs, float serverMs) {
        // 0.05 ms tolerance: 5.04 passes a 5 ms budget, 5.06 does not.
        return averageMs <= budgetMs + 0.05 && serverMs <= BUSY_MS;
    }

    /** The city's chunks, including its ring, sorted from the middle outwards. */
    static List<Long> chunks(BoundingBox box) {
        List<Long> out = new ArrayList<>();
        // The sum >> 5 halves the sum and then divides by 16, giving the middle chunk; for 0..431
        // that is 13.
        int mx = (box.m_162395_() + box.m_162399_()) >> 5;
        int mz = (box.m_162398_() + box.m_162401_()) >> 5;
        // For a 0..431 box the 27 chunks widen to 31 per side, so 961 in all, a ring of two chunks
        // each way.
        for (int x = BlendProfile.chunkMin(box.m_162395_()); x <= BlendProfile.chunkMax(box.m_162399_()); x++) {
            for (int z = BlendProfile.chunkMin(box.m_162398_()); z <= BlendProfile.chunkMax(box.m_162401_()); z++) {
                out.add(ChunkPos.m_45589_(x, z));
            }
        }

        // closest to the middle first
        out.sort(Comparator.comparingInt(ch -> Math.max(Math.abs(ChunkPos.m_45592_(ch) - mx),
                Math.abs(ChunkPos.m_45602_(ch) - mz))));
        return out;
    }

    /** Whether chunk {@code ch} shares a column with the structure box. */
    static boolean intersects(BoundingBox box, long ch) {
        int x = ChunkPos.m_45592_(ch) << 4;
        int z = ChunkPos.m_45602_(ch) << 4;
        // False for ring chunks, which only touch the box's surroundings.
        return box.m_71019_(x, z, x + 15, z + 15);
    }

    /** The per-town memory of its build progress: placed and finished chunks. */
    static CityBuildout load(CompoundTag tag) {
        CityBuildout d = new CityBuildout();
        for (String k : tag.m_128431_()) {
            CompoundTag t = tag.m_128469_(k);
            City c = new City();
            // These keys must match the ones written in the save method.
            for (long ch : t.m_128467_("gesetzt")) {
                c.placed.add(ch);
            }
            for (long ch : t.m_128467_("fertig")) {
                c.finished.add(ch);
            }
            d.cities.put(k, c);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        cities.forEach((k, c) -> {
            CompoundTag t = new CompoundTag();
            t.m_128365_("gesetzt", new LongArrayTag(c.placed.toLongArray()));
            t.m_128365_("fertig", new LongArrayTag(c.finished.toLongArray()));
            tag.m_128365_(k, t);
        });
        return tag;
    }

    /**
     * Self-test of the layout, distance, quarter and verdict rules with fixed numbers.
     */
    public static List<String> check() {
        BoundingBox box = new BoundingBox(0, 0, 0, 431, 100, 431);
        List<Long> c = chunks(box);
        if (c.size() != 961 || c.size() != new HashSet<>(c).size()
                || ChunkPos.m_45592_(c.get(0)) != 13 || ChunkPos.m_45602_(c.get(0)) != 13
                || !intersects(box, ChunkPos.m_45589_(0, 0)) || intersects(box, ChunkPos.m_45589_(-1, 5))) {
            return List.of("a city's chunks are not laid out middle first with its ring (" + c.size() + ")");
        }

        // flat from the nearest edge of the box, zero inside it
        if (flatDistance(box, 200, 200) != 0d
                || flatDistance(box, -30, 100) != 30d
                || flatDistance(box, 472, 462) != 50d) {
            return List.of("a player's distance to a city is not measured flat from the edge of its box");
        }

        // quarters: four quarters exactly cover the chunk, nothing shared or missing
        Set<Long> columns = new HashSet<>();
        ChunkPos pos = new ChunkPos(-3, 7);
        for (int q = 0; q < 4; q++) {
            BoundingBox b = quarter(pos, q, -64, 319);
            for (int x = b.m_162395_(); x <= b.m_162399_(); x++) {
                for (int z = b.m_162398_(); z <= b.m_162401_(); z++) {
                    if (x < pos.m_45604_() || x > pos.m_45608_() || z < pos.m_45605_() || z > pos.m_45609_()
                            || !columns.add((long) x * 65536 + z)) {
                        return List.of("a chunk's quarters leave it or overlap");
                    }
                }
            }
        }
        if (columns.size() != 256) {
            return List.of("a chunk's quarters miss a column, or the measurement's verdict is wrong");
        }

        if (held(7.52, 5, 20f)             // own work over budget
             || held(4.90, 5, 49.2f)       // server over its limit
             || !held(4.90, 5, 20f)) {
            return List.of("a chunk's quarters miss a column, or the measurement's verdict is wrong");
        }

        return List.of();
    }
}
