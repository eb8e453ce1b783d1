// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.TickableSoundInstance (Minecraft can't be had here).
package net.minecraft.client.resources.sounds;

/** A sound that is ticked while it plays and may stop itself. */
public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();

    void m_7788_();
}
