/*
 * Loads the cruise ship's block template from a JSON resource on first use and caches it. Palette
 * strings become block states, and each cell is four integers: an offset from the anchor plus a
 * palette index. Cells whose palette entry cannot be parsed are dropped and only counted in
 * unknown. Any other read failure yields NONE, so get hands back NONE rather than throwing. The
 * constructor derives a bounding box that includes the anchor itself, and inBox and chunks use it
 * to lay the template onto a world anchor.
 */
package com.nornelio.dmzsparking.cruise;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cruise ship's block template, read once from the mod's data: a
 * palette of block state strings resolved by the vanilla state parser,
 * and the cells as offsets from the anchor.
 */
final class CruiseTemplate {
    static final String PATH = "/data/dmzsparking/cruise/princess_bulma.json";

    /** The absent ship: every read survives, no ship ever comes. */
    static final CruiseTemplate NONE =
            new CruiseTemplate("", new int[0], new int[0], new int[0],
                    new BlockState[0], 0);

    final String sha;
    final int[] dx;
    final int[] dy;
    final int[] dz;
    final BlockState[] state;
    /**
     * Number of cells skipped because their palette entry did not resolve to a block state.
     */
    final int unknown;
    final int minX;
    final int maxX;
    final int minY;
    final int maxY;
    final int minZ;
    final int maxZ;

    private CruiseTemplate(String sha, int[] dx, int[] dy, int[] dz,
                           BlockState[] state, int unknown) {
        this.sha = sha;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.state = state;
        this.unknown = unknown;
        // The bounds start at 0, so the box contains the anchor: offsets only between 2 and 5 on x
        // still give minX 0 and maxX 5.
        int x0 = 0;
        int x1 = 0;
        int y0 = 0;
        int y1 = 0;
        int z0 = 0;
        int z1 = 0;
        for (int k = 0; k < dx.length; k++) {
            x0 = Math.min(x0, dx[k]);
            x1 = Math.max(x1, dx[k]);
            y0 = Math.min(y0, dy[k]);
            y1 = Math.max(y1, dy[k]);
            z0 = Math.min(z0, dz[k]);
            z1 = Math.max(z1, dz[k]);
        }
        this.minX = x0;
        this.maxX = x1;
        this.minY = y0;
        this.maxY = y1;
        this.minZ = z0;
        this.maxZ = z1;
    }

    /**
     * Null until the first get; a failed load stores NONE, so the file is not read again.
     */
    private static CruiseTemplate loaded;

    /** The bundled ship (cached); {@link #NONE} when absent or broken. */
    static synchronized CruiseTemplate get() {
        if (loaded == null) {
            loaded = load();
        }
        return loaded;
    }

    int size() {
        return dx.length;
    }

    BlockPos at(BlockPos anchor, int k) {
        return anchor.m_7918_(dx[k], dy[k], dz[k]);
    }

    /** Whether the point lies in the ship's box, reaching two blocks above its top. */
    boolean inBox(BlockPos anchor, double x, double y, double z) {
        // Upper edges are exclusive and one past the last block, and for y the edge is maxY+3,
        // leaving two spare blocks above the top. With anchor x 100, minX -3 and maxX 5, x passes
        // from 97 up to, but not including, 106.
        return x >= anchor.m_123341_() + minX
                && x < anchor.m_123341_() + maxX + 1
                && y >= anchor.m_123342_() + minY
                && y < anchor.m_123342_() + maxY + 3
                && z >= anchor.m_123343_() + minZ
                && z < anchor.m_123343_() + maxZ + 1;
    }

    Set<ChunkPos> chunks(BlockPos anchor) {
        return chunksOf(anchor.m_123341_() + minX, anchor.m_123341_() + maxX,
                anchor.m_123343_() + minZ, anchor.m_123343_() + maxZ);
    }

    static Set<ChunkPos> chunksOf(int x0, int x1, int z0, int z1) {
        // Insertion order is kept, so chunks come out column by column in x, then z.
        Set<ChunkPos> out = new LinkedHashSet<>();
        // Shifting right by 4 rounds toward negative infinity, so block -1 falls in chunk -1; x
        // from -5 to 20 spans chunks -1, 0 and 1.
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) {
            for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) {
                out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }

    private static CruiseTemplate load() {
        try (InputStream in = CruiseTemplate.class.getResourceAsStream(PATH)) {
            if (in == null) {
                DMZSparking.LOGGER.error(
                        "[Cruise] {} missing - the Princess Bulma cannot come.",
                        PATH);
                return NONE;
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            JsonArray pal = root.getAsJsonArray("palette");
            List<BlockState> states = new ArrayList<>();
            for (int k = 0; k < pal.size(); k++) {
                BlockState s = null;
                try {
                    // Parsed against the block registry with NBT disallowed; an unknown or
                    // malformed string throws and leaves s null.
                    s = BlockStateParser.m_245437_(
                                    BuiltInRegistries.f_256975_
                                            .m_255303_(), pal.get(k).getAsString(),
                                    false)
                            .f_234748_();
                } catch (Exception missing) {
                    DMZSparking.LOGGER.error(
                            "[Cruise] block {} unknown - its cells stay empty.",
                            pal.get(k).getAsString());
                }
                // Null is added too, so list indexes stay equal to palette indexes.
                states.add(s);
            }
            JsonArray b = root.getAsJsonArray("blocks");
            // Four integers per cell: the x, y and z offsets, then the palette index; values left
            // over beyond a multiple of four are ignored.
            int n = b.size() / 4;
            int unknown = 0;
            int m = 0;
            int[] x = new int[n];
            int[] y = new int[n];
            int[] z = new int[n];
            BlockState[] st = new BlockState[n];
            for (int k = 0; k + 3 < b.size(); k += 4) {
                // A palette index out of range throws here, and the outer catch turns that into
                // NONE.
                BlockState s = states.get(b.get(k + 3).getAsInt());
                if (s == null) {
                    unknown++;
                    continue;
                }
                x[m] = b.get(k).getAsInt();
                y[m] = b.get(k + 1).getAsInt();
                z[m] = b.get(k + 2).getAsInt();
                st[m++] = s;
            }
            // The arrays are trimmed to the m kept cells; a missing sha256 key also ends in NONE
            // through the outer catch.
            return new CruiseTemplate(root.get("sha256").getAsString(),
                    Arrays.copyOf(x, m), Arrays.copyOf(y, m),
                    Arrays.copyOf(z, m), Arrays.copyOf(st, m), unknown);
        } catch (Exception broken) {
            DMZSparking.LOGGER.error(
                    "[Cruise] {} unreadable - the Princess Bulma cannot come.",
                    PATH, broken);
            return NONE;
        }
    }
}
