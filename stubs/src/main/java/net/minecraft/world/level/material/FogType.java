// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.FogType (Minecraft can't be had here).
package net.minecraft.world.level.material;

/** What the camera is in, for fog. */
public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE;
}
