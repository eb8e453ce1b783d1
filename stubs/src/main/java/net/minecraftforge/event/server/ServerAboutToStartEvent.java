// Stand-in for Forge's net.minecraftforge.event.server.ServerAboutToStartEvent (Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus before the worlds load. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
