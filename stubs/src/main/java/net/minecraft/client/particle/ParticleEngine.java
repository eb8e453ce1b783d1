// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (Minecraft can't be had here).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/**
 * Makes particles through the providers registered per particle type and keeps the live ones.
 * Without a provider (or without a level) no particle is made and null is returned.
 */
public class ParticleEngine {
    private final Map<Object, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        this.providers.put(type, provider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider provider = this.providers.get(options);
        Minecraft minecraft = Minecraft.getInstance();
        if (provider == null || minecraft.level == null) return null;
        Particle particle = provider.createParticle(options, minecraft.level, x, y, z, xd, yd, zd);
        if (particle != null) add(particle);
        return particle;
    }

    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        return createParticle(options, x, y, z, xd, yd, zd);
    }

    public void add(Particle particle) {
        this.particles.add(particle);
    }

    /** Ticks every particle; removed ones are dropped. */
    public void tick() {
        for (Particle particle : new ArrayList<>(this.particles)) {
            particle.tick();
            if (!particle.isAlive()) this.particles.remove(particle);
        }
    }

    public List<Particle> particles() {
        return Collections.unmodifiableList(this.particles);
    }
}
