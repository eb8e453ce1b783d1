// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

/** The client's side of the game mode: how its clicks reach the server. */
public class MultiPlayerGameMode {
    public MultiPlayerGameMode() {
    }
}
