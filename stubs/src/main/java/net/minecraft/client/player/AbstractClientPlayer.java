// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer (Minecraft can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/** A player on the client: skin and field-of-view modifier. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;
    private ResourceLocation skin;
    private float fovModifier = 1.0F;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108545_ = level;
    }

    public void setSkinTextureLocation(ResourceLocation skin) {
        this.skin = skin;
    }

    /** The skin set for this player, else Steve's. */
    public ResourceLocation m_108560_() {
        return this.skin != null ? this.skin : new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    public void setFieldOfViewModifier(float modifier) {
        this.fovModifier = modifier;
    }

    public float m_108565_() {
        return this.fovModifier;
    }
}
