// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent (Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus once the server runs. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
