// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunction (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.KeyDispatchDataCodec;

/** A function of block position giving a density (terrain where positive). */
public interface DensityFunction {
    /** Where a density is asked for. */
    interface FunctionContext {
        int m_207115_();
        int m_207114_();
        int m_207113_();

        default int blockX() { return m_207115_(); }
        default int blockY() { return m_207114_(); }
        default int blockZ() { return m_207113_(); }
    }

    /** Fills arrays of densities, one per index. */
    interface ContextProvider {
        FunctionContext m_207263_(int index);

        void m_207207_(double[] out, DensityFunction f);

        default FunctionContext forIndex(int index) { return m_207263_(index); }
        default void fillAllDirectly(double[] out, DensityFunction f) { m_207207_(out, f); }
    }

    /** Maps every function of a tree. */
    interface Visitor {
        DensityFunction m_214017_(DensityFunction f);

        default DensityFunction apply(DensityFunction f) { return m_214017_(f); }
    }

    /** One position. */
    record SinglePointContext(int f_208253_, int f_208254_, int f_208255_) implements FunctionContext {
        @Override public int m_207115_() { return f_208253_; }
        @Override public int m_207114_() { return f_208254_; }
        @Override public int m_207113_() { return f_208255_; }
    }

    /** Density functions by their kind's codec (see {@link DensityFunctions}). */
    Codec<DensityFunction> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<DensityFunction, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return DensityFunctions.CODEC.decode(ops, input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(DensityFunction input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return DensityFunctions.CODEC.encode(input, ops, prefix);
        }
    };
    Codec<DensityFunction> f_208218_ = DIRECT_CODEC;

    double m_207386_(FunctionContext context);

    void m_207362_(double[] out, ContextProvider provider);

    DensityFunction m_207456_(Visitor visitor);

    double m_207402_();

    double m_207401_();

    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    default double compute(FunctionContext context) { return m_207386_(context); }
    default double minValue() { return m_207402_(); }
    default double maxValue() { return m_207401_(); }

    /** A function that is {@code value} everywhere. */
    static DensityFunction constant(double value) {
        return new DensityFunction() {
            @Override public double m_207386_(FunctionContext c) { return value; }
            @Override public void m_207362_(double[] out, ContextProvider p) { java.util.Arrays.fill(out, value); }
            @Override public DensityFunction m_207456_(Visitor v) { return v.m_214017_(this); }
            @Override public double m_207402_() { return value; }
            @Override public double m_207401_() { return value; }
            // Gives null in this stub, unlike Minecraft, where a constant function carries its own
            // codec. DensityFunctions.CODEC takes this null as its cue to write the function as a
            // bare number, using its minimum value, which is the constant.
            @Override public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return null; }
        };
    }
}
