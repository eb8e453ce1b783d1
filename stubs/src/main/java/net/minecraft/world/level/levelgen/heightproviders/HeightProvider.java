// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.heightproviders.HeightProvider (Minecraft can't be had here).
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * Gives a height. Only constant heights are read here: a number (an absolute y), a vertical anchor
 * ({"absolute": y}, {"above_bottom": n}, {"below_top": n}) or {"type": "minecraft:constant", "value": anchor}.
 */
public abstract class HeightProvider {
    /** A constant height: an absolute y, or one counted from the bottom or the top of generation. */
    public static final class Constant extends HeightProvider {
        private final int y;
        private final String from;

        public Constant(int y) {
            this(y, "absolute");
        }

        Constant(int y, String from) {
            this.y = y;
            this.from = from;
        }

        public int y() { return y; }

        @Override
        public int m_213859_(RandomSource random, WorldGenerationContext context) {
            return switch (from) {
                case "above_bottom" -> context.getMinGenY() + y;
                case "below_top" -> context.getMinGenY() + context.getGenDepth() - 1 - y;
                default -> y;
            };
        }

        @Override
        public String toString() { return from + " " + y; }
    }

    /**
     * Only constant heights decode here, and other provider types such as uniform or trapezoid
     * fail with an error, though vanilla's height provider codec reads them.
     */
    public static final Codec<HeightProvider> CODEC = new Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<HeightProvider, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            T anchor = ops.get(input, "value").result().orElse(input);
            java.util.Optional<Number> plain = ops.getNumberValue(anchor).result();
            if (plain.isPresent()) return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(new Constant(plain.get().intValue()), input));
            for (String from : new String[] {"absolute", "above_bottom", "below_top"}) {
                java.util.Optional<Number> n = ops.get(anchor, from).flatMap(ops::getNumberValue).result();
                if (n.isPresent()) return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(new Constant(n.get().intValue(), from), input));
            }
            return com.mojang.serialization.DataResult.error(() -> "not a constant height: " + input);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(HeightProvider input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            // Writes only the bare y, so above_bottom and below_top heights come back as absolute
            // ones and any non-constant provider as 0, whereas vanilla writes the anchor object.
            return com.mojang.serialization.DataResult.success(ops.createInt(input instanceof Constant c ? c.y() : 0));
        }
    };
    public static final Codec<HeightProvider> f_161970_ = CODEC;

    protected HeightProvider() {
    }

    public abstract int m_213859_(RandomSource random, WorldGenerationContext context);

    public int sample(RandomSource random, WorldGenerationContext context) { return m_213859_(random, context); }
}
