// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.fitted.SitePlan (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.fitted;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Where and how a fitted structure sits on the terrain. */
public record SitePlan(Rotation rotation, BlockPos origin, BlockPos groundOrigin, BoundingBox box, int ground, int skirt,
                       double tilt, float yaw, int[] sampleX, int[] sampleZ, int[] sampleHeights) {
}
