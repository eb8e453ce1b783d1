// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LightLayer (Minecraft can't be had here).
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK;
}
