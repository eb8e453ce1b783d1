package com.nornelio.dmzsparking.client.space;

import net.minecraft.world.phys.Vec3;

/**
 * Vegeta as seen from space: which ground shows in each cell of its cube and how much cloud
 * lies over it.
 *
 * <p>Vegeta is a dry world: a tenth of it lies under shallow seas edged with coarse shore, the
 * rest is dripstone crags, packed mud basins, pale terracotta plateaus and dusty flats. Both
 * maps are laid out as the surface faces are - index {@code (face * cells + i) * cells + j},
 * face order {@link SpaceTextures#AXES} - and made once per size.
 */
public final class VegetaLook {

    /** The kinds of ground, each drawn from its own block tile. */
    public enum Tile {
        DEEP, SEA, SHALLOW, EDGE, DRIPSTONE, PACKED_MUD, LIGHT_GRAY_TERRACOTTA, COARSE_DIRT
    }

    /** The share of Vegeta under water, as its planet says. */
    private static final double WATER = 0.10;

    private static int tilesCells = -1;
    private static Tile[] tiles;
    private static int cloudCells = -1;
    private static float[] clouds;

    private VegetaLook() {}

    /** The ground of every cell, for {@code cells} cells along a face edge. */
    public static synchronized Tile[] tiles(int cells) {
        if (tiles == null || tilesCells != cells) {
            tiles = makeTiles(cells);
            tilesCells = cells;
        }
        return tiles.clone();
    }

    /** The cloud cover of every cell, 0 clear to 1 closed. */
    public static synchronized float[] clouds(int cells) {
        if (clouds == null || cloudCells != cells) {
            clouds = makeClouds(cells);
            cloudCells = cells;
        }
        return clouds.clone();
    }

    private static Tile[] makeTiles(int cells) {
        Noise3 land = new Noise3(0x7E6E7AL);
        Noise3 rock = new Noise3(0x7E6E7BL);
        int n = 6 * cells * cells;
        double[] height = new double[n];
        double[] kind = new double[n];
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    Vec3 d = SpaceTextures.direction(f, (i + 0.5) / cells * 2 - 1, (j + 0.5) / cells * 2 - 1).m_82541_();
                    int k = (f * cells + i) * cells + j;
                    height[k] = land.fbm(d.f_82479_ * 3 + 7, d.f_82480_ * 3 + 7, d.f_82481_ * 3 + 7, 0.6, 5);
                    kind[k] = rock.fbm(d.f_82479_ * 5 + 3, d.f_82480_ * 5 + 3, d.f_82481_ * 5 + 3, 0.8, 3);
                }
            }
        }
        // Sea level lies where the lowest tenth of the cells ends.
        double[] sorted = height.clone();
        java.util.Arrays.sort(sorted);
        double sea = sorted[(int) Math.min(n - 1, Math.round(WATER * n))];
        Tile[] out = new Tile[n];
        for (int k = 0; k < n; k++) {
            double h = height[k] - sea;
            if (h < -0.08) out[k] = Tile.DEEP;
            else if (h < -0.03) out[k] = Tile.SEA;
            else if (h < 0.0) out[k] = Tile.SHALLOW;
            else if (h < 0.02) out[k] = Tile.EDGE;
            else if (h > 0.22) out[k] = Tile.DRIPSTONE;
            else if (kind[k] > 0.58) out[k] = Tile.LIGHT_GRAY_TERRACOTTA;
            else if (kind[k] < 0.42) out[k] = Tile.PACKED_MUD;
            else out[k] = Tile.COARSE_DIRT;
        }
        return out;
    }

    private static float[] makeClouds(int cells) {
        Noise3 noise = new Noise3(0x7E6E7CL);
        float[] out = new float[6 * cells * cells];
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    Vec3 d = SpaceTextures.direction(f, (i + 0.5) / cells * 2 - 1, (j + 0.5) / cells * 2 - 1).m_82541_();
                    double v = noise.fbm(d.f_82479_ * 2.4 + 40, d.f_82480_ * 2.4 + 40, d.f_82481_ * 2.4 + 40, 0.9, 4);
                    // A dry world: cloud only where the field runs high, thin at its edges.
                    out[(f * cells + i) * cells + j] = (float) Math.max(0.0, Math.min(0.8, (v - 0.6) * 3.5));
                }
            }
        }
        return out;
    }
}
