package com.nornelio.dmzsparking.arena.v2;

import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The laws of the ring. */
public final class Rules {

    private Rules() {}

    /** Reason given when a fighter leaves the ring's level or its box. */
    public static final String LEFT = "left the arena";

    /** Reason given when a grounded fighter is below the floor or on lawn. */
    public static final String RING_OUT = "ring out";

    /**
     * Whether ring outs count in a fight between {@code a} and {@code b}: always when neither is
     * a player, otherwise as configured for PvP or PvE.
     */
    public static boolean ringOutFor(Participant a, Participant b) {
        // With exactly one player, the PvE setting applies.
        if (!a.isPlayer() && !b.isPlayer()) return true; // no players: ring outs always count.
        if (a.isPlayer() && b.isPlayer()) return SparkingServerConfig.ringOutInPvp();
        return SparkingServerConfig.ringOutInPve();
    }

    /**
     * @return a reason if {@code body} is out of the match, or null if the fight goes on.
     */
    public static String check(Ring ring, ServerLevel level, LivingEntity body, boolean ringOut) {
        if (body == null) return null;
        // Being on another level counts as leaving before any ring-out test.
        if (!body.m_9236_().m_46472_().equals(ring.level())) return LEFT; // can't be off a ring on another world

        // The ring-out test runs only when ring outs count. The box test below runs either way.
        if (ringOut) {
            // Only a grounded body can be rung out. Flying or falling below the floor is not a
            // ring out by itself.
            boolean grounded = body.m_20096_();
            boolean onSoil = isLawn(level.m_8055_(body.m_20183_().m_7495_()));
            // RING_OUT is returned before the box test, so it wins when both apply.
            if (groundOut(grounded, body.m_20186_(), ring.floor().m_123342_(), onSoil)) return RING_OUT;
        }

        if (fled(ring, body.m_20182_())) {
            return LEFT;
        }
        return null;
    }

    // Pure, so the cases can be checked without a world.

    /** Grounded and either below the floor or standing on lawn. */
    public static boolean groundOut(boolean onGround, double y, int floorY, boolean footDark) {
        // With floor 64, a grounded body at y 63.9 is out; the same body in the air is not.
        return onGround && (outByHeight(y, floorY) || footDark);
    }

    /** Below the ring's floor. */
    public static boolean outByHeight(double y, int floorY) {
        return y < floorY;
    }

    /** Whether a position is outside the ring's box. */
    public static boolean fled(Ring ring, Vec3 standing) {
        return !ring.contains(standing);
    }

    // ------------------------------------------------------------------ the floor

    /** Ground blocks that count as being off the ring. */
    public static boolean isLawn(BlockState ground) {
        return ground.m_60713_(Blocks.f_50440_)
            || ground.m_60713_(Blocks.f_50493_)
            || ground.m_60713_(Blocks.f_50546_)
            || ground.m_60713_(Blocks.f_152549_)
            || ground.m_60713_(Blocks.f_50599_)
            || ground.m_60713_(Blocks.f_50195_)
            || ground.m_60713_(Blocks.f_220864_)
            || ground.m_60713_(Blocks.f_49992_)
            || ground.m_60713_(Blocks.f_49994_);
    }

}
