/*
 * Describes a small village as block data and decides where on real terrain it can stand. block()
 * gives the state for any lot, column and height: decorations first, then a rotated house module
 * built through SchoolPlan, then ground and air. spots() lists where villagers stand and what they
 * face. plan() reads a Land and a gate height, fixes the square's floor first, then the road
 * heights, then each house's floor from the road height at its door. check() tests the layout and
 * the planner against flat synthetic lands and returns its findings as text.
 */
package com.nornelio.dmzsparking.origin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class PassdorfPlan {
    /** The village's lots: the square and three houses, each on rectangles {x0, z0, x1, z1}, inclusive. */
    public enum Lot {
        /**
         * The square has no turn and no origin; its single rectangle spans x -3..3 and z 32..36,
         * which road() cuts out of the road bed and plan() levels first.
         */
        PLATZ("platz", null, 0, 0, new int[][]{{-3, 32, 3, 36}}),
        TEEHAUS("teehaus", Rotation.CLOCKWISE_90, 5, 21, new int[][]{{3, 20, 13, 30}}),
        /**
         * The farmhouse has two rectangles, the house ground and the fenced field at larger z, so
         * covers(), plan() and edgeOf() treat both as its lot.
         */
        BAUERNHAUS("bauernhaus", Rotation.COUNTERCLOCKWISE_90, -12, 21,
                new int[][]{{-13, 20, -3, 30}, {-14, 38, -3, 47}}),
        WERKSTATT("werkstatt", Rotation.CLOCKWISE_90, 5, 39, new int[][]{{3, 38, 13, 48}});

        public final String key;
        /**
         * Null only for the square; house() and the shift choice in local() and module() read it.
         */
        final Rotation turn;
        final int ox;
        final int oz;
        /**
         * Inclusive rectangles {x0, z0, x1, z1}; covers() tests all of them and plan() checks
         * every column of each.
         */
        final int[][] rects;

        Lot(String key, Rotation turn, int ox, int oz, int[][] rects) {
            this.key = key;
            this.turn = turn;
            this.ox = ox;
            this.oz = oz;
            this.rects = rects;
        }

        /** Only the houses have a turn; the square has none. */
        boolean house() {
            return turn != null;
        }

        /**
         * Bounds are inclusive on all four sides, so (3, 20), the corner of the teahouse
         * rectangle, is covered.
         */
        boolean covers(int x, int z) {
            for (int[] r : rects) {
                if (x >= r[0] && x <= r[2] && z >= r[1] && z <= r[3]) return true;
            }
            return false;
        }

        /** The world position of a position in the house's module. */
        BlockPos local(int mx, int y, int mz) {
            // Rotates the module position by the lot's turn first, then adds a turn-dependent
            // shift and the lot origin; y passes through unchanged since both offsets have y 0.
            BlockPos t = SchoolPlan.turn(new BlockPos(mx, y, mz), turn);
            // Any turn other than clockwise, the farmhouse's counterclockwise one included, takes
            // the (0, 0, 8) shift.
            BlockPos shift = turn == Rotation.CLOCKWISE_90 ? new BlockPos(7, 0, 0) : new BlockPos(0, 0, 8);
            return new BlockPos(ox, 0, oz).m_121955_(shift).m_121955_(t);
        }

        /** The module position of a world position, or null outside the module and its one-block rim. */
        BlockPos module(int x, int y, int z) {
            BlockPos shift = turn == Rotation.CLOCKWISE_90 ? new BlockPos(7, 0, 0) : new BlockPos(0, 0, 8);
            // Undoes local() in reverse order, removing origin and shift before untilting by the
            // same turn.
            BlockPos m = SchoolPlan.untilt(new BlockPos(x - ox - shift.m_123341_(), y, z - oz - shift.m_123343_()),
                    turn);
            // The bounds -1..9 by -1..8 are the module footprint widened by one block each side;
            // for columns outside, block() falls back to ground and air.
            return m.m_123341_() >= -1 && m.m_123341_() <= 9 && m.m_123343_() >= -1 && m.m_123343_() <= 8 ? m : null;
        }

        /** The z of the column just outside the house's door. */
        int doorZ() {
            // Module (4, 8) is one row past (4, 7), where check() expects the door; plan() uses
            // this z to index the road heights.
            return local(4, 0, 8).m_123343_();
        }

        /**
         * Linear scan over the keys; an unknown key returns null, which callers must handle.
         */
        static Lot of(String key) {
            for (Lot l : values()) {
                if (l.key.equals(key)) return l;
            }
            return null;
        }
    }

    /**
     * Only static data and functions; the private constructor keeps the class from being
     * instantiated.
     */
    private PassdorfPlan() {
    }

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();
    /**
     * Placed at height 0 under the lantern block in decor().
     */
    private static final BlockState LANTERN_POST = Blocks.f_50609_.m_49966_();

    /** Where the side path from the road to a house's door starts. */
    static final Map<Lot, BlockPos> PATHS = Map.of(
            Lot.TEEHAUS, new BlockPos(3, 0, 25),
            Lot.BAUERNHAUS, new BlockPos(-3, 0, 25),
            Lot.WERKSTATT, new BlockPos(3, 0, 43));

    /**
     * Centre of the 3x3 well on the square and the target of every square spot.
     */
    static final BlockPos WELL = new BlockPos(0, 0, 34);

    /** The farm's field, fenced round, with one water column down the middle. */
    static final int FIELD_X0 = -14, FIELD_X1 = -4, FIELD_Z0 = 38, FIELD_Z1 = 47, FIELD_WATER = -9;

    /** A lot's block at a column and height, or null off the lot or outside heights -1 to 7. */
    public static BlockState block(Lot lot, int x, int y, int z) {
        // Heights are relative to the floor: -1 is the ground layer, 0 the level a villager stands
        // on.
        if (!lot.covers(x, z) || y < -1 || y > 7) return null;
        // Decor wins over everything; a null from it means no decor at this height and the lookup
        // goes on.
        BlockState decor = decor(lot, x, y, z);
        if (decor != null) return decor;
        if (lot.house()) {
            BlockPos m = lot.module(x, y, z);
            if (m != null) {
                // The house builder works in module coordinates and is handed interior() for the
                // inside; its state is in module orientation, so it is rotated by the lot's turn
                // before return.
                BlockState s = SchoolPlan.house(m.m_123341_(), y, m.m_123343_(), 0, 8, 0, 7, 4,
                        (ix, iy, iz) -> interior(lot, ix, iy, iz));
                if (s != null) return s.m_60717_(lot.turn);
            }
        }
        // Off the house, height -1 is ground: the square is paved throughout, a house lot gets the
        // path block only on its PATHS column and its ordinary ground block elsewhere.
        if (y == -1) {
            if (lot == Lot.PLATZ) return Blocks.f_152481_.m_49966_();
            BlockPos path = PATHS.get(lot);
            return path != null && x == path.m_123341_() && z == path.m_123343_()
                    ? Blocks.f_152481_.m_49966_() : Blocks.f_50440_.m_49966_();
        }
        // Everything else in range is air, so block() returns null only off the lot or out of
        // height.
        return AIR;
    }

    /** The well on the square, the lantern posts, the anvil and the field. */
    private static BlockState decor(Lot lot, int x, int y, int z) {
        // The test |dx| <= 1 and |dz| <= 1 picks the nine columns around WELL.
        if (lot == Lot.PLATZ && Math.abs(x - WELL.m_123341_()) <= 1 && Math.abs(z - WELL.m_123343_()) <= 1) {
            boolean middle = x == WELL.m_123341_() && z == WELL.m_123343_();
            boolean corner = Math.abs(x - WELL.m_123341_()) == 1 && Math.abs(z - WELL.m_123343_()) == 1;
            return switch (y) {
                case -1 -> Blocks.f_50652_.m_49966_();
                // Height 0 has one block in the middle and another around it, height 1 corner
                // posts of the block the field fence uses, height 2 a bottom slab over all nine,
                // and air above, not null, so nothing later reaches these columns.
                case 0 -> middle ? Blocks.f_49990_.m_49966_() : Blocks.f_50274_.m_49966_();
                case 1 -> corner ? Blocks.f_50479_.m_49966_() : AIR;
                case 2 -> Blocks.f_50399_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
                default -> AIR;
            };
        }
        // By precedence this is (teahouse at x 3 and z 21 or 29) or (workshop at (3, 39)): three
        // posts beside the road.
        if (lot == Lot.TEEHAUS && (x == 3 && (z == 21 || z == 29)) || lot == Lot.WERKSTATT && x == 3 && z == 39) {
            // Null at other heights lets block() fill the column with ground and air.
            return y == 0 ? LANTERN_POST : y == 1 ? Blocks.f_50681_.m_49966_() : null;
        }
        // The block the workshop's werk_2 spot at (3, 41) faces.
        if (lot == Lot.WERKSTATT && x == 4 && z == 41 && y == 0) return Blocks.f_50322_.m_49966_();
        if (lot == Lot.BAUERNHAUS && x >= FIELD_X0 && x <= FIELD_X1 && z >= FIELD_Z0 && z <= FIELD_Z1) {
            // The rectangle's ring is fence at height 0 over ordinary ground; e.g. (-14, 40) and
            // (-8, 47) are fence.
            boolean fence = x == FIELD_X0 || x == FIELD_X1 || z == FIELD_Z0 || z == FIELD_Z1;
            if (fence) return y == 0 ? Blocks.f_50479_.m_49966_()
                    : y == -1 ? Blocks.f_50440_.m_49966_() : null;
            // Air above the water keeps the column open at the standing level.
            if (x == FIELD_WATER) return y == -1 ? Blocks.f_49990_.m_49966_() : y == 0 ? AIR : null;
            // Every other inner column is farmland with its property set to 7 under a crop whose
            // property is also set to 7.
            return y == -1 ? Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7)
                    : y == 0 ? Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7) : null;
        }
        return null;
    }

    /** Module positions of a house's bed and of the teahouse's guest bed. */
    static final BlockPos BED = new BlockPos(1, 0, 1);
    static final BlockPos GUEST_BED = new BlockPos(3, 0, 1);

    private static BlockState interior(Lot lot, int x, int y, int z) {
        // A hanging lantern at module (4, 2, 4), the only non-air this method gives off the floor
        // level.
        if (y == 2 && x == 4 && z == 4) return Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true);
        if (y != 0) return AIR;
        // Head at z 1, foot at z 2, so the sleep spot standing at z 3 in spots() lies just past
        // the foot.
        if (x == BED.m_123341_() && (z == BED.m_123343_() || z == BED.m_123343_() + 1))
            return bed(Blocks.f_50066_, z == BED.m_123343_());
        if (lot == Lot.TEEHAUS && x == GUEST_BED.m_123341_()
                && (z == GUEST_BED.m_123343_() || z == GUEST_BED.m_123343_() + 1))
            return bed(Blocks.f_50017_, z == GUEST_BED.m_123343_());
        // Row z 1 holds each house's work blocks at x 5 to 7; their spots stand one row further at
        // z 2.
        if (z == 1) {
            switch (lot) {
                case TEEHAUS -> {
                    // Faces south in module terms, toward the row its spot stands on, and turns
                    // with the house.
                    if (x == 5) return Blocks.f_50619_.m_49966_()
                            .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
                    if (x == 6 || x == 7) return Blocks.f_50618_.m_49966_();
                }
                case BAUERNHAUS -> {
                    if (x == 6) return Blocks.f_50618_.m_49966_();
                    if (x == 7) return Blocks.f_50715_.m_49966_();
                }
                case WERKSTATT -> {
                    if (x == 6) return Blocks.f_50091_.m_49966_();
                    if (x == 7) return Blocks.f_50625_.m_49966_();
                }
                // The square has no interior; arrow cases never fall through, so unmatched x also
                // reaches the final AIR.
                default -> {
                }
            }
        }
        return AIR;
    }

    private static BlockState bed(Block bed, boolean head) {
        // Both halves face north in module terms, so the head at the lower z points away from the
        // foot; block() rotates them with the house.
        return bed.m_49966_().m_61124_(BedBlock.f_54117_, Direction.NORTH)
                .m_61124_(BedBlock.f_49440_, head ? BedPart.HEAD : BedPart.FOOT);
    }

    // ---- where a villager stands, works and sleeps --------------------------------------

    public record Spot(Lot lot, String part, String name, BlockPos stand, BlockPos target) {
    }

    /** The spots of a lot: its work places and, for a house, the place by its bed. */
    public static List<Spot> spots(Lot lot) {
        // A new list on each call, so callers may change it.
        List<Spot> out = new ArrayList<>();
        switch (lot) {
            case TEEHAUS -> {
                // Stands at module z 2 face the work blocks at z 1 of the same x.
                out.add(new Spot(lot, "@versorgung", "vorrat_1", lot.local(5, 0, 2), lot.local(5, 0, 1)));
                out.add(new Spot(lot, "@versorgung", "vorrat_2", lot.local(6, 0, 2), lot.local(6, 0, 1)));
            }
            case BAUERNHAUS -> {
                // Three field spots at z 40, 43 and 46, e.g. i = 2 gives 40 + 6 = 46; each stands
                // at x -3 beside the road and faces the crop at x -5 across the fence at x -4.
                for (int i = 0; i < 3; i++) {
                    int z = 40 + 3 * i;
                    out.add(new Spot(lot, "@feld", "feld_" + (i + 1), new BlockPos(-3, 0, z),
                            new BlockPos(-5, 0, z)));
                }
            }
            case WERKSTATT -> {
                out.add(new Spot(lot, "@werkstatt", "werk_1", lot.local(7, 0, 2), lot.local(7, 0, 1)));
                // World coordinates, facing the block decor() puts at (4, 41).
                out.add(new Spot(lot, "@werkstatt", "werk_2", new BlockPos(3, 0, 41), new BlockPos(4, 0, 41)));
            }
            case PLATZ -> {
                BlockPos well = WELL;
                // Three stands on the square's edge columns, each facing the well's centre.
                out.add(new Spot(lot, "@platz", "platz_1", new BlockPos(-3, 0, 34), well));
                out.add(new Spot(lot, "@platz", "platz_2", new BlockPos(3, 0, 34), well));
                out.add(new Spot(lot, "@platz", "platz_3", new BlockPos(0, 0, 32), well));
            }
        }
        // Each house adds one sleep spot, standing at module (1, 3) past the bed's foot and facing
        // its head.
        if (lot.house()) {
            out.add(new Spot(lot, "@wohnen", "heim_" + lot.key, lot.local(BED.m_123341_(), 0, BED.m_123343_() + 2),
                    lot.local(BED.m_123341_(), 0, BED.m_123343_())));
        }
        return out;
    }

    /** The world position of a house's bed head. */
    public static BlockPos bed(Lot lot) {
        // The head column interior() places, in world coordinates.
        return lot.local(BED.m_123341_(), 0, BED.m_123343_());
    }

    public static BlockPos guestBed() {
        // Only the teahouse has a guest bed; check() confirms it differs from the main bed.
        return Lot.TEEHAUS.local(GUEST_BED.m_123341_(), 0, GUEST_BED.m_123343_());
    }

    // ---- the ground --------------------------------------------------------------------

    public interface Land {
        /** The height of the top ground block of a column. */
        int ground(int x, int z);

        /**
         * False where something other than natural terrain occupies the column; column() reports
         * those as somebody's build.
         */
        boolean natural(int x, int z);

        /** Whether there is water in a column. */
        boolean wet(int x, int z);
    }

    /**
     * An empty why means accepted; a refused plan still carries the floors, reasons and road
     * heights found so far, and road holds floor heights by z - ROAD_FROM with NO_ROAD where it
     * does not run.
     */
    public record Plan(String why, Map<Lot, Integer> floors, Map<Lot, String> leftOut, int[] road) {
        public boolean refused() {
            return !why.isEmpty();
        }
    }

    /**
     * CUT bounds cut or fill under lots and road, RISE the square's distance from the gate, EDGE
     * the rim round each lot; the road runs z 16..50, five columns wide.
     */
    static final int CUT = 4, RISE = 6, EDGE = 2, ROAD_FROM = 16, ROAD_TO = 50, ROAD_HALF = 2, NO_ROAD = Integer.MIN_VALUE;

    /** The road bed: two blocks either side of the centre line from ROAD_FROM to ROAD_TO, less the square. */
    static boolean road(int x, int z) {
        // The square at x -3..3, z 32..36 leaves a gap in the road bed that its own floor fills.
        return Math.abs(x) <= ROAD_HALF && z >= ROAD_FROM && z <= ROAD_TO && !Lot.PLATZ.covers(x, z);
    }

    /**
     * Checks build, then water, then height, returning a reason or the empty string; the ground
     * top should be floor - 1, so ground 72 under floor 70 gives d = 3, fine for cut 4, while
     * ground 76 gives 7 and a reason.
     */
    static String column(Land land, int x, int z, int floor, int cut) {
        if (!land.natural(x, z)) return "somebody's build at " + x + " " + z;
        if (land.wet(x, z)) return "water at " + x + " " + z;
        int d = Math.abs(land.ground(x, z) - (floor - 1));
        return d > cut ? "the ground would be cut or filled " + d + " blocks at " + x + " " + z : "";
    }

    public static Plan plan(Land land, int gateFloor) {
        Map<Lot, Integer> floors = new EnumMap<>(Lot.class);
        Map<Lot, String> out = new EnumMap<>(Lot.class);
        // One slot per road z from 16 to 50, 35 in all; slots not set stay NO_ROAD, the square's z
        // 32..36 among them.
        int[] road = new int[ROAD_TO - ROAD_FROM + 1];
        Arrays.fill(road, NO_ROAD);

        // The square first: it must be free, dry and level.
        List<Integer> g = new ArrayList<>();
        // Any build or water on the square refuses the whole village at once.
        for (int[] r : Lot.PLATZ.rects) {
            for (int x = r[0]; x <= r[2]; x++) {
                for (int z = r[1]; z <= r[3]; z++) {
                    if (!land.natural(x, z)) {
                        return new Plan("somebody's build stands on the square at " + x + " " + z, floors, out, road);
                    }
                    if (land.wet(x, z)) {
                        return new Plan("water on the square at " + x + " " + z, floors, out, road);
                    }
                    g.add(land.ground(x, z));
                }
            }
        }
        java.util.Collections.sort(g);
        // After sorting, the spread is highest minus lowest ground; more than 3 refuses.
        int spread = g.get(g.size() - 1) - g.get(0);
        if (spread > 3) {
            return new Plan("the square is not level (" + spread + " blocks up and down)", floors, out, road);
        }
        // The floor is one above the median ground; the square's 35 columns make index 17 the
        // exact middle.
        int square = g.get(g.size() / 2) + 1;
        if (Math.abs(square - gateFloor) > RISE) {
            return new Plan("the square lies " + (square - gateFloor)
                    + " blocks from the gate's level, more than " + RISE, floors, out, road);
        }
        // Rim columns may differ from the floor by up to 8 instead of CUT.
        String bad = edge(land, Lot.PLATZ, square);
        if (!bad.isEmpty()) return new Plan("round the square: " + bad, floors, out, road);
        floors.put(Lot.PLATZ, square);

        // The road: a ramp up to the square's floor, then it follows the ground one block at a time.
        int squareZ = Lot.PLATZ.rects[0][1];
        for (int z = ROAD_FROM; z < squareZ; z++) {
            // A linear ramp over z 16..31, rounded per row; e.g. gate 70, square 74: z 16 gives 70
            // + round(4 / 17) = 70 and z 31 gives 70 + round(64 / 17) = 74, and since RISE keeps
            // the difference at most 6 over 17 rows, neighbouring rows differ by at most one
            // block.
            int y = gateFloor + Math.round((float) (square - gateFloor) * (z - ROAD_FROM + 1) / (squareZ - ROAD_FROM + 1));
            for (int x = -ROAD_HALF; x <= ROAD_HALF; x++) {
                String why = column(land, x, z, y, CUT);
                // A bad column before the square refuses the village, since nothing past it can be
                // reached.
                if (!why.isEmpty()) return new Plan("the road to the square: " + why, floors, out, road);
            }
            road[z - ROAD_FROM] = y;
        }
        int prev = square;
        for (int z = Lot.PLATZ.rects[0][3] + 1; z <= ROAD_TO; z++) {
            // Past the square the road follows centre-line ground plus one, moving at most one
            // block from the previous row; e.g. prev 70 and ground 74 give 71.
            int y = Math.max(prev - 1, Math.min(prev + 1, land.ground(0, z) + 1));
            boolean ok = true;
            for (int x = -ROAD_HALF; x <= ROAD_HALF && ok; x++) {
                ok = column(land, x, z, y, CUT).isEmpty();
            }
            // The first failing row ends the road; later rows keep NO_ROAD, so houses beyond it
            // are left out instead of the plan being refused.
            if (!ok) break;
            road[z - ROAD_FROM] = y;
            prev = y;
        }

        // The houses on whatever remains, each on the road's level at its door.
        for (Lot lot : Lot.values()) {
            if (!lot.house()) continue;
            // doorZ() must lie in 16..50 for this index to stay in range.
            int door = road[lot.doorZ() - ROAD_FROM];
            if (door == NO_ROAD) {
                out.put(lot, "the road does not reach its door");
                continue;
            }
            String why = "";
            for (int[] r : lot.rects) {
                // The why.isEmpty() guards stop at the first bad column, also skipping the columns
                // of later rectangles.
                for (int x = r[0]; x <= r[2] && why.isEmpty(); x++) {
                    for (int z = r[1]; z <= r[3] && why.isEmpty(); z++) {
                        why = column(land, x, z, door, CUT);
                    }
                }
            }
            if (why.isEmpty()) why = edge(land, lot, door);
            // A house stands on the road's height at its door, not on its own ground.
            if (why.isEmpty()) floors.put(lot, door);
            else out.put(lot, why);
        }
        // Only the square placed means no house fits, so the plan is refused while keeping each
        // reason.
        if (floors.size() == 1) return new Plan("no house has room: " + out.values(), floors, out, road);
        return new Plan("", floors, out, road);
    }

    private static String edge(Land land, Lot lot, int floor) {
        for (int[] c : edgeOf(lot)) {
            // Edge columns get the looser limit 8 and the first failure is returned.
            String why = column(land, c[0], c[1], floor, 8);
            if (!why.isEmpty()) return why;
        }
        return "";
    }

    // ---- the ground the village holds ----------------------------------------------------

    /** Columns within three blocks of the school. */
    static boolean school(int x, int z) {
        return SchoolPlan.outside(x, z) <= 3;
    }

    static boolean claimed(int x, int z) {
        // The road, the school's surroundings and every lot claim columns, including the lot whose
        // edge is being gathered.
        if (road(x, z) || school(x, z)) return true;
        for (Lot l : Lot.values()) if (l.covers(x, z)) return true;
        return false;
    }

    /** The unclaimed columns within EDGE of a lot's rectangles, each with its distance to the lot. */
    static List<int[]> edgeOf(Lot lot) {
        // Keyed by packed column so a column near two rectangles appears once, in first-seen
        // order.
        LinkedHashMap<Long, int[]> out = new LinkedHashMap<>();
        for (int[] r : lot.rects) {
            for (int x = r[0] - EDGE; x <= r[2] + EDGE; x++) {
                for (int z = r[1] - EDGE; z <= r[3] + EDGE; z++) {
                    if (claimed(x, z)) continue;
                    // Chebyshev distance outside the rectangle; e.g. for {3, 20, 13, 30}, column
                    // (15, 31) gives max(2, 1) = 2.
                    int d = Math.max(Math.max(r[0] - x, x - r[2]), Math.max(r[1] - z, z - r[3]));
                    // x fills the high 32 bits and z, masked unsigned, the low 32, so distinct (x,
                    // z) pairs give distinct keys; add() and land() pack the same way.
                    long key = (long) x << 32 ^ (z & 0xffffffffL);
                    int[] was = out.get(key);
                    // Keeps the smaller distance where the rims of two rectangles overlap.
                    if (was == null || d < was[2]) out.put(key, new int[]{x, z, d});
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    /** Every column the village takes: its lots, their edges and the road. */
    static List<int[]> area() {
        // Lots, edges and road can overlap, so columns are deduplicated; order is each lot in enum
        // order with its edges, then the road.
        Set<Long> seen = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        for (Lot lot : Lot.values()) {
            for (int[] r : lot.rects) {
                for (int x = r[0]; x <= r[2]; x++) {
                    for (int z = r[1]; z <= r[3]; z++) {
                        add(out, seen, x, z);
                    }
                }
            }
            for (int[] c : edgeOf(lot)) add(out, seen, c[0], c[1]);
        }
        for (int z = ROAD_FROM; z <= ROAD_TO; z++) {
            for (int x = -ROAD_HALF; x <= ROAD_HALF; x++) {
                if (road(x, z)) add(out, seen, x, z);
            }
        }
        return out;
    }

    private static void add(List<int[]> out, Set<Long> seen, int x, int z) {
        // Set.add is false for a column already seen, so each column is listed once.
        if (seen.add((long) x << 32 ^ (z & 0xffffffffL))) out.add(new int[]{x, z});
    }

    // ---- the checks ---------------------------------------------------------------------

    private static boolean blocks(BlockState s) {
        // The solidity test shared with SchoolPlan, used for floors and head room.
        return SchoolPlan.solid(s);
    }

    /** Checks the layout and the planner against itself; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Lot[] lots = Lot.values();
        // Every lot column must avoid the school, the road and every other lot; a shared column is
        // reported from both sides.
        for (Lot a : lots) {
            for (int[] r : a.rects) {
                for (int x = r[0]; x <= r[2]; x++) {
                    for (int z = r[1]; z <= r[3]; z++) {
                        if (school(x, z) || road(x, z)) {
                            wrong.add(a.key + " lies on the school or the road at " + x + " " + z);
                        }
                        for (Lot b : lots) {
                            if (b != a && b.covers(x, z)) {
                                wrong.add(a.key + " and " + b.key + " share the column " + x + " " + z);
                            }
                        }
                    }
                }
            }
            if (a.house()) {
                // The door is expected at module (4, 7), its outside cell at (4, 8).
                BlockPos door = a.local(4, 0, 7);
                BlockState d = block(a, door.m_123341_(), 0, door.m_123343_());
                if (d == null || !(d.m_60734_() instanceof DoorBlock)) {
                    wrong.add("the " + a.key + "'s door is not where its module puts it");
                }
                BlockPos path = PATHS.get(a);
                BlockPos outside = a.local(4, 0, 8);
                // The path start must share the door's z, sit at |x| 3 and lie one column nearer
                // the road than the outside cell, so path, outside cell and door form one row.
                if (path == null || path.m_123343_() != door.m_123343_() || Math.abs(path.m_123341_()) != 3
                        || outside.m_123343_() != door.m_123343_()
                        || Math.abs(outside.m_123341_() - path.m_123341_()) != 1
                        || Math.abs(outside.m_123341_()) <= Math.abs(path.m_123341_())) {
                    wrong.add("the " + a.key + "'s side path does not run from the road to its door");
                }
                walk(a, wrong);

                // bed(a) is the head column; the state there must be a bed whose part is HEAD.
                BlockState head = block(a, bed(a).m_123341_(), 0, bed(a).m_123343_());
                if (head == null || !(head.m_60734_() instanceof BedBlock)
                        || head.m_61143_(BedBlock.f_49440_) != BedPart.HEAD) {
                    wrong.add("the " + a.key + "'s bed is not whole at its head");
                }
            }
            for (Spot s : spots(a)) {
                // Each stand must lie on its own lot with room for a body at heights 0 and 1.
                if (!a.covers(s.stand().m_123341_(), s.stand().m_123343_())
                        || blocks(block(a, s.stand().m_123341_(), 0, s.stand().m_123343_()))
                        || blocks(block(a, s.stand().m_123341_(), 1, s.stand().m_123343_()))) {
                    wrong.add(s.name() + " of the " + a.key + " is off its part or has no room for a body");
                }
            }
        }
        BlockState guest = block(Lot.TEEHAUS, guestBed().m_123341_(), 0, guestBed().m_123343_());
        // The guest bed must be the teahouse's second bed type and must not share the main bed's
        // column.
        if (guest == null || guest.m_60734_() != Blocks.f_50017_ || guestBed().equals(bed(Lot.TEEHAUS))) {
            wrong.add("the guest bed is not the teahouse's second bed");
        }
        for (int z = FIELD_Z0 + 1; z < FIELD_Z1; z++) {
            for (int x = FIELD_X0 + 1; x < FIELD_X1; x++) {
                // With inner columns -13..-5 and water at -9, the farthest distance is 4, so this
                // stays silent for the current constants.
                if (x != FIELD_WATER && Math.abs(x - FIELD_WATER) > 4) {
                    wrong.add("the field at " + x + " " + z + " is out of its water's reach");
                }
            }
        }

        // The ground: flat ground runs the whole plan at the gate's level.
        int gate = 70;
        Land flat = land(gate - 1, Set.of(), Set.of());
        Plan p = plan(flat, gate);
        if (p.refused() || p.floors().size() != lots.length || !p.leftOut().isEmpty()) {
            wrong.add("a flat, natural, dry land does not take the whole village: " + p);
        } else {
            for (Lot lot : lots) {
                if (p.floors().get(lot) != gate) wrong.add("on flat land the " + lot.key + " does not stand at the gate's level");
            }
        }

        // A player's build in the workshop's ground costs the workshop, not the village.
        Plan built = plan(land(gate - 1, Set.of(34359738412L), Set.of()), gate);
        if (built.refused() || built.floors().containsKey(Lot.WERKSTATT)
                || !built.leftOut().containsKey(Lot.WERKSTATT)
                || !built.leftOut().get(Lot.WERKSTATT).startsWith("somebody's build")
                || built.floors().size() != lots.length - 1) {
            wrong.add("a player's build in the workshop's ground does not leave out the workshop alone");
        }

        // A wet square, a square with a build on the road to it, a square far above the gate.
        if (!plan(land(gate - 1, Set.of(), Set.of(33L)), gate).refused()
                || !plan(land(gate - 1, Set.of(-4294967276L), Set.of()), gate).refused()
                || !plan(land(gate + 10, Set.of(), Set.of()), gate).refused()) {
            wrong.add("a wet square, a build on the road to it or a square far above the gate is taken");
        }

        // The road from the gate climbs to the square floor, one step per block.
        Plan ramp = plan(land(gate + 3, Set.of(), Set.of()), gate);
        if (ramp.refused()) {
            wrong.add("a square four blocks above the gate is refused: " + ramp.why());
        } else {
            int last = gate;
            for (int z = ROAD_FROM; z < Lot.PLATZ.rects[0][1]; z++) {
                int y = ramp.road()[z - ROAD_FROM];
                if (Math.abs(y - last) > 1) wrong.add("the road to a square four blocks up steps more than one block at " + z);
                last = y;
            }
            // The last ramp row must also lie within a block of the square's floor.
            if (Math.abs(ramp.floors().get(Lot.PLATZ) - last) > 1) wrong.add("the road does not meet the square");
        }
        return wrong;
    }

    private static void walk(Lot lot, List<String> wrong) {
        // Breadth-first search from the cell outside the door over lot columns that have a solid
        // floor and two clear blocks above it.
        BlockPos start = lot.local(4, 0, 8);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> next = new ArrayDeque<>();
        next.add(start);
        seen.add(start);
        while (!next.isEmpty()) {
            BlockPos c = next.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.m_121945_(d);
                // Read before the lot test; block() gives null off the lot, which the floor ==
                // null test catches.
                BlockState floor = block(lot, n.m_123341_(), -1, n.m_123343_());
                if (!lot.covers(n.m_123341_(), n.m_123343_()) || seen.contains(n)
                        || floor == null || !blocks(floor)
                        || blocks(block(lot, n.m_123341_(), 0, n.m_123343_()))
                        || blocks(block(lot, n.m_123341_(), 1, n.m_123343_()))) {
                    continue;
                }
                seen.add(n);
                next.add(n);
            }
        }
        for (Spot s : spots(lot)) {
            if ("@feld".equals(s.part())) {
                // Field spots are not walked to; each must stand at |x| 3 with the next column
                // toward the centre line on the road, e.g. x -3 checks road(-2, z).
                if (Math.abs(s.stand().m_123341_()) != ROAD_HALF + 1
                        || !road(s.stand().m_123341_() + (s.stand().m_123341_() < 0 ? 1 : -1), s.stand().m_123343_())) {
                    wrong.add(s.name() + " of the " + lot.key + " is not beside the road");
                }
            } else if (!seen.contains(s.stand())) {
                wrong.add(s.name() + " of the " + lot.key + " is not walked to from its door");
            }
        }
    }

    /**
     * A synthetic land with one ground height everywhere and its builds and water given as packed
     * column keys.
     */
    private static Land land(int y, Set<Long> builds, Set<Long> water) {
        return new Land() {
            public int ground(int x, int z) {
                return y;
            }

            public boolean natural(int x, int z) {
                return !builds.contains((long) x << 32 ^ (z & 0xffffffffL));
            }

            public boolean wet(int x, int z) {
                return water.contains((long) x << 32 ^ (z & 0xffffffffL));
            }
        };
    }
}
