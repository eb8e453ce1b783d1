// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.heightproviders.HeightProvider (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Gives a height. Only constant heights (an absolute y) are read here. */
public abstract class HeightProvider {
    /** A constant absolute height. */
    public static final class Constant extends HeightProvider {
        private final int y;

        public Constant(int y) {
            this.y = y;
        }

        public int y() { return y; }

        @Override
        public int m_213859_(RandomSource random, WorldGenerationContext context) { return y; }

        @Override
        public String toString() { return Integer.toString(y); }
    }

    /** A number, or a vertical anchor {@code {"absolute": y}} as the game's data writes it. */
    public static final Codec<HeightProvider> CODEC = Codec.either(Codec.INT, Codec.INT.fieldOf("absolute").codec()).comapFlatMap(
            y -> com.mojang.serialization.DataResult.success(new Constant(y.map(a -> a, a -> a))),
            p -> com.mojang.datafixers.util.Either.left(p instanceof Constant c ? c.y() : 0));
    public static final Codec<HeightProvider> f_161970_ = CODEC;

    protected HeightProvider() {
    }

    public abstract int m_213859_(RandomSource random, WorldGenerationContext context);

    public int sample(RandomSource random, WorldGenerationContext context) { return m_213859_(random, context); }
}
