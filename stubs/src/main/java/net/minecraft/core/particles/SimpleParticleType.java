// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.SimpleParticleType (Minecraft can't be had here).
package net.minecraft.core.particles;

/** A particle kind without settings: the type is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }
}
