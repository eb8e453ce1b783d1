// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (Minecraft can't be had here).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * A player on the server: knows its server and connection. What it is sent (system and
 * action-bar messages, titles) is printed to standard output as plain text.
 */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final net.minecraft.stats.ServerRecipeBook recipeBook = new net.minecraft.stats.ServerRecipeBook(this);
    private boolean disconnected;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    public net.minecraft.stats.ServerRecipeBook m_8952_() {
        return recipeBook;
    }

    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return advancements;
    }

    public boolean m_9232_() {
        return disconnected;
    }

    public boolean hasDisconnected() {
        return m_9232_();
    }

    /** Forge: the tab-list name is worked out anew when shown; there is no client to update here. */
    public void refreshTabListName() {
    }

    /** Marks the player as gone (the server takes it off its list). */
    public void disconnect() {
        this.disconnected = true;
    }

    /**
     * Moves the player to the position in the level; across levels it leaves the old one and
     * joins the new one (with Forge's dimension events).
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_8127_();
        if (level == m_9236_()) {
            m_19890_(x, y, z, yRot, xRot);
            return;
        }
        ServerLevel from = m_284548_();
        if (!f_8924_.moveBetweenLevels(this, from, level)) return;
        m_19890_(x, y, z, yRot, xRot);
    }

    /** Moves the player to another level, keeping its position (with Forge's dimension events). */
    @Override
    public Entity m_5489_(ServerLevel destination) {
        if (destination == null || destination == m_9236_()) return this;
        return f_8924_.moveBetweenLevels(this, m_284548_(), destination) ? this : null;
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    @Override
    public boolean m_6102_() {
        return true;
    }
}
