package com.nornelio.dmzsparking.client.space;

import java.util.Random;

/**
 * Seeded gradient noise in three dimensions, and its fractal sum - the raw stuff of the baked
 * planet faces, clouds, sky and sun grain.
 *
 * <p>The same seed gives the same field on every machine, so a body looks the same for everyone.
 * Values of {@link #fbm} lie in 0..1 around 0.5.
 */
public final class Noise3 {

    /** The twelve edge directions of a cube, as Perlin's improved noise uses them. */
    private static final int[][] GRADIENTS = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
            {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

    /** The shuffled lattice, doubled so a lookup never wraps. */
    private final int[] perm = new int[512];

    public Noise3(long seed) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        // Fisher-Yates with the seed's own generator, so the lattice follows the seed alone.
        Random random = new Random(seed);
        for (int i = 255; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    /** One octave of gradient noise, about -1..1, 0 on every lattice point. */
    public double noise(double x, double y, double z) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y), zi = (int) Math.floor(z);
        double xf = x - xi, yf = y - yi, zf = z - zi;
        int X = xi & 255, Y = yi & 255, Z = zi & 255;
        double u = fade(xf), v = fade(yf), w = fade(zf);
        int a = perm[X] + Y, aa = perm[a] + Z, ab = perm[a + 1] + Z;
        int b = perm[X + 1] + Y, ba = perm[b] + Z, bb = perm[b + 1] + Z;
        double x1 = lerp(u, grad(perm[aa], xf, yf, zf), grad(perm[ba], xf - 1, yf, zf));
        double x2 = lerp(u, grad(perm[ab], xf, yf - 1, zf), grad(perm[bb], xf - 1, yf - 1, zf));
        double y1 = lerp(v, x1, x2);
        double x3 = lerp(u, grad(perm[aa + 1], xf, yf, zf - 1), grad(perm[ba + 1], xf - 1, yf, zf - 1));
        double x4 = lerp(u, grad(perm[ab + 1], xf, yf - 1, zf - 1), grad(perm[bb + 1], xf - 1, yf - 1, zf - 1));
        double y2 = lerp(v, x3, x4);
        return lerp(w, y1, y2);
    }

    /**
     * The fractal sum of {@code octaves} octaves, each at twice the frequency of the one before
     * and {@code gain} times its weight, brought into 0..1. A gain of 1 weighs every octave
     * alike; below 1 the broad shapes lead.
     */
    public double fbm(double x, double y, double z, double gain, int octaves) {
        double sum = 0, weight = 1, total = 0, f = 1;
        for (int o = 0; o < Math.max(1, octaves); o++) {
            sum += weight * noise(x * f, y * f, z * f);
            total += weight;
            weight *= gain;
            f *= 2;
        }
        // One octave rarely leaves -0.7..0.7; the stretch lets the sum use the whole range.
        double n = sum / Math.max(1.0e-9, total) * 1.4;
        return Math.max(0.0, Math.min(1.0, 0.5 + 0.5 * n));
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double grad(int hash, double x, double y, double z) {
        int[] g = GRADIENTS[hash % 12];
        return g[0] * x + g[1] * y + g[2] * z;
    }
}
