// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource (Minecraft can't be had here).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    /** A new source with a random seed. */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    /** A new source with this seed. */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** 0 (inclusive) to bound (exclusive). */
    int m_188503_(int bound);

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    /** min to max, both inclusive. */
    default int m_216332_(int min, int max) {
        return min + m_188503_(max - min + 1);
    }

    long m_188505_();

    boolean m_188499_();

    float m_188501_();

    double m_188500_();

    /** A source backed by java.util.Random. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

    }
}
