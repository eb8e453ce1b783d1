/*
 * Keeps far-way values for one world in four insertion-ordered maps and writes them into a
 * compound tag and reads them back. The maps hold lattice regions of short cells, places as int
 * arrays, ways keyed by an ordered pair of ends, and links keyed by exit. Every read and write
 * goes through synchronized accessors, and each setter calls m_77762_. bind must be called with
 * the world seed before the values are trusted: it compares the stored seed and plan version with
 * the current ones and clears all four maps when either differs. check builds a store, sends it
 * through m_7176_ and load, and returns a message for each expectation that failed.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-saved far-way values: lattice regions, places, ways between places and links of places to
 * the network. Everything is dropped when the seed or the plan version no longer fits.
 */
public final class FarRoadStore extends SavedData {

    static final int VERSION = 1;
    static final String NAME = "dmzsparking_fernwege";

    /**
     * CELLS is 512 / 16 = 32, so a region covers 32 by 32 lattice cells and its array holds 1024
     * shorts.
     */
    static final int REGION = 512;
    static final int CELLS = REGION / 16;

    /** Most entries kept before the oldest are dropped. */
    static final int REGIONS_MAX = 4096;
    /**
     * Bounds for places (65536) and, on the next line, ways (16384); links are never trimmed.
     */
    static final int PLACES_MAX = 1 << 16;
    static final int WAYS_MAX = 1 << 14;

    /** Lattice value of a cell that is not known. */
    static final short UNKNOWN = -1;

    /** Files whose paths and contents make up the plan version. */
    static final String[] VERSION_SOURCES = {
            "/data/dmzsparking/worldgen/noise_settings/vegeta.json",
            "/data/dmzsparking/dimension/vegeta.json",
            "/data/dmzsparking/tags/worldgen/biome/vegeta_orte.json",
            "/data/dmzsparking/tags/worldgen/biome/vegeta_orte_ohne_wald.json",
            "/data/dmzsparking/tags/worldgen/biome/vegeta_fernwege.json",
            "/data/dmzsparking/vegeta/tal.bin",
            "/data/dmzsparking/vegeta/scheiben_zellen.bin",
            "/com/nornelio/dmzsparking/vegeta/VegetaRegions.class",
            "/com/nornelio/dmzsparking/vegeta/VegetaGround.class",
            "/com/nornelio/dmzsparking/vegeta/VegetaDensity.class",
            "/com/nornelio/dmzsparking/vegeta/VegetaBiomeSource.class",
            "/com/nornelio/dmzsparking/vegeta/VegetaSiteStructure.class",
            "/com/nornelio/dmzsparking/vegeta/SitePlan.class",
            "/com/nornelio/dmzsparking/vegeta/VillagePlan.class",
            "/com/nornelio/dmzsparking/vegeta/CoarseTerrain.class",
            "/com/nornelio/dmzsparking/vegeta/FarRoadPlan.class",
            "/data/dmzsparking/worldgen/structure_set/vegeta_dorf.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_weiler.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_aussenposten.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_landeplatz.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_trainingslager.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_nordpass.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_westwacht.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_kuestenposten.json",
            "/com/nornelio/dmzsparking/vegeta/FarRoadNetwork.class",
            "/com/nornelio/dmzsparking/vegeta/FarRoadRules.class",
            "/data/dmzsparking/vegeta/orte_elemente.json",
            "/data/dmzsparking/vegeta/orte_plaene.json",
            "/com/nornelio/dmzsparking/vegeta/SiteBiomeRules.class",
            "/com/nornelio/dmzsparking/vegeta/VegetaSiteGround.class",
            "/com/nornelio/dmzsparking/vegeta/SiteSurvey.class",
            "/com/nornelio/dmzsparking/vegeta/ChunkColumns.class",
            "/com/nornelio/dmzsparking/vegeta/VioletForest.class",
            "/data/dmzsparking/tags/worldgen/biome/vegeta_orte_steppe.json",
            "/data/dmzsparking/worldgen/structure/vegeta_technikweiler.json",
            "/data/dmzsparking/worldgen/structure_set/vegeta_technikweiler.json",
            "/data/dmzsparking/vegeta/talabstieg.bin",
            "/com/nornelio/dmzsparking/vegeta/ValleyDescent.class"
    };

    /**
     * Cached hash result, volatile so a value set by one thread is seen by others; two threads
     * hashing at once both arrive at the same string from the same resources.
     */
    private static volatile String version;

    /** The plan version of the running code: a hash over its source files, worked out once. */
    static String planVersion() {
        String v = version;
        if (v != null) return v;
        try {
            var d = MessageDigest.getInstance("SHA-256");
            for (String path : VERSION_SOURCES) {
                // The path is hashed ahead of the contents, so renaming or reordering a source
                // changes the version as well as editing it.
                d.update(path.getBytes());
                try (var in = FarRoadStore.class.getResourceAsStream(path)) {
                    // A missing resource still adds one zero byte, so a file that is absent hashes
                    // differently from one that is empty.
                    d.update(in == null ? new byte[]{0} : in.readAllBytes());
                }
            }
            byte[] h = d.digest();
            var s = new StringBuilder("1-");
            // Only the first 8 digest bytes are used, giving "1-" followed by 16 hex digits.
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", h[i]));
            v = s.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // The fallback is cached like a real hash, so every later call returns it; check
            // reports this case.
            v = "1-unhashed";
        }
        version = v;
        return v;
    }

    /** The seed the values belong to; when a different world appears, everything here is dropped. */
    long seed;

    /** The plan version the values were worked out with. */
    String plan;

    /** A square of the cell lattice and the values stored for its cells. */
    final LinkedHashMap<Long, short[]> regions = new LinkedHashMap<>();

    /**
     * Place values by key; load keeps only arrays of exactly six ints, and the caller's array is
     * stored without a copy.
     */
    final LinkedHashMap<Long, int[]> places = new LinkedHashMap<>();

    /** A way between two places; laid is false when none could be laid. */
    final LinkedHashMap<Ends, Way> ways = new LinkedHashMap<>();

    /** The way from a place to the network, per exit. */
    final LinkedHashMap<Long, Link> links = new LinkedHashMap<>();

    /**
     * A new store starts with seed 0 and the current plan; load then overwrites both from the tag
     * so that bind has something to compare.
     */
    public FarRoadStore() {
        this.plan = planVersion();
    }

    /** Drops everything when the world or the plan has changed, and remembers this world. */
    synchronized void bind(long seed) {
        String now = planVersion();
        // Example: a store loaded with seed 42 and bound with 43 is cleared; binding 42 with an
        // unchanged plan keeps everything.
        if (this.seed != seed || !now.equals(plan)) {
            // The log line and m_77762_ happen only when something is actually dropped; an empty
            // store just takes the new seed and plan.
            if (!regions.isEmpty() || !places.isEmpty() || !ways.isEmpty() || !links.isEmpty()) {
                DMZSparking.LOGGER.info(
                        "[Vegeta] far-way plan of {} (seed {}) does not fit plan {} (seed {}) - {} regions, {} places and {} ways dropped, worked out again when asked.",
                        plan, this.seed, now, seed, regions.size(), places.size(), ways.size());
                m_77762_();
            }
            regions.clear();
            places.clear();
            ways.clear();
            links.clear();
            this.seed = seed;
            plan = now;
        }
    }

    /**
     * rx fills the high 32 bits and rz the low ones, masked so that a negative rz does not set the
     * high half: regionKey(0, -1) is 0x00000000FFFFFFFF, not -1.
     */
    static long regionKey(int rx, int rz) {
        return ((long) rx << 32) | (rz & 0xffffffffL);
    }

    /** The stored value of a lattice cell, or UNKNOWN. */
    synchronized short lattice(int i, int j) {
        // floorDiv and floorMod send negative cells to the region below with a non-negative
        // offset. For (3, -5) the region is (0, -1) and the index is 27 * 32 + 3 = 867, in
        // row-major order with j as the row.
        short[] r = regions.get(regionKey(Math.floorDiv(i, CELLS), Math.floorDiv(j, CELLS)));
        return r == null ? UNKNOWN : r[Math.floorMod(j, CELLS) * CELLS + Math.floorMod(i, CELLS)];
    }

    /**
     * The first write to a region creates it filled with UNKNOWN, so a stored value of -1 cannot
     * be told apart from a cell that was never set.
     */
    synchronized void lattice(int i, int j, short value) {
        long k = regionKey(Math.floorDiv(i, CELLS), Math.floorDiv(j, CELLS));
        short[] r = regions.get(k);
        if (r == null) {
            r = new short[CELLS * CELLS];
            Arrays.fill(r, UNKNOWN);
            regions.put(k, r);
            // Trimming is needed only here, because writing into an existing region does not add a
            // map entry; insertion order is not changed by reads, so the region created first is
            // dropped first.
            trim(regions, REGIONS_MAX);
        }
        r[Math.floorMod(j, CELLS) * CELLS + Math.floorMod(i, CELLS)] = value;
        m_77762_();
    }

    synchronized int[] place(long key) {
        return places.get(key);
    }

    /**
     * Re-putting an existing key keeps its original position in the LinkedHashMap, so an updated
     * place still ages from its first insert.
     */
    synchronized void place(long key, int[] value) {
        places.put(key, value);
        trim(places, PLACES_MAX);
        m_77762_();
    }

    /**
     * Ends keeps a and b in the given order, so way(5, 9) and way(9, 5) are separate entries;
     * check relies on this.
     */
    synchronized Way way(long a, long b) {
        return ways.get(new Ends(a, b));
    }

    synchronized void way(long a, long b, Way w) {
        ways.put(new Ends(a, b), w);
        trim(ways, WAYS_MAX);
        m_77762_();
    }

    synchronized Link link(long exit) {
        return links.get(exit);
    }

    synchronized void link(long exit, Link l) {
        links.put(exit, l);
        m_77762_();
    }

    /** Drops the oldest entries until the map holds at most max. */
    private static <K> void trim(LinkedHashMap<K, ?> map, int max) {
        var it = map.keySet().iterator();
        while (map.size() > max && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("seed", seed);
        tag.m_128359_("plan", plan);
        // Two lattice values are packed into each int.
        var rs = new ListTag();
        for (var e : regions.entrySet()) {
            var t = new CompoundTag();
            t.m_128356_("k", e.getKey());
            int[] packed = new int[(e.getValue().length + 1) / 2];
            for (int i = 0; i < e.getValue().length; i++)
                packed[i / 2] |= (e.getValue()[i] & 0xffff) << (i % 2 == 0 ? 0 : 16);
            t.m_128385_("v", packed);
            rs.add(t);
        }
        tag.m_128365_("regionen", rs);
        var ps = new ListTag();
        for (var e : places.entrySet()) {
            var t = new CompoundTag();
            t.m_128356_("k", e.getKey());
            t.m_128385_("v", e.getValue());
            ps.add(t);
        }
        tag.m_128365_("orte", ps);
        var ws = new ListTag();
        for (var e : ways.entrySet()) {
            var t = new CompoundTag();
            t.m_128356_("a", e.getKey().a());
            t.m_128356_("b", e.getKey().b());
            Way w = e.getValue();
            // An unlaid way is written as its ends and the flag only; load turns it back into
            // Way.NONE.
            t.m_128379_("gelegt", w.laid());
            if (w.laid()) {
                t.m_128388_("x", bits(w.x()));
                t.m_128388_("z", bits(w.z()));
                t.m_128388_("h", bits(w.q()));
                t.m_128385_("boden", w.ground());
            }
            ws.add(t);
        }
        tag.m_128365_("wege", ws);
        var ls = new ListTag();
        for (var e : links.entrySet()) {
            var t = new CompoundTag();
            t.m_128356_("k", e.getKey());
            t.m_128356_("ort", e.getValue().partner());
            t.m_128405_("fuss", e.getValue().foot());
            Way w = e.getValue().way();
            // Partner 0 marks a link with no connection, so its way arrays are not written.
            if (e.getValue().partner() != 0L) {
                t.m_128388_("x", bits(w.x()));
                t.m_128388_("z", bits(w.z()));
                t.m_128388_("h", bits(w.q()));
                t.m_128385_("boden", w.ground());
            }
            ls.add(t);
        }
        tag.m_128365_("anschluesse", ls);
        return tag;
    }

    /**
     * Seed and plan are copied as stored with no check here; the caller must bind afterwards to
     * drop a mismatched store.
     */
    public static FarRoadStore load(CompoundTag tag) {
        FarRoadStore s = new FarRoadStore();
        s.seed = tag.m_128454_("seed");
        s.plan = tag.m_128461_("plan");
        // Region records that are too short are skipped.
        for (var t : tag.m_128437_("regionen", 10)) {
            var c = (CompoundTag) t;
            int[] packed = c.m_128465_("v");
            // Longer arrays are accepted, and only their first 512 ints are read.
            if (packed.length * 2 < CELLS * CELLS) continue;
            short[] r = new short[CELLS * CELLS];
            // The unsigned shift followed by the cast to short keeps the low 16 bits and restores
            // the sign. Example: 0xFFFF010F gives 271 at index 0 and -1 at index 1.
            for (int i = 0; i < r.length; i++) r[i] = (short) (packed[i / 2] >>> (i % 2 == 0 ? 0 : 16));
            s.regions.put(c.m_128454_("k"), r);
        }
        for (var t : tag.m_128437_("orte", 10)) {
            var c = (CompoundTag) t;
            int[] v = c.m_128465_("v");
            // Place arrays of any other length are dropped.
            if (v.length == 6) s.places.put(c.m_128454_("k"), v);
        }
        for (var t : tag.m_128437_("wege", 10)) {
            var c = (CompoundTag) t;
            var k = new Ends(c.m_128454_("a"), c.m_128454_("b"));
            // Unlaid ways keep no columns; laid ones whose arrays do not fit are skipped.
            if (!c.m_128471_("gelegt")) {
                s.ways.put(k, Way.NONE);
                continue;
            }
            double[] x = doubles(c.m_128467_("x"));
            double[] z = doubles(c.m_128467_("z"));
            double[] q = doubles(c.m_128467_("h"));
            int[] g = c.m_128465_("boden");
            // A laid way needs at least two points and four columns of equal length; otherwise it
            // is left out of the map.
            if (x.length >= 2 && z.length == x.length && q.length == x.length && g.length == x.length)
                s.ways.put(k, new Way(true, x, z, q, g));
        }
        for (var t : tag.m_128437_("anschluesse", 10)) {
            var c = (CompoundTag) t;
            long partner = c.m_128454_("ort");
            // A link without a foot is dropped, so it gets worked out again.
            int foot = c.m_128425_("fuss", 3) ? c.m_128451_("fuss") : -1;
            if (foot < 0) continue;
            if (partner == 0L) {
                s.links.put(c.m_128454_("k"), new Link(0L, Way.NONE, foot));
                continue;
            }
            double[] x = doubles(c.m_128467_("x"));
            double[] z = doubles(c.m_128467_("z"));
            double[] q = doubles(c.m_128467_("h"));
            int[] g = c.m_128465_("boden");
            // Uses the same array checks as for ways; a link that fails them is left out.
            if (x.length >= 2 && z.length == x.length && q.length == x.length && g.length == x.length)
                s.links.put(c.m_128454_("k"),
                        new Link(partner, new Way(true, x, z, q, g), foot));
        }
        return s;
    }

    /**
     * Raw bits keep every double exactly, which check depends on when it compares values such as
     * 70.22 with !=.
     */
    private static long[] bits(double[] v) {
        var out = new long[v.length];
        for (int i = 0; i < v.length; i++) out[i] = Double.doubleToRawLongBits(v[i]);
        return out;
    }

    private static double[] doubles(long[] v) {
        var out = new double[v.length];
        for (int i = 0; i < v.length; i++) out[i] = Double.longBitsToDouble(v[i]);
        return out;
    }

    /**
     * A self-test that touches no world and returns an empty list when every expectation holds.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        var s = new FarRoadStore();
        s.bind(42L);

        s.lattice(3, -5, (short) 271);
        s.lattice(-40, 70, (short) 9);
        s.place(77L, new int[]{1, 100, 200, 120, 230, 40});
        s.way(5L, 9L, Way.NONE);
        s.way(5L, 11L, new Way(true, new double[]{1.5, 2.25, 3.0},
                new double[]{-4.0, -4.125, -5.0}, new double[]{70.0, 70.22, 70.44},
                new int[]{70, 71, 70}));
        s.link(1000L, new Link(0L, Way.NONE, 3));
        s.link(1001L, new Link(77L, new Way(true, new double[]{8.0, 9.0}, new double[]{1.0, 1.5},
                new double[]{64.0, 64.22}, new int[]{64, 64}), 12));

        Way kept;
        Link link;
        // A round trip through m_7176_ and load, then bound to the same seed so that the values
        // must survive.
        var back = load(s.m_7176_(new CompoundTag()));
        back.bind(42L);
        // Cell (4, -5) lies in the same region as (3, -5) but was never written, so it must read
        // UNKNOWN.
        if (back.lattice(3, -5) != 271 || back.lattice(-40, 70) != 9
                || back.lattice(4, -5) != UNKNOWN
                || back.place(77L) == null || back.place(77L)[3] != 120)
            wrong.add("a store read back lost or changed values");
        kept = back.way(5L, 11L);
        if (back.way(5L, 9L) == null || back.way(5L, 9L).laid()
                || kept == null || !kept.laid() || kept.z()[1] != -4.125
                || kept.q()[2] != 70.44 || kept.ground()[1] != 71
                || back.way(9L, 5L) != null)
            wrong.add("a kept way read back lost or changed values");
        link = back.link(1001L);
        if (back.link(1000L) == null || back.link(1000L).partner() != 0L
                || back.link(1000L).foot() != 3
                || link == null || link.partner() != 77L
                || link.way().z()[1] != 1.5 || link.way().q()[1] != 64.22
                || link.foot() != 12 || back.link(1002L) != null)
            wrong.add("a kept link read back lost or changed values (its foot included)");

        var before = s.m_7176_(new CompoundTag());
        // With the link list removed, load must return a store with no links.
        before.m_128473_("anschluesse");
        if (!load(before).links.isEmpty())
            wrong.add("a store written before the links has links");

        var noFoot = s.m_7176_(new CompoundTag());
        // Strips the foot from every link record, so load must drop both links.
        for (var t : noFoot.m_128437_("anschluesse", 10)) ((CompoundTag) t).m_128473_("fuss");
        if (!load(noFoot).links.isEmpty())
            wrong.add("a link kept without its foot (written before the descent) is used instead of worked out again");

        var other = load(s.m_7176_(new CompoundTag()));
        other.bind(43L);
        if (other.lattice(3, -5) != UNKNOWN || other.place(77L) != null
                || other.way(5L, 9L) != null || other.link(1001L) != null)
            wrong.add("a store of another seed was used");
        var old = s.m_7176_(new CompoundTag());
        // A different plan string alone, with the same seed, must make bind clear the store.
        old.m_128359_("plan", "0-old");
        var stale = load(old);
        stale.bind(42L);
        if (stale.lattice(3, -5) != UNKNOWN || stale.place(77L) != null)
            wrong.add("a store of another plan version was used");

        var small = new LinkedHashMap<Long, int[]>();
        // trim runs after each put, as the setters do, so keys 0 to 3 are the ones that go.
        for (long i = 0; i < 14; i++) {
            small.put(i, new int[0]);
            trim(small, 10);
        }
        if (small.size() != 10 || small.containsKey(3L) || !small.containsKey(4L) || !small.containsKey(13L))
            wrong.add("the bounds do not drop the oldest first");

        if (planVersion().endsWith("unhashed")) wrong.add("the plan version could not be hashed");

        return wrong;
    }

    /** A way as columns: positions, heights and ground levels. */
    record Way(boolean laid, double[] x, double[] z, double[] q, int[] ground) {
        static final Way NONE = new Way(false, new double[0], new double[0],
                new double[0], new int[0]);

    }

    /** The way from a place to the network. */
    record Link(long partner, Way way, int foot) {
        /**
         * A link built this way has foot -1, so if it is saved, load skips it.
         */
        Link(long partner, Way way) {
            this(partner, way, -1);
        }
    }

    /** Link of a place that has no connection. */
    static final Link NO_LINK = new Link(0L, Way.NONE);

    /**
     * An ordered pair of place keys; record equality over both longs makes it usable as a map key.
     */
    record Ends(long a, long b) {}
}
