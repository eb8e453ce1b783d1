// Stand-in for the connection between Forge's client and integrated server, as a plain host API (Forge can't be had here).
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/**
 * Messages travel in-process. The host names the server-side player that this run's client plays
 * (the sender of sendToServer); when it names none, client-bound messages are handled for every
 * recipient, otherwise only for that player.
 */
public final class LocalConnection {
    private static volatile ServerPlayer clientPlayer;

    private LocalConnection() {
    }

    public static void setClientPlayer(ServerPlayer player) {
        clientPlayer = player;
    }

    public static ServerPlayer getClientPlayer() {
        return clientPlayer;
    }

    /** True when a message to this player is handled by this run's client. */
    public static boolean handledHere(ServerPlayer recipient) {
        ServerPlayer local = clientPlayer;
        return local == null || local == recipient;
    }
}
