// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.CollisionGetter (Minecraft can't be had here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Collision questions against the blocks of a level. */
public interface CollisionGetter extends BlockGetter {
    /** Whether no block collision shape meets {@code box} (entity shapes are not counted here). */
    default boolean m_45756_(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Only the cells the box covers are read. Minecraft also reads one cell beyond, catching a
        // shape that reaches out of its cell such as a fence's top, and checks an entity against
        // the world border, which this stub skips.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = m_8055_(p).getCollisionShape(this, p, ctx);
                    for (AABB b : s.toAabbs()) if (b.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }
    default boolean noCollision(Entity entity, AABB box) { return m_45756_(entity, box); }

    /** The collision shapes (in world coordinates) of the blocks the box meets. */
    default Iterable<VoxelShape> m_186434_(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        java.util.List<VoxelShape> out = new java.util.ArrayList<>();
        for (int x = (int) Math.floor(box.minX) - 1; x <= (int) Math.floor(box.maxX) + 1; x++)
            for (int y = (int) Math.floor(box.minY) - 1; y <= (int) Math.floor(box.maxY) + 1; y++)
                for (int z = (int) Math.floor(box.minZ) - 1; z <= (int) Math.floor(box.maxZ) + 1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    VoxelShape s = m_8055_(p).getCollisionShape(this, p, ctx);
                    if (s.isEmpty()) continue;
                    VoxelShape moved = s.move(x, y, z);
                    for (AABB b : moved.toAabbs()) if (b.intersects(box)) { out.add(moved); break; }
                }
        return out;
    }
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) { return m_186434_(entity, box); }

    default boolean m_45772_(AABB box) { return m_45756_(null, box); }
    default boolean noCollision(AABB box) { return m_45772_(box); }

    default boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }
    default boolean noCollision(Entity entity) { return m_45786_(entity); }
}
