// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSoundEntityPacket (Minecraft can't be had here).
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/** Plays a sound that follows an entity. */
public class ClientboundSoundEntityPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    /**
     * Keeps the entity itself, where Minecraft's packet stores only the entity's id.
     */
    private final Entity entity;
    private final float volume;
    private final float pitch;
    private final long seed;

    public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity, float volume,
                                        float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.entity = entity;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

}
