// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions (Minecraft can't be had here).
package net.minecraft.core.particles;

/** A particle to show, with its settings. */
public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
