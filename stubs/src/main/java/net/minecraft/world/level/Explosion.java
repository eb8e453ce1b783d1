// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion: where, how big, who caused it, and the blocks it hits. */
public class Explosion {
    /** What the explosion does to blocks. */
    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY }

    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Level level() { return level; }

    /** Forge: the centre. */
    public Vec3 getPosition() { return new Vec3(x, y, z); }

    /** Forge: the entity that caused it (null when none). */
    public Entity getExploder() { return source; }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    public BlockInteraction blockInteraction() { return blockInteraction; }

    /** The blocks it will break (kept and editable). */
    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }

    /**
     * What the explosion reaches: when it breaks blocks, the blocks within its radius (not air, and
     * none that withstands it: a resistance of 1200 or more), kept in toBlow; the entities within
     * twice its radius (but the one that went off) are returned.
     */
    public List<Entity> explode() {
        if (blockInteraction != BlockInteraction.KEEP) {
            int r = (int) Math.ceil(radius);
            BlockPos centre = BlockPos.m_274561_(x, y, z);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                BlockPos at = centre.m_7918_(dx, dy, dz);
                if (Vec3.m_82512_(at).m_82531_(x, y, z) > radius * radius) continue;
                net.minecraft.world.level.block.state.BlockState state = level.m_8055_(at);
                if (!state.m_60795_() && state.getExplosionResistance(level, at, this) < 1200.0F) toBlow.add(at);
            }
        }
        double reach = radius * 2.0;
        return new ArrayList<>(level.m_6249_(source, new net.minecraft.world.phys.AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                e -> e.m_20275_(x, y, z) <= reach * reach));
    }

    /**
     * The blast: each entity hit is hurt by the explosion, the nearer the more (as the game reckons
     * it, with nothing in between), and the blocks to blow are broken.
     */
    public void finalizeExplosion(List<Entity> hit) {
        double reach = radius * 2.0;
        Entity cause = source instanceof net.minecraft.world.entity.projectile.Projectile shot && shot.m_19749_() != null ? shot.m_19749_() : source;
        for (Entity e : hit) {
            double impact = 1.0 - Math.sqrt(e.m_20275_(x, y, z)) / reach;
            if (impact <= 0) continue;
            e.m_6469_(new net.minecraft.world.damagesource.DamageSource(net.minecraft.world.damagesource.DamageTypes.f_268565_, source, cause),
                    (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
        }
        for (BlockPos at : toBlow) level.m_7731_(at, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }
}
