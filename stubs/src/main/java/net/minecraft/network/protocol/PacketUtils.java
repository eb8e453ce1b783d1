// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.PacketUtils (Minecraft can't be had here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerLevel;

/** Where packets are handled. */
public class PacketUtils {
    /**
     * A packet's handler runs on the server's thread: this host's connections hand packets to their
     * handlers there; met on another thread, the handling stops here.
     */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        if (!level.m_7654_().m_18695_()) {
            throw new IllegalStateException(packet.getClass().getSimpleName() + " handled off the server's thread");
        }
    }
}
