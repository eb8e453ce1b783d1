package com.nornelio.dmzsparking.testbau.rumpf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry and rules of the test hull: its boxes, its frame, who is aboard, the volumes its
 * route passes through, and a self-test of all of it.
 */
public final class HullRules {

    /* ---- sizes ---- */

    /** Deck thickness. */
    public static final double FLOOR = 0.5;
    /** Wall thickness. */
    public static final double WALL = 0.5;
    /** Height of the walls above the deck. */
    public static final double WALL_HEIGHT = 2.5;
    /** Width of the boarding gap. */
    public static final double DOOR = 2.0;
    public static final double SNAP_BELOW = 0.75;
    public static final double CONTACT_DRIFT = 2.0;
    public static final double ABOARD_ABOVE = 3.5;
    public static final int MIN_SIZE = 5;
    public static final int MAX_SIZE = 27;
    public static final int DEFAULT_SIZE = 7;

    /** Ticks of floating after which a kick is expected. */
    public static final int FLOAT_LIMIT = 80;

    /** Whether a player has contact with the deck this tick: over the deck and not above its
     *  top, either on the ground close to the deck or with contact from before and not too far
     *  below it. */
    public static boolean deckContact(boolean had, boolean clientOnGround, boolean overFloor, double relY) {
        // relY is measured from the floor at 0, and the deck's top is at 0.5. The 0.51 bound
        // leaves a hundredth of slack above the top, so a foot at 0.5 still has contact and a jump
        // to 1.0 does not.
        if (!overFloor || relY > 0.51) {
            return false;
        }
        // On the ground, contact starts only 0.25 below the floor. At -0.35 it is refused even
        // while standing.
        if (clientOnGround && relY >= -0.25) {
            return true;
        }
        // Without the ground, contact can only be kept and never gained. It is lost more than 1.5
        // below the floor: -1.1 keeps it and -1.6 drops it.
        return had && relY >= -1.5;
    }

    private HullRules() {
    }

    /* ---- the cabin ---- */

    public static final List<String> PART_NAMES =
            List.of("floor", "north", "south", "west", "east-a", "east-b");
    public static final int PART_COUNT = 6;

    /** The boxes of a hull of the given size at quarter 0, relative to its centre: the deck,
     *  then the north, south and west walls and the east wall on both sides of the door. */
    public static List<AABB> layout(int width, int length) {
        // Half sizes can be fractional. A width of 7 puts the outer faces at x = -3.5 and 3.5.
        double hw = width / 2.0;
        double hl = length / 2.0;
        // The walls start on the deck's top at 0.5 and rise WALL_HEIGHT, so they reach 3.0.
        double top = 0.5 + WALL_HEIGHT;

        // The order of the boxes must match PART_NAMES, and the deck must stay first because
        // check() reads its top from index 0. The north and south walls span the full width and
        // the west and east walls run between them, so no two boxes overlap at a corner.
        List<AABB> boxes = new ArrayList<>(PART_COUNT);
        boxes.add(new AABB(-hw, 0.0, -hl, hw, FLOOR, hl));
        /* north wall */
        boxes.add(new AABB(-hw, FLOOR, -hl, hw, top, -hl + WALL));
        /* south wall */
        boxes.add(new AABB(-hw, FLOOR, hl - WALL, hw, top, hl));
        /* west wall */
        boxes.add(new AABB(-hw, FLOOR, -hl + WALL, -hw + WALL, top, hl - WALL));
        /* east wall, interrupted by the boarding gap */
        double gapFrom = -DOOR / 2.0;
        double gapTo = DOOR / 2.0;
        // For 7 x 7 the east wall runs along z from -3.0 to -1.0 and from 1.0 to 3.0. That leaves
        // a gap from -1.0 to 1.0 centred on z = 0 for every length.
        boxes.add(new AABB(hw - WALL, FLOOR, -hl + WALL, hw, top, gapFrom));
        boxes.add(new AABB(hw - WALL, FLOOR, gapTo, hw, top, hl - WALL));

        return boxes;
    }

    /** The cabin turned by whole quarters (rotation 1 = 90 degrees around the vertical axis). */
    public static List<AABB> layout(int width, int length, int quarter) {
        // Each box is turned on its own and the order is kept, so index i still names the same
        // part.
        List<AABB> out = new ArrayList<>(PART_COUNT);
        for (AABB box : layout(width, length)) {
            out.add(rotate(box, quarter));
        }
        return out;
    }

    /**
     * The whole space a hull occupies in its own frame at the origin, from the bottom of the deck
     * up to the top of the walls, turned by whole quarters.
     */
    public static AABB outer(int width, int length, int quarter) {
        // This is one box, not six. Its top, FLOOR + WALL_HEIGHT = 3.0, equals the top of the
        // walls.
        AABB box = new AABB(-width / 2.0, 0.0, -length / 2.0,
                width / 2.0, WALL_HEIGHT + FLOOR, length / 2.0);
        return rotate(box, quarter);
    }

    /**
     * Rotates a box about the vertical axis through whole quarters.
     */
    public static AABB rotate(AABB b, int quarter) {
        // Only two opposite corners are turned. After a turn they can come out swapped on an axis,
        // and the AABB constructor takes the lesser and greater of each pair, so the result still
        // spans the turned box. The heights are passed through unchanged.
        double[] p = rotate(b.f_82288_, b.f_82290_, quarter);
        double[] q = rotate(b.f_82291_, b.f_82293_, quarter);
        return new AABB(p[0], b.f_82289_, p[1], q[0], b.f_82292_, q[1]);
    }

    /** Turns a point by whole quarters, as two numbers. */
    public static double[] rotate(double x, double z, int quarter) {
        // floorMod maps negative and large counts onto 0 to 3, so -1 and 3 give the same turn, as
        // do 1 and 5.
        int q = Math.floorMod(quarter, 4);
        double rx = x;
        double rz = z;
        for (int i = 0; i < q; i++) {
            double old = rx;
            // One quarter maps (x, z) to (-z, x). (3, 1) becomes (-1, 3), then (-3, -1), then (1,
            // -3), and a fourth turn gives (3, 1) again.
            rx = -rz;
            rz = old;
        }
        /* adding 0.0 turns -0.0 into 0.0 */
        return new double[]{rx + 0.0, rz + 0.0};
    }

    /* ---- the moved surface ---- */

    /** World point → quarter-0 offset from the centre; {@code rotations} quarters. */
    public static Vec3 toHull(Vec3 point, Vec3 centre, int rotations) {
        // Turning by -rotations undoes the turn that fromHull applies, so toHull(fromHull(p))
        // gives p back within rounding.
        double[] src = rotate(point.f_82479_ - centre.f_82479_, point.f_82481_ - centre.f_82481_, -rotations);
        return new Vec3(src[0], point.f_82480_ - centre.f_82480_, src[1]);
    }

    /** Quarter-0 offset → world point. */
    public static Vec3 fromHull(Vec3 offset, Vec3 centre, int rotations) {
        double[] d = rotate(offset.f_82479_, offset.f_82481_, rotations);
        return new Vec3(centre.f_82479_ + d[0], centre.f_82480_ + offset.f_82480_, centre.f_82481_ + d[1]);
    }

    /** From the source frame directly into the target frame. */
    public static Vec3 carry(Vec3 point, Vec3 fromCentre, int fromRot, Vec3 toCentre, int toRot) {
        // The offset in the hull's frame is kept unchanged, so a point stays on the same spot of
        // the deck while the centre moves and turns.
        return fromHull(toHull(point, fromCentre, fromRot), toCentre, toRot);
    }

    /**
     * Whether a point in the hull's frame lies over the deck's footprint.
     */
    public static boolean overFloor(Vec3 rel, int width, int length) {
        // The comparison is strict: a point exactly on the deck's outer edge is not over it.
        return Math.abs(rel.f_82479_) < width / 2.0 && Math.abs(rel.f_82481_) < length / 2.0;
    }

    /** {@code rel} = the player seen in the hull's frame, floor at 0. */
    public static boolean aboard(Vec3 rel, int width, int length) {
        return overFloor(rel, width, length) && aboardHeight(rel.f_82480_);
    }

    public static boolean aboardHeight(double relY) {
        // Both ends are included, from 0.25 below the floor up to 4.0 above it.
        return relY >= -0.25 && relY <= 4.0;
    }

    public static boolean snapHeight(double relY) {
        // The upper bound stays just under 0.5, so feet resting exactly on the deck's top are not
        // snapped and only feet sunk into the deck are.
        return relY >= -0.25 && relY < 0.4999999;
    }

    public static boolean snaps(Vec3 rel, int width, int length) {
        return overFloor(rel, width, length) && snapHeight(rel.f_82480_);
    }

    /** Whether a player floating for this many ticks is expected to be kicked. */
    public static boolean kickPredicted(int floatTicks, boolean flightAllowed) {
        // Exactly FLOAT_LIMIT ticks do not yet predict a kick; 81 do.
        return !flightAllowed && floatTicks > FLOAT_LIMIT;
    }

    public static int clampSize(int size) {
        // For example, 1 becomes 5 and 99 becomes 27.
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
    }

    /* ---- the route ---- */

    /**
     * The volumes the hull passes through on one loop of its route from {@code centre}.
     */
    public static List<AABB> routeVolumes(Vec3 centre, int width, int length) {
        return routeVolumes(centre, outer(width, length, 0));
    }

    /** The same with the vessel's own space at quarter 0 instead of the plain hull's. */
    public static List<AABB> routeVolumes(Vec3 centre, AABB ownSpace) {
        /* Sideways by the largest reach of the space from its centre, so every quarter fits;
         * vertically by the space's own bottom and top. */
        double lateral = Math.max(Math.max(-ownSpace.f_82288_, ownSpace.f_82291_),
                Math.max(-ownSpace.f_82290_, ownSpace.f_82293_));
        // For a 7 x 7 hull the lateral reach is 3.5. The bottom and top are taken from quarter 0
        // unchanged, because quarter turns never change heights.
        double bottom = ownSpace.f_82289_;
        double top = ownSpace.f_82292_;

        List<AABB> out = new ArrayList<>();
        double x = centre.f_82479_, y = centre.f_82480_, z = centre.f_82481_;
        for (HullProgram.Leg leg : HullProgram.LEGS) {
            // Each volume spans the leg from its start to its end, padded by lateral on both sides
            // and by bottom and top vertically. This covers the box at every point along the leg.
            double nx = x + leg.dx(), ny = y + leg.dy(), nz = z + leg.dz();
            /* Holding legs add no volume of their own. */
            if (leg.hold() == 0) {
                out.add(new AABB(
                        Math.min(x, nx) - lateral, Math.min(y, ny) + bottom, Math.min(z, nz) - lateral,
                        Math.max(x, nx) + lateral, Math.max(y, ny) + top, Math.max(z, nz) + lateral));
            }
            // The position advances on every leg, holding or not, so the next leg starts where
            // this one ended.
            x = nx;
            y = ny;
            z = nz;
        }
        return out;
    }

    /** Chunk borders crossed on one axis between two coordinates. */
    public static int chunkBorders(double from, double to) {
        // Taking the floor before floorDiv puts negative coordinates into the right chunk. -8.5
        // floors to -9, which is chunk -1, and 31.5 lies in chunk 1, so that run counts 2 borders.
        // Direction is ignored.
        return (int) Math.abs(Math.floorDiv((long) Math.floor(to), 16)
                - Math.floorDiv((long) Math.floor(from), 16));
    }

    /** In how many chunks a box lies; edges exactly on a border do not count as touching the
     *  next chunk. */
    public static int chunksTouched(AABB b) {
        // The 1.0e-6 nudges keep an edge lying exactly on a border in the chunk the box fills. A 7
        // x 7 box centred at 8.5 spans 5.0 to 12.0, one chunk per axis, so 1 chunk. Centred at 0
        // it spans -3.5 to 3.5, chunks -1 and 0 per axis, so 4 chunks.
        long x0 = Math.floorDiv((long) Math.floor(b.f_82288_ + 1.0e-6), 16);
        long x1 = Math.floorDiv((long) Math.floor(b.f_82291_ - 1.0e-6), 16);
        long z0 = Math.floorDiv((long) Math.floor(b.f_82290_ + 1.0e-6), 16);
        long z1 = Math.floorDiv((long) Math.floor(b.f_82293_ - 1.0e-6), 16);
        return (int) ((x1 - x0 + 1) * (z1 - z0 + 1));
    }

    /* ---- self-test ---- */

    public static List<String> check() {
        // Each rule that fails adds one line of text. An empty list means every rule held.
        List<String> findings = new ArrayList<>();

        /* --- the course of the route --- */
        double[] speeds = {0.05, 0.200000003F, 0.25, 0.5, 1.0, 2.0, 8.5};
        // The F literal widens to the float nearest 0.2 rather than the double 0.2, so that
        // slightly different speed is tested as well.
        for (double s : speeds) {
            HullProgram.Pose start = HullProgram.at(0, s);
            if (start.x() != 0 || start.y() != 0 || start.z() != 0 || start.quarter() != 0) {
                findings.add("speed " + s + ": the route does not start at its start");
            }
            /* One loop ends back at the start, turned by one quarter. */
            long period = HullProgram.loopTicks(s);
            HullProgram.Pose loopEnd = HullProgram.at(period, s);
            if (loopEnd.x() != 0 || loopEnd.y() != 0 || loopEnd.z() != 0 || loopEnd.quarter() != 1) {
                findings.add(String.format(Locale.ROOT,
                        "speed %s: one loop ends at (%.6f, %.6f, %.6f) quarter %d, not the start with one turn",
                        s, loopEnd.x(), loopEnd.y(), loopEnd.z(), loopEnd.quarter()));
            }
            /* Per tick the hull moves no further than its speed and never turns while it
             * moves. */
            HullProgram.Pose pose = start;
            int turns = 0;
            double altLow = 0;
            double altHigh = 0;
            for (long t = 1; t <= period; t++) {
                HullProgram.Pose next = HullProgram.at(t, s);
                // A step is the sum of the moves on all three axes, so a diagonal step counts more
                // than either axis alone.
                double step = Math.abs(next.x() - pose.x()) + Math.abs(next.y() - pose.y()) + Math.abs(next.z() - pose.z());
                if (step > s + 1.0e-9) {
                    findings.add("speed " + s + ": jumps " + step + " between tick " + (t - 1) + " and " + t);
                    // One jump report per speed is enough; the rest of that loop is skipped.
                    break;
                }
                if (next.quarter() != pose.quarter()) {
                    turns++;
                    // A turn is accepted only on a tick with no movement at all.
                    if (step != 0) {
                        findings.add("speed " + s + ": turns while it moves (tick " + t
                                + ") - E8 allows turning only while standing");
                    }
                }
                altLow = Math.min(altLow, next.y());
                altHigh = Math.max(altHigh, next.y());
                pose = next;
            }
            if (turns != 1) {
                findings.add("speed " + s + ": " + turns + " turns in one loop, not one");
            }
            /* The height runs from 0 up to 6. */
            if (altLow < 0 || altHigh != 6.0) {
                findings.add("speed " + s + ": height runs from " + altLow + " to " + altHigh + ", not 0 to 6.0");
            }
            /* Every speed drives the same shape: a tick rescaled to another speed gives the same
             * place, leg and quarter, checked at several ticks along the loop. */
            for (double other : speeds) {
                // period + 5 lies in the second loop, so rescaling is also checked past the first
                // loop.
                for (long t : new long[]{0, 7, period / 3, period / 2, period - 1, period + 5}) {
                    HullProgram.Pose a = HullProgram.at(t, s);
                    HullProgram.Pose b = HullProgram.at(HullProgram.rescale(t, s, other), other);
                    double gap = Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y()) + Math.abs(a.z() - b.z());
                    // The allowed gap is one tick's travel at the faster of the two speeds.
                    if (gap > Math.max(s, other) + 1.0e-9 || a.quarter() != b.quarter() || a.leg() != b.leg()) {
                        findings.add(String.format(Locale.ROOT,
                                "speed %s -> %s at tick %d moves the hull by %.4f (leg %d -> %d, quarter %d -> %d)",
                                s, other, t, gap, a.leg(), b.leg(), a.quarter(), b.quarter()));
                    }
                }
            }
        }

        /* --- a 40-block run crosses at least two chunk borders --- */
        for (double start : new double[]{0, 7.5, 15.9, -8.5}) {
            // A run from 15.9 reaches 55.9, which spans chunks 0 to 3 and crosses 3 borders.
            if (chunkBorders(start, start + 40) < 2) {
                findings.add("a run from " + start + " crosses fewer than two chunk borders");
            }
        }

        /* A 7 x 7 hull on a chunk corner touches four chunks, in a chunk's middle only one. */
        if (chunksTouched(outer(DEFAULT_SIZE, DEFAULT_SIZE, 0).m_82386_(0, 64, 0)) != 4) {
            findings.add("a 7 x 7 hull centred on a chunk corner does not touch four chunks");
        }
        if (chunksTouched(outer(DEFAULT_SIZE, DEFAULT_SIZE, 0).m_82386_(8.5, 64, 8.5)) != 1) {
            findings.add("a 7 x 7 hull in a chunk's middle touches more than one chunk");
        }

        /* Each size: deck up to 0.5, door gap open, walls beside it closed. */
        int[][] sizes = {{MIN_SIZE, MIN_SIZE}, {DEFAULT_SIZE, DEFAULT_SIZE}, {7, 13},
                {13, 27}, {MAX_SIZE, MAX_SIZE}};
        for (int[] s : sizes) {
            int w = s[0];
            int l = s[1];
            List<AABB> boxes = layout(w, l);
            if (boxes.size() != PART_COUNT || PART_NAMES.size() != PART_COUNT) {
                findings.add(w + " x " + l + ": " + boxes.size() + " boxes, not " + PART_COUNT);
                continue;
            }
            if (boxes.get(0).f_82292_ != FLOOR) {
                findings.add(w + " x " + l + ": the deck's top is not at 0.5");
            }
            /* probes: in the gap, in the wall beside it and in the back wall */
            Vec3 inGap = new Vec3(w / 2.0 - WALL / 2, 1.5, 0.0);
            // Both probes sit at x = w/2 - 0.25, inside the east wall's thickness. besideGap lies
            // 0.25 inside the south end of east-b. For length 5 that is z = 1.75, between the
            // gap's end at 1.0 and the wall's end at 2.0.
            Vec3 besideGap = new Vec3(w / 2.0 - WALL / 2, 1.5, l / 2.0 - WALL - 0.25);
            Vec3 backWall = new Vec3(-w / 2.0 + WALL / 2, 1.5, 0.0);
            if (inside(boxes, inGap)) {
                findings.add(w + " x " + l + ": the door gap is closed");
            }
            if (!inside(boxes, besideGap) || !inside(boxes, backWall)) {
                findings.add(w + " x " + l + ": a wall beside the door or the back wall is open");
            }

            /* In all four quarters every turned box lies inside the turned hull. */
            for (int rot = 0; rot < 4; rot++) {
                List<AABB> rotated = layout(w, l, rot);
                AABB outer = outer(w, l, rot);
                for (AABB part : rotated) {
                    // The 1.0e-9 margin absorbs rounding from the turns.
                    if (!outer.m_82400_(1.0e-9).m_82390_(part.m_82399_())) {
                        findings.add(w + " x " + l + " quarter " + rot + ": a box lies outside the hull");
                    }
                }
                /* four more quarter turns give the same boxes */
                List<AABB> again = layout(w, l, rot + 4);
                for (int i = 0; i < PART_COUNT; i++) {
                    if (!same(again.get(i), rotated.get(i))) {
                        findings.add(w + " x " + l + ": four more quarter turns do not give the same boxes");
                        break;
                    }
                }

                /* A point on the deck comes back to itself through the hull frame and keeps its
                 * place on the deck when carried through a move and a turn. */
                Vec3 centre = new Vec3(100.5, 70, -33.5);
                // At height 0.5 the probe rests exactly on the deck's top, so it must be aboard
                // but not snapped.
                Vec3 onDeck = new Vec3(w / 2.0 - 1.2, 0.5, -(l / 2.0) + 1.4);
                Vec3 placed = fromHull(onDeck, centre, rot);
                Vec3 back = toHull(placed, centre, rot);
                if (back.m_82554_(onDeck) > 1.0e-9) {
                    findings.add(w + " x " + l + " quarter " + rot + ": the hull frame does not come back to itself");
                }
                /* standing on the deck: aboard and not snapped */
                if (!aboard(back, w, l) || snaps(back, w, l)) {
                    findings.add(w + " x " + l + " quarter " + rot + ": a player standing on the deck is not aboard, or is snapped");
                }
                /* moved and turned: the place on the deck stays the same */
                Vec3 newCentre = centre.m_82520_(0.2, 0.2, -0.2);
                Vec3 afterwards = carry(placed, centre, rot, newCentre, rot + 1);
                Vec3 backNow = toHull(afterwards, newCentre, rot + 1);
                if (backNow.m_82554_(onDeck) > 1.0e-9) {
                    findings.add(w + " x " + l + " quarter " + rot + ": carrying through a move and a turn changes the place on the deck");
                }
            }
            /* the snap: only over the deck and only below its top */
            if (!snaps(new Vec3(0.0, 0.2, 0.0), w, l)
                    || snaps(new Vec3(0.0, -0.5, 0.0), w, l)
                    || snaps(new Vec3(w, 0.2, 0.0), w, l)
                    || snaps(new Vec3(0.0, 0.5, 0.0), w, l)) {
                findings.add(w + " x " + l + ": the snap rule lifts the wrong feet");
            }
            /* Too high above the deck or beside it is not aboard; standing in the cabin is. */
            if (aboard(new Vec3(0.0, 4.1, 0.0), w, l)
                    || aboard(new Vec3(0.0, 0.5, l), w, l)
                    || !aboard(new Vec3(0.0, 1.7, 0.0), w, l)) {
                findings.add(w + " x " + l + ": the aboard rule takes the wrong players");
            }

            /* Every tick of the route lies inside the volumes checked before the start. */
            Vec3 home = new Vec3(8.5, 64, 8.5);
            // For every tick, both extreme corners of the hull's box must lie in one and the same
            // checked volume.
            List<AABB> checked = routeVolumes(home, w, l);
            double speed = 1.0;
            // The bound is inclusive, so the last tick of the loop is checked too.
            for (long t = 0; t <= HullProgram.loopTicks(speed); t++) {
                HullProgram.Pose p = HullProgram.at(t, speed);
                AABB area = outer(w, l, p.quarter())
                        .m_82386_(home.f_82479_ + p.x(), home.f_82480_ + p.y(), home.f_82481_ + p.z());
                boolean covered = false;
                for (AABB cell : checked) {
                    if (cell.m_82400_(1.0e-9).m_82393_(area.f_82288_, area.f_82289_, area.f_82290_)
                            && cell.m_82400_(1.0e-9).m_82393_(area.f_82291_, area.f_82292_, area.f_82293_)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    findings.add(w + " x " + l + ": tick " + t + " of the route lies outside the volumes checked before the start");
                    break;
                }
            }
        }

        findings.addAll(checkPod());

        /* The floating kick: expected after more than 80 ticks, never while flight is
         * allowed. */
        if (kickPredicted(80, false) || !kickPredicted(81, false) || kickPredicted(500, true)) {
            findings.add("the floating kick is predicted wrongly");
        }
        /* Deck contact: kept while standing, not taken on a jump, a fall or off the deck. */
        if (!deckContact(false, true, true, 0.5)                 /* standing on the deck */
                || !deckContact(false, true, true, 0.2)          /* standing a little low */
                || deckContact(false, false, true, 0.5)          /* in the air without earlier contact */
                || deckContact(false, true, true, 1.0)           /* a jump above the deck */
                || !deckContact(true, false, true, -1.1)         /* earlier contact, a little below */
                || deckContact(true, false, true, 0.8)           /* earlier contact, above the deck */
                || deckContact(true, false, false, 0.5)          /* earlier contact, off the deck */
                || deckContact(true, false, true, -1.6)          /* earlier contact, too far below */
                || deckContact(false, true, false, 0.5)          /* on the ground off the deck */
                || deckContact(false, true, true, -0.35)) {      /* on the ground below the deck */
            findings.add("deck contact is taken where there is none (a jump, a fall, off the deck) or lost while standing");
        }

        /* clamping keeps sizes and speeds in range */
        if (clampSize(1) != MIN_SIZE
                || clampSize(99) != MAX_SIZE
                || HullProgram.clampSpeed(9.0) != 8.5
                || HullProgram.clampSpeed(Double.NaN) != 0.2) {
            findings.add("a command's size or speed is not kept in range");
        }

        return findings;
    }

    /**
     * Checks of the pod's shape and its route.
     */
    private static List<String> checkPod() {
        List<String> findings = new ArrayList<>();
        AABB own = PodShape.outer();
        Vec3 onFloor = new Vec3(-4.0, 0.5, 0.0);

        /* No box of a turned pod meets the placer's body. */
        for (int rot = 0; rot < 4; rot++) {
            List<AABB> boxes = PodShape.layout(rot);
            Vec3 stands = onFloor;
            // The spot is turned with the pod, so it stays the same place on the turned deck.
            double[] d = rotate(stands.f_82479_, stands.f_82481_, rot);
            // The body is 0.6 wide and rises to 2.3. It starts at 0.501, just above the deck's
            // top, so standing on the deck does not count as meeting a box.
            AABB body = new AABB(
                    d[0] - 0.3, 0.501, d[1] - 0.3,
                    d[0] + 0.3, 2.3, d[1] + 0.3);
            for (AABB box : boxes) {
                if (box.m_82381_(body)) {
                    findings.add("pod quarter " + rot + ": the placer's body meets a box at " + box);
                    break;
                }
            }
        }

        /* The placer's spot is deck, aboard and not snapped. */
        if (!PodShape.overFloor(onFloor) || !aboardHeight(onFloor.f_82480_) || snapHeight(onFloor.f_82480_)) {
            findings.add("pod: the placer's spot is not deck, or not aboard, or snapped");
        }

        /* The west door is open; the wall beside it, the east wall and the table are closed. */
        List<AABB> room = PodShape.layout(0);
        // The door is probed at two heights, 1.25 and 3.0.
        if (inside(room, new Vec3(-7.0, 1.25, 0.0))
                || inside(room, new Vec3(-7.0, 3.0, -1.0))) {
            findings.add("pod: the west door is closed");
        }
        if (!inside(room, new Vec3(-7.0, 1.25, -3.0))
                || !inside(room, new Vec3(7.0, 1.25, 0.0))
                || !inside(room, new Vec3(0.0, 0.75, 0.0))) {
            findings.add("pod: a wall beside the door, the east wall or the table is open");
        }

        /* The deck stays within the room. */
        if (PodShape.overFloor(new Vec3(-9.0, 0.5, 0.0))
                || PodShape.overFloor(new Vec3(0.0, 0.5, 8.0))) {
            findings.add("pod: the deck reaches beyond the room");
        }

        /* The pod reaches below and above the plain hull. */
        if (own.f_82289_ >= 0.0 || own.f_82292_ <= WALL_HEIGHT + FLOOR) {
            findings.add("pod: its extent " + own + " is not below and above the plain hull's");
        }

        /* At several speeds every tick of the route lies inside the checked volumes. */
        Vec3 home = new Vec3(8.5, 64, 8.5);
        // The pod's own space sizes the volumes, because it reaches lower and higher than the
        // plain hull.
        List<AABB> checked = routeVolumes(home, own);
        for (double speed : new double[]{0.5, 2.0, 8.5}) {
            for (long t = 0; t <= HullProgram.loopTicks(speed); t++) {
                HullProgram.Pose p = HullProgram.at(t, speed);
                AABB area = rotate(own, p.quarter())
                        .m_82386_(home.f_82479_ + p.x(), home.f_82480_ + p.y(), home.f_82481_ + p.z());
                boolean covered = false;
                for (AABB cell : checked) {
                    if (cell.m_82400_(1.0e-9).m_82393_(area.f_82288_, area.f_82289_, area.f_82290_)
                            && cell.m_82400_(1.0e-9).m_82393_(area.f_82291_, area.f_82292_, area.f_82293_)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    findings.add("pod at speed " + speed + ": tick " + t + " of the route lies outside the volumes checked before the start");
                    break;
                }
            }
        }

        return findings;
    }

    private static boolean inside(List<AABB> boxes, Vec3 point) {
        for (AABB b : boxes) {
            // Returns true if any box holds the point; an empty list gives false.
            if (b.m_82390_(point)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(AABB a, AABB b) {
        // Each of the six coordinates must agree within 1.0e-9.
        return Math.abs(a.f_82288_ - b.f_82288_) < 1.0e-9 && Math.abs(a.f_82289_ - b.f_82289_) < 1.0e-9
                && Math.abs(a.f_82290_ - b.f_82290_) < 1.0e-9 && Math.abs(a.f_82291_ - b.f_82291_) < 1.0e-9
                && Math.abs(a.f_82292_ - b.f_82292_) < 1.0e-9 && Math.abs(a.f_82293_ - b.f_82293_) < 1.0e-9;
    }
}
