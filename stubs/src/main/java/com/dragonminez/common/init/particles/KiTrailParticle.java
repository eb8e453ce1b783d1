// Stand-in for DragonMineZ's com.dragonminez.common.init.particles.KiTrailParticle (DragonMineZ can't be had here).
package com.dragonminez.common.init.particles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;

/** A ki trail segment with its colour and scale. Draws nothing here. */
public class KiTrailParticle extends Particle {
    private float red = 1.0F;
    private float green = 1.0F;
    private float blue = 1.0F;
    private float kiScale = 1.0F;

    public KiTrailParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public void setKiColor(float r, float g, float b) { red = r; green = g; blue = b; }
    public void setKiScale(float scale) { kiScale = scale; }
    public float[] getKiColor() { return new float[]{red, green, blue}; }
    public float getKiScale() { return kiScale; }
}
