// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.AbstractSoundInstance (Minecraft can't be had here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound's settings, kept in fields subclasses may change. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation f_119570_;
    protected final SoundSource f_119571_;
    protected final RandomSource f_235065_;
    protected float f_119573_ = 1.0F;
    protected float f_119574_ = 1.0F;
    protected double f_119575_;
    protected double f_119576_;
    protected double f_119577_;
    protected boolean f_119578_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected boolean f_119582_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.f_119570_ = location;
        this.f_119571_ = source;
        this.f_235065_ = random;
    }

    @Override
    public ResourceLocation getLocation() {
        return this.f_119570_;
    }

    @Override
    public SoundSource getSource() {
        return this.f_119571_;
    }

    @Override
    public boolean isLooping() {
        return this.f_119578_;
    }

    public int getDelay() {
        return this.f_119579_;
    }

    @Override
    public float getVolume() {
        // Volume and pitch come back exactly as stored; Minecraft multiplies each by a value
        // sampled from the resolved sound with the instance's random.
        return this.f_119573_;
    }

    @Override
    public float getPitch() {
        return this.f_119574_;
    }

    @Override
    public double getX() {
        return this.f_119575_;
    }

    @Override
    public double getY() {
        return this.f_119576_;
    }

    @Override
    public double getZ() {
        return this.f_119577_;
    }

    public SoundInstance.Attenuation getAttenuation() {
        return this.f_119580_;
    }

    public boolean isRelative() {
        return this.f_119582_;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + this.f_119570_ + "]";
    }
}
