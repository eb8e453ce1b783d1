package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Places the configured inner feature. When a slice cell lies in the box around the origin, it
 * snapshots the box first. If any block the feature changed collides with a slice cell, every
 * changed block is put back and placement reports false.
 */
public final class SliceSafeFeature extends Feature<SliceSafeFeature.Config> {

    /** Extent of the box around the origin that is compared before and after
     *  placing: REACH to each side, BELOW under and ABOVE over the origin. */
    static final int REACH = 8;
    static final int BELOW = 1;
    static final int ABOVE = 16;

    public record Config(Holder<ConfiguredFeature<?, ?>> feature) implements FeatureConfiguration {
        public static final Codec<Config> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(ConfiguredFeature.f_65374_.fieldOf("feature").forGetter(Config::feature))
                        .apply(instance, Config::new));

        @Override
        public Stream<ConfiguredFeature<?, ?>> m_7817_() {
            return feature.m_203334_().m_65398_();
        }
    }

    public SliceSafeFeature() { super(Config.CODEC); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();
        ConfiguredFeature<?, ?> inner = context.m_159778_().feature().m_203334_();

        Map<Long, SliceCells.Chunk> cells = SliceCells.cells();
        int x0 = origin.m_123341_() - REACH, x1 = origin.m_123341_() + REACH;
        int z0 = origin.m_123343_() - REACH, z1 = origin.m_123343_() + REACH;
        // The box is cut to the level's height bounds. If no height is left, y0 exceeds y1 and the
        // inner feature places without a check.
        int y0 = Math.max(level.m_141937_(), origin.m_123342_() - BELOW);
        int y1 = Math.min(level.m_151558_() - 1, origin.m_123342_() + ABOVE);

        // No slice cell anywhere near: place as the inner feature does.
        if (y0 > y1 || !SliceCells.any(cells, x0, x1, y0, y1, z0, z1)) {
            return inner.m_224953_(level, context.m_159775_(), context.m_225041_(), origin);
        }

        // With REACH 8 the box is 17 by 17 blocks and at most 18 high, so at most 5202 states are
        // held.
        int sx = x1 - x0 + 1, sy = y1 - y0 + 1, sz = z1 - z0 + 1;
        BlockState[] before = new BlockState[sx * sy * sz];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Index is (y * sz + z) * sx + x. The restore below recomputes the same index from world
        // coordinates, so both must keep this order.
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++)
                    before[(y * sz + z) * sx + x]
                            = level.m_8055_(cursor.m_122178_(x0 + x, y0 + y, z0 + z));

        // A placement that reports failure returns false without any comparison or restore.
        if (!inner.m_224953_(level, context.m_159775_(), context.m_225041_(), origin)) return false;

        List<BlockPos> changed = new ArrayList<>();
        boolean hit = false;
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    BlockState now = level.m_8055_(cursor.m_122178_(x0 + x, y0 + y, z0 + z));
                    // Identity comparison: block states are shared instances, so any other state
                    // is a different object.
                    if (now == before[(y * sz + z) * sx + x]) continue;
                    // The cursor is reused for every cell, so a separate position is stored rather
                    // than the cursor.
                    changed.add(cursor.m_7949_());
                    // A log at the origin's height also collides when a cell
                    // lies directly under it.
                    if (!hit) hit = collides(cells, cursor.m_123341_(), cursor.m_123342_(), cursor.m_123343_(),
                            origin.m_123342_(), now.m_204336_(BlockTags.f_13106_));
                }
        if (!hit) return true;
        // Put every changed block back as it was.
        for (BlockPos c : changed)
            level.m_7731_(c, before[((c.m_123342_() - y0) * sz + (c.m_123343_() - z0)) * sx + (c.m_123341_() - x0)], 19);
        // False tells the caller nothing was placed, after the box has been restored.
        return false;
    }

    /**
     * A block collides when a slice cell lies at its position, or when it is
     * a log at the origin's height with a slice cell right under it.
     */
    static boolean collides(Map<Long, SliceCells.Chunk> cells, int x, int y, int z, int originY, boolean log) {
        return SliceCells.has(cells, x, y, z)
                || (log && y == originY && SliceCells.has(cells, x, y - 1, z));
    }

    /**
     * Each block is {x, y, z, log}, where any non-zero fourth value means a log. Returns at the
     * first collision, and false for no blocks.
     */
    static boolean collides(Map<Long, SliceCells.Chunk> cells, int originY, int[]... blocks) {
        for (int[] b : blocks) {
            if (collides(cells, b[0], b[1], b[2], originY, b[3] != 0)) return true;
        }
        return false;
    }

    /**
     * Builds a cell map from runs {x, yFrom, yTo, z}, written in the gz format
     * that SliceCells reads: header, per chunk a column mask and the runs of
     * each column, then the SHA-256 of the body.
     */
    static Map<Long, SliceCells.Chunk> synthetic(int[]... runs) throws Exception {
        // Sorts by the high int and then the low int of the key, both signed: the two ints written
        // per chunk below.
        TreeMap<Long, TreeMap<Integer, List<int[]>>> chunks =
                new TreeMap<>((a, b) -> {
                    int c = Integer.compare((int) (a >> 32), (int) (b >> 32));
                    return c != 0 ? c : Integer.compare((int) (long) a, (int) (long) b);
                });
        for (int[] r : runs) {
            // Column index is (z & 15) << 4 | (x & 15), from 0 to 255. For example, x 18 and z 8
            // give chunk (1, 0) and column 8 << 4 | 2 = 130.
            chunks.computeIfAbsent(SliceCells.pack(r[0] >> 4, r[3] >> 4), k -> new TreeMap<>())
                    .computeIfAbsent((r[3] & 15) << 4 | r[0] & 15, k -> new ArrayList<>())
                    .add(new int[]{r[1], r[2]});
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        int columns = 0, nruns = 0, total = 0;
        for (var cols : chunks.values()) for (var col : cols.values()) {
            columns++;
            nruns += col.size();
            // Runs are inclusive, so y 64 to 68 counts 5 cells.
            for (int[] r : col) total += r[1] - r[0] + 1;
        }
        out.writeBytes("DMZS");
        out.writeInt(1);
        out.writeInt(chunks.size());
        out.writeInt(columns);
        out.writeInt(nruns);
        out.writeInt(total);
        for (var e : chunks.entrySet()) {
            out.writeInt((int) (e.getKey() >> 32));
            out.writeInt((int) (long) e.getKey());
            byte[] mask = new byte[32];
            // One bit per column, 256 bits in 32 bytes. Column 130 sets bit 2 of byte 16. Columns
            // are written below in ascending index, the same order as the mask bits.
            for (int i : e.getValue().keySet()) mask[i >> 3] |= 1 << (i & 7);
            out.write(mask);
            for (var col : e.getValue().values()) {
                // The run count takes one byte and each y bound a short, so these values must fit
                // those widths.
                out.writeByte(col.size());
                for (int[] r : col) {
                    out.writeShort(r[0]);
                    out.writeShort(r[1]);
                }
            }
        }
        out.flush();
        byte[] raw = body.toByteArray();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write(raw);
            // The digest goes inside the gzip stream, right after the body it covers.
            g.write(MessageDigest.getInstance("SHA-256").digest(raw));
        }
        return SliceCells.read(new ByteArrayInputStream(gz.toByteArray()));
    }

    /** Selftest: returns the failures, empty when the rules hold. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        try {
            // A way along x at z 8 (y 64 to 68), and one more column at (16, 16).
            List<int[]> r = new ArrayList<>();
            for (int x = 2; x <= 20; x++) r.add(new int[]{x, 64, 68, 8});
            r.add(new int[]{16, 64, 68, 16});
            // A wall at x 40, and a foundation (y 60 to 63) at x and z 30 to 35.
            for (int z = 0; z <= 10; z++) r.add(new int[]{40, 64, 70, z});
            for (int x = 30; x <= 35; x++)
            for (int z = 30; z <= 35; z++) r.add(new int[]{x, 60, 63, z});
            // A high deck (y 90 to 91) at x and z 50 to 55.
            for (int x = 50; x <= 55; x++)
            for (int z = 50; z <= 55; z++) r.add(new int[]{x, 90, 91, z});
            Map<Long, SliceCells.Chunk> m = synthetic(r.toArray(new int[0][]));

            int[] trunk = {8, 65, 4, 1};
            if (!collides(m, 65, trunk, new int[]{8, 67, 8, 0})
                    || collides(m, 65, trunk, new int[]{8, 69, 8, 0}, new int[]{8, 67, 7, 0}))
                wrong.add("a crown in a way's headroom (middle of a chunk) is not kept out, or one above or beside it is");
            // x 16 falls in chunk 1 while the trunk stands in chunk 0.
            if (!collides(m, 65, new int[]{14, 65, 4, 1}, new int[]{16, 66, 8, 0})
                    || collides(m, 65, new int[]{14, 65, 4, 1}, new int[]{15, 66, 9, 0}))
                wrong.add("a crown reaching into the next chunk's way is not kept out (chunk edge)");
            if (!collides(m, 65, new int[]{14, 65, 14, 1}, new int[]{16, 66, 16, 0})
                    || collides(m, 65, new int[]{14, 65, 14, 1}, new int[]{15, 66, 15, 0}))
                wrong.add("a crown reaching into the diagonal chunk's way is not kept out (chunk corner)");
            // Wall cells are only at x 40. Blocks at x 39 and 41 stand beside it and must not
            // collide.
            if (collides(m, 64, new int[]{37, 64, 5, 1}, new int[]{37, 70, 5, 1}, new int[]{39, 69, 5, 0},
                    new int[]{39, 64, 5, 0}, new int[]{41, 71, 5, 0}))
                wrong.add("a tree right beside a house wall is kept out");
            // The deck starts at y 90, so leaves at y 89 stay just under it.
            if (collides(m, 70, new int[][]{{52, 70, 52, 1}, {52, 80, 52, 1}, {54, 85, 53, 0}, {53, 89, 52, 0}}))
                wrong.add("a tree under a high deck is kept out");
            // A trunk right on the foundation is kept out, one a block above it
            // is not; a bush on a way, or with leaves in its headroom, is kept out.
            if (!collides(m, 64, new int[]{32, 64, 32, 1}, new int[]{32, 68, 32, 1})
                    || collides(m, 65, new int[][]{{32, 65, 32, 1}}))
                wrong.add("a trunk on a foundation is not kept out (or one standing a block above it is)");
            // With the origin at y 65, a log at (10, 65, 8) lies inside the way's run itself.
            if (!collides(m, 65, new int[]{10, 65, 6, 1}, new int[]{10, 65, 8, 0})
                    || !collides(m, 65, new int[][]{{10, 65, 8, 1}}))
                wrong.add("a bush on a way or with its leaves in the way's headroom is not kept out");
            // The runs read back exactly, inclusive at both ends.
            if (!SliceCells.has(m, 20, 68, 8) || SliceCells.has(m, 21, 66, 8)
                    || SliceCells.has(m, 20, 69, 8) || SliceCells.has(m, 16, 66, 15))
                wrong.add("the synthetic cells do not read back (bit order or runs)");
            // The box test sees the column at (16, 16) and nothing outside the cells.
            if (!SliceCells.any(m, 15, 17, 60, 64, 15, 17)
                    || SliceCells.any(m, 60, 70, 0, 255, 60, 70)
                    || SliceCells.any(m, 50, 55, 70, 89, 50, 55))
                wrong.add("the box test does not see the cells in a box, or sees some outside");
        } catch (Exception ex) {
            wrong.add("the synthetic cell file does not read: " + ex);
        }

        // The real file: places known to lie in the slice cells, and places
        // that must stay free.
        Map<Long, SliceCells.Chunk> real = SliceCells.cells();
        // An empty map counts as a failed read, since the real file is expected to hold cells.
        if (real.isEmpty()) {
            wrong.add("the slice cells did not read");
        } else {
            if (!SliceCells.has(real, -70, 72, -212) || SliceCells.has(real, -70, 75, -212)
                    || !SliceCells.has(real, -95, 78, -221)
                    || !SliceCells.has(real, 252, 128, -201))
                wrong.add("the gate way's headroom, the gatehouse roof or the base's foundation is not in the slice cells");
            boolean villageBush = collides(real, 81, new int[][]{{-826, 81, 455, 1}});
            boolean neighbourFree = !SliceCells.any(real, -815, -811, 79, 82, 437, 441);
            if (!villageBush || !neighbourFree)
                wrong.add("the bush on the village ground (-826 81 455) is not taken back, or the one beside it (-813 80 439) would be");
            // A point far from every slice.
            if (SliceCells.any(real, 1990, 2010, -64, 319, 1990, 2010))
                wrong.add("a slice cell far from every slice");
        }
        return wrong;
    }
}
