package com.nornelio.dmzsparking.afterlife;

import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The sites' decisions, once per world. A site is decided from the live world the first time it
 * is asked for — chunks found generated count against the site — and the decision is written
 * down. Later runs read the file. A site is decided once and not tried again later.
 */
public final class HellSiteRecord {

    public enum State { FREE, REFUSED }

    /** {@code floor} depends on {@link HellGround} and is {@code 0} if nothing may be built. */
    public record Decision(State state, int floor, String why) {
        public boolean free() { return state == State.FREE; }
    }

    /** A site: its record keys, its centre and its half width. */
    public record Site(String key, String floorKey, int x, int z, int half) { }

    /** Our site at {@code (0, -600)}. */
    public static final Site ADMINISTRATION = new Site("verwaltung", "boden", 0, -600, 24);

    static final String FILE = "dmzsparking_hoelle.txt";

    /** The earlier pool's place and its keys, read only from an existing record. */
    static final Site EARLIER_POOL = new Site("zuschauerbecken", "zuschauerbecken_boden", 130, -740, 28);

    /** The earlier pool's decision, read once per server. */
    private static final Map<MinecraftServer, Decision> EARLIER = new WeakHashMap<>();
    /** Every site of the world, decided once and shared until forgotten. */
    private static final Map<MinecraftServer, Map<String, Decision>> KNOWN = new WeakHashMap<>();

    private HellSiteRecord() { }

    /** Our site at a quarter, under its anchor. */
    public static Site site(HellQuarters.Quarter quarter) {
        return new Site(quarter.key, quarter.key + "_boden", quarter.anchorX, quarter.anchorZ, quarter.half);
    }

    /** The administration's site and one site per quarter. */
    static List<Site> sites() {
        List<Site> sites = new ArrayList<>();
        sites.add(ADMINISTRATION);
        for (HellQuarters.Quarter quarter : HellQuarters.Quarter.values()) sites.add(site(quarter));
        return sites;
    }

    /** The administration's decision, if it has been reached in this run. */
    public static synchronized Decision known(MinecraftServer server) {
        Map<String, Decision> decided = KNOWN.get(server);
        return decided == null ? null : decided.get(ADMINISTRATION.key());
    }

    /** The administration's site in this Hell, decided on first request. */
    public static Decision of(ServerLevel otherworld, ChunkGenerator generator, RandomState random) {
        return of(otherworld, generator, random, ADMINISTRATION);
    }

    /**
     * {@code site}'s decision in this Hell. On the first request every site missing from the file
     * is decided, and the new decisions are written.
     */
    public static synchronized Decision of(ServerLevel otherworld, ChunkGenerator generator,
                                           RandomState random, Site site) {
        MinecraftServer server = otherworld.m_7654_();
        Map<String, Decision> decided = KNOWN.get(server);
        if (decided == null) {
            Path file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(FILE);
            Map<String, Decision> read = read(file);
            decided = read == null ? new LinkedHashMap<>() : read;
            boolean missing = false;
            for (Site s : sites()) {
                if (!decided.containsKey(s.key())) {
                    decided.put(s.key(), decide(otherworld, generator, random, s));
                    missing = true;
                }
            }
            if (missing) write(file, lines(decided, read == null ? List.of() : raw(file)));
            KNOWN.put(server, decided);
            for (Site s : sites()) {
                Decision d = decided.get(s.key());
                DMZSparking.LOGGER.info("[Hell] {} site {}: {}", s.key(),
                        d.free() ? "free, floor top at " + d.floor() : "refused", d.why());
            }
        }
        return decided.get(site.key());
    }

    /** Forgets the run's decisions; the file keeps them. */
    public static synchronized void forget(MinecraftServer server) {
        KNOWN.remove(server);
        EARLIER.remove(server);
    }

    /**
     * The decision recorded for the earlier pool. It is refused if the record has none, or if the
     * chunk at the pool's anchor was never generated.
     */
    static synchronized Decision earlierPool(ServerLevel otherworld) {
        return EARLIER.computeIfAbsent(otherworld.m_7654_(), server -> {
            Path file = server.m_129843_(LevelResource.f_78182_).resolve("data").resolve(FILE);
            Decision d = Files.exists(file)
                    ? parse(raw(file), List.of(EARLIER_POOL)).get(EARLIER_POOL.key()) : null;
            if (d != null && d.free() && !Boolean.TRUE.equals(
                    decoratedOnDisk(otherworld, new ChunkPos(EARLIER_POOL.x() >> 4, EARLIER_POOL.z() >> 4)))) {
                d = new Decision(State.REFUSED, 0, "the earlier pool's ground was never generated");
            }
            if (d != null) DMZSparking.LOGGER.info("[Hell] earlier pool at {} {}: {}", EARLIER_POOL.x(),
                    EARLIER_POOL.z(), d.free() ? "built, floor top at " + d.floor() : d.why());
            return d == null ? new Decision(State.REFUSED, 0, "no pool at the earlier anchor") : d;
        });
    }

    static List<ChunkPos> chunks() {
        return chunks(ADMINISTRATION);
    }

    /** Every chunk {@code site} lies in. */
    static List<ChunkPos> chunks(Site site) {
        List<ChunkPos> chunks = new ArrayList<>();
        for (int cx = (site.x() - site.half()) >> 4; cx <= (site.x() + site.half()) >> 4; cx++) {
            for (int cz = (site.z() - site.half()) >> 4; cz <= (site.z() + site.half()) >> 4; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }
        return chunks;
    }

    private static Decision decide(ServerLevel otherworld, ChunkGenerator generator, RandomState random,
                                   Site site) {
        List<Boolean> decorated = new ArrayList<>();
        for (ChunkPos pos : chunks(site)) decorated.add(decoratedOnDisk(otherworld, pos));
        int ground = HellGround.ground(otherworld, generator, random, site.x(), site.z());
        return rule(decorated, ground);
    }

    /**
     * The rule: free only if every chunk of the site is known as not yet generated. An
     * unreadable chunk ({@code null}) counts as generated.
     */
    static Decision rule(List<Boolean> decorated, int ground) {
        int generated = 0;
        for (Boolean d : decorated) if (d == null || d) generated++;
        if (generated > 0) {
            return new Decision(State.REFUSED, 0, generated + " of " + decorated.size()
                    + " chunks under the site were generated before - a building there would stand cut off");
        }
        int floor = HellAdministration.floorFor(ground);
        return new Decision(State.FREE, floor, "none of the " + decorated.size()
                + " chunks under the site generated yet; ground " + ground
                + (floor == ground ? "" : ", floor held at " + floor));
    }

    /**
     * Whether the chunk is stored on disk with a status. {@code null} is a chunk that cannot be
     * read — and counts as generated.
     */
    private static Boolean decoratedOnDisk(ServerLevel level, ChunkPos pos) {
        try {
            Optional<CompoundTag> tag = level.m_7726_().f_8325_.m_223454_(pos).get(30L, TimeUnit.SECONDS);
            if (tag.isEmpty() || !tag.get().m_128441_("Status")) return Boolean.FALSE;
            ChunkStatus status = ChunkStatus.m_62397_(tag.get().m_128461_("Status"));
            return status.m_62427_(ChunkStatus.f_62322_);
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Hell] chunk {} of the administration site could not be read - "
                    + "counted as generated.", pos, e);
            return null;
        }
    }

    // ===== the file =====

    /**
     * {@code null} if the file does not exist — a fresh world. An unreadable file is not a
     * fresh world: every site is refused, and nothing is written over the file.
     */
    static Map<String, Decision> read(Path file) {
        if (!Files.exists(file)) return null;
        try {
            return parse(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            DMZSparking.LOGGER.error("[Hell] {} cannot be read - nothing of ours is built in this world's "
                    + "Hell.", file, e);
            Map<String, Decision> refused = new LinkedHashMap<>();
            for (Site s : sites()) refused.put(s.key(), new Decision(State.REFUSED, 0, "record unreadable"));
            return refused;
        }
    }

    /** Reads the record for every site of {@link #sites()}. */
    static Map<String, Decision> parse(List<String> lines) {
        return parse(lines, sites());
    }

    /**
     * Reads the record for {@code sites}. A site other than the administration that has no line
     * stays undecided; the first line of a key counts.
     */
    static Map<String, Decision> parse(List<String> lines, List<Site> sites) {
        Map<String, String> values = new HashMap<>();
        for (String line : lines) {
            String l = line.trim();
            int eq = l.indexOf('=');
            if (l.startsWith("#") || eq <= 0) continue;
            values.putIfAbsent(l.substring(0, eq), l.substring(eq + 1));
        }
        Map<String, Decision> decisions = new LinkedHashMap<>();
        for (Site s : sites) {
            String state = values.get(s.key());
            // The pre-quarter layout brings only its administration's decision forward; the rest stays open.
            if (state == null && s != ADMINISTRATION) continue;
            Integer floor;
            try {
                floor = values.containsKey(s.floorKey()) ? Integer.parseInt(values.get(s.floorKey())) : null;
            } catch (NumberFormatException e) {
                floor = null;
            }
            Decision d;
            if ("gesperrt".equals(state)) {
                d = new Decision(State.REFUSED, 0, "recorded as refused");
            } else if ("frei".equals(state) && floor != null
                    && floor >= HellAdministration.FLOOR_MIN && floor <= HellAdministration.FLOOR_MAX) {
                d = new Decision(State.FREE, floor, "recorded");
            } else {
                // A broken record is refused, not decided again.
                d = new Decision(State.REFUSED, 0, "record broken (" + state + ", " + floor + ")");
            }
            decisions.put(s.key(), d);
        }
        return decisions;
    }

    static List<String> lines(Map<String, Decision> decisions) {
        List<String> lines = new ArrayList<>();
        lines.add("# DMZ Sparking: our sites in DragonMineZ' Hell. Decided once; do not edit.");
        for (Site s : sites()) {
            Decision d = decisions.get(s.key());
            if (d == null) continue; // not decided yet
            lines.add(s.key() + "=" + (d.free() ? "frei" : "gesperrt"));
            if (d.free()) lines.add(s.floorKey() + "=" + d.floor());
        }
        return lines;
    }

    private static List<String> raw(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of();
        }
    }

    /**
     * The lines to write: our sites as they are decided, then every other key line of the old
     * file kept as it was read. Comments and our own old keys are dropped.
     */
    static List<String> lines(Map<String, Decision> decisions, List<String> old) {
        List<String> lines = lines(decisions);
        Set<String> ours = new HashSet<>();
        for (Site s : sites()) {
            ours.add(s.key());
            ours.add(s.floorKey());
        }
        for (String line : old) {
            String l = line.trim();
            int eq = l.indexOf('=');
            if (l.startsWith("#") || eq <= 0 || ours.contains(l.substring(0, eq))) continue;
            lines.add(l);
        }
        return lines;
    }

    private static void write(Path file, List<String> lines) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(FILE + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            DMZSparking.LOGGER.error("[Hell] {} could not be written - the sites' decisions hold until "
                    + "the server stops.", file, e);
        }
    }

    public static boolean isOtherworld(ServerLevel level) {
        return OtherworldDimension.OTHERWORLD_KEY.equals(level.m_46472_());
    }

    /**
     * Checks the decision rule and the file; returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        List<Boolean> fresh = new ArrayList<>();
        for (int i = 0; i < 16; i++) fresh.add(Boolean.FALSE);
        if (!rule(fresh, -14).free() || rule(fresh, -14).floor() != -14) {
            wrong.add("an unexplored site is not free at its ground");
        }
        if (rule(fresh, 200).floor() != 76
                || rule(fresh, -300).floor() != -40) {
            wrong.add("the plinth is not held inside its limits");
        }
        List<Boolean> one = new ArrayList<>(fresh);
        one.set(15, Boolean.TRUE);
        List<Boolean> unreadable = new ArrayList<>(fresh);
        unreadable.set(0, null);
        if (rule(one, -14).free() || rule(unreadable, -14).free()) {
            wrong.add("a site with a chunk generated before, or one that cannot be read, is free");
        }
        if (chunks().size() != 16) {
            wrong.add("the site covers " + chunks().size() + " chunks, not 16");
        }
        int[] quarterChunks = {9, 12, 36, 16, 36, 25, 9};
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            if (chunks(site(q)).size() != quarterChunks[q.ordinal()]) {
                wrong.add(q.id + " covers " + chunks(site(q)).size() + " chunks, not " + quarterChunks[q.ordinal()]);
            }
        }
        String lake = site(HellQuarters.Quarter.BLOOD_LAKE).key();
        String prison = site(HellQuarters.Quarter.PRISON).key();
        String field = site(HellQuarters.Quarter.BATTLEFIELD).key();
        Map<String, Decision> mixed = new LinkedHashMap<>();
        mixed.put("verwaltung", new Decision(State.FREE, 23, ""));
        mixed.put(lake, new Decision(State.FREE, -7, ""));
        mixed.put(prison, new Decision(State.REFUSED, 0, ""));
        mixed.put(field, new Decision(State.FREE, 30, ""));
        Map<String, Decision> back = parse(lines(mixed));
        if (back.size() != 4 || !back.get("verwaltung").free() || back.get("verwaltung").floor() != 23
                || back.get(lake).floor() != -7 || back.get(prison).free() || back.get(field).floor() != 30
                || parse(lines(Map.of("verwaltung", new Decision(State.REFUSED, 0, ""))))
                        .get("verwaltung").free()) {
            wrong.add("the record does not read back what was written: " + back);
        }
        // A record from before the quarters keeps only the administration's decision.
        Map<String, Decision> old = parse(List.of("# x", "verwaltung=frei", "boden=-14"));
        if (old.size() != 1 || !old.get("verwaltung").free() || old.get("verwaltung").floor() != -14) {
            wrong.add("a record from before the quarters does not keep its administration and leave "
                    + "the quarters undecided: " + old);
        }
        if (parse(List.of("verwaltung=frei")).get("verwaltung").free()
                || parse(List.of("verwaltung=ja", "boden=3")).get("verwaltung").free()
                || parse(List.of("verwaltung=frei", "boden=900")).get("verwaltung").free()
                || parse(List.of()).get("verwaltung").free()) {
            wrong.add("a broken record reads as free");
        }
        Map<String, Decision> brokenQuarter = parse(List.of(
                "verwaltung=gesperrt", lake + "=frei", prison + "=frei", prison + "_boden=x",
                field + "=vielleicht", field + "_boden=3"));
        if (brokenQuarter.get(lake).free() || brokenQuarter.get(prison).free()
                || brokenQuarter.get(field).free()) {
            wrong.add("a broken quarter line reads as free: " + brokenQuarter);
        }
        // A record of the earlier quarter layout is never read at the new anchors, and its lines are kept.
        List<String> earlier = List.of("# x", "verwaltung=frei", "boden=-14", "blutsee=frei",
                "blutsee_boden=12", "strafbereiche=gesperrt");
        Map<String, Decision> afterMove = parse(earlier);
        List<String> rewritten = lines(afterMove, earlier);
        if (afterMove.size() != 1 || !rewritten.contains("blutsee=frei")
                || !rewritten.contains("blutsee_boden=12") || !rewritten.contains("strafbereiche=gesperrt")
                || rewritten.stream().filter(l -> l.startsWith("boden=")).count() != 1) {
            wrong.add("a record of the earlier layout is read at the new anchors or loses its lines: "
                    + afterMove + " " + rewritten);
        }
        // The earlier pool is read only under its own keys, and never as the current pool's decision.
        List<String> withPool = List.of("verwaltung=frei", "boden=-14",
                "zuschauerbecken=frei", "zuschauerbecken_boden=9",
                "zuschauerbecken_2=gesperrt");
        Decision pool = parse(withPool, List.of(EARLIER_POOL)).get(EARLIER_POOL.key());
        if (pool == null || !pool.free() || pool.floor() != 9
                || parse(earlier, List.of(EARLIER_POOL)).get(EARLIER_POOL.key()) != null
                || parse(List.of("zuschauerbecken_2=frei", "zuschauerbecken_2_boden=9"),
                        List.of(EARLIER_POOL)).get(EARLIER_POOL.key()) != null
                || parse(withPool).get(site(HellQuarters.Quarter.POOL).key()).free()) {
            wrong.add("the earlier pool is not read from a record of 28.10. alone: " + pool);
        }
        for (HellQuarters.Quarter q : HellQuarters.Quarter.values()) {
            if (List.of("blutsee", "gefaengnis", "kampfgebiet", "strafbereiche", "zuschauerbecken",
                    "seelenreiniger").contains(q.key)) {
                wrong.add("the " + q.id + " stands at a new anchor under the key of an earlier one (" + q.key + ")");
            }
        }
        return wrong;
    }
}
