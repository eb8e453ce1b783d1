// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager (Minecraft can't be had here).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/**
 * Plays sounds: nothing is heard, but what plays is kept. A looping or tickable sound stays
 * active until stopped; tick() ticks the tickable ones and drops those that stopped.
 */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();

    public void play(SoundInstance sound) {
        this.played.add(sound);
        if (sound.isLooping() || sound instanceof TickableSoundInstance) this.active.add(sound);
    }

    public void m_120367_(SoundInstance sound) {
        play(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return this.active.contains(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return isActive(sound);
    }

    public void stop(SoundInstance sound) {
        this.active.remove(sound);
    }

    public void stop() {
        this.active.clear();
    }

    /** Ticks the playing tickable sounds; stopped ones and ended one-shots are dropped. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(this.active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) this.active.remove(sound);
            }
        }
    }

    /** Every sound played so far, in order. */
    public List<SoundInstance> played() {
        return Collections.unmodifiableList(this.played);
    }
}
