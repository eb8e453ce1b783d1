// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet (Minecraft can't be had here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message between server and client, handled by a listener of type T. */
public interface Packet<T extends PacketListener> {
}
