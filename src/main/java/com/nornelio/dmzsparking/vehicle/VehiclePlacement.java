package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Physically putting a vehicle down, and taking it away again.
 *
 * <p>Which form is written follows {@link VehicleKind#carrier()}: the hull
 * anchor block for the anchored ships, or the {@link RoundShipEntity} for the
 * round one, which is an entity and not a block at all.</p>
 *
 * <p>Placing says why it failed: {@link #check} returns a reason, or
 * {@code null} when the ship may be set down.</p>
 */
public final class VehiclePlacement {

    private VehiclePlacement() {}

    // --- placing --------------------------------------------------------

    /**
     * Why this ship will not set down here, or {@code null} when it will.
     *
     * <p>All chunks must be loaded, every cell must be free (or carried by dry,
     * solid ground below the anchor's plane), no cell may stand in water, and no
     * entity may stand where the hull would be.</p>
     */
    static String check(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing) {
        // Checked before the carrier split, so even the round ship is refused when its data file
        // is missing.
        var spec = VehicleSpec.of(kind);
        if (spec == null)
            return "the ship's data is missing (" + VehicleSpec.path(kind) + ")";

        if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
            // The box is centred on the anchor block at its floor, the same spot placeEntity uses:
            // anchor (10, 64, -3) gives (10.5, 64, -2.5).
            AABB box = VehicleRegistration.ROUND_SHIP.get()
                    .m_20585_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5);
            if (!level.m_46749_(anchor))
                return "the place is not loaded";
            // The round ship is an entity, not blocks: it only needs room for its box.
            if (!level.m_45772_(box))
                return "something is in the way";
            return null;
        }

        VehicleCells cells = VehicleCells.of(kind);
        // Without this, an empty cell list would pass every test below and the ship would be set
        // down with no hull check at all.
        if (cells.size() == 0)
            return "the ship's cells are missing (" + VehicleCells.path(kind) + ")";

        // Every chunk is checked before any block is read, and the message names the first
        // unloaded one.
        Set<ChunkPos> chunks = cells.chunks(anchor, facing);
        for (ChunkPos c : chunks) {
            if (!level.m_7232_(c.f_45578_, c.f_45579_))
                return "chunk " + c.f_45578_ + "/" + c.f_45579_
                        + " is not loaded (" + chunks.size() + " needed) - stand nearer";
        }

        // Blocked cells are counted rather than returning at the first, so the message gives the
        // total and the first position found.
        int blocked = 0;
        BlockPos first = null;
        for (BlockPos o : cells.offsets()) {
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            // Bottom bound inclusive, top bound exclusive.
            if (at.m_123342_() < level.m_141937_() || at.m_123342_() >= level.m_151558_())
                return "the ship would reach out of the world at " + at.m_123344_();
            BlockState s = level.m_8055_(at);
            // A cell is free when the ground below the anchor's plane carries it,
            // or when its block can be replaced and no other ship reserved it.
            if (groundCarries(o, s))
                continue;
            if (!s.m_247087_() || VehicleBuild.reserved(level, at)) {
                blocked++;
                if (first == null)
                    first = at;
            }
        }
        // The anchor is tested on its own: it must be replaceable, and neither the ground rule nor
        // reservation is applied to it.
        BlockState a = level.m_8055_(anchor);
        if (!a.m_247087_()) {
            blocked++;
            first = first == null ? anchor : first;
        }
        if (blocked > 0)
            return blocked + " cell(s) are taken, the first at " + first.m_123344_();
        // Only reached when every cell is free, so a blocked cell is always reported before water.
        String wet = wet(level, kind, anchor, facing);
        if (wet != null)
            return wet;

        // No entity may stand inside a hull cell.
        AABB all = VehicleSpec.toWorld(anchor, facing, spec.extent());
        for (Entity e : level.m_6249_(null, all, other -> !other.m_5833_())) {
            BlockPos feet = e.m_20183_();
            // Every block from the entity's feet up ceil(height) blocks, both ends included:
            // height 1.8 covers the feet and the two blocks above.
            for (BlockPos p : BlockPos.m_121940_(feet, feet.m_6630_((int) Math.ceil(e.m_20206_())))) {
                // Mapped back to a ship offset, so only real hull cells count, not every block in
                // the extent box.
                BlockPos o = VehicleCells.offsetOf(anchor, facing, p);
                if (cells.has(o.m_123341_(), o.m_123342_(), o.m_123343_()))
                    return e.m_7755_().getString() + " stands where the hull would be";
            }
        }
        return null;
    }

    /**
     * Why the ship would stand in water, or {@code null} when it would not.
     *
     * <p>Counts every hull cell, interior cell and the anchor itself at or above
     * the anchor's plane that holds a fluid.  Kinds without an interior are not
     * checked.</p>
     */
    static String wet(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing) {
        // Kinds without an interior skip the water test entirely.
        if (VehicleInterior.size(kind) == 0) return null;
        // One-element arrays let the lambda below update the count and the first position, since
        // captured locals must stay unchanged.
        BlockPos[] first = { null };
        int[] n = { 0 };
        Consumer<BlockPos> look = o -> {
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            // Offsets below the anchor's plane are ground and may hold water.
            if (o.m_123342_() >= 0 && !level.m_6425_(at).m_76178_()) {
                n[0]++;
                first[0] = first[0] == null ? at.m_7949_() : first[0];
            }
        };
        VehicleCells.of(kind).offsets().forEach(look);
        VehicleFurnishing.volume(kind).forEachInside(look);
        // The zero offset is the anchor itself.
        look.accept(BlockPos.f_121853_);
        if (n[0] == 0) return null;
        return "the ship would stand in water (" + n[0] + " cells, the first at "
                + first[0].m_123344_() + ") - choose dry ground";
    }

    /**
     * Whether the ground carries a cell: only below the anchor's plane, and only
     * where the block is solid and holds no fluid.
     */
    static boolean groundCarries(BlockPos offset, BlockState there) {
        return offset.m_123342_() < 0
                && !there.m_247087_()
                && there.m_60819_().m_76178_();
    }

    /**
     * Set an anchored ship down: write the anchor block, bind it to the ship,
     * register it and book it as parked here.
     */
    static void placeAnchor(ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing,
                            VehicleBook.Entry entry) {
        VehicleCells cells = VehicleCells.of(kind);
        BlockState a = VehicleRegistration.ANCHOR.get().m_49966_()
                .m_61124_(VehicleAnchorBlock.KIND, kind)
                .m_61124_(VehicleAnchorBlock.f_54117_, facing);
        // Flag 3 updates neighbours and clients. The block entity only exists after this write, so
        // the binding must follow it.
        level.m_7731_(anchor, a, 3);
        // With no matching block entity the ship is not bound, yet it is still registered and
        // booked.
        if (level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be) {
            be.ship = entry.id();
            be.cellStand = VehicleResize.present(kind);
            be.m_6596_();
            // Send the block entity's data to the clients.
            level.m_7260_(anchor, a, a, 2);
        }
        VehicleRegistry.add(level, anchor, kind, facing, 0);
        VehicleBook.of(level.m_7654_())
                .parked(entry, level.m_46472_().m_135782_().toString(), anchor, facing);
        DMZSparking.LOGGER.info("[Vehicle] {} {} usable at {} facing {}: {} hull cells over {} chunks.",
                kind.id(), entry.id(), anchor.m_123344_(), facing.m_122433_(),
                cells.size(), cells.chunks(anchor, facing).size());
    }

    /**
     * Set the round ship down, and book it for wherever it was put.
     *
     * @return the spawned ship, or {@code null} when it could not be created
     */
    static RoundShipEntity placeEntity(ServerLevel level, BlockPos at, Direction facing, VehicleBook.Entry entry) {
        // Creation can fail; nothing is booked then.
        RoundShipEntity ship = VehicleRegistration.ROUND_SHIP.get().m_20615_(level);
        if (ship == null)
            return null;
        ship.ship = entry.id();
        // Centred on the block like the box in check, and turned to the facing's yaw.
        ship.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, facing.m_122435_(), 0.0F);
        ship.m_5618_(facing.m_122435_());
        ship.m_5616_(facing.m_122435_());
        level.m_7967_(ship);
        VehicleBook.of(level.m_7654_())
                .parked(entry, level.m_46472_().m_135782_().toString(), at, facing);
        DMZSparking.LOGGER.info("[Vehicle] bardock_leek {} set at {} facing {}.",
                entry.id(), at.m_123344_(), facing.m_122433_());
        return ship;
    }

    // --- taking away ---------------------------------------------------

    /**
     * Take an anchored ship away: unseat riders, remove the interior, clear its
     * hull cells and the anchor, and take back its devices.
     *
     * @return why it could not be taken away, or {@code null} on success
     */
    static String removeAnchored(ServerLevel level, BlockPos anchor) {
        BlockState a = level.m_8055_(anchor);
        if (!(a.m_60734_() instanceof VehicleAnchorBlock))
            return "no ship anchor there";
        VehicleKind kind = a.m_61143_(VehicleAnchorBlock.KIND);
        Direction facing = a.m_61143_(VehicleAnchorBlock.f_54117_);
        VehicleCells cells = VehicleCells.of(kind);

        // Every chunk of the ship must be loaded before anything is removed.
        for (ChunkPos c : cells.chunks(anchor, facing))
            if (!level.m_7232_(c.f_45578_, c.f_45579_))
                return "chunk " + c.f_45578_ + "/" + c.f_45579_ + " is not loaded - stand nearer";

        // Riders and interior go first, while the anchor still stands to identify them.
        unseat(level, anchor, kind, facing);
        VehicleInterior.remove(level, anchor, facing, kind);

        for (BlockPos o : cells.offsets()) {
            // The anchor is cleared separately below, last, with neighbour updates.
            if (o.equals(BlockPos.f_121853_))
                continue;
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            // Only hull blocks are cleared; anything else standing in a cell stays.
            if (level.m_8055_(at).m_60734_() instanceof VehicleHullBlock)
                level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
        }
        level.m_7731_(anchor, Blocks.f_50016_.m_49966_(), 3);
        VehicleTanks.takeDevices(level, kind, anchor, facing, null, false);
        DMZSparking.LOGGER.info("[Vehicle] {} at {} taken away.", kind.id(), anchor.m_123344_());
        return null;
    }

    /**
     * Set every rider of this anchor's seats down and discard the seats,
     * before the structure goes.
     */
    static void unseat(ServerLevel level, BlockPos anchor, VehicleKind kind, Direction facing) {
        var spec = VehicleSpec.of(kind);
        if (spec == null) return;
        // Grown by 2 blocks so seats just outside the extent are still found.
        AABB all = VehicleSpec.toWorld(anchor, facing, spec.extent()).m_82400_(2);
        for (var seat : level.m_6443_(VehicleSeat.class, all, s -> anchor.equals(s.anchor))) {
            seat.m_20153_();           // the rider is set down
            seat.m_146870_();
        }
    }

    /**
     * The position {@code distance} blocks ahead of the eye along {@code yaw},
     * at the top of that column's ground.
     */
    static BlockPos ahead(ServerLevel level, Vec3 eye, float yaw, double distance) {
        double a = Math.toRadians(yaw);
        // Yaw 0 points to +z and yaw 90 to -x: yaw 90 at distance 4 gives x - 4, z unchanged.
        double x = eye.f_82479_ - Math.sin(a) * distance;
        double z = eye.f_82481_ + Math.cos(a) * distance;
        BlockPos column = BlockPos.m_274561_(x, eye.f_82480_, z);
        // Leaves are ignored, so the position lands on the ground below a canopy.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                column.m_123341_(), column.m_123343_());
        return new BlockPos(column.m_123341_(), top, column.m_123343_());
    }

    // --- mechanical selftest -------------------------------------------

    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // Ground carries only below the anchor's plane: not the anchor's own plane, not water, not air.
        BlockState stone = Blocks.f_50069_.m_49966_();
        if (!groundCarries(new BlockPos(0, -1, 0), stone)
                || groundCarries(new BlockPos(0, 0, 0), stone)
                || groundCarries(new BlockPos(0, -1, 0), Blocks.f_49990_.m_49966_())
                || groundCarries(new BlockPos(0, -1, 0), Blocks.f_50016_.m_49966_()))
            wrong.add("the ground carries a cell only below the anchor's plane and only where it is solid and dry");

        // Every cell must map back to its offset for every facing.
        BlockPos anchor = new BlockPos(-37, 70, 101);
        for (VehicleKind k : VehicleKind.values()) {
            if (k.carrier() != VehicleKind.Carrier.ANCHOR) continue;
            // The Frieza ships are left out of this test.
            if (k == VehicleKind.FRIEZA_DBZ || k == VehicleKind.FRIEZA_DBS) continue;
            VehicleCells cells = VehicleCells.of(k);
            for (Direction f : Direction.Plane.HORIZONTAL) {
                for (BlockPos o : cells.offsets()) {
                    if (!o.equals(VehicleCells.offsetOf(anchor, f, VehicleCells.cellAt(anchor, f, o)))) {
                        wrong.add(k.id() + ": cell " + o.m_123344_() + " facing " + f
                                + " does not lead back to its offset");
                        // Only the first wrong offset per facing is reported.
                        break;
                    }
                }
            }
        }
        return wrong;
    }
}
