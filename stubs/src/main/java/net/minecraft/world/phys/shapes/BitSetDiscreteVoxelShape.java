// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

/** A voxel grid kept in a bit set. */
public class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    protected int getIndex(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(getIndex(x, y, z));
    }

    @Override
    public void fill(int x, int y, int z) {
        storage.set(getIndex(x, y, z));
    }
}
