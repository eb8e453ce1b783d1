// Helper of the DragonMineZ stand-ins: a message the client sends, handled by the server (DragonMineZ can't be had here).
package com.dragonminez.common.network;

import net.minecraft.server.level.ServerPlayer;

/** A client-to-server message; {@link #handle} does on the server what it asks for. */
public interface ServerboundMessage {
    void handle(ServerPlayer sender);
}
