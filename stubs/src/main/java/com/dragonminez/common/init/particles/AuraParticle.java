// Stand-in for DragonMineZ's com.dragonminez.common.init.particles.AuraParticle (DragonMineZ can't be had here).
package com.dragonminez.common.init.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

/** A mote of aura; its size can be changed after it was made. Draws nothing here. */
public class AuraParticle extends Particle {
    private float scale = 1.0F;

    public AuraParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public void resize(float scale) { this.scale = scale; }
    public float getScale() { return scale; }
}
