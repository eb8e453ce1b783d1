package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Walking physics between a ship's own blocks, in the hull's model frame.
 *
 * Each step asks the deck for the shapes near the walker ({@link #shapes}): the outside hull's
 * cells plus the blueprint's interior. {@link #free} and {@link #accepts} decide whether a
 * reported position is taken on the server.
 */
public final class HullDeck {
    private HullDeck() {}

    /** Half the width of the walker's box. */
    static final double HALF_WIDTH = 0.3;
    /** Height of the walker's box. */
    static final double HEIGHT = 1.8;
    /** Walking distance per tick, in blocks. */
    public static final double WALK = 0.2;
    /** Downward acceleration per tick. */
    static final double GRAVITY = 0.08;
    /** Vertical speed kept per tick while falling. */
    static final double DRAG = 0.98;
    /** Vertical speed of a jump. */
    static final double JUMP = 0.42;
    /** Highest ledge a walker steps up onto without jumping. */
    static final double STEP_UP = 0.6;
    /** Farthest a reported position may be from the last accepted one. */
    static final double MAX_STEP = 1.5;
    /** Slack around the ship's extent that still counts as inside. */
    static final double MARGIN = 0.5;

    /**
     * One step's result.
     *
     * @param feet      the walker's new feet position.
     * @param vy        his vertical speed for the next step (0 after a bump).
     * @param onGround  whether he stands on the deck.
     */
    public record Step(Vec3 feet, double vy, boolean onGround) {}

    /**
     * The shapes a walker can meet, already placed in the model frame.
     */
    public interface Deck {
        /**
         * The shapes a box can touch - the outside hull and the blueprint's interior.
         */
        List<VoxelShape> near(AABB box);

        /**
         * The ship's outward extent, used by {@link #inside}; {@code null} for no bound.
         */
        AABB extent();
    }

    /**
     * Something walkers can walk on.
     */
    public interface Walkable {
        boolean walking(UUID who);

        Vec3 walkAt(UUID who);

        int walkMark(UUID who);

        Deck deck();

        float deckYaw();

        void ownWalk(Vec3 at);
    }

    /**
     * Interior shapes per vehicle kind, cached by packed cell position.
     */
    private static final Map<VehicleKind, Map<Long, VoxelShape>> INTERIOR = new java.util.concurrent.ConcurrentHashMap<>();

    private static VoxelShape interior(VehicleKind kind, int dx, int dy, int dz) {
        VehicleInterior.Template template = VehicleInterior.of(kind);
        long key = net.minecraft.core.BlockPos.m_121882_(dx, dy, dz);
        net.minecraft.world.level.block.state.BlockState state = template.blocks.get(key);
        if (state == null) return net.minecraft.world.phys.shapes.Shapes.m_83040_();
        // Cached per kind and packed position, so each interior block's shape is built once.
        // Positions without a blueprint block are not cached.
        return INTERIOR.computeIfAbsent(kind, k -> new java.util.concurrent.ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> flightShape(state));
    }

    /**
     * The shape an interior block has in flight: doors, trapdoors and fence gates have none,
     * every other block keeps its collision shape.
     */
    public static VoxelShape flightShape(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.level.block.Block block = state.m_60734_();
        if (block instanceof net.minecraft.world.level.block.DoorBlock
                || block instanceof net.minecraft.world.level.block.TrapDoorBlock
                || block instanceof net.minecraft.world.level.block.FenceGateBlock) {
            return net.minecraft.world.phys.shapes.Shapes.m_83040_();
        }
        // The shape is taken at the origin with no level around it, so it depends on the state
        // alone and can be cached per cell.
        return state.m_60812_(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                net.minecraft.core.BlockPos.f_121853_);
    }

    /**
     * The hull as a deck: its live cells, with the blueprint's interior where no cell is.
     */
    static Deck of(VehicleCells cells, AABB extent) {
        return new Deck() {
            @Override
            public List<VoxelShape> near(AABB box) {
                return shapes(cells, box);
            }

            @Override
            public AABB extent() {
                return extent;
            }
        };
    }

    static List<VoxelShape> shapes(VehicleCells cells, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        // Cell dx spans dx-0.5 to dx+0.5 on x and z, so the cell under x is floor(x + 0.5); for
        // example, x = 2.4 gives floor(2.9) = 2, the cell covering 1.5 to 2.5. Cells on y start at
        // dy, so y takes no offset.
        int x0 = (int) Math.floor(box.f_82288_ + 0.5), x1 = (int) Math.floor(box.f_82291_ + 0.5);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_ + 0.5), z1 = (int) Math.floor(box.f_82293_ + 0.5);
        for (int dx = x0; dx <= x1; dx++)
            for (int dy = y0; dy <= y1; dy++)
                for (int dz = z0; dz <= z1; dz++) {
                    // A live hull cell wins over the blueprint; the interior only fills positions
                    // where the hull has no cell.
                    net.minecraft.world.phys.shapes.VoxelShape shape = cells.has(dx, dy, dz)
                            ? cells.shape(dx, dy, dz, net.minecraft.core.Direction.NORTH, 0)
                            : interior(cells.kind(), dx, dy, dz);
                    // Empty cells add nothing.
                    if (shape.m_83281_()) continue;
                    // Unit shapes are moved so that cell dx, dz is centred on dx, dz and sits on
                    // dy, matching the index rule above.
                    out.add(shape.m_83216_(dx - 0.5, dy, dz - 0.5));
                }
        return out;
    }

    /** The walker's box at a position: half-width each side flat, feet to head up. */
    static AABB box(Vec3 feet) {
        return new AABB(feet.f_82479_ - HALF_WIDTH, feet.f_82480_, feet.f_82481_ - HALF_WIDTH,
                feet.f_82479_ + HALF_WIDTH, feet.f_82480_ + HEIGHT, feet.f_82481_ + HALF_WIDTH);
    }

    /**
     * Is there room for the walker's box at the position, inside the ship's extent.
     */
    public static boolean free(VehicleCells cells, net.minecraft.world.phys.AABB extent, Vec3 feet) {
        return free(of(cells, extent), feet);
    }

    public static boolean free(Deck deck, Vec3 feet) {
        // The extent is tested first; a deck with a null extent is bounded only by its shapes.
        if (deck.extent() != null && !inside(deck.extent(), feet)) return false;
        // The box is shrunk by 1e-4 so a walker resting on a floor or touching a wall does not
        // count as overlapping it.
        AABB bounds = box(feet).m_82406_(1.0E-4);
        for (VoxelShape shape : deck.near(bounds)) if (Shapes.m_83157_(shape, Shapes.m_83064_(bounds),
                BooleanOp.f_82689_)) return false;
        return true;
    }

    /** Is the position within the ship's extent, give or take {@link #MARGIN}. */
    public static boolean inside(net.minecraft.world.phys.AABB extent, Vec3 feet) {
        // MARGIN is allowed on all three axes, including below the floor and above the top.
        return feet.f_82479_ >= extent.f_82288_ - MARGIN && feet.f_82479_ <= extent.f_82291_ + MARGIN
                && feet.f_82481_ >= extent.f_82290_ - MARGIN && feet.f_82481_ <= extent.f_82293_ + MARGIN
                && feet.f_82480_ >= extent.f_82289_ - MARGIN && feet.f_82480_ <= extent.f_82292_ + MARGIN;
    }

    /**
     * One simulation step for a walker: gravity or a jump, the fall clipped against the shapes,
     * then the horizontal move, stepping up onto a ledge of up to {@link #STEP_UP} when blocked
     * on the ground.
     *
     * @param cells    the hull.
     * @param feet     the current feet position (model frame).
     * @param vy       vertical speed.
     * @param onGround whether he stood on the deck (a jump is only allowed from ground).
     * @param moveX    the input move in the deck's frame (see {@link #wish}).
     * @param moveZ    the input move in the deck's frame.
     * @param jump     whether jump is pressed.
     */
    public static Step step(VehicleCells cells, Vec3 feet, double vy, boolean onGround,
                            double moveX, double moveZ, boolean jump) {
        // This deck has no extent, so a step alone never stops a walker at the ship's bounds; only
        // free and accepts check them.
        return step(of(cells, null), feet, vy, onGround, moveX, moveZ, jump);
    }

    public static Step step(Deck deck, Vec3 feet, double vy, boolean onGround,
                            double moveX, double moveZ, boolean jump) {
        // A jump replaces the speed rather than adding to it, and only from the ground. Otherwise
        // gravity comes before drag: vy = 0 gives (0 - 0.08) * 0.98 = -0.0784.
        double fall = (jump && onGround ? JUMP : (vy - GRAVITY) * DRAG);

        AABB bounds = box(feet);
        // Everything the box could touch this step, grown by 0.7 on every side.
        AABB reach = bounds.m_82363_(moveX, fall, moveZ).m_82400_(0.7);
        List<VoxelShape> near = deck.near(reach);

        // Fall first, then slide horizontally from where the fall ended.
        double dy = Shapes.m_193135_(Direction.Axis.Y, bounds, near, fall);
        bounds = bounds.m_82386_(0.0, dy, 0.0);
        // He lands only when falling and the fall was cut short.
        boolean ground = fall < 0.0 && dy > fall;
        // Any clip zeroes the speed, both on landing and on a head bump.
        vy = (dy != fall ? 0.0 : fall);

        AABB moved = horizontal(bounds, near, moveX, moveZ);
        // Blocked on the ground: try the move raised by STEP_UP, then drop back down.
        if ((ground || onGround) && (Math.abs(moved.f_82288_ - bounds.f_82288_ - moveX) > 1.0E-7
                || Math.abs(moved.f_82290_ - bounds.f_82290_ - moveZ) > 1.0E-7)) {
            // The lift is clipped too, so a low ceiling lowers the step-up.
            double up = Shapes.m_193135_(Direction.Axis.Y, bounds, near, STEP_UP);
            AABB high = horizontal(bounds.m_82386_(0.0, up, 0.0), near, moveX, moveZ);
            // The drop is at most the lift, so a step-up never ends lower than where it began.
            double down = Shapes.m_193135_(Direction.Axis.Y, high, near, -up);
            high = high.m_82386_(0.0, down, 0.0);
            // The raised attempt is used only if it got strictly farther; on equal distance the
            // plain move is kept.
            if (sq(high.f_82288_ - bounds.f_82288_, high.f_82290_ - bounds.f_82290_)
                    > sq(moved.f_82288_ - bounds.f_82288_, moved.f_82290_ - bounds.f_82290_) + 1.0E-9)
                moved = high;
        }

        // This is the inverse of box: centre on x and z, bottom on y.
        Vec3 out = new Vec3((moved.f_82288_ + moved.f_82291_) / 2.0, moved.f_82289_,
                (moved.f_82290_ + moved.f_82293_) / 2.0);
        // Standing also holds when he was already grounded, did not move vertically, and is not
        // rising.
        return new Step(out, vy, ground || (onGround && dy == 0.0 && fall <= 0.0));
    }

    /** The horizontal sweeps of one step, x before z. */
    private static AABB horizontal(AABB bounds, List<VoxelShape> near, double moveX, double moveZ) {
        double dx = Shapes.m_193135_(Direction.Axis.X, bounds, near, moveX);
        bounds = bounds.m_82386_(dx, 0.0, 0.0);
        double dz = Shapes.m_193135_(Direction.Axis.Z, bounds, near, moveZ);
        return bounds.m_82386_(0.0, 0.0, dz);
    }

    private static double sq(double a, double b) {
        return a * a + b * b;
    }

    /**
     * The walker's input turned by his yaw into a world direction, then into the hull's model
     * frame, scaled to {@link #WALK}. Input too small gives no move.
     */
    public static double[] wish(double strafe, double forward, float yaw, float hullYaw) {
        double len = Math.sqrt(strafe * strafe + forward * forward);
        // Input shorter than 0.1 is dropped. Longer input is normalised, so a diagonal goes as
        // fast as a straight move: (1, 1) becomes (0.707, 0.707), scaled to length 0.2.
        if (len < 0.1) return new double[]{0, 0};
        strafe /= len;
        forward /= len;
        double radians = Math.toRadians(yaw);
        double wx = strafe * Math.cos(radians) - forward * Math.sin(radians);
        double wz = forward * Math.cos(radians) + strafe * Math.sin(radians);
        // When yaw equals hullYaw, forward comes out as (0, -WALK) in the model frame; check()
        // treats that direction as the nose.
        double[] local = toModel(wx, wz, hullYaw);
        return new double[]{local[0] * WALK, local[1] * WALK};
    }

    /** A world-frame direction in the hull's model frame: a turn by {@code 180 - hullYaw}. */
    public static double[] toModel(double wx, double wz, float hullYaw) {
        // check() expects this to undo ShipFlight.turnYaw at the same heading.
        double angle = Math.toRadians(180.0 - hullYaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new double[]{wx * cos - wz * sin, wx * sin + wz * cos};
    }

    /**
     * Where a rider stands up: his seat's exits first, then the pilot stand, each tried at
     * small lifts.
     *
     * @return the first free position, or {@code null} when none is free.
     */
    public static Vec3 standUp(VehicleSpec spec, VehicleCells cells, int place) {
        List<Vec3> tries = new ArrayList<>();
        // A place out of the seat range skips the exits and tries only the pilot stand.
        if (place >= 0 && place < spec.seats().size()) tries.addAll(spec.seats().get(place).exits());
        if (spec.pilotStand() != null) tries.add(spec.pilotStand());
        for (Vec3 t : tries)
            for (double lift : new double[]{0.0, 1.0 / 16.0, 0.5}) {
                Vec3 at = t.m_82520_(0.0, lift, 0.0);
                if (free(cells, spec.extent(), at)) return at;
            }
        return null;
    }

    /**
     * Is a walker's reported position one the server accepts: finite, not too far from where he
     * stood, and free.
     */
    public static boolean accepts(VehicleCells cells, net.minecraft.world.phys.AABB extent, Vec3 last, Vec3 next) {
        return accepts(of(cells, extent), last, next);
    }

    public static boolean accepts(Deck deck, Vec3 last, Vec3 next) {
        // At most MAX_STEP blocks from the last accepted position (squared distance).
        return next != null && Double.isFinite(next.f_82479_) && Double.isFinite(next.f_82480_)
                && Double.isFinite(next.f_82481_)
                && (last == null || last.m_82557_(next) <= 2.25) && free(deck, next);
    }

    // ── the verifier ────────────────────────────────────────────────────────────────────────

    /**
     * Checks walking on the transporter: a rider lands on the deck, walking in each direction
     * stays accepted and inside the ship, bad reports are refused, and the frame turns agree.
     *
     * @return what is wrong, empty when all is well.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        VehicleSpec spec = VehicleSpec.of(VehicleKind.TRANSPORTER);
        VehicleCells cells = VehicleCells.of(VehicleKind.TRANSPORTER);
        if (spec == null || cells == null || cells.size() == 0) {
            wrong.add("the transporter's seats or cells are missing - no walking in flight");
            return wrong;
        }
        Vec3 up = standUp(spec, cells, 0);
        if (up == null) {
            wrong.add("the transporter's pilot finds no room to stand up in flight");
            return wrong;
        }

        // A standing rider must land on the deck.
        Vec3 feet = up;
        double vy = 0.0;
        boolean ground = false;
        // 40 ticks gives a rider starting up to half a block high time to fall and settle.
        for (int tick = 0; tick < 40; tick++) {
            Step result = step(cells, feet, vy, ground, 0.0, 0.0, false);
            feet = result.feet();
            vy = result.vy();
            ground = result.onGround();
        }
        if (!ground || !free(cells, spec.extent(), feet))
            wrong.add("a standing rider does not come to stand on the transporter's deck (" + feet + ")");
        Vec3 deck = feet;

        // Walking each way, jumping now and then, must never reach a place the server refuses
        // nor leave the ship.
        double[][] ways = {{WALK, 0}, {-WALK, 0}, {0, WALK}, {0, -WALK}};
        for (double[] way : ways) {
            Vec3 at = deck;
            double velocity = 0.0;
            boolean grounded = true;
            for (int tick = 0; tick < 200; tick++) {
                // He jumps on tick 0 and every 20th tick after it. Each step is judged against the
                // previous one, as the server would.
                Step result = step(cells, at, velocity, grounded, way[0], way[1], tick % 20 == 0);
                if (!accepts(cells, spec.extent(), at, result.feet())) {
                    wrong.add("walking " + way[0] + "/" + way[1] + " leads to a place the server "
                            + "would refuse at tick " + tick + " (" + result.feet() + ")");
                    break;
                }
                at = result.feet();
                velocity = result.vy();
                grounded = result.onGround();
            }
            if (!inside(spec.extent(), at))
                wrong.add("a walker leaves the transporter walking " + way[0] + "/" + way[1]);
        }

        // A jump of 3 blocks, a place out of the ship and a broken number must be refused.
        if (accepts(cells, spec.extent(), deck, deck.m_82520_(0, 0, 3))
                || accepts(cells, spec.extent(), deck, new Vec3(0, -40, 0))
                || accepts(cells, spec.extent(), deck, new Vec3(Double.NaN, 0, 0)))
            wrong.add("the server would take a jump, a place out of the ship or a broken number from a walker");

        // Forward must point to the nose at every heading, and a turned place must turn back.
        for (float hy : new float[]{0.0f, 90.0f, 180.0f, 270.0f, 33.0f}) {
            double[] dir = wish(0, 1, hy, hy);
            if (Math.abs(dir[0]) > 1e-6 || Math.abs(dir[1] + WALK) > 1e-6)
                wrong.add("forward in a hull heading " + hy + " is not toward its nose ("
                        + dir[0] + ", " + dir[1] + ")");
            double[] turned = ShipFlight.turnYaw(1.25, -0.5, hy);
            double[] model = toModel(turned[0], turned[1], hy);
            if (Math.abs(model[0] - 1.25) > 1e-9 || Math.abs(model[1] + 0.5) > 1e-9)
                wrong.add("a place turned with the hull does not turn back (" + hy + ")");
        }
        return wrong;
    }
}
