// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (Minecraft can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client's own player: its connection and movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /**
     * The client's part of its player's tick (see the host): the movement input of this tick is made
     * (the input's tick) and passes Forge's MovementInputUpdateEvent, in which mods may change it.
     */
    @Override
    public void m_8107_() {
        f_108618_.tick(false, 0.3F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, f_108618_));
    }

    /** Asks for a respawn, as the game's client command does: the server respawns the player this client plays, if he is dead. */
    public void m_7583_() {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer body = net.minecraftforge.network.LocalConnection.getClientPlayer();
        if (server != null && body != null) server.execute(() -> {
            if (body.m_21223_() <= 0.0F) server.m_6846_().m_11236_(body, false);
        });
    }
}
