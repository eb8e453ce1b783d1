// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance (Minecraft can't be had here).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: what, where, how loud. */
public interface SoundInstance {
    enum Attenuation {
        NONE, LINEAR
    }

    static RandomSource createUnseededRandom() {
        return RandomSource.m_216327_();
    }

    static RandomSource m_235150_() {
        return createUnseededRandom();
    }

    ResourceLocation getLocation();

    SoundSource getSource();

    boolean isLooping();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();
}
