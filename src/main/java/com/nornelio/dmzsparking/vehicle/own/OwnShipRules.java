/*
 * Holds the ship rules as pure functions over positions, so the self-test can drive them with
 * map-backed fake worlds instead of a level. shape flood-fills from the core through HULL and CORE
 * cells, then scans the bounding box for non-empty cells the hull pins strictly between two ends
 * on every axis. Crew positions are stored as an offset from the core's foot point and placed back
 * from it. tempo, upgradeCost, coreY and put are small clamped formulas. selfTest checks each rule
 * against known answers and also feeds it broken variants that must fail; an empty result list
 * means everything passed.
 */
package com.nornelio.dmzsparking.vehicle.own;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * 自有太空船的规则：船形的灌水与腔、乘员位置、引擎倍率、升级花费、落地高度与放置，
 * 以及 {@link #selfTest()} 对它们的自测。
 */
public final class OwnShipRules {

    /**
     * Static rules only; not instantiated.
     */
    private OwnShipRules() {}

    /** 方块向腔算法只需要「这格是什么」，不需要方块态——于是自测可喂假世界。 */
    public enum Cell {
        /**
         * 空。
         */
        EMPTY,
        /**
         * 船体。
         */
        HULL,
        /**
         * 核心。
         */
        CORE,
        /**
         * 其他方块（地面等），不算船体。
         */
        OTHER
    }

    /** 形状的上限：方块数与包围盒边长。 */
    record Limits(int maxBlocks, int maxEdge) {}

    /** 自测用的算法变体；只有 REAL 是真算法，其余都是必须被测出来的破坏版。 */
    enum Variant {
        /**
         * 真算法。
         */
        REAL,
        /**
         * 灌水也吞下 OTHER 方块。
         */
        FLOOD_ALL,
        /**
         * 只看 y 轴就算腔。
         */
        ONE_AXIS,
        /**
         * 没有上限。
         */
        NO_LIMIT,
        /**
         * 第二颗核心不拒绝。
         */
        ONE_CORE_OK
    }

    /** 贴舰体灌水后的一艘船：外壳 + 腔内必带的东西；refusal 非 null 时为拒绝原因。 */
    record Shape(List<BlockPos> hull, List<BlockPos> inside, BlockPos min, BlockPos max,
                 String refusal, BlockPos at) {
        /**
         * A shape counts as refused exactly when it carries a refusal key; refused shapes have
         * empty lists.
         */
        boolean refused() {
            return refusal != null;
        }

        int blocks() {
            // The hull includes the core itself, so a lone core with an empty cavity gives 1.
            return hull.size() + inside.size();
        }
    }

    private static Shape refused(String key, BlockPos at) {
        // Both corners are set to the same constant; at is null for TOO_MANY, which has no single
        // culprit position.
        return new Shape(List.of(), List.of(), BlockPos.f_121853_, BlockPos.f_121853_, key, at);
    }

    /**
     * 从核心沿六个方向灌水，取出相连的船体方块。
     *
     * <p>腔 = 包围盒内、不属于船体、且在三轴上各自被船体两头夹住的非空方块。
     */
    static Shape shape(Function<BlockPos, Cell> world, BlockPos core, Limits limits) {
        return shape(world, core, limits, Variant.REAL);
    }

    /** variant 选出自测用的破坏版，见 {@link Variant}。 */
    static Shape shape(Function<BlockPos, Cell> world, BlockPos core, Limits limits,
                       Variant variant) {
        // NO_LIMIT swaps both limits for 1 << 20 (1048576), far beyond any test ship, so the limit
        // checks can never fire.
        int maxBlocks = variant == Variant.NO_LIMIT ? 1 << 20 : limits.maxBlocks();
        int maxEdge = variant == Variant.NO_LIMIT ? 1 << 20 : limits.maxEdge();
        // Insertion order keeps the core first and the rest in breadth-first order; shapeCheck
        // relies on hull().get(0) being the core.
        LinkedHashSet<BlockPos> hull = new LinkedHashSet<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        hull.add(core.m_7949_());
        todo.add(core.m_7949_());
        // Bounding box as x, y, z lows and highs, seeded at the core and widened as each hull
        // block is added.
        int[] lo = {core.m_123341_(), core.m_123342_(), core.m_123343_()};
        int[] hi = {core.m_123341_(), core.m_123342_(), core.m_123343_()};
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                // Only cells already in the hull are skipped, so an EMPTY or OTHER cell next to
                // several hull blocks is read once from each of them.
                if (hull.contains(n)) {
                    continue;
                }
                Cell c = world.apply(n);
                // A null cell means unloaded ground; the whole shape is refused at that position
                // rather than returned half-filled.
                if (c == null) {
                    return refused(NOT_LOADED, n);
                }
                // && binds tighter than ||, so FLOOD_ALL only adds OTHER cells on top of the usual
                // HULL and CORE.
                if (c == Cell.HULL || c == Cell.CORE
                        || variant == Variant.FLOOD_ALL && c == Cell.OTHER) {
                    // The starting core is already in the hull and skipped above, so any CORE
                    // reached here is a second one.
                    if (c == Cell.CORE && variant != Variant.ONE_CORE_OK) {
                        return refused(SECOND_CORE, n);
                    }
                    hull.add(n);
                    todo.add(n);
                    lo[0] = Math.min(lo[0], n.m_123341_());
                    lo[1] = Math.min(lo[1], n.m_123342_());
                    lo[2] = Math.min(lo[2], n.m_123343_());
                    hi[0] = Math.max(hi[0], n.m_123341_());
                    hi[1] = Math.max(hi[1], n.m_123342_());
                    hi[2] = Math.max(hi[2], n.m_123343_());
                    // Checked after each addition: with maxBlocks 50 the 51st block triggers
                    // TOO_MANY.
                    if (hull.size() > maxBlocks) {
                        return refused(TOO_MANY, null);
                    }
                    // hi - lo is one less than the span in blocks: with maxEdge 6 the test ship's
                    // x range 0..6 (seven blocks) gives 6 >= 6 and is refused.
                    if (hi[0] - lo[0] >= maxEdge || hi[1] - lo[1] >= maxEdge
                            || hi[2] - lo[2] >= maxEdge) {
                        return refused(TOO_LARGE, n);
                    }
                }
            }
        }

        // 每条轴线上船体的最低与最高坐标。
        Map<Long, int[]> ys = new HashMap<>();
        // Keyed by the two other coordinates through pair, each map holds the lowest and highest
        // hull coordinate along that line.
        Map<Long, int[]> xs = new HashMap<>();
        Map<Long, int[]> zs = new HashMap<>();
        for (BlockPos o : hull) {
            widen(ys, pair(o.m_123341_(), o.m_123343_()), o.m_123342_());
            widen(xs, pair(o.m_123342_(), o.m_123343_()), o.m_123341_());
            widen(zs, pair(o.m_123341_(), o.m_123342_()), o.m_123343_());
        }
        // Scans only the bounding box of the flood, so cavity cells beyond the hull's extent
        // cannot be found.
        List<BlockPos> inside = new ArrayList<>();
        for (int x = lo[0]; x <= hi[0]; x++) {
            for (int y = lo[1]; y <= hi[1]; y++) {
                for (int z = lo[2]; z <= hi[2]; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (hull.contains(p)) {
                        continue;
                    }
                    // between is strict and gives false for a line with no hull, so a cell is only
                    // a cavity if hull lies both below and above it in its column.
                    if (!between(ys.get(pair(x, z)), y)) {
                        continue;           // 没夹在上下两头之间：不是腔。
                    }
                    // ONE_AXIS drops the x and z tests; in the test ship it would then take
                    // (5,1,2), which sits between the beams in y but has no hull beyond x = 6.
                    if (variant != Variant.ONE_AXIS
                            && (!between(xs.get(pair(y, z)), x)
                                || !between(zs.get(pair(x, y)), z))) {
                        continue;
                    }
                    // The world is only read for enclosed cells, so unloaded cells outside the
                    // hull never cause a refusal here.
                    Cell c = world.apply(p);
                    if (c == null) {
                        return refused(NOT_LOADED, p);
                    }
                    // A core in the cavity was not reached by the flood, so it is refused as a
                    // second core.
                    if (c == Cell.CORE && variant != Variant.ONE_CORE_OK) {
                        return refused(SECOND_CORE, p);
                    }
                    // Any non-empty cell counts, including HULL cells not connected to the flood.
                    if (c != Cell.EMPTY) {
                        inside.add(p);
                    }
                }
            }
        }
        // Counts hull and cavity together; the flood check above counted the hull alone.
        if (hull.size() + inside.size() > maxBlocks) {
            return refused(TOO_MANY, null);
        }
        // The hull is copied into an immutable list in flood order; inside stays in x, then y,
        // then z scan order.
        return new Shape(List.copyOf(hull), inside,
                new BlockPos(lo[0], lo[1], lo[2]), new BlockPos(hi[0], hi[1], hi[2]),
                null, null);
    }

    private static boolean between(int[] range, int v) {
        // Example: range [0, 3] accepts 1 and 2 but not the hull ends 0 or 3.
        return range != null && range[0] < v && v < range[1];
    }

    private static long pair(int a, int b) {
        // a fills the high 32 bits and b the low 32; masking b keeps a negative b from setting the
        // high bits, e.g. pair(1, -1) = 0x1FFFFFFFF.
        return ((long) a << 32) ^ (b & 0xFFFFFFFFL);
    }

    private static void widen(Map<Long, int[]> m, long k, int v) {
        // The first value seeds both ends, so the min and max below only change the entry from the
        // second value onwards.
        int[] s = m.computeIfAbsent(k, x -> new int[]{v, v});
        s[0] = Math.min(s[0], v);
        s[1] = Math.max(s[1], v);
    }

    // —— 乘员相对核心脚点的位置 ——

    static Vec3 anchor(BlockPos core) {
        // Centre of the block in x and z, at its bottom face in y.
        return new Vec3(core.m_123341_() + 0.5, core.m_123342_(), core.m_123343_() + 0.5);
    }

    /**
     * Inverse of place: place(core, offset(feet, core)) gives back feet. Example: feet (12.3,
     * 65.0, -17.5) with core (10, 64, -20) gives offset (1.8, 1.0, 2.0).
     */
    static Vec3 offset(Vec3 feet, BlockPos core) {
        return feet.m_82546_(anchor(core));
    }

    static Vec3 place(BlockPos core, Vec3 offset) {
        // Example: core (-300, 90, 5000) has anchor (-299.5, 90, 5000.5); adding (1.8, 1.0, 2.0)
        // gives (-297.7, 91.0, 5002.5).
        return anchor(core).m_82549_(offset);
    }

    /** 引擎档位给的速度倍率：每档加 step，至多三倍。 */
    public static double tempo(int tier, double step) {
        // Negative tier or step count as 0. Examples with step 0.25: tier 2 gives 1.5, tier 20
        // gives 6.0 capped to 3.0, tier -3 gives 1.0.
        return Math.min(3.0, 1.0 + Math.max(0, tier) * Math.max(0.0, step));
    }

    /** 升到下一档的花费：每档价 × 下一档。 */
    public static int upgradeCost(int nextTier, int perTier) {
        // perTier is floored at 0 and nextTier at 1: (3, 2) costs 6, (1, 0) costs 0, (0, 5) costs
        // 5.
        return Math.max(0, perTier) * Math.max(1, nextTier);
    }

    /** 落地高度：最高立足柱减去 lowest。null＝没有立足柱或地面高差超过 maxVariance。 */
    static Integer coreY(int[] standingHeights, int lowest, int maxVariance) {
        // No standing column means no landing height.
        if (standingHeights.length == 0) {
            return null;
        }
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int h : standingHeights) {
            lo = Math.min(lo, h);
            hi = Math.max(hi, h);
        }
        // Example: heights {64, 65, 66} spread 2 <= 4, so with lowest -2 the result is 66 - (-2) =
        // 68; {60, 70} spread 10 > 4 gives null.
        return hi - lo > maxVariance ? null : hi - lowest;
    }

    enum Put {
        /**
         * 填进去。
         */
        SET,
        /**
         * 这块已经是了。
         */
        SAME,
        /**
         * 被占用了。
         */
        BLOCKED
    }

    /** 已是同一方块则不动，空着才放，否则受阻。 */
    static Put put(boolean already, boolean placeable) {
        // already takes priority, so an occupied cell that already holds the block gives SAME, not
        // BLOCKED.
        return already ? Put.SAME : placeable ? Put.SET : Put.BLOCKED;
    }

    /**
     * Same value as the literal cap inside tempo.
     */
    static final double MOST = 3.0;

    /**
     * The refusal keys shape returns; the tests compare them with equals.
     */
    static final String NOT_LOADED = "message.dmzsparking.ownship.not_loaded";
    static final String SECOND_CORE = "message.dmzsparking.ownship.second_core";
    static final String TOO_MANY = "message.dmzsparking.ownship.too_many";
    static final String TOO_LARGE = "message.dmzsparking.ownship.too_large";

    // —— 自测 ——

    public static List<String> selfTest() {
        // Starts from the real shape algorithm's own failures.
        List<String> wrong = new ArrayList<>(shapeCheck(Variant.REAL));
        // 每个破坏版都必须被形状测试测出来。
        for (Variant v : Variant.values()) {
            // Each broken variant must make shapeCheck report something; a variant that passes
            // shows the test is too weak to catch it.
            if (v != Variant.REAL && shapeCheck(v).isEmpty()) {
                wrong.add("ownship: the broken fill " + v + " passes the shape test");
            }
        }
        wrong.addAll(crewCheck(OwnShipRules::place));
        // Placing from the block corner instead of the foot point would put the crew at (-298.2,
        // 91.0, 5002.0), which crewCheck must reject.
        if (crewCheck((core, off) -> Vec3.m_82528_(core).m_82549_(off)).isEmpty()) {
            wrong.add("ownship: a crew place from the core's corner instead of its foot "
                    + "point passes");
        }
        wrong.addAll(tempoCheck(t -> tempo(t, 0.25)));
        // 没有上限的倍率必须被测出来。
        if (tempoCheck(t -> 1.0 + t * 0.25).isEmpty()) {
            wrong.add("ownship: an engine tier past the ridden body's limit passes");
        }
        // Expected: 68 for the even ground, null for a 10-block spread over the allowed 4, null
        // for no columns.
        if (coreY(new int[]{64, 65, 66}, -2, 4) != 68 || coreY(new int[]{60, 70}, 0, 4) != null
                || coreY(new int[0], 0, 4) != null) {
            wrong.add("ownship: the landing height is not the highest column with the "
                    + "ship's foot on it, or uneven ground passes");
        }
        if (put(true, false) != Put.SAME || put(false, true) != Put.SET
                || put(false, false) != Put.BLOCKED) {
            wrong.add("ownship: a set block may double or overwrite what stands there");
        }
        if (upgradeCost(3, 2) != 6 || upgradeCost(1, 0) != 0) {
            wrong.add("ownship: the engine upgrade costs the wrong count");
        }
        // Checks of other ship classes are appended to the same list.
        wrong.addAll(OwnShipBook.check());
        wrong.addAll(OwnShipFlight.walkCheck());
        return wrong;
    }

    /**
     * 测试用船：立在地面上的 5×4×5 空壳，核心在 (2,1,2)，腔里有一块 OTHER，
     * 一侧伸出上下两根梁，梁间夹着一块只在 y 轴上被夹住的 OTHER。
     */
    private static Map<BlockPos, Cell> testShip() {
        Map<BlockPos, Cell> w = new HashMap<>();
        for (int x = 0; x <= 4; x++) {
            for (int y = 0; y <= 3; y++) {
                for (int z = 0; z <= 4; z++) {
                    // A cell is shell when any coordinate lies on a face of the 5×4×5 box: 100
                    // cells minus the 3×2×3 interior leaves 82.
                    if (x == 0 || x == 4 || y == 0 || y == 3 || z == 0 || z == 4) {
                        w.put(new BlockPos(x, y, z), Cell.HULL);
                    }
                }
            }
        }
        // The ground reaches well past the ship, so FLOOD_ALL spreads into it and the hull count
        // goes wrong.
        for (int x = -2; x <= 8; x++) {      // 船下的地面。
            for (int z = -2; z <= 6; z++) {
                w.put(new BlockPos(x, -1, z), Cell.OTHER);
            }
        }
        // The core sits in the interior and overwrites no shell cell; the flood gives 82 shell + 4
        // beam blocks + the core = 87.
        w.put(new BlockPos(2, 1, 2), Cell.CORE);
        w.put(new BlockPos(1, 1, 1), Cell.OTHER);   // 腔里的方块。
        w.put(new BlockPos(5, 3, 2), Cell.HULL);    // 上梁。
        w.put(new BlockPos(6, 3, 2), Cell.HULL);
        w.put(new BlockPos(5, 0, 2), Cell.HULL);    // 下梁。
        w.put(new BlockPos(6, 0, 2), Cell.HULL);
        w.put(new BlockPos(5, 1, 2), Cell.OTHER);   // 只在 y 轴上被夹住：不算腔。
        return w;
    }

    private static List<String> shapeCheck(Variant v) {
        List<String> wrong = new ArrayList<>();
        BlockPos core = new BlockPos(2, 1, 2);
        Map<BlockPos, Cell> w = testShip();
        // Both limits are far above the test ship's 87 blocks and largest span of 7 blocks.
        Limits roomy = new Limits(2048, 48);
        Shape s = shape(p -> w.getOrDefault(p, Cell.EMPTY), core, roomy, v);
        if (s.refused() || s.hull().size() != 87 || !s.hull().get(0).equals(core)) {
            wrong.add("ownship: the fill does not take exactly the ship's own blocks "
                    + "from its core (" + s.hull().size() + ", " + s.refusal() + ")");
        }
        if (!s.refused() && !s.inside().equals(List.of(new BlockPos(1, 1, 1)))) {
            wrong.add("ownship: the contents are not exactly what the hull encloses on "
                    + "all three axes (" + s.inside() + ")");
        }
        Map<BlockPos, Cell> two = new HashMap<>(w);
        // Placed on top of the roof at (2,3,2), so the flood meets it directly.
        two.put(new BlockPos(2, 4, 2), Cell.CORE);
        if (!SECOND_CORE.equals(shape(p -> two.getOrDefault(p, Cell.EMPTY), core, roomy, v)
                .refusal())) {
            wrong.add("ownship: a second core on the hull is not refused");
        }
        // 50 is below the 87 hull blocks, and maxEdge 6 is reached by the x range 0..6.
        if (!TOO_MANY.equals(shape(p -> w.getOrDefault(p, Cell.EMPTY), core,
                new Limits(50, 48), v).refusal())
                || !TOO_LARGE.equals(shape(p -> w.getOrDefault(p, Cell.EMPTY), core,
                        new Limits(2048, 6), v).refusal())) {
            wrong.add("ownship: a ship over the block or box limit is not refused");
        }
        // The beam end at x = 6 already reads as unloaded, so every variant that flood-fills
        // through the beams has to refuse.
        if (!NOT_LOADED.equals(shape(p -> p.m_123341_() >= 6 ? null
                : w.getOrDefault(p, Cell.EMPTY), core, roomy, v).refusal())) {
            wrong.add("ownship: a ship reaching into unloaded ground is not refused");
        }
        return wrong;
    }

    /** 乘员位置从核心脚点算起：船移动后仍落在船里同一处。 */
    private static List<String> crewCheck(java.util.function.BiFunction<BlockPos, Vec3, Vec3> placeOf) {
        List<String> wrong = new ArrayList<>();
        // Positions far apart, with negative and large coordinates, so an offset taken from the
        // wrong origin shows up.
        BlockPos from = new BlockPos(10, 64, -20);
        BlockPos to = new BlockPos(-300, 90, 5000);
        Vec3 feet = new Vec3(12.3, 65.0, -17.5);
        Vec3 off = offset(feet, from);
        Vec3 there = placeOf.apply(to, off);
        Vec3 back = placeOf.apply(from, off);
        // The tolerance only absorbs floating-point rounding in the offset arithmetic.
        if (back.m_82554_(feet) > 1.0e-9 || there.m_82554_(new Vec3(-297.7, 91.0, 5002.5)) > 1.0e-9) {
            wrong.add("ownship: a crew member is not set on the same place in his ship"
                    + " after it moved");
        }
        return wrong;
    }

    /** 倍率：0 档为 1，每档加四分之一，至多三倍，档位越高不会越慢。 */
    private static List<String> tempoCheck(IntToDoubleFunction tempoOf) {
        List<String> wrong = new ArrayList<>();
        // Known points: 1.0 at tier 0, 1.5 at tier 2, no more than 3.0 at tier 20, and 1.0 for a
        // negative tier.
        if (tempoOf.applyAsDouble(0) != 1.0 || tempoOf.applyAsDouble(2) != 1.5
                || tempoOf.applyAsDouble(20) > 3.0 || tempoOf.applyAsDouble(-3) != 1.0) {
            wrong.add("ownship: engine tiers do not give the pod's pace, a quarter more "
                    + "each, at most three times");
        }
        // Pace must never drop from one tier to the next across tiers 0 to 12.
        for (int t = 0; t < 12; t++) {
            if (tempoOf.applyAsDouble(t + 1) < tempoOf.applyAsDouble(t)) {
                wrong.add("ownship: a higher engine tier flies slower");
                break;
            }
        }
        return wrong;
    }

}
