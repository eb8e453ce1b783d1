// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The level the client shows (client side): its entities, connection and the dimension's effects. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final DimensionSpecialEffects effects;
    private boolean disconnected;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, DimensionSpecialEffects effects) {
        super(dimension, true);
        this.connection = connection;
        this.effects = effects;
    }

    public ClientPacketListener connection() {
        return this.connection;
    }

    /** Adds the entity, replacing one that had the same id. */
    public void addEntity(int id, Entity entity) {
        removeEntity(id, Entity.RemovalReason.DISCARDED);
        m_7967_(entity);
    }

    public void m_104627_(int id, Entity entity) {
        addEntity(id, entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity gone = m_6815_(id);
        if (gone == null) return;
        gone.m_142687_(reason);
        removeEntityFromList(gone);
    }

    public void m_171642_(int id, Entity.RemovalReason reason) {
        removeEntity(id, reason);
    }

    /** The players in this level (on the client every player is an AbstractClientPlayer). */
    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    public List<AbstractClientPlayer> players() {
        return m_6907_();
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<Entity>(allEntities());
    }

    public Iterable<Entity> m_104735_() {
        return entitiesForRendering();
    }

    /** Makes the particle through the client's particle engine. */
    public void m_6485_(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd,
            double zd) {
        // The force flag is ignored and the particle goes straight to the particle engine, unlike
        // Minecraft, which passes it through the level renderer and so applies the particle
        // settings and distance limits.
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    /** Plays the sound at the position through the client's sound manager. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
        // distanceDelay is ignored, so the sound always plays at once; Minecraft's method delays a
        // sound from more than 10 blocks away in proportion to its distance.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, x, y, z,
                false, SoundInstance.Attenuation.LINEAR));
    }

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public DimensionSpecialEffects m_104583_() {
        return effects();
    }

    public void disconnect() {
        // Only a flag is set here, unlike Minecraft, which closes the connection.
        this.disconnected = true;
    }

    public void m_7462_() {
        disconnect();
    }

    public boolean isDisconnected() {
        return this.disconnected;
    }
}
