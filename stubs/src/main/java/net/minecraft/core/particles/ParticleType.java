// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleType (Minecraft can't be had here).
package net.minecraft.core.particles;

/** A kind of particle. */
public class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

}
