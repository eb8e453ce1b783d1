/*
 * Holds a traveller's active trip as immutable records and stores it in an NBT compound that can
 * be read back. Plan carries the chosen course, landing site, pod position and move, space
 * position, transit end and course-flight progress; each with-method returns a copy with one part
 * changed. save writes every optional part only when it is set. load rebuilds the journey from
 * those tags and returns null when the traveller id or destination cannot be read. Unknown phases
 * fall back to ARRIVING, and course-flight progress outside 0..1 reads as no course flight.
 */
package com.nornelio.dmzsparking.travel;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** An active trip between places — persisted player state. */
public record Journey(UUID traveller, Place origin, Place destination, Phase phase, Vehicle vehicle,
                      long startedAt, Plan plan) {

    /** A journey without a plan. */
    public Journey(UUID traveller, Place origin, Place destination, Phase phase, Vehicle vehicle, long startedAt) {
        // A null plan means save writes no "plan" tag, and load then gives back a null plan.
        this(traveller, origin, destination, phase, vehicle, startedAt, null);
    }

    /**
     * Saved by its name; load turns any unknown name into ARRIVING.
     */
    public enum Phase { ASCENT, CRUISE, DESCENT, ARRIVING }

    public record Place(ResourceLocation dimension, Vec3 pos) {}

    /** A pod moving from one place to another. */
    public record Move(Place from, Place to) {}

    /** The course the player chose, the site and where the pod is.
     *  transitEnd is 0 when no transit end is set.
     *  `voyage` is the course flight progress 0..1, negative when there is none,
     *  and voyageFrom the position the course flight started from.
     *  An empty `course` is not yet chosen. */
    public record Plan(String course, Place site, boolean siteChecked, Place podAt, Move podMove, Vec3 spacePos,
                       long transitEnd, double voyage, Vec3 voyageFrom) {

        /** A plan without a transit end and without a course flight. */
        public Plan(String course, Place site, boolean siteChecked, Place podAt, Move podMove, Vec3 spacePos) {
            // 0 marks "no transit end", and save leaves the key out in that case.
            this(course, site, siteChecked, podAt, podMove, spacePos, 0L);
        }

        /** A plan without a course flight. */
        public Plan(String course, Place site, boolean siteChecked, Place podAt, Move podMove, Vec3 spacePos,
                    long transitEnd) {
            // A voyage of -1.0 with a null voyageFrom marks "no course flight", so voyaging() is
            // false.
            this(course, site, siteChecked, podAt, podMove, spacePos, transitEnd, -1.0, null);
        }

        public Plan withCourse(String newCourse, Place newSite, boolean newSiteChecked) {
            // This copy and the three below keep voyage and voyageFrom as they are; only
            // withTransit and withVoyage change the course flight.
            return new Plan(newCourse, newSite, newSiteChecked, podAt, podMove, spacePos, transitEnd, voyage, voyageFrom);
        }
        public Plan withSite(Place newSite, boolean newSiteChecked) {
            return new Plan(course, newSite, newSiteChecked, podAt, podMove, spacePos, transitEnd, voyage, voyageFrom);
        }
        public Plan withPod(Place newPodAt, Move newPodMove) {
            return new Plan(course, site, siteChecked, newPodAt, newPodMove, spacePos, transitEnd, voyage, voyageFrom);
        }
        public Plan withSpacePos(Vec3 newSpacePos) {
            return new Plan(course, site, siteChecked, podAt, podMove, newSpacePos, transitEnd, voyage, voyageFrom);
        }
        /** Sets the arrival position and the transit end; ends any running course flight. */
        public Plan withTransit(Vec3 newSpacePos, long newTransitEnd) {
            // Resetting voyage to -1 is what stops the course flight, so any new transit ends it.
            // The probe checks this by calling withTransit on a voyaging plan.
            return new Plan(course, site, siteChecked, podAt, podMove, newSpacePos, newTransitEnd, -1.0, null);
        }
        /** The ship has lifted: new progress reference, the course flight runs; the transit ends 360 ticks on. */
        public Plan withVoyage(double progress, Vec3 from, long now) {
            // spacePos is kept as it is. The transit end is counted from now, so now = 1000 gives
            // transitEnd 1360. That is also warpTicks(0.0), the full fly-in clock.
            return new Plan(course, site, siteChecked, podAt, podMove, spacePos, now + 360L, progress, from);
        }
        public boolean voyaging() {
            // Progress 0 counts as running; only negative values mean none.
            return voyage >= 0;
        }
        public boolean free() {
            // A null course and an empty one both count as free. This matters because save turns
            // null into "".
            return course == null || course.isEmpty();
        }
    }

    /** The traveller's vehicle: its kind and an optional waiting id. */
    public record Vehicle(String kind, UUID waiting) {}

    public Journey withPhase(Phase newPhase) {
        return new Journey(traveller, origin, destination, newPhase, vehicle, startedAt, plan);
    }

    public Journey withVehicle(Vehicle newVehicle) {
        return new Journey(traveller, origin, destination, phase, newVehicle, startedAt, plan);
    }

    public Journey withDestination(Place newDestination) {
        return new Journey(traveller, origin, newDestination, phase, vehicle, startedAt, plan);
    }

    public Journey withPlan(Plan newPlan) {
        return new Journey(traveller, origin, destination, phase, vehicle, startedAt, newPlan);
    }

    /**
     * Each optional part (vehicle, waiting id, plan and the plan's own fields) is written only
     * when set. load treats a missing key as unset.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("traveller", traveller);
        tag.m_128365_("origin", place(origin));
        tag.m_128365_("destination", place(destination));
        tag.m_128359_("phase", phase.name());
        if (vehicle != null) {
            CompoundTag vehicleTag = new CompoundTag();
            vehicleTag.m_128359_("kind", vehicle.kind());
            if (vehicle.waiting() != null) {
                vehicleTag.m_128362_("waiting", vehicle.waiting());
            }
            tag.m_128365_("vehicle", vehicleTag);
        }
        tag.m_128356_("startedAt", startedAt);
        if (plan != null) {
            CompoundTag planTag = new CompoundTag();
            // A null course is written as an empty string, so after load it comes back as ""
            // rather than null. free() treats the two alike.
            planTag.m_128359_("course", plan.course() == null ? "" : plan.course());
            if (plan.site() != null) {
                planTag.m_128365_("site", place(plan.site()));
            }
            planTag.m_128379_("siteChecked", plan.siteChecked());
            if (plan.podAt() != null) {
                planTag.m_128365_("podAt", place(plan.podAt()));
            }
            if (plan.podMove() != null) {
                CompoundTag moveTag = new CompoundTag();
                moveTag.m_128365_("from", place(plan.podMove().from()));
                moveTag.m_128365_("to", place(plan.podMove().to()));
                planTag.m_128365_("podMove", moveTag);
            }
            if (plan.spacePos() != null) {
                CompoundTag spacePosTag = new CompoundTag();
                spacePosTag.m_128347_("x", plan.spacePos().f_82479_);
                spacePosTag.m_128347_("y", plan.spacePos().f_82480_);
                spacePosTag.m_128347_("z", plan.spacePos().f_82481_);
                planTag.m_128365_("spacePos", spacePosTag);
            }
            // When this key is missing, load reads the transit end back as 0, which keeps the
            // "unset" meaning.
            if (plan.transitEnd() != 0) {
                planTag.m_128356_("transitEnd", plan.transitEnd());
            }
            // Only a running course flight writes "kursflug". Older records without it load with
            // voyage -1, as the probe checks.
            if (plan.voyaging()) {
                planTag.m_128347_("kursflug", plan.voyage());
                if (plan.voyageFrom() != null) {
                    CompoundTag fromTag = new CompoundTag();
                    fromTag.m_128347_("x", plan.voyageFrom().f_82479_);
                    fromTag.m_128347_("y", plan.voyageFrom().f_82480_);
                    fromTag.m_128347_("z", plan.voyageFrom().f_82481_);
                    planTag.m_128365_("kursflugStart", fromTag);
                }
            }
            tag.m_128365_("plan", planTag);
        }
        return tag;
    }

    public static Journey load(CompoundTag tag) {
        // Without a traveller id there is nothing to attach the trip to, so no journey is built.
        if (!tag.m_128403_("traveller")) {
            return null;
        }
        Place origin = place(tag.m_128469_("origin"));
        Place destination = place(tag.m_128469_("destination"));
        // The origin may read as null, but the destination is required for the journey to load.
        if (destination == null) {
            return null;
        }
        Phase loadedPhase;
        try {
            loadedPhase = Phase.valueOf(tag.m_128461_("phase"));
        } catch (IllegalArgumentException e) {
            // An unreadable phase is not an error: the trip is treated as arriving.
            loadedPhase = Phase.ARRIVING;
        }
        Vehicle loadedVehicle = null;
        if (tag.m_128441_("vehicle")) {
            CompoundTag vehicleTag = tag.m_128469_("vehicle");
            loadedVehicle = new Vehicle(vehicleTag.m_128461_("kind"),
                    vehicleTag.m_128403_("waiting") ? vehicleTag.m_128342_("waiting") : null);
        }
        Plan loadedPlan = null;
        if (tag.m_128441_("plan")) {
            CompoundTag planTag = tag.m_128469_("plan");
            Move podMove = null;
            if (planTag.m_128441_("podMove")) {
                Place from = place(planTag.m_128469_("podMove").m_128469_("from"));
                Place to = place(planTag.m_128469_("podMove").m_128469_("to"));
                // If either end of a pod move cannot be read, the whole move is dropped rather
                // than kept half-filled.
                podMove = (from == null || to == null) ? null : new Move(from, to);
            }
            Vec3 spacePos = null;
            if (planTag.m_128441_("spacePos")) {
                CompoundTag spaceTag = planTag.m_128469_("spacePos");
                spacePos = new Vec3(spaceTag.m_128459_("x"), spaceTag.m_128459_("y"), spaceTag.m_128459_("z"));
            }
            Vec3 voyageFrom = null;
            if (planTag.m_128441_("kursflugStart")) {
                CompoundTag fromTag = planTag.m_128469_("kursflugStart");
                voyageFrom = new Vec3(fromTag.m_128459_("x"), fromTag.m_128459_("y"), fromTag.m_128459_("z"));
            }
            // A stored value outside 0..1 is replaced by -1 in the constructor call below, so that
            // plan reads as not voyaging. For example, 5.0 in a broken record becomes -1.
            double voyageSeconds = planTag.m_128441_("kursflug") ? planTag.m_128459_("kursflug") : -1.0;
            loadedPlan = new Plan(planTag.m_128461_("course"),
                    planTag.m_128441_("site") ? place(planTag.m_128469_("site")) : null,
                    planTag.m_128471_("siteChecked"),
                    planTag.m_128441_("podAt") ? place(planTag.m_128469_("podAt")) : null,
                    podMove, spacePos, planTag.m_128454_("transitEnd"),
                    voyageSeconds >= 0.0 && voyageSeconds <= 1.0 ? voyageSeconds : -1.0, voyageFrom);
        }
        return new Journey(tag.m_128342_("traveller"), origin, destination, loadedPhase, loadedVehicle,
                tag.m_128454_("startedAt"), loadedPlan);
    }

    /**
     * A null place is written as an empty compound. Reading that back gives null, because its
     * dimension string is empty.
     */
    private static CompoundTag place(Place place) {
        CompoundTag tag = new CompoundTag();
        if (place != null) {
            tag.m_128359_("dimension", place.dimension().toString());
            tag.m_128347_("x", place.pos().f_82479_);
            tag.m_128347_("y", place.pos().f_82480_);
            tag.m_128347_("z", place.pos().f_82481_);
        }
        return tag;
    }

    private static Place place(CompoundTag tag) {
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        // The empty-string check turns a place saved from null back into null. load relies on this
        // to reject a journey with no destination.
        if (dimension == null || tag.m_128461_("dimension").isEmpty()) {
            return null;
        }
        return new Place(dimension, new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")));
    }
}
