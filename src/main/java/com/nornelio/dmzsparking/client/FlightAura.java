package com.nornelio.dmzsparking.client;

import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Where to shift DragonMineZ's flying aura, as an offset from the body - or nothing when there
 * is no aura to move.
 *
 * <p>Each flight pose shifts the aura up and along the body's facing by a fixed number of
 * pixels.</p>
 */
public final class FlightAura {

    /**
     * Pose shifts are given in sixteenths of a block. For example, BACK's 13 up becomes 0.8125
     * blocks.
     */
    private static final double PIXEL = 1.0 / 16.0;

    /** Sign applied to a pose's shift along the body before it is turned into world space. */
    private static final double FORWARD_SIGN = -1.0;

    /**
     * This makes the log line appear once, on the first non-zero shift.
     */
    private static boolean announced;

    private FlightAura() {
    }

    /** The flight pose the aura is shifted for. */
    private enum Pose {
        IDLE(2, -6),
        /**
         * FRONT has no shift, so offset returns ZERO for this pose.
         */
        FRONT(0, 0),
        BACK(13, -12),
        SIDE(6, -9),
        FAST(4, 15);

        /** Upward shift, in blocks. */
        final double up;
        /** Shift along the body's facing, in blocks, before {@link #FORWARD_SIGN}. */
        final double along;

        Pose(double up, double along) {
            this.up = up * PIXEL;
            this.along = along * PIXEL;
        }
    }

    /**
     * How far to move the aura, or {@link Vec3#ZERO} when the player is not flying or the pose
     * has no shift.
     */
    public static Vec3 offset(Player player) {
        if (player == null) return Vec3.f_82478_;

        Pose pose = pose(player);
        if (pose == null || (pose.up == 0 && pose.along == 0)) return Vec3.f_82478_;

        // This converts the body yaw from degrees to radians (π/180).
        float facing = player.f_20883_ * 0.017453292F;
        double sin = Mth.m_14031_(facing);
        double cos = Mth.m_14089_(facing);

        double along = pose.along * FORWARD_SIGN;
        if (!announced) {
            announced = true;
            DMZSparking.LOGGER.info("[FlightAura] Active - {} shifts the aura by {} up and {} along the body.",
                    pose, pose.up, along);
        }
        // (-sin, cos) is the horizontal direction the body faces at this yaw. For IDLE at yaw 0,
        // along is 0.375, giving (0, 0.125, 0.375).
        return new Vec3(-sin * along, pose.up, cos * along);
    }

    /** The current flight pose, or null when the player is not flying. */
    private static Pose pose(Player player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        // A player without stats or skills is treated as not flying.
        if (stats == null || stats.getSkills() == null) return null;

        boolean flying = stats.getSkills().isSkillActive("fly")
                || player.m_21255_()
                || player.m_150110_().f_35935_;
        if (!flying) return null;

        // Fast flight takes precedence over any key or movement check.
        if (player instanceof AbstractClientPlayer client && FlySkillEvent.getInstance().isFlyingFast(client)) {
            return Pose.FAST;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // The keys only describe the local player. They are checked in this order, so when several
        // are held the first one decides the pose.
        if (player == minecraft.f_91074_) {
            if (minecraft.f_91066_.f_92085_.m_90857_()) return Pose.FRONT;
            if (minecraft.f_91066_.f_92087_.m_90857_()) return Pose.BACK;
            if (minecraft.f_91066_.f_92086_.m_90857_() || minecraft.f_91066_.f_92088_.m_90857_()) return Pose.SIDE;
            return Pose.IDLE;
        }

        // Other players' keys are unknown here, so judge them by how far they moved horizontally
        // since the last tick.
        double moveX = player.m_20185_() - player.f_19790_;
        double moveZ = player.m_20189_() - player.f_19792_;
        double moved = Math.sqrt(moveX * moveX + moveZ * moveZ);
        // The threshold is 0.05 blocks of horizontal movement per tick. Purely vertical movement
        // reads as IDLE.
        return moved > 0.05 ? Pose.FRONT : Pose.IDLE;
    }
}
