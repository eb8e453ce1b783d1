package com.nornelio.dmzsparking.arena.v2;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * <p>A ring, and which match holds it.</p>
 *
 * <p>A ring here is the structure and what belongs to it - its centre, its floor, the two
 * spots the fighters stand on, and the box a fight is held inside. Only one match can hold it
 * at a time.</p>
 */
public final class Ring {

    /** How far below the floor the ring's box reaches. */
    public static final double BELOW = 30.0;

    /** How far above the floor the ring's box reaches. */
    public static final double ABOVE = 80.0;

    private final ResourceKey<Level> level;
    private final BlockPos centre;
    private final BlockPos floor;
    private final BlockPos spotA;
    private final BlockPos spotB;
    private final AABB bounds;

    /**
     * Null while the ring is free.
     */
    private MatchId owner;

    public Ring(ResourceKey<Level> level, BlockPos centre, BlockPos floor,
                BlockPos spotA, BlockPos spotB, AABB bounds) {
        this.level = level;
        this.centre = centre;
        this.floor = floor;
        this.spotA = spotA;
        this.spotB = spotB;
        this.bounds = bounds;
    }

    public ResourceKey<Level> level() { return level; }
    public BlockPos centre() { return centre; }
    public BlockPos floor() { return floor; }

    /** Where the first fighter is placed. */
    public BlockPos spotA() { return spotA; }
    public BlockPos spotB() { return spotB; }

    /** The structure's footprint, from {@link #BELOW} the floor to {@link #ABOVE} it. */
    public AABB bounds() { return bounds; }

    /** Whether a position is inside the ring's box. */
    public boolean contains(Vec3 at) {
        return bounds.m_82390_(at);
    }

    public boolean isBelowFloor(double y) {
        // Strict: standing exactly at the floor's Y is not below. For example, y 64.0 with floor
        // 64 stays on.
        return y < floor.m_123342_();
    }

    // ------------------------------------------------------------------ ownership

    public boolean isFree() { return owner == null; }
    public MatchId owner() { return owner; }

    /** @return whether the ring is now held by {@code who}. */
    public boolean claim(MatchId who) {
        // A null id can never hold the ring.
        if (who == null) return false;
        // The current holder claiming again succeeds and changes nothing. Any other match is
        // refused until free() is called.
        if (owner != null && !owner.equals(who)) return false;
        owner = who;
        return true;
    }

    /** @return whether {@code who} held it and it is free again. */
    public boolean free(MatchId who) {
        // Only the holder can release. A wrong or stale id leaves the owner in place and returns
        // false.
        if (owner == null || !owner.equals(who)) return false;
        owner = null;
        return true;
    }

    @Override
    public String toString() {
        // Used in log lines.
        return level.m_135782_() + "@" + centre.m_123344_() + (owner == null ? " free" : " held by " + owner);
    }
}
