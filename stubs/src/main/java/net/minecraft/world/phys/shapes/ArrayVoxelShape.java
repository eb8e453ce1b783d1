// Stand-in for Minecraft 1.20.1's net.minecraft.world.phys.shapes.ArrayVoxelShape (Minecraft can't be had here).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** A voxel grid with given cell boundaries along each axis; its boxes are the filled cells. */
public class ArrayVoxelShape extends VoxelShape {
    private final List<AABB> boxes;

    public ArrayVoxelShape(DiscreteVoxelShape shape, double[] xs, double[] ys, double[] zs) {
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x < shape.getXSize(); x++)
            for (int y = 0; y < shape.getYSize(); y++)
                for (int z = 0; z < shape.getZSize(); z++)
                    if (shape.isFull(x, y, z))
                        out.add(new AABB(xs[x], ys[y], zs[z], xs[x + 1], ys[y + 1], zs[z + 1]));
        this.boxes = out;
    }

    @Override
    protected List<AABB> boxes() {
        return boxes;
    }
}
