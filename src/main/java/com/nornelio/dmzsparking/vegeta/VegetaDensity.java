/*
 * Wraps a density function so terrain density comes from VegetaGround when it exists and from the
 * wrapped argument otherwise. The outside density is passed as a supplier that combines the cached
 * region column with a lazily evaluated argument. The withoutRock flag switches between full
 * density and surface-only density.
 */
package com.nornelio.dmzsparking.vegeta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.DoubleSupplier;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * 包装密度函数：由 [VegetaGround] 计算地形密度，未就绪时直接使用 argument。
 */
public record VegetaDensity(DensityFunction argument, boolean withoutRock) implements DensityFunction {

    /**
     * without_rock defaults to false when absent.
     */
    public static final KeyDispatchDataCodec<VegetaDensity> CODEC =
            KeyDispatchDataCodec.m_216238_(RecordCodecBuilder.mapCodec(i -> i.group(
                    DensityFunction.f_208218_.fieldOf("argument").forGetter(VegetaDensity::argument),
                    Codec.BOOL.optionalFieldOf("without_rock", false)
                            .forGetter(VegetaDensity::withoutRock)
            ).apply(i, VegetaDensity::new)));

    @Override
    public double m_207386_(FunctionContext context) {
        VegetaGround ground = VegetaGround.get();
        if (ground == null) return argument.m_207386_(context);
        int x = context.m_207115_();
        int y = context.m_207114_();
        int z = context.m_207113_();
        // Because this is a supplier, the column lookup and the argument run only when it is
        // invoked.
        DoubleSupplier outside = () -> VegetaRegions.outside(
                ground.regions().cached(x, z), y, () -> argument.m_207386_(context));
        // withoutRock：只取表面密度
        return withoutRock ? ground.surfaceDensity(x, y, z, outside)
                : ground.density(x, y, z, outside);
    }

    @Override
    public void m_207362_(double[] array, ContextProvider provider) {
        // 逐点求值填充
        provider.m_207207_(array, this);
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // The copy is rebuilt with the visited argument and the same withoutRock flag, and then
        // given to the visitor.
        return visitor.m_214017_(new VegetaDensity(argument.m_207456_(visitor), withoutRock));
    }

    @Override
    public double m_207402_() {
        // The reported lower value is never above -1 or above the argument's. For example, an
        // argument of -0.5 gives -1, and -3 gives -3.
        return Math.min(-1, argument.m_207402_());
    }

    @Override
    public double m_207401_() {
        // Mirroring the lower value, this one is at least 1. For example, 0.4 gives 1, and 2.5
        // gives 2.5.
        return Math.max(1, argument.m_207401_());
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }
}
