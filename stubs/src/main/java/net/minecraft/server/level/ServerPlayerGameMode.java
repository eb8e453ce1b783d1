// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayerGameMode (Minecraft can't be had here).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode on the server (the mode is kept with the player). */
public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType m_9290_() {
        return player.gameMode();
    }
}
