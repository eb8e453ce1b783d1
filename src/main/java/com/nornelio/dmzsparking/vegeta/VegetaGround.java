package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;

/**
 * Vegeta's valley, read once per process from the jar.
 *
 * <p>The data holds:</p>
 * <ul>
 *   <li>a sparse, bilinearly interpolated 2D height target;</li>
 *   <li>an 8-bit blend weight (sparse grid, bilinear) that fades the valley into vanilla's land;</li>
 *   <li>a "standing ground" hint per grid point (nearest point, 2D);</li>
 *   <li>a 3-D rock mask for rock that no plain height value can carry (overhangs);</li>
 * </ul>
 * plus the named anchors. Outside the grid the ground is vanilla's.
 */
public final class VegetaGround {

    /**
     * The resource is gzip-compressed; read() unpacks it before parsing.
     */
    public static final String PATH = "/data/dmzsparking/vegeta/tal.bin";
    /**
     * Only this exact version is accepted; any other value in the head rejects the whole file.
     */
    static final int VERSION = 2;

    /* Standing-ground hints per grid point. */
    public static final int HINT_NONE    = 0;
    public static final int HINT_GREEN   = 1;
    public static final int HINT_DRY     = 2;
    public static final int HINT_ROCK    = 3;
    public static final int HINT_SHORE   = 4;
    public static final int HINT_CAPITAL = 5;
    public static final int HINT_MEADOW  = 6;

    public static final String ARRIVAL = "ankunft"; //anchor name of the arrival point

    /**
     * Set before tried, so a reader that sees tried=true also sees the result, even when that
     * result is null.
     */
    private static volatile VegetaGround loaded;
    private static volatile boolean tried;

    final int gx0, gz0, gw, gl, step;
    final short[] target; //gw x gl grid points, 256th fractions of a block
    final byte[] weight;  //gw x gl grid weights, 0..255
    final byte[] hint;    //gw x gl grid hints, HINT_*
    final int mx0, my0, mz0, mw, mh, ml;
    final byte[] rock;    //mask, bit order: ((y*ml)+z)*mw+x, most significant bit first
    final Map<String, BlockPos> anchors;
    /** The regions round the valley, built lazily from the weight grid. */
    private volatile VegetaRegions regions;

    /**
     * The arrays are kept as given, not copied; nothing may change them after construction.
     */
    VegetaGround(int gx0, int gz0, int gw, int gl, int step, short[] target, byte[] weight, byte[] hint,
                 int mx0, int my0, int mz0, int mw, int mh, int ml, byte[] rock,
                 Map<String, BlockPos> anchors) {
        this.gx0 = gx0;
        this.gz0 = gz0;
        this.gw = gw;
        this.gl = gl;
        this.step = step;
        this.target = target;
        this.weight = weight;
        this.hint = hint;
        this.mx0 = mx0;
        this.my0 = my0;
        this.mz0 = mz0;
        this.mw = mw;
        this.mh = mh;
        this.ml = ml;
        this.rock = rock;
        this.anchors = anchors;
    }

    /** The valley data once read from the jar - or null if there is none. */
    public static VegetaGround get() {
        VegetaGround g = loaded;
        // A failed or missing read is cached as null too, so the jar is never read a second time.
        if (g != null || tried) return g;
        synchronized (VegetaGround.class) {
            if (!tried) {
                loaded = read();
                //written after the data: readers that see tried=true see it too
                tried = true;
            }
            return loaded;
        }
    }

    private static VegetaGround read() {
        try (InputStream raw = VegetaGround.class.getResourceAsStream(PATH)) {
            if (raw == null) {
                DMZSparking.LOGGER.warn("[Vegeta] no valley data in this jar ({}) - Vegeta's land is plain.", PATH);
                return null;
            }
            // DataInputStream reads big-endian, so the writer must emit ints and shorts in network
            // byte order.
            DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw), 1 << 16));
            byte[] magic = new byte[4];
            in.readFully(magic);
            int version = in.readInt();
            if (magic[0] != 'D' || magic[1] != 'M' || magic[2] != 'Z' || magic[3] != 'V' || version != VERSION) {
                DMZSparking.LOGGER.error("[Vegeta] valley data {} has an unknown head - ignored.", PATH);
                return null;
            }

            // Grid head order: gx0, gz0, gw, gl, step; then gw*gl shorts, gw*gl weight bytes and
            // gw*gl hint bytes, all row-major (index iz*gw+ix).
            int gx0 = in.readInt(), gz0 = in.readInt(), gw = in.readInt(), gl = in.readInt(), step = in.readInt();
            short[] target = new short[gw * gl];
            for (int i = 0; i < target.length; i++) target[i] = in.readShort();
            byte[] weight = new byte[gw * gl];
            in.readFully(weight);
            byte[] hint = new byte[gw * gl];
            in.readFully(hint);

            int mx0 = in.readInt(), my0 = in.readInt(), mz0 = in.readInt();
            int mw = in.readInt(), mh = in.readInt(), ml = in.readInt();
            // The bit count is rounded up to whole bytes, in long so the product cannot overflow
            // int; e.g. 10 bits take 2 bytes.
            byte[] rock = new byte[(int) (((long) mw * mh * ml + 7) / 8)];
            in.readFully(rock);

            int count = in.readInt();
            Map<String, BlockPos> anchors = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                // Name length is an unsigned short, so a name holds at most 65535 UTF-8 bytes.
                byte[] name = new byte[in.readUnsignedShort()];
                in.readFully(name);
                // A repeated name replaces the earlier position but keeps the earlier place in the
                // key order.
                anchors.put(new String(name, StandardCharsets.UTF_8),
                        new BlockPos(in.readInt(), in.readInt(), in.readInt()));
            }
            // Any byte left after the anchors means the head and the body disagree, so the file is
            // refused rather than half-used.
            if (in.read() != -1) {
                DMZSparking.LOGGER.error("[Vegeta] valley data {} is longer than its head says - ignored.", PATH);
                return null;
            }

            DMZSparking.LOGGER.info("[Vegeta] valley data read: grid {}x{} every {} from {} {}, rock mask {}x{}x{} "
                    + "from {} {} {}, anchors {}.", gw, gl, step, gx0, gz0, mw, mh, ml, mx0, my0, mz0, anchors.keySet());
            return new VegetaGround(gx0, gz0, gw, gl, step, target, weight, hint, mx0, my0, mz0, mw, mh, ml, rock, anchors);
        } catch (IOException | RuntimeException e) {
            DMZSparking.LOGGER.error("[Vegeta] valley data {} unreadable - Vegeta's land is plain.", PATH, e);
            return null;
        }
    }

    /** The regions round the valley, built once on first use. */
    public VegetaRegions regions() {
        // Double-checked on the volatile field: the lock on this is taken only while regions is
        // still unbuilt.
        VegetaRegions r = regions;
        if (r == null) {
            synchronized (this) {
                r = regions;
                if (r == null) {
                    long t0 = System.nanoTime();
                    r = new VegetaRegions(gx0, gz0, gw, gl, step, weight);
                    regions = r;
                    DMZSparking.LOGGER.info("[Vegeta] regions round the valley ready ({} ms).",
                            (System.nanoTime() - t0) / 1_000_000);
                }
            }
        }
        return r;
    }

    /**
     * Null for an unknown name.
     */
    public BlockPos anchor(String name) {
        return anchors.get(name);
    }

    /** True where rock stands - the mask answers only INSIDE its box; outside it reads empty. */
    public boolean rock(int x, int y, int z) {
        int dx = x - mx0, dy = y - my0, dz = z - mz0;
        if (dx < 0 || dx >= mw || dy < 0 || dy >= mh || dz < 0 || dz >= ml) return false;
        // Example: mw=4, ml=3, dx=3, dy=1, dz=2 gives bit ((1*3)+2)*4+3 = 23, so byte 2 and mask
        // 0x80>>>7 = 0x01.
        long bit = (((long) dy * ml) + dz) * mw + dx;
        return (rock[(int) (bit >>> 3)] & (0x80 >>> (bit & 7))) != 0;
    }

    /** The interpolated target NUMERATOR at a surface block, in 256 * step * step fractions of a block. */
    public long targetNumerator(int x, int z) {
        //floorDiv, not division: cell index and fraction must agree across zero
        int ix = Math.floorDiv(x - gx0, step);
        int iz = Math.floorDiv(z - gz0, step);
        // fx and fz lie in 0..step-1 even left of gx0; e.g. step 8, x-gx0 = -3 gives ix=-1, fx=5.
        int fx = x - gx0 - ix * step;
        int fz = z - gz0 - iz * step;
        //clamp to the grid instead of reading over the border
        ix = Math.max(0, Math.min(gw - 2, ix));
        iz = Math.max(0, Math.min(gl - 2, iz));
        long nw = target[iz * gw + ix];
        long ne = target[iz * gw + ix + 1];
        long sw = target[(iz + 1) * gw + ix];
        long se = target[(iz + 1) * gw + ix + 1];
        // The four corner weights always sum to step*step; e.g. step 4, fx=1, fz=2 gives 6+2+6+2 =
        // 16.
        return (long) (step - fx) * (step - fz) * nw + (long) fx * (step - fz) * ne
                + (long) (step - fx) * fz * sw + (long) fx * fz * se;
    }

    /** The column height: the interpolated target numerator divided by 256, rounded up. */
    public int standing(int x, int z) {
        // Ceiling division via negated floorDiv: 513 gives 3, 512 gives 2, -255 gives 0.
        return (int) -Math.floorDiv(-targetNumerator(x, z), 256L);
    }

    /** The blend weight of the bilinear quad at a surface block, 0.0..1.0. */
    public double weight(int x, int z) {
        int ix = Math.floorDiv(x - gx0, step);
        int iz = Math.floorDiv(z - gz0, step);
        // Unlike targetNumerator there is no clamp: the last grid row and column already count as
        // beyond, and weight is 0 there.
        if (ix < 0 || iz < 0 || ix >= gw - 1 || iz >= gl - 1) return 0; //beyond the grid: Vanilla alone
        int fx = x - gx0 - ix * step;
        int fz = z - gz0 - iz * step;
        // Bytes are read unsigned so 255 stays 255, not -1.
        int nw = weight[iz * gw + ix] & 0xFF;
        int ne = weight[iz * gw + ix + 1] & 0xFF;
        int sw = weight[(iz + 1) * gw + ix] & 0xFF;
        int se = weight[(iz + 1) * gw + ix + 1] & 0xFF;
        //all four corners full: exactly full, without rounding
        if (nw == 255 && ne == 255 && sw == 255 && se == 255) return 1;
        // The sum is at most 255*step*step, so it stays an int for any realistic step.
        int sum = (step - fx) * (step - fz) * nw + fx * (step - fz) * ne
                + (step - fx) * fz * sw + fx * fz * se;
        return sum / (255.0 * step * step);
    }

    /** The standing-ground hint of the column; 0 = none (on the NEAREST grid point). */
    public int hint(int x, int z) {
        // Adding step/2 rounds to the nearest point; with step 8, offsets 0..3 go to point 0 and
        // 4..11 to point 1.
        int ix = Math.floorDiv(x - gx0 + step / 2, step);
        int iz = Math.floorDiv(z - gz0 + step / 2, step);
        // Every grid point is valid here, including the last row and column, because no neighbour
        // is read.
        if (ix < 0 || iz < 0 || ix >= gw || iz >= gl) return HINT_NONE;
        return hint[iz * gw + ix] & 0xFF;
    }

    /**
     * The terrain at a block, ONE sum for target and overhang:
     * rock reads full, elsewhere the surface density - where the blend weight is below 1,
     * blended with the vanilla value from {@code outside}.
     */
    public double density(int x, int y, int z, java.util.function.DoubleSupplier outside) {
        // Rock short-circuits, so outside is never asked where the mask holds rock.
        if (rock(x, y, z)) return 1;
        return surfaceDensity(x, y, z, outside);
    }

    /** The surface density without the rock mask - for callers that search for the SURFACE and
     * must not find the overhang rock as "the surface". */
    public double surfaceDensity(int x, int y, int z, java.util.function.DoubleSupplier outside) {
        double w = weight(x, z);
        // outside is called only while w < 1; check() relies on this when it passes a throwing
        // supplier.
        if (w <= 0) return outside.getAsDouble();
        double v = targetNumerator(x, z) / 256.0;
        // Positive below the target, negative above, saturating 8 blocks away; e.g. target 80
        // gives 0.5 at y=76, 1 at y=72 and -1 at y=88.
        double near = Math.max(-1, Math.min(1, (v - y) / 8.0));
        if (w >= 1) return near;
        return w * near + (1 - w) * outside.getAsDouble();
    }

    /**
     * Self-check of the data. Everything in the pure valley is asked WITHOUT Vanilla: the
     * {@code outside} supplier throws if it is asked, so the answer shows what this file alone means.
     * Returns the list of failures, empty when all holds.
     */
    public static List<String> check() {
        List<String> fail = new ArrayList<>();
        VegetaGround g = get();
        if (g == null) {
            fail.add("no valley data in this jar");
            return fail;
        }
        //throws when the vanilla value is nevertheless asked - in the pure valley it is never called
        java.util.function.DoubleSupplier never = () -> {
            throw new IllegalStateException("vanilla's land asked where the valley holds alone");
        };

        //1) the arrival lies on solid ground at its height, on the capital biome
        BlockPos arrival = g.anchor(ARRIVAL);
        if (arrival == null) {
            fail.add("the valley data names no arrival");
        } else {
            // The throwing supplier surfaces here as IllegalStateException and is turned into a
            // failure line instead of ending the check.
            try {
                int ax = arrival.m_123341_(), ay = arrival.m_123342_(), az = arrival.m_123343_();
                // The exact comparison with 1 works because weight() returns exactly 1 when all
                // four corners are 255.
                if (g.weight(ax, az) != 1 || g.standing(ax, az) != ay || g.density(ax, ay - 1, az, never) <= 0
                        || g.density(ax, ay, az, never) > 0)
                    fail.add("the arrival " + arrival.m_123344_() + " is not standing ground at its height in the pure valley");
                if (VegetaBiomeSource.pick(g, ax, az) != 1)
                    fail.add("the arrival is not on the quiet capital ground");
            } catch (IllegalStateException e) {
                fail.add("arrival: " + e.getMessage());
            }
        }

        //2) the spur plateau, the overhang and the gate in the same sum
        try {
            //plateau crown with air above
            if (g.density(0, 171, -200, never) <= 0 || g.density(0, 172, -200, never) > 0)
                fail.add("the spur's plateau does not carry at 171 with air above");
            //overhang: rock above the bay, air beneath
            if (g.density(0, 165, -110, never) <= 0 || g.density(0, 120, -110, never) > 0)
                fail.add("the overhang over the bay is not rock above and air beneath");
            //the preliminary surface must not count the overhang rock as the surface
            if (g.surfaceDensity(0, 100, -130, never) > 0 || g.surfaceDensity(7, 130, -139, never) > 0)
                fail.add("the preliminary surface under the crown still counts the rock - the aquifer would fill it");
            //the rock gate is open air
            if (g.density(-50, 100, -171, never) > 0) fail.add("the rock gate is closed at -50 100 -171");
            //green plateaus: meadow ground standing at 80
            for (int[] green : new int[][] { {-125, -180}, {-110, -170}, {-140, -190} }) {
                if (g.hint(green[0], green[1]) != HINT_MEADOW
                        || VegetaBiomeSource.pick(g, green[0], green[1]) != 7
                        || g.standing(green[0], green[1]) != 80)
                    fail.add("the green plateau at " + green[0] + " " + green[1] + " is not meadow standing at 80 (hint "
                            + g.hint(green[0], green[1]) + ", standing " + g.standing(green[0], green[1]) + ")");
            }
        } catch (IllegalStateException e) {
            fail.add("spur: " + e.getMessage());
        }

        //3) outside the grid the interface speaks Vanilla alone
        double far = g.density(g.gx0 - 1000, 64, g.gz0 - 1000, () -> 0.25);
        if (far != 0.25)
            fail.add("far away the ground is not vanilla's (" + far + ")");
        return fail;
    }

}
