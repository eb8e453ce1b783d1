package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Brings an anchored vehicle onto its present cell table when the stand it was built with
 * differs from the one in its spec.
 *
 * <p>Anchors are noted when due and handled on the server tick once every chunk they touch is
 * loaded and no player is inside their search box: hull cells nobody claims become air, and
 * missing cells are set where the place can be replaced.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleResize {

    /**
     * Only static members; never instantiated.
     */
    private VehicleResize() {}

    /** Ticks between two looks at the waiting anchors. */
    static final int EVERY = 20;

    /** Anchors per dimension that are due and waiting for their place to be ready. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> WAITING = new ConcurrentHashMap<>();

    /**
     * Due exactly when the present stand exists and is not the one this was left with.
     *
     * @param stand   the left stand, null if none was recorded
     * @param present the present stand, null if the kind has no spec
     */
    static boolean due(String stand, String present) {
        // due(null, "a") and due("b", "a") are true; due("a", "a") and due(null, null) are false.
        // A kind with no spec is never due.
        return present != null && !present.equals(stand);
    }

    /**
     * A cell of ours that nobody claims becomes air.
     *
     * @param ourCell the place is a hull cell looked at for this ship
     * @param claimed some present cell table wants a cell there
     */
    static boolean orphan(boolean ourCell, boolean claimed) {
        return ourCell && !claimed;
    }

    /**
     * Null when the kind has no spec. check() expects a 64-character value for every anchored
     * kind.
     */
    static String present(VehicleKind kind) {
        VehicleSpec spec = VehicleSpec.of(kind);
        return spec == null ? null : spec.cellsSha();
    }

    /**
     * Queues an anchored vehicle whose stand is due.
     *
     * @param anchor the anchor position
     * @param kind   the kind on it
     * @param stand  the stand it was built with
     */
    static void note(ServerLevel level, BlockPos anchor, VehicleKind kind, String stand) {
        // Only kinds carried by an anchor have hull cells to rewrite.
        if (kind == null || kind.carrier() != VehicleKind.Carrier.ANCHOR) {
            return;
        }
        if (!due(stand, present(kind))) {
            return;
        }
        // The anchor is stored as an immutable copy so a mutable position passed in cannot change
        // inside the set. Noting the same anchor twice keeps one entry.
        WAITING.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet()).add(anchor.m_7949_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires at both START and END, so filtering on END handles each server tick
        // once.
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Waiting anchors are looked at once every 20 ticks. Anchors that are not ready stay
        // queued and are retried on a later pass.
        if (server.m_129921_() % EVERY != 0) {
            return;
        }
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> e : WAITING.entrySet()) {
            ServerLevel level = server.m_129880_(e.getKey());
            // The dimension is not present on the server, so its whole queue is dropped.
            if (level == null) {
                e.getValue().clear();
                continue;
            }
            // The loop walks a snapshot, so removing anchors inside it does not disturb the walk.
            for (BlockPos anchor : List.copyOf(e.getValue())) {
                // An unloaded position or a missing anchor entity drops the entry. The anchor is
                // noted again only through note().
                if (!level.m_46749_(anchor) || !(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be)) {
                    e.getValue().remove(anchor);
                    continue;
                }
                // The stand is checked again because it may have been written since the anchor was
                // noted.
                if (!due(be.cellStand, present(be.kind()))) {
                    // already on the present stand
                    e.getValue().remove(anchor);
                    continue;
                }
                if (!ready(level, be)) {
                    continue;
                }
                bringOver(level, be);
                // The entry is removed even when some places were taken, because bringOver has
                // already written the present stand.
                e.getValue().remove(anchor);
            }
        }
    }

    /**
     * Whether every chunk the vehicle touches is loaded and no player, other than spectators
     * and riders, is inside its search box.
     *
     * @param level the level
     * @param be    the anchor
     * @return the place is ready to be written
     */
    static boolean ready(ServerLevel level, VehicleAnchorBlockEntity be) {
        VehicleKind kind = be.kind();
        VehicleSpec spec = VehicleSpec.of(kind);
        if (kind == null || spec == null) {
            return false;
        }
        // every chunk of the cells must be loaded
        for (ChunkPos c : VehicleCells.of(kind).chunks(be.m_58899_(), be.facing())) {
            // Every chunk holding a cell must already be loaded, so no chunk is loaded just to
            // write cells.
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) {
                return false;
            }
        }
        // and every chunk of the search box
        AABB box = searchBox(be.m_58899_(), be.facing(), spec, kind);
        // The coordinates are floored before the shift so negative values land in the right chunk.
        // For -0.5, floor gives -1, and -1 >> 4 is chunk -1. A plain int cast would give 0 and
        // chunk 0.
        for (int cx = (int) Math.floor(box.f_82288_) >> 4; cx <= (int) Math.floor(box.f_82291_) >> 4; cx++) {
            for (int cz = (int) Math.floor(box.f_82290_) >> 4; cz <= (int) Math.floor(box.f_82293_) >> 4; cz++) {
                if (!level.m_7232_(cx, cz)) {
                    return false;
                }
            }
        }
        // Spectators and anyone riding something do not block the rewrite. Any other player in the
        // box defers it.
        return level.m_6443_(Player.class, box,
                p -> !p.m_5833_() && !p.m_20159_()).isEmpty();
    }

    /**
     * The model-space extent a kind had before its cells changed, so that old cells are still
     * searched.
     *
     * @param kind the kind
     * @return its former extent, null if it has none
     */
    static AABB formerExtent(VehicleKind kind) {
        // Only these two kinds have a former extent. Their boxes are unioned into the search box
        // so cells of the old table are still found.
        return switch (kind) {
            case FRIEZA_DBZ -> new AABB(-65.335, 0, -67.166, 65.335, 62.332, 66.237);
            case FRIEZA_DBS -> new AABB(-67.237, -0.009, -62.348, 67.237, 49.239, 67.237);
            default -> null;
        };
    }

    /**
     * The world box covering the present extent and any former one, with a block of margin.
     *
     * @param anchor the anchor position
     * @param facing its facing
     * @param spec   the present spec
     * @param kind   the kind
     * @return the box to search
     */
    static AABB searchBox(BlockPos anchor, Direction facing, VehicleSpec spec, VehicleKind kind) {
        AABB box = VehicleSpec.toWorld(anchor, facing, spec.extent());
        AABB former = formerExtent(kind);
        if (former != null) {
            // The box is the smallest box holding both the present extent and the former one.
            box = box.m_82367_(VehicleSpec.toWorld(anchor, facing, former));
        }
        // One block of margin on every side.
        return box.m_82400_(1.0);
    }

    /**
     * Removes hull cells nobody claims, sets the present cells (heal tanks where the kind has
     * them, hull elsewhere) where the place can be replaced, and writes the present stand.
     *
     * @param level the level
     * @param be    the anchor
     * @return how many cells became air, how many were set, and how many places were taken by
     *         something else
     */
    static int[] bringOver(ServerLevel level, VehicleAnchorBlockEntity be) {
        VehicleKind kind = be.kind();
        Direction facing = be.facing();
        BlockPos anchor = be.m_58899_();
        VehicleCells cells = VehicleCells.of(kind);
        VehicleSpec spec = VehicleSpec.of(kind);
        // other parked anchored vehicles in this dimension, whose cells stay claimed
        List<VehicleBook.Entry> parked = new ArrayList<>();
        // Book entries store the dimension as the level key's id string, so it is compared as
        // text.
        String dim = level.m_46472_().m_135782_().toString();
        for (VehicleBook.Entry x : VehicleBook.of(level.m_7654_()).all()) {
            // An entry without a position, facing or kind cannot be placed, so it is skipped.
            if (x.where() == VehicleBook.Where.PARKED && dim.equals(x.dimension())
                    && x.pos() != null && x.facing() != null && x.kind() != null
                    && x.kind().carrier() == VehicleKind.Carrier.ANCHOR) {
                parked.add(x);
            }
        }
        AABB box = searchBox(anchor, facing, spec, kind);
        int freed = 0;
        // The walk covers every block in the box, including both corners, but only hull blocks are
        // considered.
        for (BlockPos p : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            if (!(level.m_8055_(p).m_60734_() instanceof VehicleHullBlock)) {
                continue;
            }
            // Only hull blocks reach this point, so ourCell is always true here.
            if (orphan(true, claimed(p, anchor, kind, facing, cells, parked))) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                freed++;
            }
        }
        BlockState hull = VehicleRegistration.HULL.get().m_49966_();
        BlockState heal = VehicleRegistration.HEAL_TANK.get().m_49966_();
        int laid = 0;
        int taken = 0;
        BlockPos anyTaken = null;
        for (BlockPos off : cells.offsets()) {
            // Offset zero is the anchor block, which is never overwritten.
            if (off.equals(BlockPos.f_121853_)) {
                // the anchor block itself
                continue;
            }
            BlockPos p = VehicleCells.cellAt(anchor, facing, off);
            BlockState now = level.m_8055_(p);
            // An existing hull block is left as it is.
            if (now.m_60734_() instanceof VehicleHullBlock) {
                continue;
            }
            // The minimum build height is allowed and the maximum is not. Blocks that cannot be
            // replaced are counted as taken rather than destroyed.
            if (!now.m_247087_() || p.m_123342_() < level.m_141937_() || p.m_123342_() >= level.m_151558_()) {
                // something that must not be replaced, or outside the build height
                taken++;
                // Only the first taken place is kept, for the log line.
                anyTaken = anyTaken == null ? p.m_7949_() : anyTaken;
                continue;
            }
            level.m_7731_(p, VehicleTanks.tankCell(kind, off) ? heal : hull, 2);
            laid++;
        }
        String was = be.cellStand;
        // The present stand is written even when some cells could not be set, so this anchor is
        // not brought over again.
        be.cellStand = present(kind);
        be.m_6596_();
        // Each stand is printed by its first 8 characters.
        DMZSparking.LOGGER.info("[Vehicle] {} at {} facing {} brought onto its cell table: stand {} -> {}, {} old cells nobody claims removed, {} cells set, {} places taken by something else{}; rule 'missing or other stand' = true.",
                kind.id(), anchor.m_123344_(), facing.m_122433_(), was == null ? "none" : was.substring(0, 8),
                be.cellStand.substring(0, 8), freed, laid, taken,
                anyTaken == null ? "" : " (first at " + anyTaken.m_123344_() + ")");
        return new int[]{freed, laid, taken};
    }

    /**
     * Whether a cell belongs to this ship's present cells or to the cells of another parked
     * ship whose box contains it.
     *
     * @param p      the cell
     * @param anchor this ship's anchor
     * @param kind   its kind
     * @param facing its facing
     * @param cells  its present cells
     * @param parked the book entries of parked ships, collected by the caller
     * @return the cell is claimed
     */
    static boolean claimed(BlockPos p, BlockPos anchor, VehicleKind kind, Direction facing,
                           VehicleCells cells, List<VehicleBook.Entry> parked) {
        // The cell is turned into this ship's model offset for the given facing before the cell
        // table is looked up.
        BlockPos off = VehicleCells.offsetOf(anchor, facing, p);
        if (cells.has(off.m_123341_(), off.m_123342_(), off.m_123343_())) {
            return true;
        }
        for (VehicleBook.Entry x : parked) {
            // An entry at this ship's own anchor is skipped, so its old cells are not kept by its
            // own book entry.
            if (x.pos().equals(anchor)) {
                continue;
            }
            VehicleSpec s = VehicleSpec.of(x.kind());
            // As a cheap test, the block centre must lie in the other ship's present box, with one
            // block of margin, before its cells are looked up. The former extents of other ships
            // are not searched.
            if (s == null || !VehicleSpec.toWorld(x.pos(), x.facing(), s.extent()).m_82400_(1.0)
                    .m_82393_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5)) {
                continue;
            }
            BlockPos ox = VehicleCells.offsetOf(x.pos(), x.facing(), p);
            if (VehicleCells.of(x.kind()).has(ox.m_123341_(), ox.m_123342_(), ox.m_123343_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Self-check of the resize rules.
     *
     * @return what is wrong here
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // The expected results of due() and orphan() are written out here as fixed cases.
        if (!due(null, "a") || !due("b", "a") || due("a", "a") || due(null, null)) {
            wrong.add("resize: a missing or other stand is not brought over, or a matching one is");
        }
        if (!orphan(true, false) || orphan(true, true) || orphan(false, false)) {
            wrong.add("resize: a claimed cell would go, or an unclaimed one stay");
        }
        for (VehicleKind k : VehicleKind.values()) {
            // every anchored kind needs a 64-character stand
            if (k.carrier() == VehicleKind.Carrier.ANCHOR
                    && (present(k) == null || present(k).length() != 64)) {
                wrong.add("resize: " + k.id() + " has no cell table stand in its data");
            }
        }

        // the search box still covers the former extent in every facing
        for (VehicleKind k : new VehicleKind[]{VehicleKind.FRIEZA_DBZ, VehicleKind.FRIEZA_DBS}) {
            VehicleSpec spec = VehicleSpec.of(k);
            AABB former = formerExtent(k);
            if (spec == null || former == null) {
                wrong.add("resize: " + k.id() + " has no former extent");
                continue;
            }
            for (Direction f : Direction.Plane.HORIZONTAL) {
                // The anchor position is an arbitrary test position. Every horizontal facing is
                // tried.
                AABB box = searchBox(new BlockPos(5, 64, -7), f, spec, k);
                AABB old = VehicleSpec.toWorld(new BlockPos(5, 64, -7), f, former);
                if (box.f_82288_ > old.f_82288_ || box.f_82289_ > old.f_82289_ || box.f_82290_ > old.f_82290_ || box.f_82291_ < old.f_82291_
                        || box.f_82292_ < old.f_82292_ || box.f_82293_ < old.f_82293_) {
                    wrong.add("resize: " + k.id() + " facing " + f + " no longer searches its former cells");
                }
            }
        }

        // a ship's own cells count as claimed, with no other ship parked
        BlockPos anchor = new BlockPos(5, 64, -7);
        // With an empty parked list, only this ship's own table can claim a cell.
        for (VehicleKind k : new VehicleKind[]{VehicleKind.TRANSPORTER, VehicleKind.KING_COLD}) {
            VehicleCells cells = VehicleCells.of(k);
            for (Direction f : Direction.Plane.HORIZONTAL) {
                int n = 0;
                for (BlockPos o : cells.offsets()) {
                    // Only the first 65 offsets are checked (n runs from 0 to 64) in each facing.
                    if (n++ > 64) {
                        break;
                    }
                    if (!claimed(VehicleCells.cellAt(anchor, f, o), anchor, k, f, cells, List.of())) {
                        wrong.add("resize: " + k.id() + " cell " + o.m_123344_()
                                + " facing " + f + " counts as nobody's");
                        break; // one counterexample is enough
                    }
                }
            }
        }
        return wrong;
    }

}
