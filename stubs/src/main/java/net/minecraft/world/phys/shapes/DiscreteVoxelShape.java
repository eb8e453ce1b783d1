// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.DiscreteVoxelShape (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/** A grid of filled/empty voxels. */
public abstract class DiscreteVoxelShape {
    /** Receives one exposed voxel face. */
    public interface IntFaceConsumer {
        void consume(Direction direction, int x, int y, int z);
    }

    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);
    public boolean m_6696_(int x, int y, int z) { return isFull(x, y, z); }

    public abstract void fill(int x, int y, int z);
    public void m_142703_(int x, int y, int z) { fill(x, y, z); }

    public boolean isFullWide(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < xSize && y < ySize && z < zSize && isFull(x, y, z);
    }

    public int getXSize() { return xSize; }
    public int getYSize() { return ySize; }
    public int getZSize() { return zSize; }

    /** Calls {@code c} for every face of a filled voxel that borders an empty (or outside) voxel. */
    public void forAllFaces(IntFaceConsumer c) {
        for (int x = 0; x < xSize; x++)
            for (int y = 0; y < ySize; y++)
                for (int z = 0; z < zSize; z++) {
                    if (!isFull(x, y, z)) continue;
                    for (Direction d : Direction.values()) {
                        int nx = x + d.m_122429_(), ny = y + d.m_122430_(), nz = z + d.m_122431_();
                        if (!isFullWide(nx, ny, nz)) c.consume(d, x, y, z);
                    }
                }
    }
    public void m_82810_(IntFaceConsumer c) { forAllFaces(c); }
}
