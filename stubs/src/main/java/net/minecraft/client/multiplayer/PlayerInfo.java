// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.PlayerInfo (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;

/** An entry of the player list: profile and skin. */
public class PlayerInfo {
    private final GameProfile profile;
    private ResourceLocation skin;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return this.profile;
    }

    public GameProfile m_105312_() {
        return getProfile();
    }

    public void setSkinLocation(ResourceLocation skin) {
        this.skin = skin;
    }

    /** The skin set for this player, else Steve's. */
    public ResourceLocation getSkinLocation() {
        return this.skin != null ? this.skin : new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");
    }

    public ResourceLocation m_105337_() {
        return getSkinLocation();
    }
}
