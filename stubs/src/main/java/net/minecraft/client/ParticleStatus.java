// Stand-in for Minecraft 1.20.1's net.minecraft.client.ParticleStatus (Minecraft can't be had here).
package net.minecraft.client;

public enum ParticleStatus {
    ALL, DECREASED, MINIMAL
}
