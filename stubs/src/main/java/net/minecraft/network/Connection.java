// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection (Minecraft can't be had here).
package net.minecraft.network;

/** A player's network connection; there is no socket here. */
public class Connection {
}
