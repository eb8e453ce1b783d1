// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft can't be had here).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A plain sound with fixed settings. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, double x, double y,
            double z, boolean relative, SoundInstance.Attenuation attenuation) {
        super(sound, source, SoundInstance.createUnseededRandom());
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119582_ = relative;
        this.f_119580_ = attenuation;
    }

    /** A menu sound: master channel, volume 0.25, heard everywhere. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return forUI(sound, pitch);
    }

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound.m_203334_(), pitch);
    }

    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return forUI(sound, pitch);
    }

    /**
     * Minecraft has only the Holder form under this name.
     */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        return forUI(sound, pitch);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, 0.0, 0.0, 0.0, true,
                SoundInstance.Attenuation.NONE);
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return forUI(sound, pitch, volume);
    }
}
