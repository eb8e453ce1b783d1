// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.lighting.LevelLightEngine (Minecraft can't be had here).
package net.minecraft.world.level.lighting;

/** A level's light engine; no light is computed here. */
public class LevelLightEngine {
}
