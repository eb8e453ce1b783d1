package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.zip.GZIPInputStream;

/**
 * The way down from each valley exit: a walking ramp from the opening to the
 * land in front of it. The descent in cells - which palette block at which
 * cell, for which foot - is data in {@code talabstieg.bin}.
 */
public final class ValleyDescent {

    static final String FILE = "/data/dmzsparking/vegeta/talabstieg.bin";
    private static final int VERSION = 1;

    /** the kind of a cell */
    static final int WALK = 0, AIR = 1, PARAPET = 2, LINING = 3;

    static final double SLOPE = 0.5;          // half a block per block
    static final double START = 2.5;         // where along the ramp its own columns begin

    /** the ramp runs level this many blocks from the foot */
    static final int LEVEL_START = 6;
    /** the ramp runs level this many blocks before its end */
    static final int LEVEL_END = 4;
    /** the shortest and the longest ramp */
    static final int MIN_LENGTH = 16;
    static final int MAX_LENGTH = 72;
    /** the ramp stands at most this high over dry ground */
    static final int BANK_MAX = 6;
    /** the ramp stands at most this far above the bottom of water it crosses */
    static final int DAM_DEPTH = 24;
    static final int FREEBOARD = 2;
    /** the ground this far above the ramp's head room makes it a tunnel */
    static final int OPEN_UNDER = 3;
    /** a lamp stands every this many blocks along the way */
    static final int LAMP_EVERY = 12;
    /** the radius of valley floor around an exit's columns */
    static final int ZONE = 7;

    private ValleyDescent() {
    }

    /** one candidate foot: where the ramp starts, at which height, and which way it runs */
    record Foot(int sample, int stretch, double height,
                double ox, double oz, double ux, double uz) {
    }

    /**
     * One exit's descent: its candidate feet and its cells, each with the runs
     * that say which block it holds from which foot on.
     */
    static final class Exit {
        final String name;
        final int nodeX, nodeZ;
        /** the candidate feet, indexed by k */
        final List<Foot> feet;
        final String[] palette;
        /** the cells' positions */
        final int[] x, z;
        final short[] y;
        /** cell i's runs are those from {@code start[i]} up to {@code start[i + 1]} */
        final int[] start;
        final byte[] from;
        final short[] pal;
        final byte[] kind;
        /** the cell indices in each chunk, under {@link SliceCells#pack} keys */
        final Map<Long, int[]> chunks = new HashMap<>();
        /** the chunks holding a cell with more than one run */
        final Set<Long> varying = new HashSet<>();
        /** every column the cells stand in */
        final Set<Long> columns = new HashSet<>();
        final int minX, minZ, maxX, maxZ;
        /** the valley floor around the cells, computed once per exit */
        private volatile boolean[] zone;

        Exit(String name, int nodeX, int nodeZ, List<Foot> feet, String[] palette,
             int[] x, short[] y, int[] z, int[] start, byte[] from, short[] pal,
             byte[] kind) {
            this.name = name;
            this.nodeX = nodeX;
            this.nodeZ = nodeZ;
            this.feet = feet;
            this.palette = palette;
            this.x = x;
            this.y = y;
            this.z = z;
            this.start = start;
            this.from = from;
            this.pal = pal;
            this.kind = kind;
            int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            Map<Long, List<Integer>> byChunk = new HashMap<>();
            for (int i = 0; i < x.length; i++) {
                minX = Math.min(minX, x[i]);
                minZ = Math.min(minZ, z[i]);
                maxX = Math.max(maxX, x[i]);
                maxZ = Math.max(maxZ, z[i]);
                // The arithmetic shift floors negative coordinates, so x = -1 lies in chunk -1 and
                // x = 16 in chunk 1.
                long c = SliceCells.pack(x[i] >> 4, z[i] >> 4);
                byChunk.computeIfAbsent(c, k -> new ArrayList<>()).add(i);
                // start has one entry more than there are cells, so start[i + 1] exists for the
                // last cell.
                if (start[i + 1] - start[i] > 1) varying.add(c);
                columns.add(column(x[i], z[i]));
            }
            for (Map.Entry<Long, List<Integer>> e : byChunk.entrySet())
                chunks.put(e.getKey(), e.getValue().stream().mapToInt(Integer::intValue).toArray());
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }

        /** the palette entry and kind cell i holds for foot k, or null */
        int[] value(int i, int k) {
            int v = -1, kd = 0;
            // Runs must lie in rising order of their first foot: the last run starting at or
            // before k wins, and the loop stops at the first run starting after k, so a run placed
            // after a later-starting one is never reached.
            for (int r = start[i]; r < start[i + 1] && (from[r] & 0xFF) <= k; r++) {
                v = pal[r];
                kd = kind[r];
            }
            // v stays -1 when no run starts at or before k, so the cell holds nothing for this
            // foot.
            return v < 0 ? null : new int[]{v, kd};
        }

        /** this exit's cells in one chunk */
        int[] cells(int cx, int cz) {
            int[] c = chunks.get(SliceCells.pack(cx, cz));
            return c == null ? new int[0] : c;
        }

        /** whether a box comes within a ramp's reach of this exit's cells */
        boolean near(int bx0, int bz0, int bx1, int bz1, int pad) {
            // 72 blocks of ramp, 4 for the half width rounded up and 2 more: a reach of 78.
            int reach = MAX_LENGTH + (int) Math.ceil(FarRoadRules.REACH) + 2;
            return bx1 >= minX - pad - reach && bx0 <= maxX + pad + reach
                    && bz1 >= minZ - pad - reach && bz0 <= maxZ + pad + reach;
        }

        /** whether a column lies within {@link #ZONE} of any column of this exit */
        boolean zone(int px, int pz) {
            // Anything outside the bounding box widened by ZONE is false at once, which also keeps
            // the grid index below in range.
            if (px < minX - ZONE || px > maxX + ZONE || pz < minZ - ZONE || pz > maxZ + ZONE) return false;
            // The field is read once; threads racing here each build the same grid, and it is
            // published only after it is filled.
            boolean[] g = zone;
            // Grid width: with maxX - minX = 10 it is 10 + 14 + 1 = 25 columns.
            int w = (maxX - minX) + 2 * ZONE + 1;
            if (g == null) {
                int len = (maxZ - minZ) + 2 * ZONE + 1;
                g = new boolean[w * len];
                for (long c : columns) {
                    int cx = (int) (c >> 32), cz = (int) c;
                    for (int dx = -ZONE; dx <= ZONE; dx++)
                        for (int dz = -ZONE; dz <= ZONE; dz++)
                            if (dx * dx + dz * dz <= ZONE * ZONE)
                                g[(cz + dz - minZ + ZONE) * w + (cx + dx - minX + ZONE)] = true;
                }
                zone = g;
            }
            return g[(pz - minZ + ZONE) * w + (px - minX + ZONE)];
        }

        /**
         * the feet height on cell i holding a palette entry: half a block up on
         * a slab, a whole block up on anything else
         */
        double feet(int i, int palette) {
            return this.palette[palette].contains("_slab") ? y[i] + 0.5 : y[i] + 1.0;
        }

    }

    /** The ground under the ramp: a column's floor and its water surface. */
    interface Ground {
        int floor(int x, int z);
        int surface(int x, int z);
    }

    // table

    static long column(int x, int z) {
        // z is masked so a negative z does not spill its sign into x's half: column(1, -1) is
        // 0x00000001FFFFFFFF; reading back, (int) (key >> 32) gives x and (int) key gives z.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Loaded once under the class lock; a missing or broken file yields an empty list, which is
     * kept and never read again.
     */
    static List<Exit> exits() {
        List<Exit> e = exits;
        if (e == null) {
            synchronized (ValleyDescent.class) {
                e = exits;
                if (e == null) {
                    exits = e = load();
                }
            }
        }
        return e;
    }

    static Exit of(String name) {
        for (Exit e : exits()) if (e.name.equals(name)) return e;
        return null;
    }

    private static volatile List<Exit> exits;

    static final int NO_LAMP = 0, LAMP_POST = 1, LAMP_PARAPET = 2, LAMP_HANGING = 3;

    /**
     * Every failure is logged and ends in an empty list, so the exits simply get no descent.
     */
    private static List<Exit> load() {
        try (InputStream in = ValleyDescent.class.getResourceAsStream(FILE)) {
            if (in == null) {
                DMZSparking.LOGGER.error(
                        "[Vegeta] {} is missing - the valley exits get no descent.", FILE);
                return List.of();
            }
            return read(in);
        } catch (Exception e) {
            DMZSparking.LOGGER.error(
                    "[Vegeta] {} does not read - the valley exits get no descent: {}",
                    FILE, e.toString());
            return List.of();
        }
    }

    /** Fails on any difference from the written bytes. */
    static List<Exit> read(InputStream raw) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Hashing sits between the gzip and the data reader, so the sum is taken over the
        // decompressed bytes.
        DigestInputStream dig = new DigestInputStream(new GZIPInputStream(raw), md);
        DataInputStream in = new DataInputStream(dig);
        byte[] head = new byte[4];
        in.readFully(head);
        if (head[0] != 'D' || head[1] != 'M' || head[2] != 'Z' || head[3] != 'A') {
            throw new IOException("not a descent file");
        }
        if (in.readInt() != VERSION) throw new IOException("another version");
        int n = in.readInt();
        List<Exit> out = new ArrayList<>();
        for (int e = 0; e < n; e++) {
            String name = in.readUTF();
            int nx = in.readInt(), nz = in.readInt();
            int k = in.readInt();
            List<Foot> feet = new ArrayList<>();
            for (int i = 0; i < k; i++) {
                int sample = in.readInt(), stretch = in.readInt();
                double h = in.readDouble();
                double ox = in.readDouble(), oz = in.readDouble();
                double ux = in.readDouble(), uz = in.readDouble();
                feet.add(new Foot(sample, stretch, h, ox, oz, ux, uz));
            }
            String[] palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
            int cells = in.readInt();
            int[] x = new int[cells], z = new int[cells], start = new int[cells + 1];
            short[] y = new short[cells];
            List<int[]> runs = new ArrayList<>();
            for (int i = 0; i < cells; i++) {
                x[i] = in.readInt();
                y[i] = in.readShort();
                z[i] = in.readInt();
                // Cell i's runs begin at the number of runs read before it; start[cells] closes
                // the last cell.
                start[i] = runs.size();
                int r = in.readUnsignedByte();
                for (int j = 0; j < r; j++) {
                    int from = in.readUnsignedByte();
                    int pal = in.readShort();
                    int kind = in.readUnsignedByte();
                    // from must name an existing foot, which also keeps it within the unsigned
                    // byte that value() reads back with & 0xFF.
                    if (from >= k || pal >= palette.length)
                        throw new IOException("a run beyond the candidates or the palette");
                    runs.add(new int[]{from, pal, kind});
                }
            }
            start[cells] = runs.size();
            byte[] from = new byte[runs.size()], kind = new byte[runs.size()];
            short[] pal = new short[runs.size()];
            for (int r = 0; r < runs.size(); r++) {
                from[r] = (byte) runs.get(r)[0];
                pal[r] = (short) runs.get(r)[1];
                kind[r] = (byte) runs.get(r)[2];
            }
            out.add(new Exit(name, nx, nz, List.copyOf(feet), palette, x, y, z, start, from,
                    pal, kind));
        }
        // The digest is switched off before the stored sum is read, so the sum covers every
        // decompressed byte before it and not itself.
        dig.on(false);
        byte[] sum = new byte[32];
        in.readFully(sum);
        // Any byte after the sum fails the file, so a longer file never passes.
        if (in.read() != -1) throw new IOException("bytes after the sum");
        if (!MessageDigest.isEqual(sum, md.digest())) throw new IOException("SHA-256 does not match");
        return List.copyOf(out);
    }

    /**
     * A planned ramp: its foot, the way it runs, its heights along it, and where
     * it ends.
     */
    record Ramp(int foot, double ox, double oz, double ux, double uz, double[] h,
                int length, int endX, int endZ, int endFeet) {

        /**
         * Distance of the cell's centre along the ramp from the foot, with (ux, uz) taken as the
         * unit direction: foot (0.5, 8.5) running (1, 0) puts cell (10, 8) at 10.
         */
        double along(int x, int z) {
            return (x + 0.5 - ox) * ux + (z + 0.5 - oz) * uz;
        }

        /**
         * Signed distance of the cell's centre from the ramp's centre line; running (1, 0), it
         * grows toward +z.
         */
        double across(int x, int z) {
            return -(x + 0.5 - ox) * uz + (z + 0.5 - oz) * ux;
        }

        /** whether a column belongs to the ramp */
        boolean owns(int x, int z) {
            double a = along(x, z);
            // Owned columns lie from START to the ramp's length and within 3.5 of the centre line.
            return a >= START && a <= length && Math.abs(across(x, z)) <= 3.5;
        }

        /** the ramp's height a blocks along it, held within its length */
        double height(double a) {
            // The height is clamped to the ramp, and at the full length h[length] is returned so
            // h[i + 1] never runs past the array's length + 1 entries.
            double s = Math.max(0, Math.min(length, a));
            int i = (int) Math.floor(s);
            return i >= length ? h[length] : h[i] + (h[i + 1] - h[i]) * (s - i);
        }

        boolean beside(int x, int z) {
            double a = along(x, z);
            // A wider box than the ramp, from 8 behind the foot to 6 short of the end; it stops
            // short of the end so a road can still reach the end.
            return a >= -8.0 && a <= length - LEVEL_END - 2
                    && Math.abs(across(x, z)) <= 8.0;
        }
    }

    /** The ramp column at a cell. */
    record Column(boolean walk, int top, boolean half, boolean edge, int bankFrom,
                  int clearTo, boolean parapet, boolean tunnel, int lamp) {
        double feet() {
            return half ? top + 0.5 : top + 1.0;
        }
    }

    /**
     * The ramp column at one cell, from the ramp and the ground there alone - so
     * that laying it cell by cell and laying it whole has one answer, which the
     * self-check holds it to.
     */
    static Column column(Ramp r, int x, int z, int floor, int surface) {
        double a = r.along(x, z), across = Math.abs(r.across(x, z));
        double q = r.height(a);
        int top = FarRoadRules.top(q);
        /** a ramp lying deep enough under the ground runs in a tunnel */
        int gy = floor + 1;
        // Tunnel when the floor stands at least three blocks over the four of head room, i.e.
        // floor >= top + 7: with top 64 a floor of 71 makes a tunnel.
        boolean tunnel = gy - 1 - (top + 4) >= 3;
        /** in a tunnel the ramp clears four blocks over its top; in the open it
         *  also clears everything up to the ground */
        int clearTo = tunnel ? top + 4 : Math.max(top + 4, gy);
        // Within 2.5 of the centre line is walked; out to 3.5 is the side.
        boolean walk = across <= 2.5;
        // A side column gets a parapet only in the open and only when it stands three or more over
        // the ground.
        boolean parapet = !walk && !tunnel && top - gy >= 3;
        // floorMod keeps the phase from 0 to 11 for negative a too; lamps fall where a rounds to
        // 6, 18, 30 and so on.
        double phase = Math.floorMod((long) Math.floor(a + 0.5), LAMP_EVERY);
        int lamp = NO_LAMP;
        // Past the first six blocks and short of two before the end.
        if (phase == 6 && a > 6 && a < r.length() - 2) {
            if (tunnel && walk && across < 0.5) {
                lamp = LAMP_HANGING;
            } else if (!tunnel && !walk && r.across(x, z) > 0) {
                lamp = parapet ? LAMP_PARAPET : LAMP_POST;
            }
        }
        return new Column(walk, top, FarRoadRules.half(q),
                walk && across > 1.6, gy - 1, clearTo, parapet, tunnel,
                lamp);
    }

    /** Why no ramp holds - for the test output. */
    static final ThreadLocal<String> WHY = new ThreadLocal<>();

    /**
     * Plans the ramp for one foot, or null when none fits - and records the
     * reason in {@link #WHY}.
     *
     * The ramp runs level from the foot, then at half a block a block to the
     * first end on open, dry land whose heights the land and the water allow,
     * and runs level again over its last stretch.
     */
    static Ramp plan(int k, Foot f, Ground g, BiPredicate<Integer, Integer> open,
                     BiPredicate<Integer, Integer> free) {
        // 78 samples cover every end up to MAX_LENGTH; only indices up to MAX_LENGTH are read.
        int n = 78;
        int[] ground = new int[n];
        int[] low = new int[n];
        int[] water = new int[n];
        // (vx, vz) is the direction turned a quarter; five samples from -2.5 to 2.5 cover the
        // walking width.
        double vx = -f.uz(), vz = f.ux();
        for (int s = 0; s < n; s++) {
            int cx = (int) Math.floor(f.ox() + f.ux() * s);
            int cz = (int) Math.floor(f.oz() + f.uz() * s);
            ground[s] = g.floor(cx, cz) + 1;
            low[s] = Integer.MAX_VALUE;
            water[s] = Integer.MIN_VALUE;
            for (double w = -2.5; w <= 2.5; w += 1.25) {
                int x = (int) Math.floor(f.ox() + f.ux() * s + vx * w);
                int z = (int) Math.floor(f.oz() + f.uz() * s + vz * w);
                int fl = g.floor(x, z), su = g.surface(x, z);
                // low keeps the lowest floor across the width, water the highest surface of any
                // wet sample; MIN_VALUE means dry.
                low[s] = Math.min(low[s], fl + 1);
                if (su > fl) water[s] = Math.max(water[s], su);
            }
        }
        double hStart = f.height();
        String why = "no end on dry land within " + MAX_LENGTH;
        // Ends are tried from the shortest up, so the first that fits gives the shortest ramp.
        for (int end = MIN_LENGTH; end <= MAX_LENGTH; end++) {
            if (water[end] != Integer.MIN_VALUE) continue;             // the end stands in water
            if (!level(ground, water, end)) continue;
            int ex = (int) Math.floor(f.ox() + f.ux() * end);
            int ez = (int) Math.floor(f.oz() + f.uz() * end);
            if (!open.test(ex, ez)) continue;
            // the end's feet stand on the ground or one block above it
            for (int endFeet = ground[end]; endFeet <= ground[end] + 1; endFeet++) {
                // The sloped stretch: an end at 16 leaves 16 - 4 - 6 = 6 blocks, reaching at most
                // 3 blocks up or down.
                int run = end - LEVEL_END - LEVEL_START;
                // The small margin keeps a climb of exactly the reach from failing on rounding.
                if (Math.abs(endFeet - hStart) > SLOPE * run + 1e-9) {
                    why = "the land at " + end + " lies " + (int) Math.abs(endFeet - hStart)
                            + " from the foot, more than the grade reaches";
                    continue;
                }
                double[] h = new double[end + 1];
                // level from the foot, then an even grade to the level end
                for (int s = 0; s <= end; s++) {
                    // With an end at 16, s = 9 gives t = 0.5: halfway up the grade; t holds at 0
                    // before LEVEL_START and at 1 from the level end on.
                    double t = Math.max(0, Math.min(1.0, (s - LEVEL_START) / (double) run));
                    h[s] = hStart + (endFeet - hStart) * t;
                }
                String bad = fits(h, ground, low, water);
                if (bad != null) {
                    why = bad + " (end " + end + ")";
                    continue;
                }
                Ramp r = new Ramp(k, f.ox(), f.oz(), f.ux(), f.uz(), h, end, ex, ez, endFeet);
                // every column the ramp takes must be free
                String closed = columnsFree(r, free);
                if (closed == null) {
                    // A planned ramp leaves no reason behind from an earlier call on this thread.
                    WHY.remove();
                    return r;
                }
                why = closed;
            }
        }
        WHY.set(why);
        return null;
    }

    /** no water along the ramp's last level stretch */
    private static boolean level(int[] ground, int[] water, int end) {
        // The whole last level stretch, end included, must be dry.
        for (int s = end - LEVEL_END; s <= end; s++) {
            if (water[s] != Integer.MIN_VALUE) return false;
        }
        return true;
    }

    /**
     * Why the heights do not fit the land, or null: over water the ramp keeps
     * {@link #FREEBOARD} above it and stands neither too high over it nor too
     * far above its bottom; over dry land it stands at most {@link #BANK_MAX}
     * above the ground.
     */
    private static String fits(double[] h, int[] ground, int[] low, int[] water) {
        // The first level stretch from the foot is not held to the land.
        for (int s = LEVEL_START; s < h.length; s++) {
            double feet = FarRoadRules.snap(h[s]);
            if (water[s] != Integer.MIN_VALUE) {
                if (feet < water[s] + FREEBOARD) {
                    return "water over the ramp at " + s;
                }
                // Over water the ramp may stand at most BANK_MAX over the block above the surface
                // and at most DAM_DEPTH over the lowest floor under its width.
                if (feet - (water[s] + 1) > BANK_MAX
                        || feet - low[s] > DAM_DEPTH) {
                    return "a dam too high or too deep at " + s;
                }
            } else if (feet - ground[s] > BANK_MAX) {
                return "a bank of " + (int) (feet - ground[s]) + " at " + s;
            }
        }
        return null;
    }

    /** Why a column the ramp takes is not free, or null. */
    private static String columnsFree(Ramp r, BiPredicate<Integer, Integer> free) {
        // Half width rounded up plus one, so the box holds every column owns() can accept.
        int reach = (int) Math.ceil(FarRoadRules.REACH) + 1;
        int x0 = (int) Math.floor(Math.min(r.ox(), r.ox() + r.ux() * r.length())) - reach;
        int x1 = (int) Math.ceil(Math.max(r.ox(), r.ox() + r.ux() * r.length())) + reach;
        int z0 = (int) Math.floor(Math.min(r.oz(), r.oz() + r.uz() * r.length())) - reach;
        int z1 = (int) Math.ceil(Math.max(r.oz(), r.oz() + r.uz() * r.length())) + reach;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!r.owns(x, z)) continue;
                if (!free.test(x, z)) {
                    return "a ramp column in closed ground at " + x + " " + z;
                }
            }
        }
        return null;
    }

    /** every column a ramp runs in */
    static List<long[]> columns(Ramp r) {
        List<long[]> out = new ArrayList<>();
        int reach = (int) Math.ceil(FarRoadRules.REACH) + 1;
        int x0 = (int) Math.floor(Math.min(r.ox(), r.ox() + r.ux() * r.length())) - reach;
        int x1 = (int) Math.ceil(Math.max(r.ox(), r.ox() + r.ux() * r.length())) + reach;
        int z0 = (int) Math.floor(Math.min(r.oz(), r.oz() + r.uz() * r.length())) - reach;
        int z1 = (int) Math.ceil(Math.max(r.oz(), r.oz() + r.uz() * r.length())) + reach;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) if (r.owns(x, z)) out.add(new long[]{x, z});
        return out;
    }

    // self-check

    /**
     * Test land: rock behind the foot, a pond in front of it if asked for, and
     * gently rolling land further out.
     */
    private record Land(double ox, int stand, boolean pond)
            implements FarRoadRules.Ground, FarRoadPlan.Coarse, Ground {

        @Override
        public int floor(int x, int z) {
            // Rock stands behind the foot's line, so the ramp can only run forward.
            if (x < ox - 3.0) return 160;                             // the rock
            if (pond && x >= ox + 8 && x <= ox + 14) return 58;        // the pond's floor
            double far = Math.max(0, x - ox - 40);
            // rolling land from 40 blocks out
            return stand - 1 + (int) Math.round(2 * Math.sin(far / 37.0) + Math.min(3.0, far / 60));
        }

        @Override
        public int surface(int x, int z) {
            return pond && x >= ox + 8 && x <= ox + 14 ? 62 : floor(x, z);
        }

        @Override
        public boolean wet(int x, int z) {
            return surface(x, z) > floor(x, z);
        }

        @Override
        public boolean blocked(int x, int z) {
            // Columns short of three blocks past the foot count as the wall a road may not cross.
            return x < ox + 3.0;   // the wall itself
        }

        @Override
        public int height(int x, int z) {
            return floor(x, z);
        }
    }

    /**
     * Plans ramps on test land and checks that the landing is walked to a place
     * over the ramp and the far way from its end, and that ramps are refused
     * where they must be. Returns what is wrong.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // one foot in four places
        double[][] cases = {
                {-7.5, 8.5, 70, 0},                      // middle of a chunk
                {0.5, 8.5, 70, 0},                       // chunk edge
                {0.5, 16.5, 70, 0},                      // chunk corner
                {0.5, 8.5, 66, 1}                        // water at the foot
        };
        String[] names = {"middle of a chunk", "chunk edge", "chunk corner", "water at the foot"};
        for (int c = 0; c < cases.length; c++) {
            String bad = connected(cases[c][0], cases[c][1], (int) cases[c][2],
                    cases[c][3] > 0);
            if (bad != null) wrong.add(names[c] + ": " + bad);
        }
        // on level land the ramp ends at its shortest length
        Land flat = new Land(0.5, 70, false);
        Ramp r = plan(0, new Foot(0, 4, 70, 0.5, 8.5, 1, 0), flat, (x, z) -> true,
                (x, z) -> true);
        // On flat land at the foot's height the shortest ramp fits: its end is at floor(0.5 + 16)
        // = 16 along x, at floor(8.5) = 8 across.
        if (r == null || r.endX() != MIN_LENGTH || r.endZ() != 8) {
            wrong.add("on level land the ramp does not end " + MIN_LENGTH + " along (" +
                    (r == null ? WHY.get() : r.endX() + " " + r.endZ()) + ")");
        }
        // a foot far above the land gets no ramp
        if (plan(0, new Foot(0, 4, 120, 0.5, 8.5, 1, 0), flat, (x, z) -> true, (x, z) -> true)
                != null) {
            wrong.add("a ramp 50 blocks above the land was planned (bank beyond " + BANK_MAX + ")");
        }
        return wrong;
    }

    /** null when a place is walked to from the landing over the ramp and the far way, or why not */
    private static String connected(double ox, double oz, int stand, boolean pond) {
        Land land = new Land(ox, stand, pond);
        Foot f = new Foot(0, 4, stand, ox, oz, 1, 0);
        Ramp r = plan(0, f, land, (x, y) -> true, (x, y) -> true);
        if (r == null) return "no ramp: " + WHY.get();
        // the far way from the ramp's end to a place, kept off the ramp's sides
        FarRoadRules.Node end = new FarRoadRules.Node(100, r.endX(), r.endZ(), true);
        FarRoadRules.Node place = new FarRoadRules.Node(1, r.endX() + 220, r.endZ() + 30, true);
        FarRoadRules.Ground g = new FarRoadRules.Ground() {
            @Override public int floor(int x, int y) {
                // The end node's floor is set one below the ramp's end feet, so the road starts at
                // the ramp's height.
                return x == end.x() && y == end.z() ? r.endFeet() - 1 : land.floor(x, y);
            }
            @Override public boolean wet(int x, int y) { return land.wet(x, y); }
            @Override public int surface(int x, int y) {
                return x == end.x() && y == end.z() ? r.endFeet() - 1 : land.surface(x, y);
            }
            // The road may not run beside the ramp, so it must leave from the end.
            @Override public boolean blocked(int x, int y) { return land.blocked(x, y) || r.beside(x, y); }
        };
        FarRoadRules.Route way = FarRoadPlan.link(end, List.of(place), g, n -> g, land, 400, x -> true);
        if (way == null) return "no far way from the ramp's end: " + FarRoadPlan.WHY.get();
        Map<Long, Double> walk = new HashMap<>();
        String bad = null;
        // the landing at the foot, at the foot's height
        for (int x = (int) Math.floor(ox - 2); x <= (int) Math.floor(ox + 2); x++) {
            for (int y = (int) Math.floor(oz) - 10; y <= (int) Math.floor(oz) + 10; y++) {
                walk.put(column(x, y), f.height());
            }
        }
        // the ramp laid chunk by chunk must be the ramp laid whole
        Map<Long, Column> whole = new HashMap<>();
        Map<Long, Column> byChunk = new HashMap<>();
        for (long[] col : columns(r)) {
            int x = (int) col[0], z = (int) col[1];
            whole.put(column(x, z), column(r, x, z, land.floor(x, z), land.surface(x, z)));
        }
        // The chunk range reaches 80 blocks back from the end, enough for the longest ramp of
        // these feet, which all run toward +x.
        for (int cx = Math.floorDiv(r.endX() - 5 * 16, 16);
             cx <= Math.floorDiv(r.endX() + 8, 16); cx++) {
            for (int cz = Math.floorDiv(r.endZ() - 16, 16);
                 cz <= Math.floorDiv(r.endZ() + 16, 16); cz++) {
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        if (!r.owns(x, z)) continue;
                        byChunk.put(column(x, z),
                                column(r, x, z, land.floor(x, z), land.surface(x, z)));
                    }
                }
            }
        }
        // column() depends on the cell and its ground alone, so both layings must give equal maps.
        if (!whole.equals(byChunk)) {
            return "the ramp laid chunk by chunk differs from the whole";
        }
        for (Map.Entry<Long, Column> e : whole.entrySet()) {
            Column c = e.getValue();
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            if (!c.walk()) continue;
            if (c.clearTo() < c.top() + 4) {
                bad = "the ramp lacks head room at " + x + " " + z;
            }
            if (land.wet(x, z) && c.feet() < land.surface(x, z) + FREEBOARD) {
                bad = "water over the ramp at " + x + " " + z;
            }
            walk.put(e.getKey(), c.feet());
        }
        // the far way's walking columns off the ramp
        Map<Long, FarRoadRules.Column> wayCols = FarRoadRules.lay(List.of(way), g,
                way.minX, way.minZ, way.maxX, way.maxZ, true);
        if (!wayCols.equals(FarRoadRules.lay(List.of(way), g, way.minX, way.minZ, way.maxX, way.maxZ, false))) {
            return "the far way laid chunk by chunk differs from the whole";
        }
        for (Map.Entry<Long, FarRoadRules.Column> e : wayCols.entrySet()) {
            FarRoadRules.Column c = e.getValue();
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            if (!c.walk() || r.owns(x, z)) continue;
            // Road columns already walked west of the wall's line keep the height set there.
            if (walk.containsKey(e.getKey()) && x < ox + 2.5) continue;
            if (land.wet(x, z) && FarRoadRules.feet(c) < land.surface(x, z) + FREEBOARD) {
                bad = "water over the far way at " + x + " " + z;
            }
            walk.put(e.getKey(), FarRoadRules.feet(c));
        }
        if (bad != null) return bad;
        for (Map.Entry<Long, Double> e : walk.entrySet()) {
            int x = (int) (e.getKey() >> 32), z = (int) (long) e.getKey();
            // Only the +x and +z neighbours are compared, so each pair is checked once.
            for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
                Double o = walk.get(column(x + d[0], z + d[1]));
                if (o == null) continue;
                if (Math.abs(o - e.getValue()) > SLOPE) {
                    return "a step of " + Math.abs(o - e.getValue()) + " at " + x + " " + z;
                }
            }
        }
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Long> todo = new ArrayDeque<>();
        long start = column((int) Math.floor(ox), (int) Math.floor(oz));
        todo.add(start);
        seen.add(start);
        while (!todo.isEmpty()) {
            long k = todo.poll();
            int x = (int) (k >> 32), z = (int) k;
            // Coming within one block of the place counts as reaching it.
            if (Math.abs(x - place.x()) <= 1 && Math.abs(z - place.z()) <= 1) return null;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                long n = column(x + d[0], z + d[1]);
                Double o = walk.get(n);
                // Only neighbours within half a block of height are stepped to.
                if (o == null || Math.abs(o - walk.get(k)) > SLOPE) continue;
                if (seen.add(n)) todo.add(n);
            }
        }
        return "the place is not reached from the landing";
    }

    /**
     * The descent file against the exits: one descent at every exit's node, no
     * cell in a slice chunk, and every foot walkable. Returns what is wrong.
     */
    public static List<String> checkData() {
        List<String> wrong = new ArrayList<>();
        List<Exit> all = exits();
        // A count mismatch ends the check, as the lookup by name below would then say little.
        if (all.size() != ValleyExits.EXITS.size()) {
            wrong.add("the descent file holds " + all.size() + " exits, not "
                    + ValleyExits.EXITS.size());
            return wrong;
        }
        Map<Long, SliceCells.Chunk> slices = SliceCells.cells();
        for (ValleyExits.Exit ve : ValleyExits.EXITS) {
            Exit e = of(ve.name());
            if (e == null || e.nodeX != ve.x() || e.nodeZ != ve.z()) {
                wrong.add(ve.name() + ": no descent at its node");
                continue;
            }
            for (int i = 0; i < e.x.length; i++) {
                if (slices.containsKey(SliceCells.pack(e.x[i] >> 4, e.z[i] >> 4))) {
                    wrong.add(e.name + ": a cell in a slice chunk at " + e.x[i] + " " + e.z[i]);
                    // One offending cell is reported per exit.
                    break;
                }
            }
            for (int k = 0; k < e.feet.size(); k++) {
                String bad = walkable(e, k);
                if (bad != null) wrong.add(e.name + " foot " + k + ": " + bad);
            }
        }
        return wrong;
    }

    /**
     * Walks foot k's cells from the node to the opening: nothing solid over a
     * walking cell's head, no step between neighbours above half a block and
     * under three, and the opening reached. Returns what is wrong, or null.
     */
    static String walkable(Exit e, int k) {
        Map<Long, List<double[]>> walk = new HashMap<>();
        Set<Long> solid = new HashSet<>();
        for (int i = 0; i < e.x.length; i++) {
            int[] v = e.value(i, k);
            if (v == null) continue;
            // Kind 0 is a walking cell; its entry holds its feet height and its y.
            if (v[1] == 0) {
                walk.computeIfAbsent(column(e.x[i], e.z[i]), x -> new ArrayList<>())
                        .add(new double[]{e.feet(i, v[0]), e.y[i]});
            }
            // air and lanterns are not solid
            if (v[1] == 1 || e.palette[v[0]].contains("lantern")) continue;
            // x and z take 26 bits each and y 12, so negative coordinates pack by two's complement
            // within those widths.
            solid.add(((long) (e.x[i] & ((1 << 26) - 1)) << 38)
                    | ((long) (e.y[i] & 0xFFF) << 26)
                    | (e.z[i] & ((1 << 26) - 1)));
        }
        Foot f = e.feet.get(k);
        double start = Double.MAX_VALUE;
        long from = 0;
        double fromFeet = 0;
        for (Map.Entry<Long, List<double[]>> c : walk.entrySet()) {
            int x = (int) (c.getKey() >> 32), z = (int) (long) c.getKey();
            for (double[] w : c.getValue()) {
                int top = (int) w[1];
                // Two blocks above a walking cell must hold nothing solid.
                for (int y = top + 1; y <= top + 2; y++) {
                    if (solid.contains(((long) (x & ((1 << 26) - 1)) << 38)
                            | ((long) (y & 0xFFF) << 26) | (z & ((1 << 26) - 1)))) {
                        return "no head room over the walking cell at " + x + " " + top + " " + z;
                    }
                }
                for (int[] d : new int[][]{{1, 0}, {0, 1}}) {
                    List<double[]> o = walk.get(column(x + d[0], z + d[1]));
                    if (o == null) continue;
                    for (double[] ow : o) {
                        double step = Math.abs(ow[0] - w[0]);
                        // A height gap of three or more is taken as two levels, not a step, and
                        // only smaller gaps over half a block fail.
                        if (step > SLOPE && step < 3) {
                            return "a step of " + step + " at " + x + " " + z;
                        }
                    }
                }
            }
            // the walk starts at the walking column nearest the node
            double dn = Math.hypot(x + 0.5 - e.nodeX, z + 0.5 - e.nodeZ);
            if (dn < start) {
                start = dn;
                from = c.getKey();
                // The walk begins at the first walking entry of the column nearest the node.
                fromFeet = c.getValue().get(0)[0];
            }
        }
        // The node must lie within two blocks of a walking cell's centre.
        if (start > 2) return "no walking cell at the node";
        Set<String> seen = new HashSet<>();
        ArrayDeque<double[]> todo = new ArrayDeque<>();
        todo.add(new double[]{(int) (from >> 32), (int) from, fromFeet});
        // Keys include the feet height, so two levels in one column are walked apart.
        seen.add((int) (from >> 32) + "," + (int) from + "," + fromFeet);
        boolean reached = false;
        while (!todo.isEmpty()) {
            double[] p = todo.poll();
            // The opening is reached within two blocks of the foot and at the foot's snapped
            // height exactly.
            if (Math.hypot(p[0] + 0.5 - f.ox(), p[1] + 0.5 - f.oz()) <= 2
                    && p[2] == FarRoadRules.snap(f.height())) {
                reached = true;
                break;
            }
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = (int) p[0] + d[0], nz = (int) p[1] + d[1];
                List<double[]> o = walk.get(column(nx, nz));
                if (o == null) continue;
                for (double[] ow : o) {
                    if (Math.abs(ow[0] - p[2]) <= SLOPE && seen.add(nx + "," + nz + "," + ow[0]))
                        todo.add(new double[]{nx, nz, ow[0]});
                }
            }
        }
        return reached ? null : "the opening at " + (int) f.ox() + " " + (int) f.oz()
                + " is not reached from the node";
    }
}
