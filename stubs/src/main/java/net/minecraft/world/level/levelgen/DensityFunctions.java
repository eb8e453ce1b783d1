// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunctions (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.Registries;
import net.minecraft.util.KeyDispatchDataCodec;

/**
 * Density functions as data files give them: a number is a constant, a map names its kind by
 * "type". Of vanilla's kinds only y_clamped_gradient is held here (no noises); mods register more.
 */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final Codec<DensityFunction> TYPED = net.minecraft.resources.RegistryOps.dispatch(
            Registries.f_256746_, f -> (Codec) f.m_214023_().f_216232_(), c -> (Codec) c);

    public static final Codec<DensityFunction> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            java.util.Optional<Number> n = ops.getNumberValue(input).result();
            if (n.isPresent()) return DataResult.success(Pair.of(DensityFunction.constant(n.get().doubleValue()), input));
            return TYPED.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(DensityFunction input, DynamicOps<T> ops, T prefix) {
            if (input.m_214023_() == null) return DataResult.success(ops.createDouble(input.m_207402_()));
            return TYPED.encode(input, ops, prefix);
        }
    };

    /** Registers the vanilla kinds held here. */
    public static void bootstrap() {
        net.minecraftforge.registries.RegistryManager.registry(Registries.f_256746_)
                .add(new net.minecraft.resources.ResourceLocation("minecraft", "y_clamped_gradient"), YClampedGradient.CODEC.f_216232_());
    }

    /** From fromValue at fromY to toValue at toY, straight between, held beyond. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction {
        /**
         * Reads from_y, to_y, from_value and to_value as plain ints and doubles with no bounds,
         * unlike Minecraft, whose codec limits them to fixed ranges.
         */
        static final KeyDispatchDataCodec<YClampedGradient> CODEC = KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
                Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
                Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
                Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
        ).apply(i, YClampedGradient::new)));

        @Override
        public double m_207386_(FunctionContext context) {
            int y = context.m_207114_();
            if (y <= fromY) return fromValue;
            if (y >= toY) return toValue;
            return fromValue + (toValue - fromValue) * (y - fromY) / (toY - fromY);
        }

        @Override
        public void m_207362_(double[] out, ContextProvider provider) { provider.m_207207_(out, this); }

        @Override
        public DensityFunction m_207456_(Visitor visitor) { return visitor.m_214017_(this); }

        @Override
        public double m_207402_() { return Math.min(fromValue, toValue); }

        @Override
        public double m_207401_() { return Math.max(fromValue, toValue); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() { return CODEC; }
    }
}
