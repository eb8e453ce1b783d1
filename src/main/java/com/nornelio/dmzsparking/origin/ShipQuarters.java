package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The quarters of the frost ship: the mess seats and the bunks, described in
 * template-local coordinates, set into the world once the template is ready there,
 * and the ways the crew walk over the deck between them.
 */
final class ShipQuarters {

    /**
     * DECK is the template-local y of the quarters' floor. Bunks start at z BUNK_Z and are two
     * apart, and the mess places stand one north of SEAT_Z. MOST_CELLS caps how many cells one
     * way() search may reach.
     */
    static final int DECK = 20, BUNK_X = 78, BUNK_Z = 50, SEAT_Z = 74, MOST_CELLS = 30_000;
    /** The x of the eight mess places. */
    static final int[] SEATS_X = {50, 51, 52, 53, 63, 64, 65, 66};
    /** The spacing between waypoints on a found way. */
    static final int LEG = 8;

    /** The piece list, built once. */
    private static List<Piece> pieces;

    private ShipQuarters() {}

    /** One block of the ships's quarters in template-local coordinates. */
    record Piece(int x, int y, int z, BlockState state) {}

    /**
     * The quarters' blocks in template-local coordinates, so the furnishing and the
     * crew's routing derive from one description.
     */
    static List<Piece> pieces() {
        // The field is read once into a local. Two first calls may both build the list, but every
        // build has the same contents and is immutable, so either result serves.
        List<Piece> known = pieces;
        if (known != null) return known;
        List<Piece> out = new ArrayList<>();
        // Two tables, x 50..53 and 63..66, the same columns as SEATS_X. Each column gets a top
        // slab at z 75, with stairs facing north at 74 and south at 76, so 8 × 3 = 24 pieces.
        for (int x0 : new int[]{50, 63}) {
            for (int x = x0; x < x0 + 4; x++) {
                out.add(new Piece(x, DECK, 75, Blocks.f_152557_.m_49966_()
                        .m_61124_(SlabBlock.f_56353_, SlabType.TOP)));
                out.add(new Piece(x, DECK, 74, Blocks.f_50632_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.NORTH)));
                out.add(new Piece(x, DECK, 76, Blocks.f_50632_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.SOUTH)));
            }
        }
        // Five top slabs at z 73, x 56..60, between the two tables and clear of every mess place.
        for (int x = 56; x <= 60; x++) {
            out.add(new Piece(x, DECK, 73, Blocks.f_50650_.m_49966_()
                    .m_61124_(SlabBlock.f_56353_, SlabType.TOP)));
        }
        // Eight bunks at z 50, 52 … 64, foot at x 78 and head at x 79. The block at z + 1 goes
        // only between two bunks, so there are seven: 16 + 7 = 23 pieces. With the tables that
        // makes 24 + 5 + 23 = 52, the count probe() checks.
        for (int i = 0; i < 8; i++) {
            int z = 50 + 2 * i;
            BlockState bed = Blocks.f_50024_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, Direction.EAST);
            out.add(new Piece(78, DECK, z, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT)));
            out.add(new Piece(79, DECK, z, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD)));
            if (i < 7) {
                out.add(new Piece(79, DECK, z + 1, Blocks.f_152558_.m_49966_()));
            }
        }
        pieces = List.copyOf(out);
        return pieces;
    }

    /** The world block of a template-local position, or null before the structure is placed. */
    static BlockPos world(int x, int y, int z) {
        BlockPos origin = OriginWorld.FROST.templateOrigin();
        return origin == null ? null : origin.m_7918_(x, y, z);
    }

    /** A bunk's head position in world coordinates (row 0..7). */
    static BlockPos bunk(int row) { return world(BUNK_X + 1, DECK, BUNK_Z + 2 * row); }

    /** The cell west of a bunk's foot, in world coordinates. */
    static BlockPos bunkSide(int row) { return world(BUNK_X - 1, DECK, BUNK_Z + 2 * row); }

    /** The eight places at the mess, in world coordinates. */
    static BlockPos mess(int seat) {
        // An out-of-range seat gives null, as before placement, so callers test a single null.
        return seat < 0 || seat >= SEATS_X.length ? null : world(SEATS_X[seat], DECK, SEAT_Z - 1);
    }

    /** The world cells of all the quarters' blocks. */
    static Set<BlockPos> cells() {
        Set<BlockPos> out = new HashSet<>();
        for (Piece p : pieces()) {
            BlockPos cell = world(p.x(), p.y(), p.z());
            if (cell != null) out.add(cell);
        }
        return out;
    }

    /** Whether a whole bed, head east, stands at the given bunk. */
    static boolean bunkThere(ServerLevel level, int seat) {
        BlockPos head = bunk(seat);
        // An unloaded head counts as no bunk. The foot is read one block west, because the head
        // faces east.
        if (head == null || !level.m_46749_(head)) return false;
        BlockState h = level.m_8055_(head);
        BlockState f = level.m_8055_(head.m_122024_());
        return h.m_60734_() instanceof BedBlock && f.m_60734_() instanceof BedBlock
                && h.m_61143_(BedBlock.f_49440_) == BedPart.HEAD && f.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                && h.m_61143_(BedBlock.f_54117_) == Direction.EAST;
    }

    /** Whether the stair of a mess place stands south of it. */
    static boolean messThere(ServerLevel level, int seat) {
        BlockPos stand = mess(seat);
        return stand != null && level.m_46749_(stand.m_122019_())
                && level.m_8055_(stand.m_122019_()).m_60734_() instanceof StairBlock;
    }

    /** Cells already reported as occupied, so each is said once. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /** Forgets what was told, so a fresh pass reports afresh. */
    static void forget() { TOLD.clear(); }

    /**
     * Sets the quarters' blocks into air cells where the template is ready
     * ({@link OriginBuilder#ready}); nothing is ever set over another block.
     * An occupied cell is reported once.
     */
    static void furnish(ServerLevel level) {
        // The wanted blocks go into a map first so that a bed half can look up the state of its
        // partner by position.
        Map<BlockPos, BlockState> want = new HashMap<>();
        for (Piece p : pieces()) {
            BlockPos at = world(p.x(), p.y(), p.z());
            if (at != null) want.put(at, p.state());
        }
        int set = 0;
        for (Map.Entry<BlockPos, BlockState> e : want.entrySet()) {
            BlockPos at = e.getKey();
            BlockState state = e.getValue();
            // Unloaded cells and cells the template has not made ready are skipped; a later call
            // tries them again.
            if (!level.m_46749_(at) || !OriginBuilder.ready(level, OriginWorld.FROST, at, 0)) continue;
            // A cell already holding the wanted block is left alone, so repeated calls set nothing
            // twice. This includes a bed half already set together with its partner.
            if (level.m_8055_(at).m_60713_(state.m_60734_())) continue;
            /* A bed sets as a pair: the other half goes in with it. */
            boolean bed = state.m_60734_() instanceof BedBlock;
            // A foot's partner is one east, a head's is one west, matching the heads facing east.
            BlockPos other = bed ? (state.m_61143_(BedBlock.f_49440_) == BedPart.FOOT
                    ? at.m_122029_() : at.m_122024_()) : null;
            // The cell must be air. The partner cell may be air or already a bed; anything else
            // blocks the whole pair.
            if (!level.m_8055_(at).m_60795_()
                    || (other != null && !level.m_8055_(other).m_60795_()
                        && !level.m_8055_(other).m_60713_(state.m_60734_()))) {
                // TOLD is keyed by the position's long form, so a blocked cell is logged once
                // until forget() is called.
                if (TOLD.add(at.m_123344_())) {
                    DMZSparking.LOGGER.info("[Origin] frost quarters: {} at {} not set - the cell holds {} (never set over anything).",
                            state.m_60734_(), at.m_123344_(),
                            level.m_8055_(at).m_60734_());
                }
                continue;
            }
            // Beds go in exactly as listed; every other block first passes through Block.m_49931_
            // at its cell.
            BlockState placed = bed ? state : Block.m_49931_(state, level, at);
            /* 2: send to clients; 16: no neighbour shape updates for a bed half. */
            level.m_7731_(at, placed, 2
                    | (bed ? 16 : 0));
            // The partner is set only into air. A partner that is already a bed is left standing,
            // and set counts each half separately.
            if (other != null && level.m_8055_(other).m_60795_()) {
                level.m_7731_(other, want.get(other), 18);
                set++;
            }
            set++;
        }
        if (set > 0) {
            DMZSparking.LOGGER.info("[Origin] frost quarters: {} blocks of the mess and the bunks set in {}.",
                    set, level.m_46472_().m_135782_());
        }
    }

    /** What a way is found over: where a body can stand, and whether it can step up from a cell. */
    interface Ground {
        boolean standable(BlockPos feet);
        boolean headroom(BlockPos feet);
    }

    /**
     * The shortest way from {@code from} to {@code to} over standable cells inside
     * {@code bounds}, breadth first; null when there is none within {@link #MOST_CELLS}
     * cells. Each horizontal step may rise one block, when there is headroom, or drop
     * up to three.
     */
    static List<BlockPos> way(Ground ground, BlockPos from, BlockPos to, Predicate<BlockPos> bounds) {
        // Equal ends give a one-cell way without asking the ground. The start itself is never
        // tested as standable.
        if (from.equals(to)) return List.of(from);
        Map<BlockPos, BlockPos> before = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        // before maps each reached cell to the cell it was reached from. The start maps to itself,
        // which also marks it reached.
        before.put(from, from);
        open.add(from);
        // The cap counts cells reached, not cells expanded. Once 30 000 cells have been reached
        // the search returns null, even if a way exists further on.
        while (!open.isEmpty() && before.size() < MOST_CELLS) {
            BlockPos at = open.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // Heights are tried from the top. Only the first standable height in a column is
                // taken, and lower ones are not tried after it. A blocked step up or an already
                // reached cell also ends that column.
                for (int dy : new int[] {1, 0, -1, -2, -3}) {
                    BlockPos n = at.m_121945_(d).m_6630_(dy);
                    if (!bounds.test(n) || !ground.standable(n)) continue;
                    if (dy == 1 && !ground.headroom(at)) break; /* no room to step up */
                    if (before.containsKey(n)) break;           /* the highest standable cell wins */
                    before.put(n, at);
                    // The end is tested when it is reached, not when it is polled. Every step
                    // costs one, so breadth first still gives the fewest steps.
                    if (n.equals(to)) {
                        List<BlockPos> way = new ArrayList<>();
                        for (BlockPos c = n; !c.equals(from); c = before.get(c)) way.add(0, c);
                        way.add(0, from);
                        return way;
                    }
                    open.add(n);
                    break;
                }
            }
        }
        return null;
    }

    /** Every {@link #LEG}th cell of a way, and always its end. */
    static List<BlockPos> legs(List<BlockPos> way) {
        List<BlockPos> legs = new ArrayList<>();
        // For example, a way of 25 cells gives legs at indices 8, 16 and 24. The loop stops before
        // the last index, so the end is not added twice; the start is never a leg, and a one-cell
        // way gives no legs.
        for (int i = LEG; i < way.size() - 1; i += LEG) legs.add(way.get(i));
        if (way.size() > 1) legs.add(way.get(way.size() - 1));
        return legs;
    }

    /** The level's ground: a solid, dry block below, two free cells for the body, and never on the quarters' own blocks. */
    static Ground ground(ServerLevel level) {
        // The quarters' cells are taken once, when the ground is made. Made before the template is
        // placed, the set is empty and stays empty for this ground.
        Set<BlockPos> ours = cells();
        return new Ground() {
            @Override public boolean standable(BlockPos feet) {
                BlockPos below = feet.m_7495_();
                // Unloaded cells are never standable, and neither is anything on a block of the
                // quarters, so ways keep off beds, stairs and slabs.
                if (!level.m_46749_(feet) || ours.contains(below)) return false;
                BlockState under = level.m_8055_(below);
                return under.m_60819_().m_76178_() && !under.m_60812_(level, below).m_83281_()
                        && level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                        && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
            }

            @Override public boolean headroom(BlockPos feet) {
                // A step up needs the cell two above the current feet to be free for the rising
                // body.
                BlockPos over = feet.m_6630_(2);
                return level.m_8055_(over).m_60812_(level, over).m_83281_();
            }
        };
    }

    /** The legs of the way between two standing cells, kept inside the structure; null when there is none. */
    static List<BlockPos> route(ServerLevel level, BlockPos from, BlockPos to) {
        BlockPos origin = OriginWorld.FROST.templateOrigin();
        if (origin == null) return null;
        // The bounds are template-local 0..117 in x, 0..43 in y and 0..116 in z; the far corner
        // itself is excluded.
        BlockPos far = origin.m_7918_(118, 44, 117);
        List<BlockPos> way = way(ground(level), from, to, p -> p.m_123341_() >= origin.m_123341_() && p.m_123341_() < far.m_123341_()
                && p.m_123342_() >= origin.m_123342_() && p.m_123342_() < far.m_123342_()
                && p.m_123343_() >= origin.m_123343_() && p.m_123343_() < far.m_123343_());
        return way == null ? null : legs(way);
    }

    /**
     * Checkable facts about the quarters: no two blocks share a cell, the piece list
     * has the expected blocks, no post stands on a block of the quarters, and the way
     * finding and legs behave on a small test deck. Returns what is wrong.
     */
    static String probe() {
        StringBuilder wrong = new StringBuilder();
        List<Piece> all = pieces();
        Set<String> cells = new HashSet<>();
        Map<String, Integer> kinds = new HashMap<>();
        for (Piece p : all) {
            if (!cells.add(p.x() + "/" + p.y() + "/" + p.z())) {
                wrong.append("two blocks of the quarters share ").append(p.x())
                        .append(' ').append(p.y()).append(' ').append(p.z()).append("; ");
            }
            kinds.merge(ForgeRegistries.BLOCKS.getKey(p.state().m_60734_()).m_135815_(), 1, Integer::sum);
        }
        // The expected counts are 16 bed halves, 16 stairs, 8 deepslate slabs, 5 quartz slabs and
        // 7 walls, 52 in all. Blocks are compared by registry path only.
        if (all.size() != 52
                || kinds.getOrDefault("purple_bed", 0) != 16
                || kinds.getOrDefault("polished_diorite_stairs", 0) != 16
                || kinds.getOrDefault("polished_deepslate_slab", 0) != 8
                || kinds.getOrDefault("smooth_quartz_slab", 0) != 5
                || kinds.getOrDefault("polished_deepslate_wall", 0) != 7) {
            wrong.append("the quarters are not the preview's 52 blocks: ").append(kinds).append("; ");
        }
        // A non-null side or mess implies the template origin is set, so the offsets below can
        // read it.
        for (int i = 0; i < FrostCrew.CREW.size(); i++) {
            BlockPos side = bunkSide(i), head = bunk(i), mess = mess(i);
            if (side == null || head == null || mess == null) {
                wrong.append("post ").append(i).append(" has no bunk or mess place; ");
            } else if (cells.contains((side.m_123341_() - OriginWorld.FROST.templateOrigin().m_123341_())
                        + "/" + DECK + "/" + (side.m_123343_() - OriginWorld.FROST.templateOrigin().m_123343_()))
                    || cells.contains((mess.m_123341_() - OriginWorld.FROST.templateOrigin().m_123341_())
                        + "/" + DECK + "/" + (mess.m_123343_() - OriginWorld.FROST.templateOrigin().m_123343_()))) {
                wrong.append("post ").append(i).append(" stands on a block of the quarters; ");
            }
        }
        /* A test deck: floor at y 1, one higher from x 15 on, and a wall at x 10
         * with its one gap at z 2. */
        Ground deck = new Ground() {
            @Override public boolean standable(BlockPos feet) {
                int ly = feet.m_123341_() >= 15 ? 2 : 1;
                boolean wall = feet.m_123341_() == 10 && feet.m_123343_() != 2;
                return feet.m_123342_() == ly && !wall
                        && feet.m_123341_() >= 0 && feet.m_123341_() <= 20
                        && feet.m_123343_() >= 0 && feet.m_123343_() <= 4;
            }
            @Override public boolean headroom(BlockPos feet) { return true; }
        };
        // The way goes from (0,1,0) to (20,2,4): 20 steps in x plus 2 in z to reach the gap and 2
        // more to z 4. That is 24 steps, or 25 cells, and the rise at x 15 is one of those steps.
        List<BlockPos> w = way(deck, new BlockPos(0, 1, 0), new BlockPos(20, 2, 4), p -> true);
        if (w == null || !w.contains(new BlockPos(10, 1, 2))
                || !w.get(w.size() - 1).equals(new BlockPos(20, 2, 4))
                || w.size() != 25) {
            wrong.append("the way round a wall through its gap and up a step is not found, or not the shortest: ")
                    .append(w == null ? "none" : w.size()).append("; ");
        }
        // x 30 is off the deck, so no cell there is ever standable and the search must run out and
        // return null.
        if (way(deck, new BlockPos(0, 1, 0), new BlockPos(30, 1, 0), p -> true) != null) {
            wrong.append("a way is found to a cell off the deck; ");
        }
        /* The legs of that way: none longer than 14, and the last at the way's end. */
        List<BlockPos> legs = w == null ? List.of() : legs(w);
        BlockPos last = new BlockPos(0, 1, 0);
        for (BlockPos leg : legs) {
            // m_123331_ gives a squared distance, hence the root. Legs eight cells apart stay well
            // under 14, and the first leg is measured from the way's start.
            if (Math.sqrt(leg.m_123331_(last)) > 14.0) {
                wrong.append("a leg is longer than 14 - the figure's own planning would not carry it; ");
            }
            last = leg;
        }
        if (legs.isEmpty() || !legs.get(legs.size() - 1).equals(new BlockPos(20, 2, 4))) {
            wrong.append("the legs do not end at the way's end; ");
        }
        return wrong.toString();
    }
}
