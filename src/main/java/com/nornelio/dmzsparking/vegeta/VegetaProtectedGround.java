package com.nornelio.dmzsparking.vegeta;

import net.minecraft.world.level.ChunkPos;

/**
 * The ground of Vegeta that ships keep off: every chunk that carries a slice of the palace or
 * its ways ({@link VegetaPalaceBuilder}). Only the column counts, not the height.
 */
public final class VegetaProtectedGround {

    private VegetaProtectedGround() {
    }

    /** Whether the column at x, z lies on protected ground. */
    public static boolean at(int x, int z) {
        return VegetaPalaceBuilder.sliceOn(new ChunkPos(x >> 4, z >> 4));
    }
}
