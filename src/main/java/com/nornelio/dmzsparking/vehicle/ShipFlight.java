package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.CourseFlight;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodHand;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.own.OwnShipConfig;
import com.nornelio.dmzsparking.vehicle.own.OwnShipFlight;
import com.nornelio.dmzsparking.vehicle.own.OwnShipRules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The ship's hand flight: while a voyage is in its flight phase the ship is a hull entity the pilot
 * rides, as the pod does. Seats, standing places and landing are handled here.
 *
 * <p>State the voyage does not carry is kept here: where each walker stands in a flying hull.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShipFlight implements PodTakeover.Hull {

    /** The one hull body the ships fly in. */
    private static final ShipFlight HULL = new ShipFlight();

    /**
     * HULL is the only instance.
     */
    private ShipFlight() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // The owner scheme wraps this hull and is registered as the pod takeover's hull.
        PodTakeover.hull(OwnShipFlight.over(HULL));
    }

    /** The per-kind hand-flight pace as a multiplier on the pod's hand flight; 1.0 without a kind. */
    static double handScale(VehicleKind kind) {
        // A null kind flies at 1.0, the pod's own pace.
        return kind == null ? 1.0 : CourseFlight.shipPace(kind.id());
    }

    /** The pace the hull carries this flight: class scale times the engine tier's step, capped at 3. */
    static double pace(VehicleKind kind, int tier) {
        // Example: a class scale of 1.5 and a tier tempo of 2.5 give 3.75, which is held at 3.0.
        // The self-check expects tier 0 to give the class scale alone.
        return Math.min(3.0, handScale(kind) * OwnShipRules.tempo(tier, OwnShipConfig.tierStep()));
    }

    /** Who sits where in flight, and the riders who had no place and stay behind. */
    record Plan(Map<UUID, Integer> places, List<UUID> left) {}

    /** A standing spot in the model for the place, falling back to place 0's spot. */
    static Vec3 standSpot(VehicleSpec spec, VehicleCells cells, int place) {
        Vec3 at = HullDeck.standUp(spec, cells, place);
        // The fallback is only for places other than 0, so place 0 is looked up once. The result
        // may still be null.
        return at == null && place != 0 ? HullDeck.standUp(spec, cells, 0) : at;
    }

    static int standingFor(VehicleKind kind) {
        // Only anchored ships have standing places in flight.
        return kind != null && kind.carrier() == VehicleKind.Carrier.ANCHOR
                ? ShipYardConfig.standing(kind) : 0;
    }

    /** Turns a model offset (x, z) by the given yaw. */
    public static double[] turnYaw(double x, double z, float yaw) {
        // Example: yaw 180 gives angle 0, so (x, z) is unchanged. Yaw 0 gives 180 degrees, so (x,
        // z) becomes (-x, -z). The self-check expects this to match VehicleSpec.turn for the four
        // facings.
        double a = Math.toRadians(180.0 - yaw);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new double[]{x * c + z * s, -x * s + z * c};
    }

    /**
     * Place codes: 0 and up is a seat index, -2 is the console and -3 is a standing place. The
     * pilot is placed first and always gets pilotPlace, even when he is not in aboard. The other
     * riders are then taken in aboard's iteration order, and that order decides who gets a seat
     * and who stays behind, so callers pass an ordered map.
     */
    static Plan plan(int seats, int pilotPlace, UUID pilot, Map<UUID, Integer> aboard, int standing) {
        Map<UUID, Integer> places = new LinkedHashMap<>();
        List<UUID> left = new ArrayList<>();
        Set<Integer> taken = new HashSet<>();
        places.put(pilot, pilotPlace);
        taken.add(pilotPlace);
        // First pass: a rider keeps the seat he holds if it is in range and still free. Of two
        // riders recorded on one seat, the earlier one keeps it, and no other rider ever keeps the
        // pilot's seat. A console pilot (-2) blocks no seat, because -2 lies outside 0..seats-1.
        for (Map.Entry<UUID, Integer> e : aboard.entrySet()) {
            if (!pilot.equals(e.getKey()) && e.getValue() >= 0 && e.getValue() < seats && taken.add(e.getValue())) {
                places.put(e.getKey(), e.getValue());
            }
        }
        // next only grows, because taken only gains entries, so every free seat is handed out at
        // most once, lowest first.
        int next = 0;
        // Example: 3 seats, pilot on 0, aboard st(-1), sa(2), pi(0), nx(-1) and no standing
        // places. That gives pi 0, sa keeps 2, st gets 1 and nx is left. With one standing place,
        // nx flies on -3 instead.
        for (UUID id : aboard.keySet()) {
            if (pilot.equals(id) || places.containsKey(id)) {
                continue;
            }
            while (next < seats && taken.contains(next)) {
                next++;
            }
            if (next < seats) {
                places.put(id, next);
                taken.add(next);
            } else if (standing > 0) {
                // -3: flies standing, on a standing place.
                places.put(id, ShipHull.WALKER);
                // This counts down the parameter itself, so at most the given number of riders are
                // put on -3.
                standing--;
            } else {
                // More riders than places: the rest stays behind when the ship takes off.
                left.add(id);
            }
        }
        return new Plan(places, left);
    }

    /** The pilot's place: his seat, -2 for the console when the ship has one, otherwise 0. */
    static int pilotPlace(VehicleSpec spec) {
        // A pilot seat wins over a console. A ship with neither flies its pilot on seat 0.
        VehicleSpec.Seat s = spec.pilotSeat();
        if (s != null) {
            return s.index();
        }
        return spec.pilotStand() != null ? ShipHull.STAND : 0;
    }

    /** The star system body of the dimension's planet, or null. */
    static StarSystem.Body body(String dimension) {
        // A string that is not a valid id gives null here, and so no body.
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        SpaceLayout.Planet planet = id == null ? null : SpaceLayout.Planet.of(id);
        return planet == null ? null : StarSystem.Body.of(planet);
    }

    /** Whether space exists and both dimensions are planets a ship can fly between. */
    static boolean flies(MinecraftServer server, String fromDim, String toDim) {
        return server.m_129880_(ShipVoyage.SPACE) != null
                && body(fromDim) != null && body(toDim) != null;
    }

    /** The voyage in flight this player pilots, or null. */
    static VehicleVoyage.Voyage flightOf(MinecraftServer server, UUID pilot) {
        if (server == null || pilot == null) {
            return null;
        }
        // All voyages are scanned, and the first flight with this pilot wins.
        for (VehicleVoyage.Voyage v : VehicleVoyage.Record.of(server).voyages.values()) {
            if (v.phase == VehicleVoyage.Phase.FLIGHT && pilot.equals(v.pilot)) {
                return v;
            }
        }
        return null;
    }

    // ---- take-off: the voyage becomes a flight ------------------------------------------------ //

    /** Turns the voyage into a flight: hands out the places, departs the pilot's ship body and clears
     *  the ship's place. Returns false when the ship has no spec or the departure is refused. */
    static boolean takeOff(MinecraftServer server, VehicleVoyage.Record r, VehicleVoyage.Voyage v,
                           ServerLevel from, ServerPlayer pilot, RoundShipEntity round, long now) {
        VehicleSpec spec = VehicleSpec.of(v.kind);
        if (spec == null) {
            return false;
        }
        // The old site and probe count are cleared so that the landing search starts fresh for
        // this flight.
        v.site = null;
        v.measured = 0;
        Map<ServerPlayer, Integer> aboard = VehicleVoyage.aboardNow(from, v, round);
        Map<UUID, Integer> onBoard = new LinkedHashMap<>();
        aboard.forEach((p, place) -> onBoard.put(p.m_20148_(), place));
        Plan plan = plan(spec.seats().size(), pilotPlace(spec), pilot.m_20148_(), onBoard, standingFor(v.kind));
        // A round ship departs from its entity's position. An anchored ship, or a round ship whose
        // entity is missing, departs from the block centre of its place (+0.5 on x and z).
        Vec3 at = v.kind.carrier() == VehicleKind.Carrier.ENTITY && round != null
                ? round.m_20182_() : new Vec3(v.from.m_123341_() + 0.5, v.from.m_123342_(), v.from.m_123343_() + 0.5);
        // standers can move riders from places into left. It must run before the travellers are
        // copied from the plan and before the left riders are let off below.
        standers(v, spec, plan, aboard.keySet());
        v.travellers.clear();
        v.travellers.putAll(plan.places());
        // body() and boarded() find the voyage only through flightOf, which needs phase FLIGHT,
        // and the hull is dressed from the travellers and the walking map. All three are set
        // before the departure is asked for.
        v.phase = VehicleVoyage.Phase.FLIGHT;
        // The departure is asked for before anything is taken away in the world.
        String refused = PodTakeover.departShip(pilot, at, body(v.toDim));
        if (refused != null) {
            // On refusal the phase goes back to SEARCH and the feet recorded by standers are
            // dropped. The site was cleared above, so a later take-off searches again.
            v.phase = VehicleVoyage.Phase.SEARCH;
            WALKING.remove(v.ship);
            return false;
        }
        v.departedAt = now;
        // The riders without a place are let off and stay behind.
        for (UUID id : plan.left()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                unseat(p);
                p.m_213846_(Component.m_237115_("message.dmzsparking.vehicle.flight.no_seat")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
        // An anchored ship is torn down at its place; a round ship is removed.
        if (v.kind.carrier() == VehicleKind.Carrier.ANCHOR) {
            VehicleVoyage.leadOut(from, v);
            String why = VehicleTeardown.start(from, v.from, v.ship, VehicleTeardown.Origin.FLIGHT);
            // A failed teardown is only logged: the flight goes on with the ship's place not
            // cleared.
            if (why != null) {
                DMZSparking.LOGGER.warn("[Vehicle] {} {} lifted off, but its place at {} could not be cleared: {}.",
                        v.kind.id(), v.ship, v.from.m_123344_(), why);
            }
        } else if (round != null) {
            round.m_20153_();
            round.m_146870_();
        }
        // The hold on the source chunks is released.
        VehicleVoyage.release(from, VehicleLanding.chunks(v.kind, v.from, v.facing));
        v.heldFrom = false;
        r.m_77762_();
        pilot.m_213846_(Component.m_237115_("message.dmzsparking.vehicle.flight.departed_walk")
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[Vehicle] {} {} lifts off from {} {} with {} aboard ({} stay), course {}.",
                v.kind.id(), v.ship, v.fromDim, v.from.m_123344_(), plan.places().size(), plan.left().size(), v.toDim);
        return true;
    }

    /** Records the model-space feet of every rider flying standing. Where the deck is not free at his
     *  feet he gets a standing spot; without one he stays behind. */
    private static void standers(VehicleVoyage.Voyage v, VehicleSpec spec, Plan plan, Collection<ServerPlayer> aboard) {
        VehicleCells cells = VehicleCells.of(v.kind);
        Map<UUID, Vec3> feet = walking(v.ship);
        // The ship's feet map is emptied first, so feet from an earlier flight of the same ship
        // never carry over.
        feet.clear();
        for (ServerPlayer p : aboard) {
            Integer place = plan.places().get(p.m_20148_());
            if (place != null && place == ShipHull.WALKER) {
                // Feet are kept in model space, relative to the departure place and its facing, so
                // they hold however the hull turns and wherever it lands.
                Vec3 here = VehicleSpec.toModel(v.from, v.facing, p.m_20182_());
                boolean free = cells != null && HullDeck.free(cells, spec.extent(), here);
                // Without cells there is no spot at all. standSpot(-3) falls back to place 0's
                // spot when the model has none for -3.
                Vec3 stand = free ? here : (cells == null ? null : standSpot(spec, cells, ShipHull.WALKER));
                DMZSparking.LOGGER.info("[Vehicle] {} flies standing in {} {}: feet {} in the model (world {}), deck rule free={}, stands at {}.",
                        p.m_36316_().getName(), v.kind.id(), v.ship, here, p.m_20182_(), free, stand);
                if (stand == null) {
                    // The plan's map and list are mutable. The rider moves from places to left
                    // here and is let off with the others in takeOff.
                    plan.places().remove(p.m_20148_());
                    plan.left().add(p.m_20148_());
                    continue;
                }
                feet.put(p.m_20148_(), stand);
            }
        }
    }

    /** Dismounts the player; a vehicle seat he sat on is discarded. */
    private static void unseat(ServerPlayer p) {
        // The seat is read before dismounting, because afterwards the player rides nothing. MOVING
        // marks the player only for the dismount and is cleared in finally even if the dismount
        // throws.
        Entity seat = p.m_20202_();
        VehicleVoyage.MOVING.add(p.m_20148_());
        try {
            p.m_20260_(false);
            p.m_8127_();
        } finally {
            VehicleVoyage.MOVING.remove(p.m_20148_());
        }
        if (seat instanceof VehicleSeat s) {
            s.m_146870_();
        }
    }

    // ---- flight: the flying hull, body and landing --------------------------------------------- //

    @Override
    public TravelPod body(ServerLevel level, ServerPlayer pilot) {
        // No flight for this pilot gives no hull (null).
        VehicleVoyage.Voyage v = flightOf(level.m_7654_(), pilot.m_20148_());
        ShipHull hull = v == null ? null
                : (ShipHull) ((EntityType<?>) VehicleRegistration.SHIP_HULL.get()).m_20615_(level);
        if (hull != null) {
            VehicleBook.Entry e = VehicleBook.of(level.m_7654_()).get(v.ship);
            // The hull gets a copy of the recorded feet as they are now. Without a book entry the
            // tier counts as 0.
            hull.dress(v.kind, v.ship, v.facing.m_122435_(), v.travellers,
                    Map.copyOf(walking(v.ship)), pace(v.kind, e == null ? 0 : e.tier));
        }
        return hull;
    }

    @Override
    public void boarded(ServerPlayer pilot, TravelPod body) {
        MinecraftServer server = pilot.m_20194_();
        VehicleVoyage.Voyage v = flightOf(server, pilot.m_20148_());
        if (v == null) {
            return;
        }
        // Every other traveller who is online, alive and not on a journey of his own boards the hull.
        for (UUID id : List.copyOf(v.travellers.keySet())) {
            ServerPlayer p = id.equals(pilot.m_20148_()) ? null : server.m_6846_().m_11259_(id);
            if (p != null && p.m_6084_() && !p.m_5833_() && p.m_20202_() != body
                    && Journeys.of(server).of(id) == null) {
                board(p, body);
            }
        }
    }

    /** Puts the player into the flying hull; a rider flying standing starts walking on a standing spot. */
    static void board(ServerPlayer p, TravelPod body) {
        Entity seat = p.m_20202_();
        VehicleVoyage.MOVING.add(p.m_20148_());
        try {
            p.m_20260_(false);
            p.m_8127_();
            // The player is first taken to the hull's level and position, and only then mounted on
            // it.
            p.m_8999_((ServerLevel) body.m_9236_(), body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    p.m_146908_(), p.m_146909_());
            p.m_7998_(body, true);
        } finally {
            VehicleVoyage.MOVING.remove(p.m_20148_());
        }
        if (seat instanceof VehicleSeat s) {
            s.m_146870_();
        }
        // Only a standing rider who is not yet walking is put on the standing spot, so boarding
        // again never moves someone already walking.
        if (body instanceof ShipHull hull && hull.placeOf(p.m_20148_()) == ShipHull.WALKER
                && !hull.walking(p.m_20148_()) && hull.kind() != null) {
            VehicleSpec spec = VehicleSpec.of(hull.kind());
            VehicleCells cells = VehicleCells.of(hull.kind());
            Vec3 at = spec != null && cells != null
                    ? standSpot(spec, cells, ShipHull.WALKER) : null;
            if (at != null) {
                hull.walk(p.m_20148_(), at, true);
            }
        }
    }

    @Override
    public boolean mayCourse(ServerPlayer pilot, StarSystem.Body body) {
        VehicleVoyage.Voyage v = flightOf(pilot.m_20194_(), pilot.m_20148_());
        // Without a ship flight any ground world; a ship only the worlds that fit its kind.
        return body.planet != null && (v == null
                ? VehicleAreas.GROUND_WORLDS.contains(body.planet.dimension.toString())
                : VehicleAreas.fits(body.planet.dimension.toString(), v.kind));
    }

    /** Whether the landing site is searched before the flight, for a target that asks for it. */
    static boolean searchesFirst(MinecraftServer server, VehicleVoyage.Voyage v) {
        return v.site == null
                && VehicleAreas.SEARCH_BEFORE.contains(v.toDim) && flies(server, v.fromDim, v.toDim);
    }

    @Override
    public PodTakeover.SiteStep siteStep(ServerPlayer pilot, ServerLevel level, BlockPos around) {
        MinecraftServer server = pilot.m_20194_();
        VehicleVoyage.Voyage v = flightOf(server, pilot.m_20148_());
        String dim = level.m_46472_().m_135782_().toString();
        // A world the kind does not fit gives no site at once, the same answer searchStep gives
        // when it runs out.
        if (v == null || !VehicleAreas.fits(dim, v.kind)) {
            return new PodTakeover.SiteStep(null, true);
        }
        VehicleVoyage.Record r = VehicleVoyage.Record.of(server);
        long now = server.m_129783_().m_46467_();
        // A new target world or aim restarts the search.
        if (!dim.equals(v.toDim) || v.aimX != around.m_123341_() || v.aimZ != around.m_123343_()) {
            // The chunks held in the old target world are released before toDim is replaced, while
            // its level can still be found by that name.
            VehicleVoyage.release(VehicleVoyage.levelOf(server, v.toDim), v.heldTo);
            v.heldTo.clear();
            v.toDim = dim;
            v.aimX = around.m_123341_();
            v.aimZ = around.m_123343_();
            v.candidate = 0;
            v.measured = 0;
            v.site = null;
            v.building = false;
            // Long.MIN_VALUE means no candidate's chunks are held yet, so the 1200-tick time-outs
            // only count from a real hold.
            v.candidateSince = Long.MIN_VALUE;
            r.m_77762_();
        }
        return searchStep(r, v, level, now);
    }

    /** One step of the landing-site search around the aim: at most 24 candidates are measured, and a
     *  candidate whose chunks or ground are not ready within 1200 ticks is skipped. */
    static PodTakeover.SiteStep searchStep(VehicleVoyage.Record r, VehicleVoyage.Voyage v,
                                           ServerLevel level, long now) {
        String dim = level.m_46472_().m_135782_().toString();
        List<int[]> candidates = VehicleLanding.candidates(v.aimX, v.aimZ,
                VehicleLanding.step(v.kind));
        // Candidates passed over here are never probed and do not count toward the 24.
        while (v.candidate < candidates.size()
                && VehicleLanding.skipUnloaded(v.toDim, candidates.get(v.candidate)[0], candidates.get(v.candidate)[1])) {
            v.candidate++;
        }
        // Giving up also rewinds candidate and measured to 0, so the next step starts again from
        // the first candidate.
        if (v.candidate >= candidates.size() || v.measured >= 24) {
            VehicleVoyage.release(level, v.heldTo);
            v.heldTo.clear();
            v.candidate = 0;
            v.measured = 0;
            r.m_77762_();
            DMZSparking.LOGGER.info("[Vehicle] no landing site for {} {} round {}/{} in {}.",
                    v.kind.id(), v.ship, v.aimX, v.aimZ, dim);
            return new PodTakeover.SiteStep(null, true);
        }
        int[] c = candidates.get(v.candidate);
        Set<ChunkPos> need = VehicleLanding.chunks(dim, v.kind, new BlockPos(c[0], 64, c[1]), v.facing);
        // Chunks are re-held only when the needed set changes, and that is also when the
        // candidate's clock starts.
        if (!v.heldTo.equals(need)) {
            VehicleVoyage.release(level, v.heldTo);
            v.heldTo.clear();
            VehicleVoyage.hold(level, need);
            v.heldTo.addAll(need);
            v.candidateSince = now;
        }
        for (ChunkPos p : need) {
            if (!level.m_7232_(p.f_45578_, p.f_45579_)) {
                // 1200 ticks is a minute at the usual 20 ticks per second. A candidate that waits
                // longer is dropped, and this step still reports LOOKING.
                if (v.candidateSince != Long.MIN_VALUE && now - v.candidateSince > 1200L) {
                    next(r, v, level);
                }
                return PodTakeover.SiteStep.LOOKING;
            }
        }
        Boolean ready = VehicleLanding.groundReady(level, v.kind, c[0], c[1]);
        // The candidate is not advanced on this path, so every later call gets the same answer.
        if (ready == null) {
            // No map templates for the ground: there is no landing site at all.
            VehicleVoyage.release(level, v.heldTo);
            v.heldTo.clear();
            r.m_77762_();
            DMZSparking.LOGGER.warn("[Vehicle] {} {}: Beerus' planet has no map templates in this jar - no landing site.",
                    v.kind.id(), v.ship);
            return new PodTakeover.SiteStep(null, true);
        }
        if (!ready) {
            if (v.candidateSince != Long.MIN_VALUE && now - v.candidateSince > 1200L) {
                next(r, v, level);
            }
            return PodTakeover.SiteStep.LOOKING;
        }
        VehicleLanding.Probe probe = VehicleLanding.probe(level, v.kind, c[0], c[1], v.facing);
        // Only probes actually run are counted, so a round makes at most 24 probes however many
        // candidates there are.
        v.measured++;
        if (probe.refusal() != null) {
            next(r, v, level);
            return PodTakeover.SiteStep.LOOKING;
        }
        v.site = probe.anchor();
        // The chunks are let go once the site is known. landing() holds the site's own set again.
        VehicleVoyage.release(level, v.heldTo);
        v.heldTo.clear();
        r.m_77762_();
        DMZSparking.LOGGER.info("[Vehicle] {} {} will come down at {} in {}.",
                v.kind.id(), v.ship, v.site.m_123344_(), dim);
        return new PodTakeover.SiteStep(new Vec3(v.site.m_123341_() + 0.5,
                v.site.m_123342_(), v.site.m_123343_() + 0.5), false);
    }

    /** Moves on to the next candidate, releasing the chunks held for the current one. */
    private static void next(VehicleVoyage.Record r, VehicleVoyage.Voyage v, ServerLevel level) {
        VehicleVoyage.release(level, v.heldTo);
        v.heldTo.clear();
        v.candidate++;
        // The sentinel makes the next candidate's clock start only when its chunks are held.
        v.candidateSince = Long.MIN_VALUE;
        r.m_77762_();
    }

    @Override
    public PodTakeover.Landing landing(ServerPlayer pilot, ServerLevel level, Vec3 spot) {
        MinecraftServer server = pilot.m_20194_();
        VehicleVoyage.Voyage v = flightOf(server, pilot.m_20148_());
        // Without a ship flight nothing of the ship holds the landing back.
        if (v == null) {
            return PodTakeover.Landing.READY;
        }
        if (v.site == null || !level.m_46472_().m_135782_().toString().equals(v.toDim)) {
            return PodTakeover.Landing.LOST;
        }
        VehicleVoyage.Record r = VehicleVoyage.Record.of(server);
        // Already standing at the site: ready.
        if (standsAt(server, v.ship, v.toDim, v.site)) {
            return PodTakeover.Landing.READY;
        }
        if (VehicleBuild.running(server, v.ship)) {
            return PodTakeover.Landing.WAIT;
        }
        long now = server.m_129783_().m_46467_();
        // A landing build that ended without the ship standing there was undone: search on.
        if (v.building) {
            DMZSparking.LOGGER.info("[Vehicle] landing build of {} at {} undone - searching on.",
                    v.ship, v.site.m_123344_());
            return lost(r, v, level);
        }
        // This uses the chunk set of the site itself. When it differs from what is held, it is
        // held anew and the 1200-tick clock restarts.
        Set<ChunkPos> need = VehicleLanding.chunks(v.kind, v.site, v.facing);
        if (!v.heldTo.equals(need)) {
            VehicleVoyage.release(level, v.heldTo);
            v.heldTo.clear();
            VehicleVoyage.hold(level, need);
            v.heldTo.addAll(need);
            v.candidateSince = now;
        }
        for (ChunkPos p : need) {
            if (!level.m_7232_(p.f_45578_, p.f_45579_)) {
                // Chunks not loaded within 1200 ticks: the site is lost.
                return v.candidateSince != Long.MIN_VALUE && now - v.candidateSince > 1200L
                        ? lost(r, v, level) : PodTakeover.Landing.WAIT;
            }
        }
        VehicleBook.Entry e = VehicleBook.of(server).get(v.ship);
        if (v.kind.carrier() == VehicleKind.Carrier.ENTITY) {
            // A round ship is placed on landing; here the site only has to pass the check.
            return e != null && VehiclePlacement.check(level, v.kind, v.site, v.facing) == null
                    ? PodTakeover.Landing.READY : lost(r, v, level);
        }
        // The site is probed again because the ground may have changed since the search. The probe
        // must still give the very same anchor.
        VehicleLanding.Probe probe = VehicleLanding.probe(level, v.kind, v.site.m_123341_(), v.site.m_123343_(), v.facing);
        if (e == null || probe.refusal() != null || !probe.anchor().equals(v.site)) {
            return lost(r, v, level);
        }
        VehicleBuild.start(level, v.kind, v.site, v.facing, e, VehicleBuild.Origin.VOYAGE);
        // building stays true while the build runs, so a build that ends without the ship standing
        // at the site is read as undone on a later call.
        v.building = true;
        r.m_77762_();
        return PodTakeover.Landing.WAIT;
    }

    /** The landing site is gone: the search goes on with the next candidate. */
    private static PodTakeover.Landing lost(VehicleVoyage.Record r, VehicleVoyage.Voyage v, ServerLevel level) {
        v.site = null;
        v.building = false;
        next(r, v, level);
        return PodTakeover.Landing.LOST;
    }

    /** Whether the book has this ship parked at the spot in that dimension, with no build running. */
    static boolean standsAt(MinecraftServer server, UUID ship, String dim, BlockPos at) {
        // A null spot is never stood at. dim must not be null.
        VehicleBook.Entry e = VehicleBook.of(server).get(ship);
        return e != null && at != null && e.where() == VehicleBook.Where.PARKED && at.equals(e.pos())
                && dim.equals(e.dimension()) && !VehicleBuild.running(server, ship);
    }

    @Override
    public void landed(ServerPlayer pilot) {
        MinecraftServer server = pilot.m_20194_();
        VehicleVoyage.Voyage v = flightOf(server, pilot.m_20148_());
        if (v == null) {
            return;
        }
        ServerLevel to = VehicleVoyage.levelOf(server, v.toDim);
        VehicleBook.Entry e = VehicleBook.of(server).get(v.ship);
        if (to == null || e == null || v.site == null) {
            cutFlight(server, v, "its landing site is gone", null, false);
            return;
        }
        if (v.kind.carrier() == VehicleKind.Carrier.ENTITY) {
            // The round ship is placed now, if its site is still free.
            RoundShipEntity ship = VehiclePlacement.check(to, v.kind, v.site, v.facing) == null
                    ? VehiclePlacement.placeEntity(to, v.site, v.facing, e) : null;
            if (ship == null) {
                cutFlight(server, v, "its landing site was taken at the last moment", null, false);
                return;
            }
        } else if (!standsAt(server, v.ship, v.toDim, v.site)) {
            cutFlight(server, v, "it does not stand at its landing site", null, false);
            return;
        }
        VehicleVoyage.Record r = VehicleVoyage.Record.of(server);
        // The voyage leaves the record before anyone is moved. From here on flightOf no longer
        // finds it and cutFlight returns at once for it, so setting the riders down cannot cut
        // this flight a second time.
        r.voyages.remove(v.ship);
        // The walking ends with the flight; the recorded feet are used to set the standing riders down.
        Map<UUID, Vec3> feet = Map.copyOf(walking(v.ship));
        WALKING.remove(v.ship);
        VehicleVoyage.release(to, v.heldTo);
        v.heldTo.clear();
        int carried = 0;
        for (Map.Entry<UUID, Integer> t : v.travellers.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(t.getKey());
            if (p == null) {
                // Logged out: the arrival is owed at login.
                r.arrivals.put(t.getKey(), new VehicleVoyage.Arrival(v.ship, v.kind, v.fromDim,
                        v.from, v.facing, v.toDim, v.site, t.getValue(), true));
                continue;
            }
            // A dead traveller is neither set down nor owed an arrival. The log's second count is
            // every traveller not set down, him included.
            if (!p.m_6084_()) {
                continue;
            }
            // A standing rider lands on his feet where they fit, everyone else on his place.
            if (t.getValue() == ShipHull.WALKER && standIn(p, to, v.kind, v.site, v.facing, feet.get(t.getKey()))) {
                carried++;
            } else {
                seatIn(server, p, v.ship, v.kind, to, v.site, v.facing, t.getValue());
                carried++;
            }
            p.m_213846_(Component.m_237110_("message.dmzsparking.vehicle.travel_arrived",
                    new Object[]{v.toDim, v.site.m_123344_()}));
        }
        r.m_77762_();
        DMZSparking.LOGGER.info("[Vehicle] {} {} landed at {} in {}: {} set on their places, {} owed at login.",
                v.kind.id(), v.ship, v.site.m_123344_(), v.toDim, carried, v.travellers.size() - carried);
    }

    @Override
    public void cut(ServerPlayer pilot, String why, boolean leaving) {
        VehicleVoyage.Voyage v = flightOf(pilot.m_20194_(), pilot.m_20148_());
        if (v != null) {
            // leaving passes the pilot as pilotAway, so his arrival is owed instead of him being
            // brought.
            cutFlight(pilot.m_20194_(), v, why, leaving ? pilot.m_20148_() : null, false);
        }
    }

    /**
     * Cuts a flight off. The ship stands at its landing site if it already stands there, otherwise it is
     * set up again at its place of departure. The travellers are brought to where the ship stands, or
     * owed their arrival at login.
     *
     * @param pilotAway the pilot who left; he is owed his arrival, unless he is online and not yet removed
     * @param oweAll    owe every traveller his arrival at login instead of bringing him now
     */
    static void cutFlight(MinecraftServer server, VehicleVoyage.Voyage v, String why, UUID pilotAway,
                          boolean oweAll) {
        VehicleVoyage.Record r = VehicleVoyage.Record.of(server);
        // Only the voyage object still in the record is cut. A second call, or one with a stale
        // voyage, does nothing, so cutting twice is harmless.
        if (r.voyages.get(v.ship) != v) {
            return;
        }
        r.voyages.remove(v.ship);
        r.m_77762_();
        WALKING.remove(v.ship);
        ServerLevel to = VehicleVoyage.levelOf(server, v.toDim);
        VehicleVoyage.release(to, v.heldTo);
        v.heldTo.clear();
        String standDim;
        BlockPos standAt;
        // If the landing build already finished, the ship stays at the site. In every other case,
        // a running build included, it goes back to its departure place.
        if (standsAt(server, v.ship, v.toDim, v.site)) {
            standDim = v.toDim;
            standAt = v.site;
        } else {
            // A landing build still running is cancelled; the ship goes back to where it came from.
            if (VehicleBuild.running(server, v.ship)) {
                VehicleBuild.cancel(server, v.ship);
            }
            standDim = v.fromDim;
            standAt = v.from;
            standAgain(server, v);
        }
        int brought = 0;
        int owed = 0;
        for (Map.Entry<UUID, Integer> t : v.travellers.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(t.getKey());
            boolean pilot = t.getKey().equals(pilotAway);
            // A pilot who left but is still online and not yet removed is skipped altogether: he
            // is neither brought nor owed.
            if (pilot && p != null && !p.m_9232_()) {
                continue;
            }
            // Offline travellers, the departed pilot, and everyone under oweAll are owed an
            // arrival at wherever the ship stands. An online but dead traveller gets nothing here.
            if (p == null || pilot || oweAll) {
                r.arrivals.put(t.getKey(), new VehicleVoyage.Arrival(v.ship, v.kind, v.fromDim, v.from,
                        v.facing, standDim, standAt, t.getValue(), true));
                owed++;
            } else if (p.m_6084_()) {
                bring(server, p, v.ship, v.kind, standDim, standAt, v.facing, t.getValue());
                p.m_213846_(Component.m_237115_("message.dmzsparking.vehicle.flight.cut")
                        .m_130940_(ChatFormatting.GOLD));
                brought++;
            }
        }
        DMZSparking.LOGGER.info("[Vehicle] the flight of {} {} is cut ({}): the ship stands at {} in {}; {} brought, {} owed at login.",
                v.kind.id(), v.ship, why, standAt.m_123344_(), standDim, brought, owed);
    }

    /**
     * Sets the ship up again at its place of departure: an anchored ship is rebuilt, a round ship placed.
     * Where that fails the ship is packed and its capsule delivered to its owner.
     */
    private static void standAgain(MinecraftServer server, VehicleVoyage.Voyage v) {
        VehicleBook book = VehicleBook.of(server);
        VehicleBook.Entry e = book.get(v.ship);
        ServerLevel from = VehicleVoyage.levelOf(server, v.fromDim);
        if (e == null) {
            DMZSparking.LOGGER.warn("[Vehicle] {} {} has no book entry any more - nothing to set down.",
                    v.kind.id(), v.ship);
            return;
        }
        // The rebuild is started, not awaited. A missing departure level falls through to packing
        // for both carriers.
        if (from != null && v.kind.carrier() == VehicleKind.Carrier.ANCHOR) {
            VehicleBuild.start(from, v.kind, v.from, v.facing, e, VehicleBuild.Origin.CAPSULE);
            return;
        }
        if (from != null) {
            // The chunk of the place is loaded before the round ship is placed there.
            from.m_6325_(v.from.m_123341_() >> 4, v.from.m_123343_() >> 4);
            if (VehiclePlacement.check(from, v.kind, v.from, v.facing) == null
                    && VehiclePlacement.placeEntity(from, v.from, v.facing, e) != null) {
                return;
            }
        }
        book.packed(e);
        // A capsule is owed only if none was issued yet.
        e.capsuleOwed = !e.capsuleIssued;
        book.m_77762_();
        VehicleBuild.deliver(server, e);
        DMZSparking.LOGGER.info("[Vehicle] {} {} could not stand at {} again - its capsule goes to its owner.",
                v.kind.id(), v.ship, v.from.m_123344_());
    }

    /** Brings a traveller of a cut flight to the ship: onto his place if it stands there, otherwise beside it. */
    static void bring(MinecraftServer server, ServerPlayer p, UUID ship, VehicleKind kind,
                      String dim, BlockPos at, Direction facing, int place) {
        ServerLevel level = VehicleVoyage.levelOf(server, dim);
        if (level == null) {
            return;
        }
        level.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4);
        // standsAt is false while a build for the ship runs, so right after standAgain starts a
        // rebuild the traveller is set beside the place. An anchored ship also needs the block
        // entity at its anchor to carry the same ship id.
        boolean stands = kind.carrier() == VehicleKind.Carrier.ENTITY
                ? VehicleVoyage.roundAt(level, ship, at) != null
                : standsAt(server, ship, dim, at) && level.m_7702_(at) instanceof VehicleAnchorBlockEntity be && ship.equals(be.ship());
        if (stands) {
            seatIn(server, p, ship, kind, level, at, facing, place);
        } else {
            beside(p, level, at, kind);
        }
    }

    /**
     * Sets the player onto his place in the standing ship: a round ship is mounted and the seat chosen;
     * in an anchored ship he is moved to his seat, the console (-2), or the first seat, and seated there.
     */
    static void seatIn(MinecraftServer server, ServerPlayer p, UUID ship, VehicleKind kind, ServerLevel level,
                       BlockPos anchor, Direction facing, int place) {
        VehicleSpec spec = VehicleSpec.of(kind);
        // Without a spec the player is not moved at all.
        if (spec == null) {
            return;
        }
        if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
            RoundShipEntity round = VehicleVoyage.roundAt(level, ship, anchor);
            if (round == null) {
                beside(p, level, anchor, kind);
                return;
            }
            Vec3 at = round.m_20182_();
            move(p, level, at);
            // A negative place keeps whatever seat mounting gave. Only a seat index is moved to.
            if (p.m_7998_(round, true) && place >= 0 && round.getSeatIndex(p) != place) {
                round.moveToSeat(p, place);
            }
            return;
        }
        // The console is used only for -2 on a ship that has one. A valid seat index gives that
        // seat. Everything else, -3 and a console-less -2 included, gives the first seat's centre,
        // or the anchor itself when the model has no seats.
        Vec3 target = place == ShipHull.STAND && spec.pilotStand() != null
                ? VehicleSpec.toWorld(anchor, facing, spec.pilotStand())
                : (place >= 0 && place < spec.seats().size()
                        ? VehicleSpec.toWorld(anchor, facing, spec.seats().get(place).center())
                        : VehicleSpec.toWorld(anchor, facing, spec.seats().isEmpty()
                                ? Vec3.f_82478_ : spec.seats().get(0).center()));
        move(p, level, target);
        String sat = "standing";
        if (place >= 0) {
            // A refused seat leaves him standing at that seat's centre.
            String why = VehicleSeat.sit(level, anchor, place, p);
            sat = why == null
                    ? "seated on " + place : "seat " + place + " refused (" + why + "), standing there";
        } else if (place == ShipHull.STAND) {
            PilotStand.hand(level, anchor, p.m_20148_());
            sat = "at the console";
        }
        BlockPos feet = BlockPos.m_274446_(target);
        DMZSparking.LOGGER.info("[Vehicle] {} set into {} at {} in {}: below {}, at the foot {}, over the head {}, {}.",
                p.m_36316_().getName(), kind.id(), feet.m_123344_(),
                level.m_46472_().m_135782_(), blockId(level, feet.m_7495_()),
                blockId(level, feet), blockId(level, feet.m_6630_(2)), sat);
    }

    /** Sets the player on his recorded feet in the landed ship if his body fits there; returns whether it did. */
    static boolean standIn(ServerPlayer p, ServerLevel level, VehicleKind kind, BlockPos anchor, Direction facing, Vec3 feet) {
        if (feet == null) {
            return false;
        }
        Vec3 target = VehicleSpec.toWorld(anchor, facing, feet);
        // A player-sized box, 0.6 wide and 1.8 high, centred on the feet.
        AABB body = new AABB(target.f_82479_ - 0.3, target.f_82480_, target.f_82481_ - 0.3,
                target.f_82479_ + 0.3, target.f_82480_ + 1.8, target.f_82481_ + 0.3).m_82406_(0.001);
        boolean free = level.m_45772_(body);
        BlockPos at = BlockPos.m_274446_(target);
        DMZSparking.LOGGER.info("[Vehicle] {} lands on his feet in {} at {} in {}: below {}, at the foot {}, over the head {}, free={}.",
                p.m_36316_().getName(), kind.id(), at.m_123344_(), level.m_46472_().m_135782_(),
                blockId(level, at.m_7495_()), blockId(level, at), blockId(level, at.m_6630_(2)), free);
        // When blocked he is not moved, and the caller sets him on a place instead.
        if (free) {
            move(p, level, target);
        }
        return free;
    }

    /** Sets the player on a ring of twelve points around the place: the first that ExitRule passes,
     *  otherwise the ring's first point. */
    static void beside(ServerPlayer p, ServerLevel level, BlockPos at, VehicleKind kind) {
        VehicleSpec spec = VehicleSpec.of(kind);
        // Ring radius is the ship's radius plus 2, or 6 without a spec.
        double rad = (spec == null ? 4.0 : spec.radius()) + 2.0;
        List<Vec3> ring = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            double angle = Math.toRadians(k * 30.0);
            // Point k lies at k × 30 degrees, k 0 to the north (-z) and k 3 to the east (+x).
            // Example: place (100, _, 200) with radius 6 gives block (100, 194) for k 0, feet
            // (100.5, h, 194.5), and (106, 200) for k 3.
            int x = (int) Math.floor(at.m_123341_() + 0.5 + Math.sin(angle) * rad);
            int z = (int) Math.floor(at.m_123343_() + 0.5 - Math.cos(angle) * rad);
            // The height is the top surface, ignoring leaves.
            ring.add(new Vec3(x + 0.5, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5));
            names.add("outside_" + k);
        }
        ExitRule.Result res = ExitRule.find(level, p, ring, names);
        // With no passing spot he still goes to the first point, unchecked.
        Vec3 spot = res.spot() != null ? res.spot().feet() : ring.get(0);
        move(p, level, spot);
        DMZSparking.LOGGER.info("[Vehicle] {} set beside the place of {} at {} in {}: {} ({}).",
                p.m_36316_().getName(), kind.id(), at.m_123344_(), level.m_46472_().m_135782_(),
                BlockPos.m_274446_(spot).m_123344_(),
                res.spot() != null ? res.spot().name() : "no spot passed R-2 - on the ring's first point");
    }

    private static void move(ServerPlayer p, ServerLevel level, Vec3 to) {
        // Dismount and teleport; a vehicle seat he sat on is discarded afterwards.
        Entity seat = p.m_20202_();
        VehicleVoyage.MOVING.add(p.m_20148_());
        try {
            p.m_20260_(false);
            p.m_8127_();
            p.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, p.m_146908_(), p.m_146909_());
        } finally {
            VehicleVoyage.MOVING.remove(p.m_20148_());
        }
        if (seat instanceof VehicleSeat s) {
            s.m_146870_();
        }
    }

    private static String blockId(ServerLevel level, BlockPos p) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(level.m_8055_(p).m_60734_()));
    }

    // ---- the walking in the flying hull ------------------------------------------------------ //

    /** Where each walker stands in the model of a flying ship, per ship. */
    private static final Map<UUID, Map<UUID, Vec3>> WALKING = new ConcurrentHashMap<>();

    /** How close (horizontally) a seat must be for a walker to sit down on it. */
    static final double SIT_REACH = 2.0;

    static Map<UUID, Vec3> walking(UUID ship) {
        // Anything written to this map is lost.
        if (ship == null) {
            // Without a ship a throwaway map.
            return new HashMap<>();
        }
        return WALKING.computeIfAbsent(ship, k -> new ConcurrentHashMap<>());
    }

    static double walkingSpeed() {
        return CourseFlight.walkingSpeed();
    }

    /** A walker reports his feet in the flying hull. A step the deck accepts is taken; otherwise he is
     *  set back to his last free spot or a standing spot, or sat on his place when there is none. */
    public static void walkTo(ServerPlayer p, Vec3 feet) {
        // Only a walker riding a ShipHull of known kind is handled. Anyone else is ignored.
        if (!(p.m_20202_() instanceof ShipHull hull) || !hull.walking(p.m_20148_()) || hull.kind() == null) {
            return;
        }
        VehicleCells cells = VehicleCells.of(hull.kind());
        VehicleSpec spec = VehicleSpec.of(hull.kind());
        Vec3 last = hull.walkAt(p.m_20148_());
        if (spec != null && HullDeck.accepts(cells, spec.extent(), last, feet)) {
            // The third argument is false only for an accepted reported step. Every imposed
            // position (boarding, set-back) passes true.
            hull.walk(p.m_20148_(), feet, false);
            return;
        }
        // He goes back to his last spot if it is still free, otherwise to the spot of his place,
        // which for a seat index may be place 0's spot.
        Vec3 back = last != null && spec != null
                && HullDeck.free(cells, spec.extent(), last)
                ? last : (spec == null ? null : standSpot(spec, cells, hull.placeOf(p.m_20148_())));
        if (back == null) {
            // With no spot at all he is sat back on his place.
            hull.sit(p.m_20148_(), null);
        } else {
            hull.walk(p.m_20148_(), back, true);
        }
        DMZSparking.LOGGER.info("[Vehicle] {} reported feet {} in the flying {} - refused (last {}), set to {}.",
                p.m_36316_().getName(), feet, hull.kind().id(), last, back == null ? "his place" : back);
    }

    /**
     * A use in the flying hull: a seated rider tries to rise; a walker opens the furnishing he looks at,
     * or else sits down.
     */
    public static void use(ServerPlayer p) {
        if (p.m_20202_() instanceof ShipHull hull && !hull.walking(p.m_20148_())) {
            // A seated rider never walks or opens furnishings. A failed rise only shows a message.
            if (!hull.rise(p)) {
                p.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.voyage_seated"), true);
            }
            return;
        }
        if (p.m_20202_() instanceof ShipHull hull && hull.walking(p.m_20148_())
                && FlightChests.open(p, hull)) {
            return;
        }
        sitDown(p);
    }

    /** Sits a walker down on the nearest free place within reach and records it in the voyage. */
    public static void sitDown(ServerPlayer p) {
        if (!(p.m_20202_() instanceof ShipHull hull) || !hull.walking(p.m_20148_())) {
            return;
        }
        VehicleSpec spec = VehicleSpec.of(hull.kind());
        Vec3 feet = hull.walkAt(p.m_20148_());
        if (spec == null || feet == null) {
            return;
        }
        // others holds every place taken by someone else, so those seats are skipped. own is -1
        // when he has no place.
        Map<UUID, Integer> places = hull.places();
        Integer own = places.get(p.m_20148_());
        Set<Integer> others = new HashSet<>();
        places.forEach((id, place) -> {
            if (!id.equals(p.m_20148_())) {
                others.add(place);
            }
        });
        int best = sitChoice(spec, feet, own == null ? -1 : own, others);
        if (best == Integer.MIN_VALUE) {
            p.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.flight.no_seat_near"), true);
            return;
        }
        hull.sit(p.m_20148_(), best);
        VehicleVoyage.Voyage v = voyageOf(p.m_20194_(), hull.ship());
        // The travellers are updated so the landing sets him on the new seat.
        if (v != null && v.travellers.containsKey(p.m_20148_())) {
            v.travellers.put(p.m_20148_(), best);
            VehicleVoyage.Record.of(p.m_20194_()).m_77762_();
        }
        // This is the same call tick uses to put a drifted rider back on his seat.
        hull.m_7332_(p);
        p.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.flight.sat_down"), true);
        DMZSparking.LOGGER.info("[Vehicle] {} sits down in the flying {} on place {} (from feet {}).",
                p.m_36316_().getName(), hull.kind().id(), best, feet);
    }

    /** The seat a walker sits down on: free, the pilot's seat only for its own pilot, within reach and
     *  at most 1.5 blocks off in height; the nearest wins. The console (-2) only for its own pilot.
     *  Integer.MIN_VALUE when there is none. */
    static int sitChoice(VehicleSpec spec, Vec3 feet, int own, Set<Integer> others) {
        int best = Integer.MIN_VALUE;
        // Starting at reach squared (4) admits only seats within 2 blocks horizontally. With <=, a
        // later seat at equal distance wins.
        double bestD = SIT_REACH * SIT_REACH;
        for (VehicleSpec.Seat seat : spec.seats()) {
            if (others.contains(seat.index())) {
                continue;
            }
            if (seat.pilot() && own != seat.index()) {
                continue;
            }
            double d = sqHorizontal(seat.center(), feet);
            if (d <= bestD && Math.abs(seat.center().f_82480_ - feet.f_82480_) <= 1.5) {
                best = seat.index();
                bestD = d;
            }
        }
        // The console needs own -2, has no height check, and wins a tie with the nearest seat.
        // Example: feet (0, 0, 0), a seat at (1, 0, 1) and the console at (1, 0, -1) are both 2
        // away, so the console is chosen.
        if (own == ShipHull.STAND && spec.pilotStand() != null
                && sqHorizontal(spec.pilotStand(), feet) <= bestD) {
            best = ShipHull.STAND;
        }
        return best;
    }

    /**
     * Height is left out here and checked separately in sitChoice.
     */
    private static double sqHorizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /** The voyage of this ship if it is in flight, or null. */
    static VehicleVoyage.Voyage voyageOf(MinecraftServer server, UUID ship) {
        VehicleVoyage.Voyage v = server == null || ship == null ? null
                : VehicleVoyage.Record.of(server).voyages.get(ship);
        // Only a voyage in its flight phase counts.
        return v == null || v.phase != VehicleVoyage.Phase.FLIGHT ? null : v;
    }

    /** Every tick of a flight: cut it when the pilot or his ship journey is gone, drop walkers who are gone,
     *  board travellers who are off the hull, and reposition riders who drifted from their seat. */
    static void tick(MinecraftServer server, VehicleVoyage.Voyage v) {
        ServerPlayer pilot = v.pilot == null ? null : server.m_6846_().m_11259_(v.pilot);
        // The flight is cut when the pilot is offline or his journey is no longer a ship journey.
        // Travellers are brought now, not owed.
        if (pilot == null || !PodTakeover.shipJourney(Journeys.of(server).of(v.pilot))) {
            cutFlight(server, v, pilot == null ? "its pilot is not here" : "its pilot's journey is over",
                    null, false);
            return;
        }
        // Walkers who are offline, dead or no longer travellers are dropped from the recorded
        // feet.
        walking(v.ship).keySet().removeIf(id -> {
            ServerPlayer walker = server.m_6846_().m_11259_(id);
            return walker == null || !walker.m_6084_() || !v.travellers.containsKey(id);
        });
        TravelPod hull = PodTakeover.shipBody(pilot);
        if (hull == null) {
            return;
        }
        for (UUID id : v.travellers.keySet()) {
            ServerPlayer p = id.equals(v.pilot) ? null : server.m_6846_().m_11259_(id);
            if (p != null && p.m_6084_() && !p.m_5833_() && p.m_20202_() == null
                    && Journeys.of(server).of(id) == null) {
                DMZSparking.LOGGER.info("[Vehicle] {} was off his place in the flying {} - set back on it.",
                        p.m_36316_().getName(), v.kind.id());
                board(p, hull);
            } else if (p != null && p.m_20202_() == hull && p.m_20182_().m_82557_(hull.seatFor(p)) > 1.0e-4) {
                hull.m_7332_(p);
            }
        }
    }

    // ---- login, logout and server lifecycle ---------------------------------------------------- //

    /**
     * A player logging out of a flying hull: his walking spot is forgotten, and if the hull is not a
     * ship body he is dismounted.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p
                && p.m_20202_() instanceof ShipHull hull && hull.ship() != null) {
            walking(hull.ship()).remove(p.m_20148_());
        }
        // Only a player for whom shipBody gives nothing is dismounted, under MOVING. The one with
        // a ship body stays mounted.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_20202_() instanceof ShipHull
                && PodTakeover.shipBody(player) == null) {
            VehicleVoyage.MOVING.add(player.m_20148_());
            try {
                player.m_20260_(false);
                player.m_8127_();
            } finally {
                VehicleVoyage.MOVING.remove(player.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            for (VehicleVoyage.Voyage v : VehicleVoyage.Record.of(p.m_20194_()).voyages.values()) {
                if (v.phase == VehicleVoyage.Phase.FLIGHT && v.travellers.containsKey(p.m_20148_())
                        && !p.m_20148_().equals(v.pilot)) {
                    // A traveller of a flight in progress boards its hull again.
                    ServerPlayer pilot = v.pilot == null ? null
                            : p.m_20194_().m_6846_().m_11259_(v.pilot);
                    TravelPod hull = pilot == null ? null : PodTakeover.shipBody(pilot);
                    if (hull != null) {
                        board(p, hull);
                        p.m_213846_(Component.m_237115_("message.dmzsparking.vehicle.flight.back_aboard_walk")
                                .m_130940_(ChatFormatting.GOLD));
                        DMZSparking.LOGGER.info("[Vehicle] {} logs in during the flight of {} - back on his place in its hull.",
                                p.m_36316_().getName(), v.ship);
                    }
                    // Only the first matching flight is handled. The return also happens when no
                    // hull was found.
                    return;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        cutAll(event.getServer(), "the server stops");
    }

    /** Flights still recorded at start were not ended before the last stop: they are cut. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        cutAll(event.getServer(), "the server stopped without saving its end");
    }

    private static void cutAll(MinecraftServer server, String why) {
        // WALKING is cleared first, so no feet survive a stop or start.
        WALKING.clear();
        // cutFlight removes from the voyages map, so the loop runs over a copy. oweAll is true:
        // travellers are owed arrivals at login, not moved while the server starts or stops.
        for (VehicleVoyage.Voyage v : List.copyOf(VehicleVoyage.Record.of(server).voyages.values())) {
            if (v.phase == VehicleVoyage.Phase.FLIGHT) {
                cutFlight(server, v, why, null, true);
                PodTakeover.forgetShipJourney(server, v.pilot);
            }
        }
    }

    // ---- self-test ----------------------------------------------------------------------------- //

    /** The hand flight's self-checks; an empty list means all hold. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        UUID pi = UUID.fromString("00000000-0000-0000-0000-0000000000b1");
        UUID sa = UUID.fromString("00000000-0000-0000-0000-0000000000b2");
        UUID st = UUID.fromString("00000000-0000-0000-0000-0000000000b3");
        UUID nx = UUID.fromString("00000000-0000-0000-0000-0000000000b4");
        Map<UUID, Integer> aboard = new LinkedHashMap<>();
        aboard.put(st, -1);
        aboard.put(sa, 2);
        aboard.put(pi, 0);
        aboard.put(nx, -1);
        Plan p = plan(3, 0, pi, aboard, 0);
        // Pilot, the seated, the standing in order; the rest stays.
        if (p.places().get(pi) != 0 || p.places().get(sa) != 2
                || p.places().get(st) != 1 || !p.left().equals(List.of(nx))) {
            wrong.add("the seats in flight are handed out wrong (pilot, the seated, the standing in order, the rest stays)");
        }
        Plan cc = plan(4, -2, pi, Map.of(pi, -1), 0);
        if (cc.places().get(pi) != -2 || !cc.left().isEmpty()) {
            wrong.add("the CC pilot does not fly at the console");
        }
        // A rider on the pilot's seat is moved to another one.
        Plan dup = plan(2, 0, pi, new LinkedHashMap<>(Map.of(sa, 0)), 0);
        if (dup.places().get(sa) == null || dup.places().get(sa) == 0) {
            wrong.add("a rider on the pilot's seat keeps it in flight");
        }
        // Standing places take the overflow up to their number.
        Plan stand = plan(3, 0, pi, aboard, 1);
        Plan none = plan(3, 0, pi, aboard, 0);
        // 1 seat and 8 standing places: st, sa and nx all fly on -3, since sa's seat 2 is out of
        // range. With 2 standing places only st and sa do, and nx stays.
        Plan room = plan(1, 0, pi, aboard, 8);
        Plan full = plan(1, 0, pi, aboard, 2);
        if (stand.places().get(nx) == null || stand.places().get(nx) != -3 || !stand.left().isEmpty()
                || none.places().containsKey(nx)
                || room.places().values().stream().filter(x -> x == -3).count() != 3
                || !room.left().isEmpty() || room.places().get(pi) != 0
                || full.left().size() != 1 || full.places().values().stream()
                        .filter(x -> x == -3).count() != 2) {
            wrong.add("those beside the seats do not fly on their feet up to the standing places, or more than those fly");
        }
        if (standingFor(VehicleKind.BARDOCK_LEEK) != 0
                || standingFor(VehicleKind.FRIEZA_DBZ) <= standingFor(VehicleKind.TRANSPORTER)) {
            wrong.add("somebody stands in the round ship in flight, or Frieza's ship has fewer standing places than the transporter");
        }
        // Tier 0 flies at the class scale, higher tiers faster, never past 3.
        if (Math.abs(pace(VehicleKind.CC_NAMEK, 0) - handScale(VehicleKind.CC_NAMEK)) > 1.0e-9
                || pace(VehicleKind.CC_NAMEK, 2) <= pace(VehicleKind.CC_NAMEK, 1)
                || pace(VehicleKind.FRIEZA_DBZ, 40) > 3.0) {
            wrong.add("an engine tier does not speed a model ship up, or speeds it past the ridden body's limit");
        }
        VehicleSpec tv = VehicleSpec.of(VehicleKind.TRANSPORTER);
        VehicleCells tc = VehicleCells.of(VehicleKind.TRANSPORTER);
        if (tv != null && tc != null && tc.size() > 0
                && (standSpot(tv, tc, -3) == null
                        || !HullDeck.free(tc, tv.extent(), standSpot(tv, tc, -3)))) {
            wrong.add("one flying on his feet in the transporter finds no free place beside the seats");
        }
        // A seat in flight turns as in the parked ship.
        for (Direction f : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            // The yaw comes from the facing, so each parked turn must equal the flying one.
            double[] a = VehicleSpec.turn(3.25, -7.5, f);
            double[] b = turnYaw(3.25, -7.5, f.m_122435_());
            if (Math.abs(a[0] - b[0]) > 1e-6 || Math.abs(a[1] - b[1]) > 1e-6) {
                wrong.add("a seat in flight is turned otherwise than in the parked ship (" + f.m_122433_() + ")");
            }
        }
        for (VehicleKind k : VehicleKind.values()) {
            double s = handScale(k);
            if (s < 1.0 || s > 3.0) {
                wrong.add("hand flight of " + k.id() + " is slower than the pod or past its bounds");
            }
        }
        // At scale 1 the ship steers as the pod does; at scale 3 it stays under the body's limit.
        Vec3 look = new Vec3(0.3, 0.1, -0.9).m_82541_();
        Vec3 v0 = new Vec3(0.5, 0.0, -1.0);
        Vec3[] pod = PodHand.steer(Vec3.f_82478_, v0, look, 1.0, 0.0, 0.0, 0.0);
        Vec3[] one = PodHand.steerScaled(Vec3.f_82478_, v0, look, 1.0, 0.0, 0.0, 0.0, 1.0);
        Vec3[] fast = PodHand.steerScaled(Vec3.f_82478_, new Vec3(0.0, 0.0, -20.0), look, 1.0, 0.0, 0.0, 0.0, 3.0);
        // At scale 1 the result must equal the pod's steering. At scale 3, from a speed of 20, it
        // must stay within 9.9.
        if (pod[0].m_82554_(one[0]) > 1e-9 || fast[0].m_82553_() > 9.900000001) {
            wrong.add("a ship's hand flight leaves the pod's rule or exceeds the ridden body's limit");
        }
        if (!VehicleAreas.GROUND_WORLDS.contains("dragonminez:namek")
                || VehicleAreas.fits("dmzsparking:beerus_planet", VehicleKind.FRIEZA_DBZ)
                || !VehicleAreas.fits("dmzsparking:beerus_planet", VehicleKind.CC_NAMEK)
                || VehicleAreas.GROUND_WORLDS.contains("dmzsparking:space")) {
            wrong.add("a ship may set a course for a world not built for it, or not for Namek or Beerus' planet");
        }
        // Pace order of the classes: round ship and transporter, CC and cube, King Cold, Frieza.
        if (handScale(VehicleKind.FRIEZA_DBZ) < handScale(VehicleKind.KING_COLD)
                || handScale(VehicleKind.KING_COLD) < handScale(VehicleKind.CC_NAMEK)
                || handScale(VehicleKind.CC_NAMEK) < handScale(VehicleKind.BARDOCK_LEEK)
                || handScale(VehicleKind.CUBE) != handScale(VehicleKind.CC_NAMEK)
                || handScale(null) != 1.0) {
            wrong.add("the ship classes' pace is out of Arlo's order (round ship and transporter, CC and cube, King Cold, Frieza)");
        }
        wrong.addAll(HullDeck.check());
        if (!FlightChests.opens("minecraft:chest")
                || !FlightChests.opens("minecraft:red_shulker_box")
                || FlightChests.opens("minecraft:furnace")
                || FlightChests.opens("othermod:chest")
                || FlightChests.hit(new Vec3(0.0, 0.5, 3.0), new Vec3(0.0, 0.0, -1.0), -0.5, 0.0, -0.5) != 2.5
                || FlightChests.hit(new Vec3(0.0, 3.0, 3.0), new Vec3(0.0, 0.0, -1.0), -0.5, 0.0, -0.5) != -1.0) {
            wrong.add("a walker would open the wrong furnishing in flight, or miss the chest he looks at");
        }
        // Sitting down: only free seats in reach, the pilot's seat only for the pilot.
        VehicleSpec tr = VehicleSpec.of(VehicleKind.TRANSPORTER);
        if (tr != null && !tr.seats().isEmpty()) {
            VehicleSpec.Seat pilotSeat = tr.pilotSeat();
            VehicleSpec.Seat other = tr.seats().stream()
                    .filter(x -> !x.pilot()).findFirst().orElse(null);
            if (pilotSeat != null && sitChoice(tr, pilotSeat.center(), -1, Set.of()) == pilotSeat.index()) {
                wrong.add("a walker who is not the pilot may sit down on the pilot's seat");
            }
            if (other != null && (sitChoice(tr, other.center(), -1,
                    Set.of()) != other.index()
                    || sitChoice(tr, other.center(), -1, Set.of(other.index())) == other.index())) {
                wrong.add("a walker does not sit on a free seat beside him, or sits on one that is somebody's");
            }
            if (pilotSeat != null && sitChoice(tr, pilotSeat.center().m_82520_(5.0, 0.0, 5.0), pilotSeat.index(),
                    Set.of()) != Integer.MIN_VALUE) {
                wrong.add("a walker sits down on a seat out of reach");
            }
        }
        // The course clock eases from 1:1 down to its slower pace without a jump.
        double slow = CourseFlight.clockAt(100, 50, 50, 1.0, 0.25, 30);
        double before = CourseFlight.clockAt(49, 50, 50, 1.0, 0.25, 30);
        double s1 = CourseFlight.clockAt(51, 50, 50, 1.0, 0.25, 30)
                - CourseFlight.clockAt(50, 50, 50, 1.0, 0.25, 30);
        double s2 = CourseFlight.clockAt(121, 50, 50, 1.0, 0.25, 30)
                - CourseFlight.clockAt(120, 50, 50, 1.0, 0.25, 30);
        // Before the ease starts the clock runs 1:1 (tick 49 reads 49). The first eased step is
        // between 0.97 and 1, and after it the steps settle at 0.25.
        if (Math.abs(before - 49.0) > 1e-9 || s1 > 1.0 + 1e-9
                || s1 < 0.97 || Math.abs(s2 - 0.25) > 1e-9
                || slow >= 100.0 || slow <= 50.0) {
            wrong.add("a course's clock jumps or does not reach its slower pace (" + before
                    + ", " + s1 + ", " + s2 + ")");
        }
        for (int d = 0; d < 40; d++) {
            double step = CourseFlight.clockAt(51 + d, 50, 50, 1.0, 0.25, 30)
                    - CourseFlight.clockAt(50 + d, 50, 50, 1.0, 0.25, 30);
            double next = CourseFlight.clockAt(52 + d, 50, 50, 1.0, 0.25, 30)
                    - CourseFlight.clockAt(51 + d, 50, 50, 1.0, 0.25, 30);
            // Each step may be no larger than the one before and at most 0.05 smaller.
            if (next > step + 1e-9 || step - next > 0.05) {
                wrong.add("a course slows by a jump at tick " + d + " of its ease");
                break;
            }
        }
        return wrong;
    }
}
