/*
 * Runs self-checks over vehicle data and geometry and returns a list of plain-language faults,
 * which is empty when everything passes. It first tests when a block hit hides a seat from a
 * click. Then, for each vehicle kind, it checks the spec's seats, the cell table's head or
 * contents against the spec, access groups, ladder cells and facing-independent volumes. Fixed
 * cases follow for chunk reach, the GT ship's ladders, model/world round trips and seat yaw. The
 * list ends with the check() results of the other vehicle classes, in call order.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VehicleChecks {

    private VehicleChecks() {}

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // A seat target spans z 4.5 to 5.5 ahead of the eye. A block hit at z 2 must hide it. A
        // hit at z 4.5 on block (0, 0, 4), level with the seat's near face, must not. Neither must
        // the result from BlockHitResult.m_82426_.
        Vec3 eye = Vec3.f_82478_;
        VehicleInteraction.Hit seat = new VehicleInteraction.Hit(
                VehicleInteraction.Target.SEAT, 0, 5.0,
                new AABB(0, 0, 4.5, 1, 1, 5.5));
        if (!VehicleInteraction.hidden(seat,
                new BlockHitResult(new Vec3(0.5, 0.5, 2.0), Direction.NORTH, new BlockPos(0, 0, 2), false), eye)
                || VehicleInteraction.hidden(seat,
                new BlockHitResult(new Vec3(0.5, 0.5, 4.5), Direction.NORTH, new BlockPos(0, 0, 4), false), eye)
                || VehicleInteraction.hidden(seat,
                BlockHitResult.m_82426_(new Vec3(0, 0, 5), Direction.NORTH, new BlockPos(0, 0, 5)), eye)) {
            wrong.add("a part behind a wall answers a click, or its own cell or an empty ray hides it");
        }

        for (VehicleKind k : VehicleKind.values()) {
            VehicleSpec spec = VehicleSpec.of(k);
            // A kind whose spec does not read skips every other per-kind check.
            if (spec == null) { wrong.add(k.id() + ": its data does not read"); continue; }
            // CC_NAMEK is the only kind allowed to have no seat.
            if (spec.seats().isEmpty() && k != VehicleKind.CC_NAMEK)
                wrong.add(k.id() + ": no seat");
            for (VehicleSpec.Seat s : spec.seats()) {
                // The extent is grown by 0.01 so that a seat centre on the model's boundary still
                // passes.
                if (!spec.extent().m_82400_(0.01).m_82390_(s.center()))
                    wrong.add(k.id() + ": seat " + s.bone() + " lies outside the model");
                // The facing vector must have unit length within 0.001, so a zero vector fails.
                if (Math.abs(Math.hypot(s.faceX(), s.faceZ()) - 1.0) > 0.001)
                    wrong.add(k.id() + ": seat " + s.bone() + " has no facing");
            }

            // For FRIEZA_DBZ and FRIEZA_DBS, only the table head is read and matched against the
            // spec; the remaining cell checks are skipped.
            if (k == VehicleKind.FRIEZA_DBZ || k == VehicleKind.FRIEZA_DBS) {
                int[] head = VehicleCells.header(k);
                if (head == null) { wrong.add(k.id() + ": its cells do not read"); continue; }
                // The spec's group count is capped at 2 before comparing, matching the two
                // open-mask bits shape() uses.
                if (head[0] != Math.min(2, spec.groups().size()) || head[1] != spec.cellCount()) {
                    wrong.add(k.id() + ": the cell table's head (" + head[0] + " groups, "
                            + head[1] + " cells) does not match the data");
                }
                continue;
            }
            if (k.carrier() != VehicleKind.Carrier.ANCHOR) continue;
            VehicleCells cells = VehicleCells.of(k);
            if (cells.size() == 0) { wrong.add(k.id() + ": its cells do not read"); continue; }
            if (cells.groupCount() != Math.min(2, spec.groups().size()))
                wrong.add(k.id() + ": the cells know " + cells.groupCount()
                        + " access groups, the data " + spec.groups().size());
            if (spec.cellCount() != cells.size())
                wrong.add(k.id() + ": the data counts " + spec.cellCount()
                        + " cells, the table has " + cells.size());
            // Each stored group must change the summed volume of at least one of its cells between
            // shut (mask 0) and open (mask 1 << g), measured facing NORTH.
            for (int g = 0; g < cells.groupCount(); g++) {
                List<BlockPos> dep = cells.dependent(g);
                boolean changes = false;
                for (BlockPos o : dep)
                    if (cells.volume(o.m_123341_(), o.m_123342_(), o.m_123343_(), Direction.NORTH, 0)
                            != cells.volume(o.m_123341_(), o.m_123342_(), o.m_123343_(), Direction.NORTH, 1 << g)) {
                        changes = true; break;
                    }
                if (!changes)
                    wrong.add(k.id() + ": access group " + g + " changes no collision between shut and open");
            }
            for (BlockPos o : spec.climbCells())
                if (!cells.has(o.m_123341_(), o.m_123342_(), o.m_123343_()))
                    wrong.add(k.id() + ": ladder cell " + o.m_123344_() + " has no hull cell");

            // At most 65 cells are tried, because n is tested before it rises and the loop breaks
            // once n reaches 65. Each tried cell must keep its NORTH volume, within 1e-9, under
            // all four horizontal facings.
            int n = 0;
            for (BlockPos o : cells.offsets()) {
                if (n++ > 64) break;
                double v0 = cells.volume(o.m_123341_(), o.m_123342_(), o.m_123343_(), Direction.NORTH, 0);
                for (Direction f : Direction.Plane.HORIZONTAL)
                    if (Math.abs(v0 - cells.volume(o.m_123341_(), o.m_123342_(), o.m_123343_(), f, 0)) > 1e-9) {
                        wrong.add(k.id() + ": cell " + o.m_123344_() + " changes volume turned " + f);
                        break;
                    }
            }
        }

        for (VehicleKind small : new VehicleKind[] {
                VehicleKind.CC_NAMEK, VehicleKind.TRANSPORTER }) {
            VehicleCells cc = VehicleCells.of(small);
            if (cc.size() == 0) continue;
            // Each case gives the chunk-local x and z of an anchor at height 64 and the number of
            // chunks the table must reach facing NORTH: chunk centre 1, west edge 2, corner 4. A
            // kind with an empty table is skipped.
            int[][] cases = { { 8, 8, 1 }, { 0, 8, 2 }, { 0, 0, 4 } };
            for (int[] c : cases) {
                int got = cc.chunks(new BlockPos(c[0], 64, c[1]), Direction.NORTH).size();
                if (got != c[2])
                    wrong.add(small.id() + ": anchor at chunk-local " + c[0] + "/" + c[1]
                            + " reaches " + got + " chunks, the sheet says " + c[2]);
            }
        }

        // Sample offsets that must and must not be climbable on GT_SHIP; no other kind may have
        // ladder cells.
        VehicleSpec gt = VehicleSpec.of(VehicleKind.GT_SHIP);
        if (gt == null || !gt.climbable(0, 0, 6) || !gt.climbable(0, 3, 7)
                || !gt.climbable(1, 4, 0) || !gt.climbable(1, 7, 0)
                || gt.climbable(0, 4, 6) || gt.climbable(0, 8, 0))
            wrong.add("gt_ship: its ladders are not where its model has them");
        for (VehicleKind k : VehicleKind.values()) {
            VehicleSpec s = VehicleSpec.of(k);
            if (k != VehicleKind.GT_SHIP && s != null && !s.climbCells().isEmpty())
                wrong.add(k.id() + ": has ladder cells");
        }

        // A point taken to world space and back must land within 1e-9 of its start for every
        // horizontal facing.
        BlockPos anchor = new BlockPos(13, 70, -9);
        Vec3 p = new Vec3(-0.46875, 0.81, -0.625);
        for (Direction f : Direction.Plane.HORIZONTAL) {
            Vec3 back = VehicleSpec.toModel(anchor, f, VehicleSpec.toWorld(anchor, f, p));
            if (back.m_82554_(p) > 1e-9)
                wrong.add("a point turned " + f + " does not turn back");
        }

        // A seat facing (0, -1) must give a yaw of 180 or -180 on a NORTH ship and -90 on an EAST
        // one.
        if (Math.abs(VehicleSpec.yawOf(0, -1, Direction.NORTH) - 180f) > 0.001
                && Math.abs(VehicleSpec.yawOf(0, -1, Direction.NORTH) + 180f) > 0.001)
            wrong.add("a seat facing the nose of a north-facing ship does not look north");
        if (Math.abs(VehicleSpec.yawOf(0, -1, Direction.EAST) + 90f) > 0.001)
            wrong.add("a seat facing the nose of an east-facing ship does not look east");

        // The other classes' checks run last and append their faults in this order.
        wrong.addAll(VehiclePlacement.check());
        wrong.addAll(VehicleResize.check());
        wrong.addAll(VehicleBuild.check());
        wrong.addAll(VehicleTeardown.check());
        wrong.addAll(VehicleAreas.check());
        wrong.addAll(VehicleAcquisition.check());
        wrong.addAll(VehicleLoss.check());
        wrong.addAll(VehicleTransfer.check());
        wrong.addAll(VehiclePacking.check());
        wrong.addAll(VehicleTanks.check());
        wrong.addAll(VehicleFurnishing.check());
        wrong.addAll(VehicleCrewContainers.check());
        wrong.addAll(VehicleInterior.check());
        wrong.addAll(VehicleBook.check());
        wrong.addAll(VehicleCleanup.check());
        wrong.addAll(VehicleAccess.check());
        wrong.addAll(ExitRule.check());
        wrong.addAll(VehiclePolicy.check());
        wrong.addAll(VehicleVoyage.check());
        wrong.addAll(ShipFlight.check());
        wrong.addAll(VehicleLanding.check());
        wrong.addAll(VehicleQuest.check());
        wrong.addAll(VehicleStowage.check());
        wrong.addAll(CubeGift.check());
        wrong.addAll(GtShipGift.check());
        wrong.addAll(VehicleItem.check());
        return wrong;
    }
}
