package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.form.TrainingMissions;
import com.nornelio.dmzsparking.vampa.VampaBroly;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Decides which blocks of the training grounds are spared from breaking: blocks the
 * story pins, and the box around the training ground on Vegeta while a player there
 * runs the Saiyan prologue or fights Bardock's lesson.
 */
public final class TrainingGroundGuard {

    static final int MARGIN = 4;
    /** The box's reach below the centre. */
    static final int BELOW = 8;

    private TrainingGroundGuard() {}

    /** The protection box: 24 blocks around the centre in X and Z, from {@link #BELOW}
     * blocks below the centre to 30 above it. Package-private for the regression test. */
    static boolean inBox(int x, int y, int z) {
        // 24 blocks each way makes 49 columns per axis, both edges included. Heights from centre
        // minus 8 to centre plus 30 make 39 layers.
        BlockPos c = ClearanceGround.CENTRE;
        int r = 24;
        return Math.abs(x - c.m_123341_()) <= r && Math.abs(z - c.m_123343_()) <= r
                && y >= c.m_123342_() - BELOW && y <= c.m_123342_() + 30;
    }

    /** Whether a block is spared: story-pinned blocks always, and anything inside the
     * box on Vegeta while a player there runs the Saiyan prologue or Bardock's fight. */
    public static boolean spares(Level level, BlockPos pos) {
        // The story pins are asked first and hold in any dimension, even when level or pos is
        // null.
        if (BardockLesson.protects(level, pos)) return true;
        if (TrainingMissions.protects(level, pos)) return true;
        if (level != null && !level.f_46443_ && DojoSpar.drillGuards(level, pos)) return true;
        if (VampaBroly.protects(level, pos)) return true;
        // One player on Vegeta in the prologue or Bardock's fight spares the whole box, wherever
        // in the level that player stands. The client side never spares by box.
        if (level != null && pos != null && !level.f_46443_
                && VegetaWorldgen.VEGETA.equals(level.m_46472_())
                && inBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())) {
            for (Player p : level.m_6907_()) {
                if (p instanceof ServerPlayer sp && (SaiyanPrologue.runs(sp) || BardockLesson.fights(sp))) return true;
            }
            return false;
        }
        return false;
    }

    /** The box's seams switch where they must: just below the centre and the corner
     * hold, one past the side and one past the floor open, and the flight mark stays
     * outside. */
    static List<String> check() {
        BlockPos c = ClearanceGround.CENTRE;
        int r = 24;
        // The corner at +24/-24 must hold. +25 in X and 9 below the centre must open. The flight
        // mark must lie outside.
        if (!inBox(c.m_123341_(), c.m_123342_() - 1, c.m_123343_())
                || !inBox(c.m_123341_() + r, c.m_123342_(), c.m_123343_() - r)
                || inBox(c.m_123341_() + r + 1, c.m_123342_(), c.m_123343_())
                || inBox(c.m_123341_(), c.m_123342_() - BELOW - 1, c.m_123343_())
                || inBox(ClearanceGround.FLIGHT_MARK.m_123341_(), ClearanceGround.FLIGHT_MARK.m_123342_(), ClearanceGround.FLIGHT_MARK.m_123343_()))
            return List.of("the training ground's protection box takes too little or too much");
        return List.of();
    }
}
