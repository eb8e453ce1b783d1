// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent (Forge can't be had here).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted on the game bus when the worlds are loaded, before the first tick. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
