// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.placement.IncrementalStructure (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.placement;

/** Marks a structure that is built bit by bit instead of in one generation step. */
public interface IncrementalStructure {
}
