// Helper of the DragonMineZ stand-ins: a message the client sends, handled by the server (DragonMineZ can't be had here).
package com.dragonminez.common.network;

import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A client-to-server message; {@link #handle} does on the server what it asks for. */
public interface ServerboundMessage {
    void handle(ServerPlayer sender);

    /**
     * A client-to-server message handled as Forge hands it over: with the delivery's context (its
     * sender), queueing its work for the server's thread.
     */
    interface InContext {
        void handle(Supplier<NetworkEvent.Context> context);
    }
}
