// Stand-in for Minecraft 1.20.1's net.minecraft.network.PacketListener (Minecraft can't be had here).
package net.minecraft.network;

/** Something that handles packets. */
public interface PacketListener {
}
