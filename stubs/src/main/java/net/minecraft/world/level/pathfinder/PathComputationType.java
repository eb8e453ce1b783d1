// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.PathComputationType (Minecraft can't be had here).
package net.minecraft.world.level.pathfinder;

/** Who a path is computed for. */
public enum PathComputationType {
    LAND, WATER, AIR;
}
