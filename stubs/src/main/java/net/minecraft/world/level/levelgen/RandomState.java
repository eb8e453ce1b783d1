// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.RandomState (Minecraft can't be had here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The seeded noise of a world: its router and climate sampler. */
public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    private RandomState(long seed, NoiseRouter router, Climate.Sampler sampler) {
        this.seed = seed;
        this.router = router;
        this.sampler = sampler;
    }

    /** The state for settings and seed (the router is taken as given; no noise is seeded here). */
    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        NoiseRouter r = settings == null || settings.f_209353_() == null
                ? new NoiseRouter(DensityFunction.constant(0.0)) : settings.f_209353_();
        return new RandomState(seed, r, Climate.empty());
    }

    public long seed() { return seed; }

    public NoiseRouter router() { return router; }
    public NoiseRouter m_224578_() { return router(); }

    public Climate.Sampler sampler() { return sampler; }
    public Climate.Sampler m_224579_() { return sampler(); }
}
