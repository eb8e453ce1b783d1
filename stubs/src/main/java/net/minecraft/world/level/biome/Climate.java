// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Climate (Minecraft can't be had here).
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Climate parameters: six noise values at a point, kept as longs scaled by 10000. */
public final class Climate {
    private Climate() {
    }

    /** A point in climate space (temperature, humidity, continentalness, erosion, depth, weirdness). */
    public record TargetPoint(long f_187003_, long f_187004_, long f_187005_, long f_187006_, long f_187007_, long f_187008_) {
        public long temperature() { return f_187003_; }
        public long humidity() { return f_187004_; }
        public long continentalness() { return f_187005_; }
        public long erosion() { return f_187006_; }
        public long depth() { return f_187007_; }
        public long weirdness() { return f_187008_; }
    }

    /** Samples the six climate functions at quart positions. */
    public record Sampler(DensityFunction f_186849_, DensityFunction f_186850_, DensityFunction f_186851_,
                          DensityFunction f_186852_, DensityFunction f_186853_, DensityFunction f_186854_) {
        public TargetPoint sample(int qx, int qy, int qz) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(qx << 2, qy << 2, qz << 2);
            return new TargetPoint(quantize(f_186849_, at), quantize(f_186850_, at), quantize(f_186851_, at),
                    quantize(f_186852_, at), quantize(f_186853_, at), quantize(f_186854_, at));
        }
        public TargetPoint m_183445_(int qx, int qy, int qz) { return sample(qx, qy, qz); }

        private static long quantize(DensityFunction f, DensityFunction.FunctionContext at) {
            return f == null ? 0L : quantizeCoord((float) f.m_207386_(at));
        }
    }

    /** A climate value as the scaled long. */
    public static long quantizeCoord(float v) { return (long) (v * 10000.0F); }

    /** The scaled long back as a value. */
    public static float unquantizeCoord(long v) { return v / 10000.0F; }
    public static float m_186796_(long v) { return unquantizeCoord(v); }

    /** A sampler whose every function is zero. */
    public static Sampler empty() {
        DensityFunction zero = DensityFunction.constant(0.0);
        return new Sampler(zero, zero, zero, zero, zero, zero);
    }
}
