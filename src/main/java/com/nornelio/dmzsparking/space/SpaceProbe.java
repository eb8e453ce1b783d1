/*
 * Self-checks for the spaceflight code. Each check calls the layout, ship, template, star-system,
 * course, pod and HUD helpers with fixed inputs and compares the results with expected numbers and
 * rules. Every check method adds one sentence per failure to a list and joins the list with "; ",
 * so an empty string means everything passed. probe is the entry point: it reaches podFlight
 * (which runs longWay, and through it departure and runCourse), starSystem (which runs sight),
 * ShipLanding.probe, entrySideProbe and edgeProbe; groundSky is called by no method here. The only
 * shared state touched is Ships.quiet, set around one load, and edgeProbe also writes its
 * measurements to the log.
 */
package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.travel.Journey;
import com.nornelio.dmzsparking.travel.PodBook;
import com.nornelio.dmzsparking.travel.PodHand;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Checks the spacecraft layout: where it stands, cruises and comes down, that its interior
 * exists whole and is read back whole, how the pod flies and how the star systems stand.
 * Each check answers with what is wrong, empty when everything holds.
 */
public final class SpaceProbe {

    /**
     * Only static checks live here, so no instance is ever made.
     */
    private SpaceProbe() {}

    /** @return what is wrong, empty when everything holds */
    public static String probe() {
        // Failures from this method and from every sub-probe it runs end up in this one list.
        List<String> wrong = new ArrayList<>();

        SpaceLayout.Planet from = SpaceLayout.Planet.EARTH;
        SpaceLayout.Planet to = SpaceLayout.Planet.NAMEK;
        // Fixed launch tick. descent is the earliest descent the layout allows for it, and late
        // lies 300 ticks later, to test a voyage that waits before coming down.
        long launch = 1000;
        long descent = SpaceLayout.earliestDescent(launch);
        long late = descent + 300;

        // continuity: no jump at the seams, whichever descent
        for (long seamDescent : new long[] {descent, late}) {
            // Samples 200 ticks after launch, the earliest descent, this loop's descent and 200
            // ticks past it. Positions a thousandth of a tick either side are compared, and more
            // than half a block apart counts as a jump. For the early descent two samples
            // coincide, which only repeats one check.
            for (long t : new long[] {launch + 200, descent, seamDescent, seamDescent + 200}) {
                Vec3 before = SpaceLayout.positionAt(from, to, launch, seamDescent, t - 0.001);
                Vec3 after = SpaceLayout.positionAt(from, to, launch, seamDescent, t + 0.001);
                if (before.m_82554_(after) > 0.5) {
                    wrong.add("a jump of " + Math.round(before.m_82554_(after))
                            + " blocks at tick " + (t - launch)
                            + " (descent " + (seamDescent - launch) + ")");
                }
            }
        }
        // At launch the ship must sit on Earth's parked spot. Five ticks past the 200-tick mark
        // after descent, it must sit on Namek's, so it must also stay put once it has landed.
        if (SpaceLayout.positionAt(from, to, launch, descent, launch)
                .m_82554_(from.parked()) > 0.01
                || SpaceLayout.positionAt(from, to, launch, descent, descent + 200 + 5)
                .m_82554_(to.parked()) > 0.01) {
            wrong.add("the voyage does not begin standing on Earth and end standing on Namek");
        }

        // the count-down
        if (SpaceLayout.secondsLeft(launch, Long.MIN_VALUE, launch) != 90
                || SpaceLayout.secondsLeft(launch, late, descent + 10) != 25
                || SpaceLayout.secondsLeft(launch, Long.MIN_VALUE, descent + 1) != -1) {
            // Expected values: 90 seconds at lift-off with no site yet. From descent + 10, the
            // late voyage's landing, 200 ticks after late, lies 490 ticks (24.5 seconds) ahead,
            // and 25 must be shown. With no site, one tick past the earliest descent the time is
            // -1, which is read as unknown.
            wrong.add("the time left is not 1:30 at lift-off, the wait not counted, or a hold without a site not 'unknown'");
        }

        // the target grows from a point to filling the view
        double d0 = SpaceLayout.positionAt(from, to, launch, descent, launch + 200).m_82554_(to.centre);
        // Distances to Namek's centre at 200 ticks after launch, at 900 ticks after launch and at
        // the moment of descent.
        double d1 = SpaceLayout.positionAt(from, to, launch, descent, launch + 900).m_82554_(to.centre);
        double d2 = SpaceLayout.positionAt(from, to, launch, descent, descent).m_82554_(to.centre);
        // Each distance becomes the angle Namek fills. The sizes must grow strictly, start under
        // 15 degrees and exceed 70 degrees at descent.
        double s0 = SpaceLayout.apparentDegrees(d0);
        double s1 = SpaceLayout.apparentDegrees(d1);
        double s2 = SpaceLayout.apparentDegrees(d2);
        if (!(s0 < s1 && s1 < s2) || !(s0 < 15) || !(s2 > 70)) {
            wrong.add(String.format(Locale.ROOT,
                    "Namek does not grow from small to filling the view: %.1f, %.1f, %.1f degrees", s0, s1, s2));
        }

        // space blends in and out, and a ship without a site holds over its destination
        if (SpaceLayout.spaceFactorAt(launch, descent, launch) != 0
                || SpaceLayout.spaceFactorAt(launch, descent, launch + 500) != 1
                || SpaceLayout.spaceFactorAt(launch, descent, descent + 200) != 0
                || SpaceLayout.phaseAt(launch, Long.MIN_VALUE, descent + 5000) != SpaceLayout.Phase.HOLD
                || SpaceLayout.positionAt(from, to, launch, Long.MIN_VALUE, descent + 5000)
                .m_82554_(to.entry()) > 0.01) {
            // The blend must be 0 at launch, exactly 1 at 500 ticks into the flight and 0 again
            // when the 200-tick descent ends. A voyage without a site (descent Long.MIN_VALUE)
            // must be in HOLD 5000 ticks past the earliest descent, standing exactly on the
            // target's entry point.
            wrong.add("space does not blend in and out, or a ship without a landing site does not wait over its destination");
        }

        // a course set out and turned back changes course without a jump
        long turnAt = descent + 900;
        // turnAt is 900 ticks past the earliest descent, when the outbound voyage, having no site,
        // is holding over Namek.
        Vec3 towardBefore = SpaceLayout.positionAt(from, to, launch, Long.MIN_VALUE, turnAt);
        // The homeward voyage starts from Namek 200 ticks before turnAt. At turnAt it must stand
        // exactly where the outbound ship holds and already be in CRUISE, so its position at tick
        // 200 of its own flight is that hold point.
        Vec3 homeward = SpaceLayout.positionAt(to, from, turnAt - 200, Long.MIN_VALUE, turnAt);
        if (towardBefore.m_82554_(homeward) > 0.01
                || SpaceLayout.phaseAt(turnAt - 200, Long.MIN_VALUE, turnAt) != SpaceLayout.Phase.CRUISE) {
            wrong.add("turning home jumps: waiting at " + towardBefore
                    + ", the course home begins at " + homeward);
        }

        // direction: the short way round, and the bow ends up on the course home
        double bearingTo = SpaceLayout.travelHeading(from, to);
        // A bearing is an angle in the horizontal plane. The checks below need (cos b, sin b),
        // read as an (x, z) direction, to be parallel to the Earth-to-Namek offset (zero cross
        // term) and to point the same way (positive dot product). The return bearing must differ
        // from it by exactly π modulo 2π.
        double bearingBack = SpaceLayout.travelHeading(to, from);
        // This sample of the turn must read heading 0 to within 1e-6.
        double headingStart = SpaceLayout.headingAt(0.1, 6.183185307179587, 0L, 100);
        // With these arguments the turn must be complete. The heading is compared through its
        // cosine and sine, so a result that differs by a whole turn of 2π still passes.
        double headingEnd = SpaceLayout.headingAt(bearingTo, bearingBack, 100L, 300);
        Vec3 offset = to.centre.m_82546_(from.centre);
        // the course out points straight at the target
        if (Math.abs(Math.IEEEremainder(bearingBack - bearingTo - Math.PI, 2 * Math.PI)) > 1e-9
                || Math.abs(headingStart) > 1e-6
                || Math.abs(Math.cos(bearingTo) * offset.f_82481_ - Math.sin(bearingTo) * offset.f_82479_) > 1e-6
                || Math.cos(bearingTo) * offset.f_82479_ + Math.sin(bearingTo) * offset.f_82481_ <= 0
                || Math.abs(Math.cos(headingEnd) - Math.cos(bearingBack)) > 1e-9
                || Math.abs(Math.sin(headingEnd) - Math.sin(bearingBack)) > 1e-9) {
            wrong.add("the bow does not turn the short way, or does not end on the course");
        }

        // the ship rises 120 blocks off its ground and sinks back onto it
        if (ShipEntity.heightAt(ShipEntity.Flight.ASCENT, 70, 0) != 70
                || ShipEntity.heightAt(ShipEntity.Flight.ASCENT, 70, 200) != 190
                || ShipEntity.heightAt(ShipEntity.Flight.DESCENT, 70, 0) != 190
                || ShipEntity.heightAt(ShipEntity.Flight.DESCENT, 70, 200) != 70
                || ShipEntity.heightAt(ShipEntity.Flight.DESCENT, 70, 900) != 70
                || ShipEntity.elapsed(2147483653L, 2147483646) != 7) {
            // With ground at 70, the ascent starts at 70 and stands 120 higher, at 190, by tick
            // 200. The descent mirrors this and is still at 70 at tick 900. elapsed(2147483653,
            // 2147483646) must give 7, which only holds if the difference is taken in long,
            // because the first value lies past Integer.MAX_VALUE.
            wrong.add("the ship's rise and fall are not within 120 blocks of its ground");
        }

        // the slots: found again from anywhere inside
        for (int slot : new int[] {0, 1, 7, 300}) {
            // Slot 300 tests a slot far from the first. x coordinates 9 blocks either side of a
            // slot's origin must map back to the same slot, so every slot spans at least that
            // width.
            BlockPos origin = ShipTemplate.origin(slot);
            if (ShipTemplate.slotAt(origin.m_123341_()) != slot
                    || ShipTemplate.slotAt(origin.m_123341_() + 9) != slot
                    || ShipTemplate.slotAt(origin.m_123341_() - 9) != slot) {
                wrong.add("slot " + slot + " is not found again from its inside");
            }
        }

        // the interior exists whole: the door opens into a room with the console
        Map<BlockPos, BlockState> inside = ShipTemplate.interior();
        // The door blocks, the block at (-7, -3, 0) they stand on, the console blocks, the block
        // below the entrance, and the blocks at (5, 0, 0) and (3, 1, 0) must all be in the map.
        // The entrance and the block above it must not be in the map, leaving room to stand there.
        if (!ShipTemplate.DOOR.stream().allMatch(inside::containsKey)
                || !inside.containsKey(new BlockPos(-7, -3, 0))
                || !ShipTemplate.CONSOLE.stream().allMatch(inside::containsKey)
                || inside.containsKey(ShipTemplate.ENTRANCE)
                || inside.containsKey(ShipTemplate.ENTRANCE.m_7494_())
                || !inside.containsKey(ShipTemplate.ENTRANCE.m_7495_())
                // the way up: a gravity room above the cabin
                || !inside.containsKey(new BlockPos(5, 0, 0))
                || !inside.containsKey(new BlockPos(3, 1, 0))) {
            wrong.add("the inside lacks its door (on a block), console, ladder pillar, or room at the entrance");
        }
        for (BlockPos seat : ShipTemplate.CONSOLE) {
            // Compares the squared distance from the template origin with 81, so every console
            // block must lie within 9 blocks of it.
            if (seat.m_123331_(BlockPos.f_121853_) > 9 * 9) {
                wrong.add("a console block lies outside the ship's reach");
            }
        }
        // the ladder up to the gravity room
        BlockState ladder = inside.get(new BlockPos(4, 0, 0));
        // The block at (4, 0, 0) must be present and be the ladder block.
        if (ladder == null || !ladder.m_60713_(Blocks.f_50155_)) {
            wrong.add("there is no ladder up to the gravity room");
        }

        // the ships are read back whole, standing and flying
        Ships ships = new Ships();
        // A fixed owner id, so the owner can be compared after reloading.
        UUID owner = UUID.fromString("00000000-0000-0000-0000-000000000077");
        Ships.Ship parked = ships.create(owner,
                new Ships.Spot(from.dimension, new Vec3(10.5, 70, -3.5)), 0);
        // The second ship has no owner, no parked spot and heading π, and then gets a voyage with
        // every field given. The round trip therefore covers both null fields and a full voyage.
        Ships.Ship inFlight = ships.create(null, null, Math.PI);
        inFlight.voyage = new Ships.Voyage(from, to, new Vec3(1.5, 64, 2.5), new Vec3(1.5, 64, 2.5),
                500L, 2100L, new Vec3(3.5, 80, 4.5), 0, 500L, false);
        // Saves all ships into a fresh tag and builds a new Ships from it. The parked ship must
        // return with its owner, its position to 1e-9 and no voyage. The flying one must return
        // with no owner, a voyage equal to the original and heading π.
        Ships back = Ships.load(ships.m_7176_(new CompoundTag()));
        Ships.Ship parkedBack = back.get(parked.id);
        Ships.Ship inFlightBack = back.get(inFlight.id);
        if (parkedBack == null || !owner.equals(parkedBack.owner) || parkedBack.voyage != null
                || parkedBack.parked == null || parkedBack.parked.pos().m_82554_(parked.parked.pos()) > 1e-9
                || inFlightBack == null || inFlightBack.owner != null || inFlightBack.voyage == null
                || !inFlightBack.voyage.equals(inFlight.voyage) || Math.abs(inFlightBack.heading - Math.PI) > 1e-9) {
            wrong.add("a ship is not read back whole, standing or flying");
        }

        // a voyage without a site may not descend, an unreadable ship is dropped,
        // and its number is not handed out again
        CompoundTag damaged = ships.m_7176_(new CompoundTag());
        // Type 10 is the compound tag type, so this reads the saved ship entries. The check below
        // needs entry 1 to be the ship in flight.
        var list = damaged.m_128437_("ships", 10);
        CompoundTag noDestination = list.m_128728_(1);
        noDestination.m_128469_("voyage").m_128473_("landing");
        // Loaded from a copy taken before the destination is renamed, so this load still sees a
        // readable ship whose landing field is gone. Its voyage must then report no descent,
        // Long.MIN_VALUE.
        Ships.Ship noDest = Ships.load(damaged.m_6426_()).get(inFlight.id);
        // An unknown planet name makes the in-flight entry unreadable. The load below must drop
        // that ship but keep the parked one.
        noDestination.m_128469_("voyage").m_128359_("to", "ARLIA");
        // quiet is on only for this load and is switched off in finally, so a failure inside the
        // load cannot leave it on for later loads.
        Ships.quiet = true;
        Ships kept;
        try {
            kept = Ships.load(damaged);
        } finally {
            Ships.quiet = false;
        }
        // After the drop, a newly created ship must be numbered 2 and must not receive the dropped
        // ship's number again.
        if (noDest == null || noDest.voyage.descentAt() != Long.MIN_VALUE
                || kept.get(inFlight.id) != null || kept.get(parked.id) == null
                || kept.create(owner, parked.parked, 0).id != 2) {
            wrong.add("a voyage without a site may still descend, or an unreadable ship is kept, or its number is handed out again");
        }

        // the body in space stands on Earth's top face and sets down on Namek's
        if (ShipEntity.spaceBodyAt(from, to, launch, descent, launch)
                .m_82554_(from.surface()) > 1e-9
                || ShipEntity.spaceBodyAt(from, to, launch, descent, descent + 200)
                .m_82554_(to.surface()) > 1e-9) {
            // At launch and at descent + 200, the body must coincide with each planet's surface
            // point to within 1e-9.
            wrong.add("the body in space does not stand on Earth's top face and set down on Namek's");
        }
        // the body in space keeps above the space world's blocks and within its speed,
        // both ways and for an early and a late descent
        double overhead = Double.MAX_VALUE;
        // overhead keeps the lowest y seen, topPlate the highest y plus 14, and bodySpeed the
        // largest distance moved in one tick. They are taken over every tick of both directions
        // and both descents, up to 200 ticks past each descent.
        double topPlate = -Double.MAX_VALUE;
        double bodySpeed = 0;
        for (SpaceLayout.Planet[] pair : new SpaceLayout.Planet[][] {
                {from, to}, {to, from}}) {
            for (long v0 : new long[] {descent, late}) {
                Vec3 last = null;
                for (long t = launch; t <= v0 + 200; t++) {
                    Vec3 p = ShipEntity.spaceBodyAt(pair[0], pair[1], launch, v0, t);
                    overhead = Math.min(overhead, p.f_82480_);
                    topPlate = Math.max(topPlate, p.f_82480_ + 14);
                    if (last != null) bodySpeed = Math.max(bodySpeed, p.m_82554_(last));
                    last = p;
                }
            }
        }
        // Fails if the body ever reaches y -2015 or lower, or moves 16 blocks or more in one tick.
        // topPlate only appears in the message and is not itself checked.
        if (overhead <= -2015.0 || bodySpeed >= 16.0) {
            wrong.add(String.format(Locale.ROOT,
                    "the body in space dips into the space world's blocks (top %d, flight area %.0f to %.0f) or outruns its ticket: y %.0f to %.0f, %.1f blocks a tick",
                    -2016, -1990.0, 2000.0, overhead, topPlate, bodySpeed));
        }

        String pod = podFlight();
        if (!pod.isEmpty()) wrong.add(pod);
        String sky = starSystem();
        if (!sky.isEmpty()) wrong.add(sky);
        // the flight plate is not laid over DragonMineZ' bars, at any scale and window size
        int[] bars = PodHudLayout.bars(false, 0.5f, 5, 5, 853);
        int[] plain = PodHudLayout.bars(false, null, null, null, 853);
        // A rectangle here is left, top, right, bottom. With scale 0.5 and offsets 5, 5 in an
        // 853-wide window, the bars must end at y 48 and the plate must sit 6 below them, at 54.
        // With nulls for scale and offsets, the bars must end at x 419 and the plate then sits at
        // y 97.
        int[] plate = PodHudLayout.plateAt(220, 72, 853, 456, bars);
        int[] plainPlate = PodHudLayout.plateAt(220, 72, 853, 456, plain);
        // With the first argument true, the plate must go to the top-left corner at (8, 8).
        int[] altPlate = PodHudLayout.plateAt(220, 72, 853, 456,
                PodHudLayout.bars(true, 1.0f, 5, 5, 853));
        boolean clear = true;
        for (float scale : new float[] {0.5f, 0.75f, 1f, 1.5f, 2f}) {
            for (int[] win : new int[][] {{427, 240}, {640, 360}, {853, 456}, {960, 540}}) {
                int[] b = PodHudLayout.bars(false, scale, 5, 5, win[0]);
                int[] p = PodHudLayout.plateAt(220, 72, win[0], win[1], b);
                // Overlap is only checked when the bars' bottom, plus the 6-pixel gap and the
                // 72-pixel plate, stays 64 pixels above the window's bottom. For example, in a
                // 456-high window the plate must end by y 392.
                boolean plateOnScreen = b[3] + 6 + 72 <= win[1] - 64;
                if (plateOnScreen && PodHudLayout.overlap(b, new int[] {
                        p[0], p[1], p[0] + 220, p[1] + 72})) clear = false;
            }
        }
        if (bars[3] != 48 || plate[1] != 54 || plain[2] != 419 || plainPlate[1] != 97
                || altPlate[0] != 8 || altPlate[1] != 8 || !clear) {
            wrong.add(String.format(Locale.ROOT,
                    "the flight plate meets DragonMineZ' bars: yours end %d, plate at %d; default end %d/%d, plate at %d; alternative HUD %d,%d; all apart %s",
                    bars[3], plate[1], plain[2], plain[3], plainPlate[1],
                    altPlate[0], altPlate[1], clear));
        }

        // The landing, way-in and world-edge results get a prefix, so their failures can be told
        // apart in the joined string.
        String sides = ShipLanding.probe();
        if (!sides.isEmpty()) wrong.add("landing: " + sides);
        String planets = entrySideProbe();
        if (!planets.isEmpty()) wrong.add("way in: " + planets);
        String big = edgeProbe();
        if (!big.isEmpty()) wrong.add("edge 700: " + big);
        return String.join("; ", wrong);
    }

    /**
     * The world edge at a planet's size: every derived distance is checked and logged, and a
     * place saved around the old, smaller planet comes back outside the shell.
     */
    static String edgeProbe() {
        List<String> wrong = new ArrayList<>();
        // Saved places sit 300 plus a margin off the middle: 740, 341, 312 and 370.
        double pod = 300;
        Vec3[] axes = {new Vec3(0, 1, 0), new Vec3(0, -1, 0), new Vec3(1, 0, 0),
                new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};
        for (StarSystem.Body planet : StarSystem.Body.values()) {
            // Only planets with a landing layout are measured, and the rest are skipped.
            if (planet.kind != StarSystem.Kind.PLANET || planet.planet == null) continue;
            Vec3 middle = planet.centre(0);
            // measured from far off along -x
            Vec3 far = middle.m_82520_(-9000, 0, 0);
            // Seen from 9000 blocks along -x, the station and the end of the way in differ from
            // the middle only in x, so their x differences are plain distances.
            double station = middle.f_82479_ - StarSystem.stationToward(planet, far, 0).f_82479_;
            double gate = middle.f_82479_ - StarSystem.entryEnd(planet, far, 0).f_82479_;
            // noClimb is the shell, 40 outside the planet's face.
            double noClimb = planet.half + 40;
            double climb = SpaceLayout.podStart(planet.planet).f_82480_ - middle.f_82480_;
            // how high the front face stands seen from the station
            double front = Math.toDegrees(2 * Math.atan(planet.half / (station - planet.half)));
            // With half 350 and station 790, the front face spans 2 × atan(350 / 440), about 77
            // degrees.
            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                    "[SelfTest] edge %s: %.0f across, top face at y %.0f; off the middle: shell %.0f, station %.0f, way in ends %.0f, a pod leaves the sky %.0f; front face from the station %.1f deg high",
                    planet.name(), 2 * planet.half, middle.f_82480_ + planet.half,
                    noClimb, station, gate, climb, front));
            // Expected: half 350, station at 790 (350 + 40 + 400), way in ending at 362 (12 off
            // the face) and pod start 420 above the middle (70 off the face).
            if (planet.half != 350 || Math.abs(station - 790) > 1e-6
                    || Math.abs(gate - 362) > 1e-6 || Math.abs(climb - 420) > 1e-6) {
                wrong.add(String.format(Locale.ROOT,
                        "%s: %.0f across, station %.0f, way in %.0f, way out %.0f off the middle",
                        planet.name(), 2 * planet.half, station, gate, climb));
            }
            // a place saved around the old planet comes back at least 20 off the shell,
            // moved only outward, and is left where it is once it is clear
            for (Vec3 face : axes) {
                // With half 350 the shell is at 390. The place at 740 is 350 past the shell and
                // must not move. 341, 312 and 370 all lie inside the shell, so they must be pushed
                // out to at least 20 beyond it.
                for (double off : new double[] {pod + 40 + 400, pod + 40 + 1, pod + 12, pod + 70}) {
                    Vec3 saved = middle.m_82549_(face.m_82490_(off));
                    Vec3 resumed = PodTakeover.resumeAt(saved, SpaceLayout.podStart(planet.planet), 0);
                    Vec3 drift = resumed.m_82546_(saved);
                    // Outward means there is no drift at all, or the drift's direction matches the
                    // face's axis to a cosine of 0.999999999.
                    boolean outward = drift.m_82553_() < 1e-9
                            || drift.m_82541_().m_82526_(face) > 0.999999999;
                    // Fails when the resumed place is under 20 off the shell (with a tiny
                    // tolerance), moved any way but outward, or moved at all although it started
                    // 20 or more off the shell. With noClimb 390, only the 740 place is in that
                    // last group.
                    if (StarSystem.boxDistance(resumed.m_82546_(middle), noClimb) < 19.999999
                            || !outward
                            || (off >= noClimb + 20 && drift.m_82553_() > 1e-9)) {
                        wrong.add(String.format(Locale.ROOT,
                                "%s %s: a place saved %.0f off the middle comes back at %.1f off the shell, moved %s",
                                planet.name(), SpaceLayout.faceName(face), off,
                                StarSystem.boxDistance(resumed.m_82546_(middle), noClimb), drift));
                    }
                }
            }
        }
        return String.join("; ", wrong);
    }

    /**
     * Which face a way in ends on, where space is seen from off each face, and how the
     * picture of space is turned for each face.
     */
    static String entrySideProbe() {
        List<String> wrong = new ArrayList<>();
        Vec3[] axes = {new Vec3(0, 1, 0), new Vec3(0, -1, 0), new Vec3(1, 0, 0),
                new Vec3(-1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1)};
        // The names match the axes by index: +y top, -y bottom, +x east, -x west, +z south, -z
        // north.
        String[] names = {"top", "bottom", "east", "west", "south", "north"};
        // the reference points lie on the middle, off the middle and on the rim of each face
        double along = 362;
        // 362 off the middle is 12 off a 350 face, where a way in ends. A skew of 349 puts the
        // point just inside the face's rim.
        double rim = 349;
        for (SpaceLayout.Planet planet : SpaceLayout.Planet.values()) {
            // the top is seen from where a pod rises
            if (SpaceLayout.podStart(planet, SpaceLayout.UP)
                    .m_82554_(SpaceLayout.podStart(planet)) > 1e-9) {
                // Seen from UP, podStart must give the same point as the plain podStart.
                wrong.add(planet + ": the top is no longer seen from where a pod rises");
            }
            for (int i = 0; i < axes.length; i++) {
                Vec3 direction = axes[i];
                // tangent lies in the face: the x axis for top and bottom, otherwise the y axis.
                // bitangent, the cross product, is the second axis in the face.
                Vec3 tangent = direction.f_82480_ != 0 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
                Vec3 bitangent = direction.m_82537_(tangent);
                // A point at the face centre, one off centre and one near a rim corner must each
                // read as this face and carry its name.
                for (double[] skew : new double[][] {{0, 0}, {250, -180}, {-rim, rim}}) {
                    Vec3 point = planet.centre.m_82549_(direction.m_82490_(along))
                            .m_82549_(tangent.m_82490_(skew[0])).m_82549_(bitangent.m_82490_(skew[1]));
                    Vec3 detected = SpaceLayout.faceOf(point.m_82546_(planet.centre));
                    if (!detected.equals(direction)
                            || !SpaceLayout.faceName(detected).equals(names[i])) {
                        wrong.add(planet + " " + names[i] + ": a way in ending at " + point
                                + " is read as " + SpaceLayout.faceName(detected));
                    }
                }
                // Seeing from a face means standing 420 off the middle along its direction.
                if (SpaceLayout.podStart(planet, direction).m_82546_(planet.centre)
                        .m_82554_(direction.m_82490_(420)) > 1e-9) {
                    wrong.add(planet + " " + names[i] + ": space is not seen from off that face");
                }
            }
        }
        // the picture turns with the view's face and stays as it is at the top
        for (int i = 0; i < axes.length; i++) {
            Vec3 face = axes[i];
            // tilt maps a view vector into the world. The view's up (0, 1, 0) must land on the
            // face direction, and the view's down on its opposite.
            double[] tilted = SpaceLayout.tilt(face, 0, 1, 0);
            double[] mirrored = SpaceLayout.tilt(face, 0, -1, 0);
            // the face lies below, the way in is straight down (the picture is the inverse of the
            // tilt, so the view's up tilts onto the face), and the turn is a plain
            // turn - neither mirrored nor stretched
            if (!near(tilted, face.f_82479_, face.f_82480_, face.f_82481_)
                    || !near(mirrored, -face.f_82479_, -face.f_82480_, -face.f_82481_)) {
                wrong.add(names[i] + ": the face is not below, or the way in not straight down");
            }
            double[] px = SpaceLayout.tilt(face, 1, 0, 0);
            double[] py = SpaceLayout.tilt(face, 0, 1, 0);
            double[] pz = SpaceLayout.tilt(face, 0, 0, 1);
            // The image of x crossed with the image of y must equal the image of z, and x and y
            // must keep unit length. Together this leaves a rotation with no mirror and no
            // stretch.
            double[] cross = {px[1] * py[2] - px[2] * py[1],
                    px[2] * py[0] - px[0] * py[2], px[0] * py[1] - px[1] * py[0]};
            if (!near(cross, pz[0], pz[1], pz[2]) || Math.abs(len(px) - 1) > 1e-9
                    || Math.abs(len(py) - 1) > 1e-9) {
                wrong.add(names[i] + ": the turn is not a plain turn (mirrored or stretched)");
            }
            // the turn's axis stays put: space must not spin about the vertical as well
            Vec3 roll = face.f_82480_ > 0.5 ? new Vec3(0, 0, 1)
                    : face.f_82480_ < -0.5 ? new Vec3(1, 0, 0) : new Vec3(-face.f_82481_, 0, face.f_82479_);
            // The horizontal axis lying in the face plane: z for the top, x for the bottom, and
            // for a side face its direction turned a quarter about the vertical, for example (0,
            // 0, 1) for east. Tilting about this axis must leave it fixed.
            if (!near(SpaceLayout.tilt(face, roll.f_82479_, roll.f_82480_, roll.f_82481_),
                    roll.f_82479_, roll.f_82480_, roll.f_82481_)) {
                wrong.add(names[i] + ": space is turned about the vertical as well");
            }
        }
        // For the top face, any vector must come back unchanged.
        if (!near(SpaceLayout.tilt(SpaceLayout.UP, 3, -4, 5), 3, -4, 5)) {
            wrong.add("the top turns space");
        }
        // a corner is read by the server's rule
        Vec3 pick = SpaceLayout.faceOf(new Vec3(312, 312, 312));
        // The axis with the largest magnitude wins, and the expected results resolve ties toward
        // y, then x. (312, 312, 312) is top, (-312, -100, 312) is west, and (-312, -312.5, 312) is
        // bottom because y is 0.5 larger.
        if (!SpaceLayout.faceName(pick).equals("top")
                || !SpaceLayout.faceName(SpaceLayout.faceOf(new Vec3(-312, -100, 312))).equals("west")
                || !SpaceLayout.faceName(SpaceLayout.faceOf(new Vec3(-312, -312.5, 312))).equals("bottom")) {
            wrong.add("a corner is not read by the server's rule");
        }
        return String.join("; ", wrong);
    }

    /**
     * Compares the first three entries with an absolute tolerance of 1e-9, so v needs at least
     * three entries.
     */
    private static boolean near(double[] v, double x, double y, double z) {
        return Math.abs(v[0] - x) < 1e-9 && Math.abs(v[1] - y) < 1e-9 && Math.abs(v[2] - z) < 1e-9;
    }

    /**
     * Euclidean length of the first three entries.
     */
    private static double len(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * The pod by hand and by autopilot: acceleration, braking, turning and coasting, the
     * shells, heat limits and area edge it keeps to, the autopilot's courses and way in,
     * waking up in space, the pod book and the server's move rules.
     */
    private static String podFlight() {
        List<String> wrong = new ArrayList<>();
        // steer returns the new velocity at index 0 and the new position at index 1.
        Vec3 position = new Vec3(3000, 100, -2000);
        Vec3 velocity = Vec3.f_82478_;
        Vec3 look = new Vec3(1, 0, 0);
        // -1 marks a threshold not yet reached. If the loop ends without reaching it, -1 stays and
        // the check below rejects it.
        int accelerating = -1;
        int atCap = -1;
        // full thrust from rest: ticks to a speed of six and to the top speed of nine
        for (int t = 1; t <= 200 && atCap < 0; t++) {
            // Only the velocity is carried forward, and the position stays fixed, so every step is
            // judged in the same surroundings.
            velocity = PodHand.steer(position, velocity, look, 1, 0, 0, 0)[0];
            if (accelerating < 0 && velocity.m_82553_() >= 6) accelerating = t;
            // Top speed counts as reached at 9 less a tiny tolerance for rounding.
            if (velocity.m_82553_() >= 8.999999999) atCap = t;
        }
        // braking from nine to a stop
        int brakeTicks = -1;
        velocity = new Vec3(9, 0, 0);
        for (int t = 1; t <= 100 && brakeTicks < 0; t++) {
            // Negative forward input brakes, and under 0.5 blocks a tick counts as stopped.
            velocity = PodHand.steer(position, velocity, look, -1, 0, 0, 0)[0];
            if (velocity.m_82553_() < 0.5) brakeTicks = t;
        }
        // thrust toward a side turns the course within ten ticks
        Vec3 probe = new Vec3(9, 0, 0);
        for (int t = 0; t < 10; t++) {
            // Ten ticks of full thrust with the look along +z, starting at 9 along +x. The angle
            // of the result from +x must reach 80 degrees.
            probe = PodHand.steer(position, probe, new Vec3(0, 0, 1), 1, 0, 0, 0)[0];
        }
        double turned = Math.toDegrees(Math.atan2(probe.f_82481_, probe.f_82479_));
        // sideways input alone settles at three blocks a tick
        Vec3 aside = Vec3.f_82478_;
        for (int t = 0; t < 100; t++) {
            // Sideways input alone, from rest, for 100 ticks. The speed must settle at exactly 3,
            // within 1e-6.
            aside = PodHand.steer(position, aside, look, 0, 1, 0, 0)[0];
        }
        // without input the speed survives a second, decaying only slowly
        Vec3 coast = new Vec3(9, 0, 0);
        for (int t = 0; t < 20; t++) {
            // Twenty ticks, one second, with no input. The speed must stay between 5 and just
            // under 9.
            coast = PodHand.steer(position, coast, look, 0, 0, 0, 0)[0];
        }
        // a speed just above the top is brought under it, a runaway one held down
        double seat = PodHand.steer(position, new Vec3(10.2, 0, 0), look, 0, 0, 0, 0)[0].m_82553_();
        // One tick from 10.2 must bring the speed into 9 to 9.9. One tick from 30, even with
        // thrust, must end at 9.9 or below.
        double bled = PodHand.steer(position, new Vec3(30, 0, 0), look, 1, 0, 0, 0)[0].m_82553_();

        // Accepted ranges: six reached in 20 to 50 ticks, nine in 40 to 70, and a stop within 30
        // ticks.
        if (accelerating < 20 || accelerating > 50 || atCap < 40 || atCap > 70 || brakeTicks < 0
                || brakeTicks > 30 || turned < 80
                || Math.abs(aside.m_82553_() - 3.0) > 1e-6
                || coast.m_82553_() < 5 || coast.m_82553_() >= 9.0
                || seat < 9 || seat > 9.9 || bled > 9.900000001) {
            wrong.add(String.format(Locale.ROOT,
                    "the pod does not fly by hand as it should: six after %d ticks, top after %d, stopped after %d, turned %.0f degrees in 10 ticks, aside %.2f, coasting %.2f after a second, handed over at %.2f, runaway %.2f",
                    accelerating, atCap, brakeTicks, turned, aside.m_82553_(),
                    coast.m_82553_(), seat, bled));
        }

        // the gentle hand: flown straight at Earth's shell, the Sun's heat limit and the
        // area's edge, the pod stays out of them and does not stall
        double day = 0;
        // Starts 50 beyond Earth's shell on the +x side (90 off its face) and flies at 9 straight
        // at it under full thrust. From here on the position advances each tick.
        Vec3 shellHit = StarSystem.Body.EARTH.centre(day)
                .m_82520_(StarSystem.Body.EARTH.half + 40 + 50, 30, 20);
        double deepestShell = Double.MAX_VALUE;
        double slowest = Double.MAX_VALUE;
        Vec3 speed = new Vec3(-9, 0, 0);
        Vec3 at = shellHit;
        for (int t = 0; t < 200; t++) {
            Vec3[] step = PodHand.steer(at, speed, new Vec3(-1, 0, 0), 1, 0, 0, day);
            speed = step[0];
            at = step[1];
            // Keeps the deepest shell distance and the lowest speed. Going more than 1 block into
            // the shell, or dropping under 3 blocks a tick, fails.
            deepestShell = Math.min(deepestShell, StarSystem.outsideShell(StarSystem.Body.EARTH, at, day));
            slowest = Math.min(slowest, speed.m_82553_());
        }
        StarSystem.Sun earthSun = StarSystem.Sun.EARTH;
        Vec3 sun = earthSun.position(day);
        // Starts 900 beyond the Sun's heat limit (half + 1500) and thrusts straight at the Sun
        // every tick for 600 ticks.
        at = sun.m_82520_(earthSun.half + 1500 + 900, 40, 120);
        speed = new Vec3(-9, 0, 0);
        double nearestHeat = Double.MAX_VALUE;
        for (int t = 0; t < 600; t++) {
            Vec3 toward = sun.m_82546_(at).m_82541_();
            Vec3[] step = PodHand.steer(at, speed, toward, 1, 0, 0, day);
            speed = step[0];
            at = step[1];
            nearestHeat = Math.min(nearestHeat, StarSystem.outsideHeat(earthSun, at));
        }
        StarSystem.Group earthGroup = StarSystem.Group.EARTH;
        Vec3 zoneCentre = earthGroup.zoneCentre();
        // Starts 200 inside the west edge of Earth's area and flies west for 400 ticks. The
        // horizontal distance from the zone centre may exceed the area by at most 30.
        at = new Vec3(zoneCentre.f_82479_ - earthGroup.area() + 200, 0, zoneCentre.f_82481_);
        speed = new Vec3(-9, 0, 0);
        double farthest = 0;
        for (int t = 0; t < 400; t++) {
            Vec3[] step = PodHand.steer(at, speed, new Vec3(-1, 0, 0), 1, 0, 0, day);
            speed = step[0];
            at = step[1];
            farthest = Math.max(farthest, Math.hypot(at.f_82479_ - earthGroup.zoneCentre().f_82479_,
                    at.f_82481_ - earthGroup.zoneCentre().f_82481_));
        }
        // From y -40 moving down at 6, one tick must take the pod below -40.
        Vec3 below = PodHand.steer(new Vec3(3000, -40, -2000), new Vec3(0, -6, 0), new Vec3(0, -1, 0),
                1, 0, 0, day)[1];
        if (deepestShell < -1 || slowest < 3 || nearestHeat < -1 || farthest > earthGroup.area() + 30
                || below.f_82480_ >= -40) {
            wrong.add(String.format(Locale.ROOT,
                    "the gentle hand fails: into Earth's shell %.1f, slowest %.2f, into the Sun's heat limit %.1f, farthest out %.0f (edge %.0f), below the old floor %.1f",
                    deepestShell, slowest, nearestHeat, farthest, earthGroup.area(), below.f_82480_));
        }

        // the autopilot from Earth to Namek's station, at every time of day
        for (long when : new long[] {0, 6000, 12000, 18000, 96000}) {
            // Five day times, including 96000 after four whole days, since the station and the
            // bend are asked for at a given time.
            Vec3 start = SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
            Vec3 station = StarSystem.stationToward(StarSystem.Body.NAMEK, start, when);
            Vec3 bend = StarSystem.planBend(start, station, StarSystem.Body.NAMEK, when);
            int ticks = StarSystem.autopilotTicks(start, station);
            // A course from the start, through the bend, to the station over the computed ticks.
            // Clearance must stay non-negative, the trip must take 45 to 80 whole seconds (ticks /
            // 20 in integer division), end 400 ± 5 off Namek's shell and begin at the start.
            Course course = Course.line(start, bend, station, ticks);
            double room = StarSystem.clearance(course, StarSystem.Body.NAMEK, when, 0, ticks);
            double atStation = StarSystem.outsideShell(StarSystem.Body.NAMEK, course.at(ticks), when);
            if (ticks / 20 < 45 || ticks / 20 > 80 || room < 0 || Math.abs(atStation - 400) > 5
                    || course.at(0).m_82554_(start) > 1e-6) {
                wrong.add(String.format(Locale.ROOT,
                        "the autopilot at day time %d: %d s, room %.0f, stops %.1f off Namek's shell (station %.0f)",
                        when, ticks / 20, room, atStation, 400.0));
            }
        }
        // a course straight through the Sun is bent round its heat limit
        double reach = earthSun.half + 1500 + 2500;
        // Endpoints 2500 beyond the heat limit on either side, with z offsets of ±30 so the
        // straight line passes close to the Sun's centre.
        Vec3 sunWest = sun.m_82520_(-reach, 0, 30);
        Vec3 sunEast = sun.m_82520_(reach, 0, -30);
        Course bent = Course.line(sunWest, StarSystem.planBend(sunWest, sunEast, StarSystem.Body.NAMEK, 0L),
                sunEast, StarSystem.autopilotTicks(sunWest, sunEast));
        if (StarSystem.clearance(bent, StarSystem.Body.NAMEK, 0L, 0, bent.duration()) < 0) {
            wrong.add("an autopilot course straight through Earth's Sun is not bent round its heat limit");
        }

        // the way in from the station, from every side
        StarSystem.Body namek = StarSystem.Body.NAMEK;
        Vec3 namekCentre = namek.centre(0);
        // Stations approached from far west, from high above, from below and along a horizontal
        // diagonal.
        for (Vec3 off : new Vec3[] {new Vec3(-5000, 40, 300), new Vec3(200, 3000, -150),
                new Vec3(-100, -1500, 80), new Vec3(2600, 0, 2600)}) {
            Vec3 station = StarSystem.stationToward(namek, namekCentre.m_82549_(off), 0);
            List<Vec3> wayIn = StarSystem.entryPath(namek, station, 0);
            Course way = Course.path(wayIn, 7);
            double insideCube = Double.MAX_VALUE;
            // Samples every second tick for the closest approach to the planet's box.
            for (int t = 0; t <= way.duration(); t += 2) {
                insideCube = Math.min(insideCube,
                        StarSystem.boxDistance(way.at(t).m_82546_(namekCentre), namek.half));
            }
            Vec3 end = way.at(way.duration());
            Vec3 face = StarSystem.boxNormal(end.m_82546_(namekCentre), namek.half);
            Vec3 side = StarSystem.boxNormal(station.m_82546_(namekCentre), namek.half + 40 + 400);
            double gap = StarSystem.outsideShell(namek, station, 0);
            double rim = StarSystem.boxDistance(end.m_82546_(namekCentre), namek.half);
            // Box distances reach up to √3 times the axis distance at a corner. The station must
            // be 399 to about 693.8 off the shell (400√3 + 1), and the way in must end 11 to about
            // 21.8 off the face (12√3 + 1). The path must hold two points, never come within 11 of
            // the box, end on the station's side (dot product 0.5 or more) and take 6 seconds or
            // less.
            if (gap < 399 || gap > 400 * Math.sqrt(3) + 1 || wayIn.size() != 2 || rim < 11
                    || rim > 12 * Math.sqrt(3) + 1 || insideCube < 11 || face.m_82526_(side) < 0.5
                    || way.duration() / 20 > 6) {
                wrong.add(String.format(Locale.ROOT,
                        "the way in from %s: station %.1f off the shell, ends %.1f off the face (rim %.0f), closest %.1f, same side %.2f, %d s",
                        off, StarSystem.outsideShell(namek, station, 0),
                        StarSystem.boxDistance(end.m_82546_(namekCentre), namek.half), 12.0,
                        insideCube, face.m_82526_(side), way.duration() / 20));
            }
        }
        // near enough to go in by hand is the station's distance
        Vec3 nearStation = StarSystem.stationToward(namek, namekCentre.m_82520_(-6000, 0, 0), 0);
        // Stations reached from a side, a corner and an edge must count as near enough. A point
        // 2000 beyond the shell, or 200 further out than the corner station, must not. Neither may
        // the Moon from 200 above its centre, nor Vegeta from Earth's pod start.
        Vec3 cornerStation = StarSystem.stationToward(namek, namekCentre.m_82520_(2600, 2600, 2600), 0);
        Vec3 edgeStation = StarSystem.stationToward(namek, namekCentre.m_82520_(2600, 0, 2600), 0);
        if (!StarSystem.nearForEntry(namek, nearStation, 0)
                || StarSystem.nearForEntry(namek, namekCentre.m_82520_(-(namek.half + 40 + 2000), 0, 0), 0)
                || !StarSystem.nearForEntry(namek, cornerStation, 0)
                || !StarSystem.nearForEntry(namek, edgeStation, 0)
                || StarSystem.nearForEntry(namek, cornerStation.m_82549_(
                        cornerStation.m_82546_(namekCentre).m_82541_().m_82490_(200)), 0)
                || StarSystem.nearForEntry(StarSystem.Body.MOON,
                        StarSystem.Body.MOON.centre(0).m_82520_(0, 200, 0), 0)
                || StarSystem.nearForEntry(StarSystem.Body.VEGETA,
                        SpaceLayout.podStart(SpaceLayout.Planet.EARTH), 0)) {
            wrong.add("near enough to go in by hand is not as the station's distance says");
        }
        // a standing course stands, and courses are read back whole
        Vec3 held = namekCentre.m_82520_(namek.half + 40 + 20, 30, 0);
        // A duration of Integer.MAX_VALUE makes a course endless, while 60 ticks does not. A
        // standing course keeps the held point at any tick. Saved courses must load back to the
        // same positions, and an empty tag must load as null.
        Course standing = Course.stay(held, Integer.MAX_VALUE);
        Course run = Course.stay(held, 60);
        Course standingBack = Course.load(standing.save());
        Course lineBack = Course.load(bent.save());
        if (standing.at(500).m_82554_(held) > 1e-9 || !standing.endless() || run.endless()
                || standingBack == null || standingBack.at(321).m_82554_(held) > 1e-9
                || !standingBack.endless() || lineBack == null
                || lineBack.at(321).m_82554_(bent.at(321)) > 1e-6
                || Course.load(new CompoundTag()) != null) {
            wrong.add("a standing course does not stand, or a course is not read back whole");
        }
        // the meetings at a shell
        if (PodTakeover.meeting(StarSystem.Body.MOON, StarSystem.Body.MOON, true, false) != PodTakeover.Meeting.OUT
                || PodTakeover.meeting(namek, namek, true, false) != PodTakeover.Meeting.READY
                || PodTakeover.meeting(namek, namek, false, false) != PodTakeover.Meeting.WAIT
                || PodTakeover.meeting(StarSystem.Body.EARTH, namek, true, false) != PodTakeover.Meeting.FOREIGN
                || PodTakeover.meeting(StarSystem.Body.EARTH, null, false, false) != PodTakeover.Meeting.FOREIGN
                || PodTakeover.meeting(StarSystem.Body.EARTH, namek, false, true) != PodTakeover.Meeting.LOCKED
                || PodTakeover.meeting(StarSystem.Body.VEGETA, StarSystem.Body.VEGETA, false, false)
                        != PodTakeover.Meeting.WAIT
                || PodTakeover.meeting(StarSystem.Body.YARDRAT, StarSystem.Body.YARDRAT, false, false)
                        != PodTakeover.Meeting.WAIT
                || PodTakeover.meeting(StarSystem.Body.VAMPA, StarSystem.Body.VAMPA, false, false)
                        != PodTakeover.Meeting.WAIT) {
            // Expected: the Moon gives OUT. Namek gives READY when the first flag is set and WAIT
            // when it is not. A different or missing second body gives FOREIGN, unless the second
            // flag is set, which gives LOCKED. Vegeta, Yardrat and Vampa give WAIT with both flags
            // clear.
            wrong.add("the meetings at a shell are not as Doku/74 and Kira's stop at the station say");
        }
        // waking up in space puts one outside every shell and heat limit and inside the area
        Vec3 inShell = PodTakeover.resumeAt(namekCentre.m_82520_(0, 100, 0), namekCentre, 0);
        // Wakes 100 above Namek's centre (inside its shell), 100 from the Sun's centre (inside its
        // heat) and 500 beyond the area's west edge. The first two must end at least 19 outside
        // their limit and the third at least 49 inside the area. A null saved place must fall back
        // to the given point, Earth's pod start.
        Vec3 inHeat = PodTakeover.resumeAt(sun.m_82520_(0, 0, 100), namekCentre, 0);
        Vec3 beyond = PodTakeover.resumeAt(new Vec3(earthGroup.zoneCentre().f_82479_ - earthGroup.area() - 500, 0,
                earthGroup.zoneCentre().f_82481_), namekCentre, 0);
        Vec3 none = PodTakeover.resumeAt(null, SpaceLayout.podStart(SpaceLayout.Planet.EARTH), 0);
        if (StarSystem.outsideShell(namek, inShell, 0) < 19 || StarSystem.outsideHeat(earthSun, inHeat) < 19
                || StarSystem.areaLeft(beyond) < 49
                || none.m_82554_(SpaceLayout.podStart(SpaceLayout.Planet.EARTH)) > 1e-6) {
            wrong.add("waking up in space does not put one outside every shell and heat limit and inside the area");
        }
        // a cut move in the pod book is settled
        if (PodBook.settleMove(true, true, true) != PodBook.Settle.KEEP_B_DROP_A
                || PodBook.settleMove(false, false, true) != PodBook.Settle.KEEP_B
                || PodBook.settleMove(false, true, false) != PodBook.Settle.MOVE_A_TO_B
                || PodBook.settleMove(true, false, false) != PodBook.Settle.MAKE_IN_B
                || PodBook.settleMove(false, false, false) != PodBook.Settle.WAIT) {
            // The expected table for the three flags: all set keeps B and drops A; only the third
            // keeps B; only the second moves A to B; only the first makes it in B; none waits.
            wrong.add("the pod book does not settle a cut move as Doku/74 \u00a75 says");
        }
        // the server's move rules: other vehicles untouched, our pod allowed its speed
        double vanilla = 100;
        // moveBudget returns 100 unchanged for another vehicle. For the pod it allows at least
        // 19.8 squared (392.04) and leaves a larger 1E9 as it is. scaledMove leaves another
        // vehicle's 150 alone. For the pod, 48514.95 and 49495.05 lie 1% either side of 49005, and
        // the result must cross 100 between them.
        if (PodHand.moveBudget(false, vanilla) != vanilla || PodHand.moveBudget(true, vanilla) < Math.pow(19.8, 2)
                || PodHand.moveBudget(true, 1E09) != 1E09 || PodHand.scaledMove(false, 150) != 150
                || PodHand.scaledMove(true, 48514.95) >= vanilla || PodHand.scaledMove(true, 49495.05) <= vanilla) {
            wrong.add("the server's pod rules: another vehicle's tolerance changed, our pod's too small, or the seat looser than a hundredth");
        }
        // The checks between systems run last and add their own failures.
        String far = longWay();
        if (!far.isEmpty()) wrong.add(far);
        return String.join("; ", wrong);
    }

    /** The way between systems: jumps, arrivals, lanes, the journey's pace and its record. */
    private static String longWay() {
        List<String> wrong = new ArrayList<>();
        Vec3 earthStart = SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
        // farCourse must be true toward Vegeta and false toward Namek, the Moon and null.
        if (!StarSystem.farCourse(StarSystem.Body.VEGETA, earthStart)
                || StarSystem.farCourse(StarSystem.Body.NAMEK, earthStart)
                || StarSystem.farCourse(StarSystem.Body.MOON, earthStart)
                || StarSystem.farCourse(null, earthStart)) {
            wrong.add("a course to another system is not a jump, or one within the reach is");
        }
        String departure = departure();
        if (!departure.isEmpty()) wrong.add(departure);
        // arrivals from every other reach: clear, inside the target's system, aimed
        // straight at the planet, and apart from each other
        for (StarSystem.Body target : StarSystem.Body.values()) {
            // Each planet is a target from every group outside its reach, starting 400 above and
            // 2000 toward -z from that group's main body.
            if (target.kind != StarSystem.Kind.PLANET) continue;
            for (StarSystem.Group origin : StarSystem.Group.values()) {
                if (origin.sameReach(target.group)) continue;
                Vec3 start = StarSystem.Body.mainOf(origin).centre(0).m_82520_(0, 400, -2000);
                Vec3 centre = target.centre(0);
                // Each request passes the earlier arrivals as taken, so the three arrivals must
                // keep at least 80 apart.
                Vec3 first = StarSystem.arrivalPoint(target, start, 0, List.of());
                Vec3 second = StarSystem.arrivalPoint(target, start, 0, List.of(first));
                Vec3 third = StarSystem.arrivalPoint(target, start, 0, List.of(first, second));
                double worstAside = 0;
                for (Vec3 p : new Vec3[] {first, second, third}) {
                    // Angle between the flight from the start to the arrival and the line from the
                    // arrival to the planet. min(1, …) keeps acos from a dot product rounded above
                    // 1.
                    worstAside = Math.max(worstAside, Math.toDegrees(Math.acos(Math.min(1,
                            p.m_82546_(start).m_82541_().m_82526_(centre.m_82546_(p).m_82541_())))));
                }
                double off = StarSystem.boxDistance(first.m_82546_(centre), target.half);
                double apart = Math.min(first.m_82554_(second),
                        Math.min(first.m_82554_(third), second.m_82554_(third)));
                // Arrival rules: clear toward the planet, at least 900 inside a flight area, in
                // the target's group, 2700 to 4350 off the planet's box, and aimed within 0.01
                // degree.
                if (!StarSystem.arrivalClear(first, centre.m_82546_(first), 0)
                        || StarSystem.areaLeft(first) < 900 || StarSystem.groupAt(first) != target.group
                        || off < 2700 || off > 4350 || worstAside > 0.01 || apart < 79.999999) {
                    wrong.add(String.format(Locale.ROOT,
                            "the arrival at %s from %s: clear %s, area left %.0f, in %s, %.0f off it, %.3f deg aside, %.0f apart",
                            target.name(), origin.name(),
                            StarSystem.arrivalClear(first, centre.m_82546_(first), 0),
                            StarSystem.areaLeft(first), StarSystem.groupAt(first),
                            off, worstAside, apart));
                }
            }
        }
        // a journey's lane lies far from every system
        for (long salt : new long[] {0, 1, -7, Long.MAX_VALUE}) {
            // Lanes for several salts, Long.MAX_VALUE among them, must each lie at least area +
            // 100000 from every group's zone centre.
            Vec3 lane = StarSystem.transitLane(salt);
            for (StarSystem.Group g : StarSystem.Group.values()) {
                if (lane.m_82554_(g.zoneCentre()) < g.area() + 100000) {
                    wrong.add("a journey's lane lies near the system of " + g.name());
                }
            }
        }
        // the journey's way runs forward, from start to end, at the top speed at both ends
        double total = 18;
        // At 180 a second over 18 seconds, full pace covers 3240. Only the longer ways (220000 and
        // 60000) must start and end within 5% of top speed; 2000 is checked for running forward
        // and for hitting the start, middle and end.
        double top = 180;
        for (double length : new double[] {220000, 60000, 2000}) {
            double last = -1;
            boolean forward = true;
            for (int i = 0; i <= 400; i++) {
                // 401 samples of distance covered, which must never decrease.
                double along = StarSystem.transitAlong(length, total * i / 400.0, total);
                forward &= along >= last;
                last = along;
            }
            double dt = 0.001;
            // Speed at each end, taken as a difference over 0.001 seconds.
            double start = StarSystem.transitAlong(length, dt, total) / dt;
            double end = (length - StarSystem.transitAlong(length, total - dt, total)) / dt;
            boolean fast = length > top * total;
            if (!forward || Math.abs(StarSystem.transitAlong(length, 0, total)) > 1e-6
                    || Math.abs(StarSystem.transitAlong(length, total, total) - length) > 1e-6
                    || Math.abs(StarSystem.transitAlong(length, total / 2, total) - length / 2) > 0.001
                    || fast && (Math.abs(start - top) > top * 0.05 || Math.abs(end - top) > top * 0.05)) {
                wrong.add(String.format(Locale.ROOT,
                        "the journey's way over %.0f: forward %s, starts at %.0f, ends at %.0f a second (top %.0f)",
                        length, forward, start, end, top));
            }
        }
        // jumpSpaceShare must be 0 at (0, 0) and exactly 1 at (270, 0) and at (0, 1), and stay
        // below 1 at (100, 0.2).
        if (StarSystem.jumpSpaceShare(0, 0) != 0 || StarSystem.jumpSpaceShare(270, 0) != 1
                || StarSystem.jumpSpaceShare(0, 1) != 1 || StarSystem.jumpSpaceShare(100, 0.2) >= 1) {
            wrong.add("the jump space does not come in over the jump's first second, or not by the end of the clear way");
        }
        // transitPace must be 0 at both ends and exactly 1 at the middle. A lane point must count
        // as on a lane, and Earth's pod start must not.
        if (StarSystem.transitPace(0, total) != 0 || StarSystem.transitPace(total, total) != 0
                || Math.abs(StarSystem.transitPace(total / 2, total) - 1) > 1e-9
                || !StarSystem.onLane(StarSystem.transitLane(7L)) || StarSystem.onLane(earthStart)) {
            wrong.add("the journey's pace does not rise to its middle, or the lanes are not told from the systems");
        }
        // a journey between systems is read back, an older record as none running
        UUID who = UUID.fromString("00000000-0000-0000-0000-000000000081");
        Journey.Place place = new Journey.Place(SpaceLayout.Planet.EARTH.dimension, earthStart);
        // A cruising journey whose plan carries a transit end of 1234567 and a space position set
        // through withTransit. Both must load back.
        Journey journey = new Journey(who, place, place, Journey.Phase.CRUISE, null, 5L,
                new Journey.Plan("VEGETA", null, false, place, null, earthStart)
                        .withTransit(new Vec3(1.5, 2.5, 3.5), 1234567L));
        Journey back = Journey.load(journey.save());
        CompoundTag old = journey.save();
        // A record without transitEnd must load with transitEnd 0.
        old.m_128469_("plan").m_128473_("transitEnd");
        Journey older = Journey.load(old);
        if (back == null || back.plan() == null || back.plan().transitEnd() != 1234567L
                || back.plan().spacePos().m_82554_(new Vec3(1.5, 2.5, 3.5)) > 1e-9 || older == null
                || older.plan().transitEnd() != 0L) {
            wrong.add("a journey between systems is not read back from the book, or an old record not as none running");
        }
        return String.join("; ", wrong);
    }

    /** The clear way out before a jump, from the station, from open space and from every side. */
    private static String departure() {
        List<String> wrong = new ArrayList<>();
        StarSystem.Body namek = StarSystem.Body.NAMEK;
        StarSystem.Body beerus = StarSystem.Body.BEERUS;
        Vec3 namekCentre = namek.centre(0);
        // A point on Namek's shell on the +x side, 40 outside the planet's face.
        Vec3 face = namekCentre.m_82520_(namek.half + 40, 0, 0);
        // Looking back along -x with 540 still to run, a point 925 out must be blocked and one 935
        // out must be clear, so the cut-off lies between them.
        if (StarSystem.departureBlocker(face.m_82520_(925, 0, 0), new Vec3(-1, 0, 0), 540, 0, 0) == null
                || StarSystem.departureBlocker(face.m_82520_(935, 0, 0), new Vec3(-1, 0, 0), 540, 0, 0) != null) {
            wrong.add("straight at a face the clear way does not end 930 before it");
        }
        // from Namek's station on the far side, the way to Beerus leads round the planet
        Vec3 toBeerus = StarSystem.jumpDirection(beerus, namekCentre);
        // A station on Namek's side away from Beerus, asked for from 20000 back along the jump
        // direction, so the planet stands between it and the jump.
        Vec3 station = StarSystem.stationToward(namek, namekCentre.m_82546_(toBeerus.m_82490_(20000)), 0);
        StarSystem.Blocker ahead = StarSystem.departureBlocker(station, StarSystem.jumpDirection(beerus, station),
                540, 0, 0);
        Vec3 start = StarSystem.departureStart(station, beerus, 0, 3000);
        double[] ways = StarSystem.departureAway(station, beerus, 0, 3000);
        double round = 550;
        // From there Namek must be the blocker, a clear start must exist within 550, and both
        // values from departureAway must lie between 0 and 550. Only then is the whole way out
        // run; otherwise the values are reported.
        if (ahead != null && ahead.body() == namek && start != null && !(start.m_82554_(station) > round)
                && !(ways[0] < 0) && !(ways[0] > round) && !(ways[1] < 0) && !(ways[1] > round)) {
            String run = runCourse(station, start, beerus, "Namek -> Beerus");
            if (!run.isEmpty()) wrong.add(run);
        } else {
            wrong.add(String.format(Locale.ROOT,
                    "Namek -> Beerus from the station: blocked by %s, clear start %s away, up %.0f, down %.0f",
                    ahead == null ? "nothing" : ahead.body(),
                    start == null ? "nowhere" : Long.valueOf(Math.round(start.m_82554_(station))),
                    ways[0], ways[1]));
        }
        // A point 1200 beyond Namek's shell toward Beerus must already be clear, so its way out
        // starts where it stands.
        Vec3 open = namekCentre.m_82520_(0, 0, 0).m_82549_(toBeerus.m_82490_(namek.half + 40 + 1200));
        if (!StarSystem.departureClear(open, beerus, 0)) {
            wrong.add("beyond Namek toward Beerus the way is not clear");
        } else {
            String run = runCourse(open, open, beerus, "a clear start");
            if (!run.isEmpty()) wrong.add(run);
        }
        // from off every face and corner of every body, toward every far planet
        double worst = 0;
        String where = "";
        for (StarSystem.Body origin : StarSystem.Body.values()) {
            // Bodies in Earth's group are tried at day times 0, 48000, 96000 and 144000; every
            // other body only at 0.
            double[] days = origin.group == StarSystem.Group.EARTH ? new double[] {0, 48000, 96000, 144000}
                    : new double[] {0};
            for (double time : days) {
                for (StarSystem.Body target : StarSystem.Body.values()) {
                    if (target.kind != StarSystem.Kind.PLANET
                            || !StarSystem.farCourse(target, origin.centre(time))) continue;
                    for (int x = -1; x <= 1; x++) {
                        for (int y = -1; y <= 1; y++) {
                            for (int z = -1; z <= 1; z++) {
                                int nonZero = Math.abs(x) + Math.abs(y) + Math.abs(z);
                                // Of the 26 neighbouring directions, only the 6 faces (one
                                // non-zero) and the 8 corners (three non-zero) are taken, and the
                                // edges are skipped.
                                if (nonZero != 1 && nonZero != 3) continue;
                                Vec3 sign = new Vec3(x, y, z);
                                // For a face, this is 300 beyond the shell along the axis. For a
                                // corner, it is 300 along the diagonal from the shell's corner.
                                Vec3 p = origin.centre(time).m_82549_(sign.m_82490_(origin.half + 40))
                                        .m_82549_(sign.m_82541_().m_82490_(300));
                                // Points outside the area, or touching something, are not places
                                // one could start from and are skipped.
                                if (StarSystem.areaLeft(p) < 0 || StarSystem.touching(p, time, 0) != null) continue;
                                Vec3 clearStart = StarSystem.departureStart(p, target, time, 3000);
                                // No clear start counts as infinitely far, so it becomes the worst
                                // case and is reported as nowhere near.
                                double d = clearStart == null ? Double.MAX_VALUE : clearStart.m_82554_(p);
                                if (d > worst) {
                                    worst = d;
                                    where = String.format(Locale.ROOT,
                                            "%s side %d %d %d toward %s at day time %.0f", origin.name(),
                                            x, y, z, target.name(), time);
                                }
                                if (clearStart != null && clearStart != p) {
                                    Course run = StarSystem.departureCourse(p, clearStart, target, (long) time);
                                    Vec3 way = StarSystem.jumpDirection(target, clearStart);
                                    for (int tau = 0; tau <= 60; tau += 10) {
                                        // Distance still to run at 9 a tick over the 60-tick
                                        // run-up. For example, 20 ticks in leaves 360.
                                        double left = (60 - tau) * 9.0;
                                        StarSystem.Blocker blocker = StarSystem.departureBlocker(
                                                run.at(run.radius() + tau), way, left,
                                                time + run.radius() + tau, 0);
                                        if (blocker != null) {
                                            wrong.add(String.format(Locale.ROOT,
                                                    "the autopilot's run-up from %s side %d %d %d toward %s at day time %.0f meets %s (%.1f missing)",
                                                    origin.name(), x, y, z, target.name(), time,
                                                    blocker.body() != null ? blocker.body() : blocker.sun(),
                                                    blocker.missing()));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The worst clear start over all origins, faces and times must lie within 600.
        if (worst > 600) {
            wrong.add("a clear start for a jump lies "
                    + (worst == Double.MAX_VALUE ? "nowhere near" : Math.round(worst) + " away") + ": " + where);
        }
        return String.join("; ", wrong);
    }

    /** The autopilot's way out to a jump: smooth, clear, at top speed at its end, read back whole. */
    private static String runCourse(Vec3 from, Vec3 start, StarSystem.Body target, String what) {
        Course run = StarSystem.departureCourse(from, start, target, 0L);
        // radius() serves as the tick where the run-up begins. The steps just before and just
        // after it must differ by at most 0.4, so the speed does not jump.
        double leg = run.radius();
        Vec3 dir = StarSystem.jumpDirection(target, start);
        double before = leg >= 1 ? run.at(leg).m_82554_(run.at(leg - 1)) : 0;
        double after = run.at(leg + 1).m_82554_(run.at(leg));
        // The step on the last tick must be 9 ± 0.3.
        double end = run.at(run.duration()).m_82554_(run.at(run.duration() - 1.0));
        double blocked = 0;
        // Every 5 ticks through the run-up, the way ahead is tested for the distance still to run,
        // and any missing length fails.
        for (int tau = 0; tau <= 60; tau += 5) {
            double left = Math.max(0, (60 - tau) * 9.0);
            StarSystem.Blocker blocker = StarSystem.departureBlocker(run.at(leg + tau), dir, left, leg + tau, 0);
            if (blocker != null) blocked = Math.max(blocked, blocker.missing());
        }
        Course back = Course.load(run.save());
        Vec3 out = run.at(run.duration());
        // Where the jump comes out, the planet must lie within half a degree of the flight
        // direction.
        Vec3 arrival = StarSystem.arrivalPoint(target, out, run.duration(), List.of());
        double aside = Math.toDegrees(Math.acos(Math.min(1,
                arrival.m_82546_(out).m_82541_().m_82526_(target.centre(0).m_82546_(arrival).m_82541_()))));
        // All conditions must hold for the empty result: the course starts on from, enters the
        // run-up smoothly, ends at 9, meets no blocker, has a run-up share of 0 just before the
        // run-up and 1 at the end, and a saved copy matches 7 ticks into the run-up.
        if (!(run.at(0).m_82554_(from) > 1e-6) && !(Math.abs(after - before) > 0.4) && !(Math.abs(end - 9) > 0.3)
                && !(blocked > 0) && !(run.runUpShare(leg - 1) > 0) && !(run.runUpShare(run.duration()) < 1)
                && back != null && !(back.at(leg + 7).m_82554_(run.at(leg + 7)) > 1e-6) && !(aside > 0.5)) {
            return "";
        }
        return String.format(Locale.ROOT,
                "the autopilot's way out (%s): starts %.2f off, %.2f then %.2f a tick into the run-up, ends at %.2f (top %.1f), %.0f missing on the way, read back %s, the planet %.2f deg aside where one comes out",
                what, run.at(0).m_82554_(from), before, after, end, 9.0, blocked, back != null, aside);
    }

    /** @return what is wrong with Vegeta's companions, Namek's suns and Earth's Moon, empty when all holds */
    public static String groundSky() {
        List<String> wrong = new ArrayList<>();
        Vec3 vegeta = StarSystem.Body.VEGETA.centre(0);
        StarSystem.Body one = StarSystem.Body.VEGETA_MOON_1;
        StarSystem.Body two = StarSystem.Body.VEGETA_MOON_2;
        // Fixed starting offsets from Vegeta's centre at time 0, periods of 8 and 3 days, and
        // neither companion may be landable.
        if (one.centre(0).m_82554_(vegeta.m_82520_(-270, -900, -1593)) > 1e-6
                || two.centre(0).m_82554_(vegeta.m_82520_(1237, 1000, 299)) > 1e-6 || one.roundDays() != 8
                || two.roundDays() != 3 || one.landable() || two.landable()) {
            wrong.add("Vegeta's companions do not start where the judged picture shows them, or do not go round in 8 and 3 days, or are landable");
        }
        // each companion keeps its path, comes round again, and stays in Vegeta's zone
        for (StarSystem.Body companion : new StarSystem.Body[] {one, two}) {
            double days = companion.roundDays();
            // The distance to Vegeta must equal the orbit radius at every sample, including a time
            // far past a single period.
            for (double t : new double[] {0, 5000, 24000, 60000, 2.401234E06}) {
                if (Math.abs(companion.centre(t).m_82554_(vegeta) - companion.roundRadius()) > 1e-6) {
                    wrong.add(companion.name() + " leaves its path at day time " + (long) t);
                    break;
                }
            }
            // After roundDays × 24000 ticks the companion must be back within 1e-6, and after one
            // day it must have moved at least 100.
            if (companion.centre(days * 24000).m_82554_(companion.centre(0)) > 1e-6
                    || companion.centre(24000).m_82554_(companion.centre(0)) < 100) {
                wrong.add(companion.name() + " is not back after " + days + " days, or does not move in a day");
            }
            for (int k = 0; k < 48; k++) {
                Vec3 c = companion.centre(days * 24000 * k / 48.0);
                // 48 samples per period. Horizontal distance to the zone centre plus 1.42 × half
                // (about the box's half-diagonal) plus 40 must stay within the zone plus 1.
                if (Math.hypot(c.f_82479_ - companion.group.zoneCentre().f_82479_,
                        c.f_82481_ - companion.group.zoneCentre().f_82481_)
                        + companion.half * 1.42 + 40 > companion.group.zone() + 1) {
                    wrong.add(companion.name() + " goes out of Vegeta's zone");
                    break;
                }
            }
        }
        // where the companions stand in Vegeta's sky: day, time, which, height, width
        double[][] seen = {{0, 0, 1, 20.54, 9.95}, {0, 0, 2, 15.59, 6.81}, {0, 6000, 1, 52.68, 10.7},
                {0, 12000, 1, 3.62, 9.5}, {0, 18000, 1, -67.71, 8.08}, {0, 18000, 2, -46.83, 5.65},
                {2, 12000, 1, 67.28, 10.92}, {2, 18000, 2, 50.77, 7.49}, {2, 18000, 1, -6.37, 9.23}};
        // Each row holds day, tick within the day, companion 1 or 2, height in degrees and width
        // in degrees. Tolerances are 0.5 for height and 0.05 for width.
        for (double[] s : seen) {
            double t = s[0] * 24000 + s[1];
            StarSystem.Body companion = s[2] == 1 ? one : two;
            Vec3 l = StarSystem.companionInSky(companion, t, StarSystem.timeOfDay(t));
            // Height above the horizon, from asin(y / length) of the direction to the companion.
            double height = Math.toDegrees(Math.asin(l.f_82480_ / l.m_82553_()));
            double size = StarSystem.edgeDegrees(companion.half, l.m_82553_());
            if (Math.abs(height - s[3]) > 0.5 || Math.abs(size - s[4]) > 0.05) {
                wrong.add(String.format(Locale.ROOT,
                        "%s at day %d, %d stands %.2f high, %.2f wide in Vegeta's sky (preview %.2f, %.2f)",
                        companion.name(), (int) s[0], (int) s[1], height, size, s[3], s[4]));
            }
        }
        // Namek's three suns: height, direction, half edge
        double[][] namek = StarSystem.namekSkySuns();
        // Each row from namekSkySuns holds a direction in its first three entries and the half
        // edge in the fourth. The table expects height, compass bearing and half edge at tick
        // 7500.
        double hour = StarSystem.timeOfDay(7500);
        double[][] suns = {{73.85, 270, 30}, {38.45, 235.8, 24.85}, {51.3, 27.69, 28.33}};
        for (int i = 0; i < 3; i++) {
            Vec3 d = StarSystem.skyTurn(new Vec3(namek[i][0], namek[i][1], namek[i][2]), hour);
            double height = Math.toDegrees(Math.asin(d.f_82480_));
            // Compass bearing measured from -z toward +x and wrapped to 0–360, so -z gives 0 and
            // +x gives 90.
            double way = (Math.toDegrees(Math.atan2(d.f_82479_, -d.f_82481_)) + 360) % 360;
            if (Math.abs(height - suns[i][0]) > 0.1 || Math.abs(way - suns[i][1]) > 0.1
                    || Math.abs(namek[i][3] - suns[i][2]) > 0.05) {
                wrong.add(String.format(Locale.ROOT,
                        "Namek's sun %d stands %.2f high toward %.2f, half edge %.2f (preview %.2f, %.2f, %.2f)",
                        i + 1, height, way, namek[i][3], suns[i][0], suns[i][1], suns[i][2]));
            }
        }
        // The first sun, turned to the same hour, must match vanillaSun at tick 7500 to within
        // 1e-9.
        if (StarSystem.skyTurn(new Vec3(namek[0][0], namek[0][1], namek[0][2]), hour)
                .m_82554_(StarSystem.vanillaSun(7500)) > 1e-9) {
            wrong.add("Namek's first sun is not DragonMineZ' own");
        }
        // a companion is judged where it will be, not only where it is
        Vec3 ahead = two.centre(2400);
        // The point where the second companion will be after 2400 ticks lies at least 120 outside
        // its present shell. movingRoom over ticks 0 to 2400 must still report it at least 1
        // inside.
        if (StarSystem.movingRoom(two, ahead, 0, 2400) > -1 || StarSystem.outsideShell(two, ahead, 0) < 120) {
            wrong.add("a companion is looked at only where it is now, not where it will be");
        }
        // the autopilot into Vegeta bends round its companions
        int bent = 0;
        // 24 days × 2 times × 8 sides gives 384 courses, from a 3300-block ring at heights -600, 0
        // and 600. The label stops every loop at the first course that enters a shell.
        autopilot:
        for (int day = 0; day < 24; day++) {
            for (long part : new long[] {0, 12000}) {
                long when = day * 24000L + part;
                for (int k = 0; k < 8; k++) {
                    double angle = k * Math.PI / 4;
                    Vec3 from = vegeta.m_82520_(Math.cos(angle) * 3300, (k % 3 - 1) * 600, Math.sin(angle) * 3300);
                    Vec3 to = StarSystem.stationToward(StarSystem.Body.VEGETA, from, when);
                    int ticks = StarSystem.autopilotTicks(from, to);
                    Course straight = Course.line(from, from.m_82549_(to).m_82490_(0.5), to, ticks);
                    Course course = Course.line(from, StarSystem.planBend(from, to, StarSystem.Body.VEGETA, when),
                            to, ticks);
                    // bent counts straight lines that pass within 119 of a shell, to show a
                    // companion is ever in the way. A count of zero fails.
                    if (StarSystem.clearance(straight, StarSystem.Body.VEGETA, when, 0, ticks) < 119) {
                        bent++;
                    }
                    double room = StarSystem.clearance(course, StarSystem.Body.VEGETA, when, 0, ticks);
                    if (room < 0) {
                        wrong.add(String.format(Locale.ROOT,
                                "the autopilot into Vegeta at day time %d from side %d goes %.0f into a shell",
                                when, k, -room));
                        break autopilot;
                    }
                }
            }
        }
        if (bent == 0) {
            wrong.add("no autopilot course toward Vegeta ever had a companion in its way - the bend round them is not tried");
        }
        for (StarSystem.Group g : StarSystem.Group.values()) {
            if (g == StarSystem.Group.VEGETA) continue;
            for (int day = 0; day < 24; day++) {
                // As the day number goes round four, the day time steps through 0, 6000, 12000 and
                // 18000 within the day.
                double when = day * 24000.0 + 6000.0 * (day % 4);
                Vec3 arrive = StarSystem.arrivalPoint(StarSystem.Body.VEGETA, g.centre, when, List.of());
                if (!StarSystem.arrivalClear(arrive,
                        StarSystem.Body.VEGETA.centre(when).m_82546_(arrive).m_82541_(), when)) {
                    wrong.add("the way into Vegeta from " + g.name() + " is not clear at day time " + (long) when);
                    break;
                }
            }
        }
        Vec3 earth = StarSystem.Body.EARTH.centre(0);
        // The Moon: an 8-day period, an 1800 radius, matching moonCentre, opposite the Sun at time
        // 0 (dot product -0.99 or below), and judged ahead over 1200 ticks.
        if (StarSystem.Body.MOON.roundDays() != 8 || StarSystem.Body.MOON.roundRadius() != 1800
                || StarSystem.Body.MOON.centre(0).m_82554_(StarSystem.moonCentre(0)) > 1e-9
                || StarSystem.moonCentre(0).m_82546_(earth).m_82541_()
                        .m_82526_(StarSystem.Sun.EARTH.position(0).m_82546_(earth).m_82541_()) > -0.99
                || StarSystem.movingRoom(StarSystem.Body.MOON, StarSystem.moonCentre(1200), 0, 1200) > -1) {
            wrong.add("Earth's Moon is not where and as it was");
        }
        return String.join("; ", wrong);
    }

    /** @return what is wrong with the star systems, empty when everything stands where it should */
    private static String starSystem() {
        List<String> wrong = new ArrayList<>();
        Vec3 earth = StarSystem.Body.EARTH.centre(0);
        Vec3 towardSun = StarSystem.Sun.EARTH.position(0).m_82546_(earth).m_82541_();
        Vec3 full = StarSystem.moonCentre(0).m_82546_(earth);
        Vec3 newMoon = StarSystem.moonCentre(24000 * 4).m_82546_(earth);
        // MOON_TILT bounds how far from an exact line with the Sun the full and new Moon may lie.
        double tilt = Math.cos(StarSystem.MOON_TILT);
        // Full at day 0 means the Moon's direction from Earth lies within the tilt of straight
        // away from the Sun. New at day 4 (96000 ticks) means within the tilt of toward it.
        // moonLight must point from the Moon to the Sun.
        if (full.m_82541_().m_82526_(towardSun) > -tilt + 1e-6
                || newMoon.m_82541_().m_82526_(towardSun) < tilt - 1e-6
                || Math.abs(full.m_82553_() - 1800) > 1e-6
                || StarSystem.moonPhase(0) != 0
                || StarSystem.moonPhase(24000 * 4) != 4
                || StarSystem.moonLight(0).m_82526_(StarSystem.Sun.EARTH.position(0)
                        .m_82546_(StarSystem.moonCentre(0)).m_82541_()) < 0.999999) {
            wrong.add("the Moon is not full opposite the Sun at day 0 and new toward it at day 4, or not 1 800 off Earth");
        }
        // every sun's heat limit stays inside its system's zone
        for (StarSystem.Sun s : StarSystem.Sun.values()) {
            Vec3 c = s.position(0);
            // The heat limit's horizontal square reaches half + 1500 each way, and all four
            // corners must lie within the zone.
            double h = s.half + 1500;
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    Vec3 corner = c.m_82520_(sx * h, 0, sz * h);
                    if (Math.hypot(corner.f_82479_ - s.group.zoneCentre().f_82479_,
                            corner.f_82481_ - s.group.zoneCentre().f_82481_) > s.group.zone() + 1) {
                        wrong.add(s.name() + "'s heat limit reaches out of its system's zone");
                    }
                }
            }
        }
        // no body reaches out of its zone with its station or path
        for (StarSystem.Body body : StarSystem.Body.values()) {
            // Reach from each centre: 2013 around Earth for the Moon, a moon's box half-diagonal
            // plus 40 for other moons, and the station at half + 40 + 400 for planets.
            double rest = body == StarSystem.Body.MOON ? 2013.0
                    : body.kind == StarSystem.Kind.MOON ? body.half * 1.42 + 40
                    : body.half + 40 + 400;
            Vec3 centre = body == StarSystem.Body.MOON ? earth : body.centre(0);
            if (Math.hypot(centre.f_82479_ - body.group.zoneCentre().f_82479_,
                    centre.f_82481_ - body.group.zoneCentre().f_82481_)
                    + rest > body.group.zone() + 1) {
                wrong.add(body.name() + " (with its station or path) reaches out of its system's zone");
            }
        }
        // the systems do not overlap
        StarSystem.Group[] groups = StarSystem.Group.values();
        for (int i = 0; i < groups.length; i++) {
            for (int j = i + 1; j < groups.length; j++) {
                double apart = Math.hypot(groups[i].zoneCentre().f_82479_ - groups[j].zoneCentre().f_82479_,
                        groups[i].zoneCentre().f_82481_ - groups[j].zoneCentre().f_82481_);
                // Groups in the same reach need their zones apart; groups in different reaches
                // need their whole areas apart.
                double need = groups[i].sameReach(groups[j])
                        ? groups[i].zone() + groups[j].zone() : groups[i].area() + groups[j].area();
                if (apart <= need) {
                    wrong.add(String.format(Locale.ROOT, "%s and %s overlap (%.0f apart, need %.0f)",
                            groups[i].name(), groups[j].name(), apart, need));
                }
            }
        }
        Vec3 voyageA = SpaceLayout.podStart(SpaceLayout.Planet.EARTH);
        Vec3 voyageB = SpaceLayout.podStart(SpaceLayout.Planet.NAMEK);
        // 51 points along the straight line between the two pod starts must each keep 900 inside a
        // flight area.
        for (int a = 0; a <= 50; a++) {
            Vec3 point = voyageA.m_82549_(voyageB.m_82546_(voyageA).m_82490_(a / 50.0));
            if (StarSystem.areaLeft(point) < 900) {
                wrong.add(String.format(Locale.ROOT, "the way Earth - Namek leaves the flight areas at %.0f %.0f %.0f",
                        point.f_82479_, point.f_82480_, point.f_82481_));
                break;
            }
        }
        // the sight rule has no jump at a zone's edge, and faces are shaded as blocks are
        if (StarSystem.factor(StarSystem.Group.EARTH.zone(), StarSystem.Group.EARTH.zone()) != 1
                || Math.abs(StarSystem.factor(StarSystem.Group.EARTH.zone() + 1, StarSystem.Group.EARTH.zone()) - 1)
                        > 0.001
                || StarSystem.faceShade(0, 1, 0) != 1.0 || StarSystem.faceShade(0, 0, -1) != 0.8
                || StarSystem.faceShade(1, 0, 0) != 0.6 || StarSystem.faceShade(0, -1, 0) != 0.5) {
            // factor must be 1 at the zone edge and within 0.001 of 1 one block past it. faceShade
            // must give 1 for the top, 0.8 for north, 0.6 for east and 0.5 for the bottom.
            wrong.add("the sight rule jumps at a zone's edge, or a planet's faces are not shaded as Minecraft's blocks");
        }
        Vec3 earthTop = SpaceLayout.Planet.EARTH.entry();
        // shown gives where a body of the named group is drawn for this eye. Namek must appear
        // under 0.5 degrees from Earth's top, Vegeta's sun under 0.3, Earth's Sun between 15 and
        // 19, and Namek at least 20 degrees from 1500 off its centre.
        Vec3 namekAt = StarSystem.shown(earthTop, StarSystem.Group.NAMEK, StarSystem.Body.NAMEK.centre(0));
        double fromEarth = StarSystem.edgeDegrees(StarSystem.Body.NAMEK.half, namekAt.m_82554_(earthTop));
        Vec3 vegetaSun = StarSystem.shown(earthTop, StarSystem.Group.VEGETA, StarSystem.Sun.VEGETA.position(0));
        double vegetaFromEarth = StarSystem.edgeDegrees(StarSystem.Sun.VEGETA.half, vegetaSun.m_82554_(earthTop));
        Vec3 sunFromEarth = StarSystem.shown(earthTop, StarSystem.Group.EARTH, StarSystem.Sun.EARTH.position(0));
        double earthSunDeg = StarSystem.edgeDegrees(StarSystem.Sun.EARTH.half, sunFromEarth.m_82554_(earthTop));
        Vec3 nearNamek = StarSystem.Body.NAMEK.centre(0).m_82520_(-1500, 0, 0);
        double nearEdge = StarSystem.edgeDegrees(StarSystem.Body.NAMEK.half,
                StarSystem.shown(nearNamek, StarSystem.Group.NAMEK, StarSystem.Body.NAMEK.centre(0))
                        .m_82554_(nearNamek));
        if (fromEarth >= 0.5 || vegetaFromEarth >= 0.3 || earthSunDeg < 15 || earthSunDeg > 19 || nearEdge < 20) {
            wrong.add(String.format(Locale.ROOT,
                    "the sight rule: Namek from Earth %.3f deg, Vegeta's sun %.4f deg, Earth's Sun %.1f deg (scale A: about 17), Namek from 1 500 off %.1f deg",
                    fromEarth, vegetaFromEarth, earthSunDeg, nearEdge));
        }
        // a sun grows as one flies toward it, and is shown as it is at its warning line
        StarSystem.Sun sun = StarSystem.Sun.EARTH;
        // Earth's Sun seen from Earth's top must span 24 to 28 degrees.
        double looks = StarSystem.sunLooks(sun, earthTop, 0);
        Vec3 sunAt = sun.position(0);
        double before = 0;
        boolean growing = true;
        // Steps along the line from Earth's top toward the Sun until inside its heat limit. The
        // shown size must never shrink along the way.
        for (int i = 0; i <= 100; i++) {
            Vec3 p = earthTop.m_82549_(sunAt.m_82546_(earthTop).m_82490_(i / 100.0));
            if (StarSystem.outsideHeat(sun, p) < 0) break;
            double seen = StarSystem.sunLooks(sun, p, 0);
            growing &= seen >= before;
            before = seen;
        }
        // One block inside the warning line at half + 4000 from the centre, where sunLooks must
        // equal the true angular size.
        Vec3 atLine = sunAt.m_82549_(sunAt.m_82546_(earthTop).m_82541_().m_82490_(-(sun.half + 4000 - 1)));
        double asItIs = StarSystem.edgeDegrees(sun.half, atLine.m_82554_(sunAt));
        // sunShownDistance for 1E9 must stay at least 5E8.
        if (looks < 24 || looks > 28 || !growing || Math.abs(StarSystem.sunLooks(sun, atLine, 0) - asItIs) > 1e-6
                || StarSystem.sunShownDistance(sun, 1E09) < 5E08) {
            wrong.add(String.format(Locale.ROOT,
                    "a sun's sight rule: Earth's Sun from Earth %.1f deg (about 26), growing in %s, at its warning line %.2f against %.2f",
                    looks, growing, StarSystem.sunLooks(sun, atLine, 0), asItIs));
        }
        String sight = sight();
        if (!sight.isEmpty()) wrong.add(sight);
        return String.join("; ", wrong);
    }

    /** How planets, suns and moons are drawn from near and far. */
    private static String sight() {
        List<String> wrong = new ArrayList<>();
        Vec3 earth = StarSystem.Body.EARTH.centre(0);
        Vec3 namek = StarSystem.Body.NAMEK.centre(0);
        // Arrival places lie up to 3320 off a planet's face. With the near zone at 3700, this
        // limits half to 380.
        double farthest = 3320;
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET) continue;
            Vec3 c = body.centre(0);
            Vec3 out = (body == StarSystem.Body.EARTH ? namek : earth).m_82546_(c).m_82541_();
            if (body.half + farthest > 3700) {
                wrong.add(body.name() + "'s farthest arrival place lies outside the near zone");
            }
            for (int k = -4; k <= 4; k++) {
                // Nine places from half + 2680 to half + 3320, in steps of 80, must be drawn at
                // factor 1, their true size.
                Vec3 p = c.m_82549_(out.m_82490_(body.half + 3000 + k * 80));
                if (StarSystem.groupFactor(p, body.group) != 1) {
                    wrong.add(body.name() + " is not met at its true size at arrival place " + k);
                    break;
                }
            }
            // flying away, the drawn size shrinks without a jump
            double before = -1;
            // From the station distance out to 60000 in steps of 25, neighbouring drawn sizes may
            // differ by a ratio of at most 1.08.
            for (double d = body.half + 40 + 400; d <= 60000; d += 25) {
                Vec3 eye = c.m_82549_(out.m_82490_(d));
                double edge = StarSystem.drawnEdge(body, eye,
                        StarSystem.shown(eye, body.group, c).m_82554_(eye), 0);
                if (before > 0 && Math.max(edge / before, before / edge) > 1.08) {
                    wrong.add(String.format(Locale.ROOT,
                            "%s jumps in size %.0f off its middle: %.3f to %.3f degrees", body.name(),
                            d, before, edge));
                    break;
                }
                before = edge;
            }
        }
        // a system is shown as one piece
        Vec3 station = StarSystem.stationToward(StarSystem.Body.EARTH, namek, 0);
        // The eye is Earth's station toward Namek, and the sun is Namek's first.
        Vec3 sunAt = StarSystem.Sun.NAMEK_1.position(0);
        // The drawn offset between Namek and its sun must equal their true offset, so a single
        // shift applies to the whole group.
        Vec3 apart = StarSystem.shown(station, StarSystem.Group.NAMEK, sunAt)
                .m_82546_(StarSystem.shown(station, StarSystem.Group.NAMEK, namek));
        if (apart.m_82554_(sunAt.m_82546_(namek)) > 1e-6) {
            wrong.add("a system is not shown as one piece: Namek and its Sun 1 stand apart differently than they are");
        }
        if (StarSystem.shown(station, StarSystem.Group.NAMEK, namek).m_82554_(station)
                >= StarSystem.shown(station, StarSystem.Group.NAMEK, sunAt).m_82554_(station)) {
            wrong.add("from Earth's station Namek is not drawn in front of its Sun 1, which stands behind it");
        }
        double glowBefore = 0;
        // glowReach must rise strictly at every step of 0.05 degrees up to 20 degrees.
        for (double deg = 0.05; deg <= 20; deg += 0.05) {
            double reach = StarSystem.glowReach(Math.toRadians(deg));
            if (reach <= glowBefore) {
                wrong.add(String.format(Locale.ROOT, "a sun's glow does not grow with it at %.2f degrees", deg));
                break;
            }
            glowBefore = reach;
        }
        // every planet is plain to see from the edge of its own system
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET) continue;
            Vec3 zoneCentre = body.group.zoneCentre();
            for (int i = 0; i < 24; i++) {
                double w = i * Math.PI / 12;
                // 24 eyes on the zone's circle, 15 degrees apart, at the zone's radius.
                Vec3 eye = zoneCentre.m_82520_(Math.cos(w) * body.group.zone(), 0, Math.sin(w) * body.group.zone());
                double edge = StarSystem.drawnEdge(body, eye,
                        StarSystem.shown(eye, body.group, body.centre(0)).m_82554_(eye), 0);
                if (edge < 0.8) {
                    wrong.add(String.format(Locale.ROOT,
                            "%s is hard to see from the edge of its own system: %.2f degrees", body.name(), edge));
                    break;
                }
            }
        }
        // from the other system's station a planet is only a point
        Vec3 namekStation = StarSystem.stationToward(StarSystem.Body.NAMEK, earth, 0);
        // Each planet seen from the other system's station must be drawn at 0.15 degrees or less.
        double namekFar = StarSystem.drawnEdge(StarSystem.Body.NAMEK, station,
                StarSystem.shown(station, StarSystem.Group.NAMEK, namek).m_82554_(station), 0);
        double earthFar = StarSystem.drawnEdge(StarSystem.Body.EARTH, namekStation,
                StarSystem.shown(namekStation, StarSystem.Group.EARTH, earth).m_82554_(namekStation), 0);
        if (namekFar > 0.15 || earthFar > 0.15) {
            wrong.add(String.format(Locale.ROOT,
                    "from the other system's station a planet is drawn as a body, as if near: Namek %.2f, Earth %.2f degrees",
                    namekFar, earthFar));
        }
        for (StarSystem.Body body : new StarSystem.Body[] {StarSystem.Body.VEGETA_MOON_1, StarSystem.Body.VEGETA_MOON_2}) {
            // Objects.equals makes two null tags count as the same unlock tag.
            if (body.kind != StarSystem.Kind.MOON || body.landable()
                    || !Objects.equals(body.unlockTag, StarSystem.Body.VEGETA.unlockTag)) {
                wrong.add(body.name() + " is not a moon shut with Vegeta");
            }
        }
        for (StarSystem.Group g : StarSystem.Group.values()) {
            if (g == StarSystem.Group.VEGETA) continue;
            // Arrivals into Vegeta from every other group at time 0 must be clear toward its
            // centre.
            Vec3 arrive = StarSystem.arrivalPoint(StarSystem.Body.VEGETA, g.centre, 0, List.of());
            Vec3 way = StarSystem.Body.VEGETA.centre(0).m_82546_(arrive).m_82541_();
            if (!StarSystem.arrivalClear(arrive, way, 0)) {
                wrong.add("the way into Vegeta from " + g.name() + " is not clear");
            }
        }
        // At the midpoint between Earth and Namek, each planet must be drawn at 2 degrees or less.
        Vec3 halfway = earth.m_82549_(namek).m_82490_(0.5);
        double namekHalf = StarSystem.drawnEdge(StarSystem.Body.NAMEK, halfway,
                StarSystem.shown(halfway, StarSystem.Group.NAMEK, namek).m_82554_(halfway), 0);
        double earthHalf = StarSystem.drawnEdge(StarSystem.Body.EARTH, halfway,
                StarSystem.shown(halfway, StarSystem.Group.EARTH, earth).m_82554_(halfway), 0);
        if (namekHalf > 2 || earthHalf > 2) {
            wrong.add(String.format(Locale.ROOT,
                    "halfway Earth - Namek they look bigger than before: Namek %.2f, Earth %.2f degrees",
                    namekHalf, earthHalf));
        }
        return String.join("; ", wrong);
    }
}
