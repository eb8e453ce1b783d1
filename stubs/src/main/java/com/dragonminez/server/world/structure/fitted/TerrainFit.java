// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.fitted.TerrainFit (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.fitted;

/** How the terrain around a fitted structure is shaped. */
public record TerrainFit(int ground, int lift, int skirt, float slope, int foundation, int carve, boolean smooth) {
}
