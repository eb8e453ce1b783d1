// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.GenerationStep (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import java.util.Locale;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** The steps of world generation. */
public final class GenerationStep {
    private GenerationStep() {
    }

    /** The decoration steps, in order. */
    public enum Decoration implements StringRepresentable {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION;

        public static final Codec<Decoration> CODEC = Codec.STRING.xmap(
                s -> Decoration.valueOf(s.toUpperCase(Locale.ROOT)), Decoration::getName);

        public String getName() { return name().toLowerCase(Locale.ROOT); }

        @Override
        public String m_7912_() { return getName(); }
    }

    /** The carving steps. */
    public enum Carving implements StringRepresentable {
        AIR, LIQUID;

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }
}
