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
}
