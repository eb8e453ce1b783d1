package com.nornelio.dmzsparking.travel;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.divine.DestroyerPlanetBuilder;
import com.nornelio.dmzsparking.divine.PodLanding;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.galaxy.PlanetFate;
import com.nornelio.dmzsparking.origin.OriginBuilder;
import com.nornelio.dmzsparking.origin.OriginWorld;
import com.nornelio.dmzsparking.origin.ShipGuests;
import com.nornelio.dmzsparking.space.PodCourseS2CPacket;
import com.nornelio.dmzsparking.space.SpaceLayout;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PodTakeover {

    private static final TicketType<UUID> SEARCH =
            TicketType.m_9462_("dmzsparking_pod_site", UUID::compareTo);
    /** The reach of the chunk ticket that keeps the ground around a searched site loaded. */
    static final int SEARCH_TICKET = chunkReach(120);

    /** Players whose flight is a return: Vegeta's arrival does not hold their landing back. */
    private static final Set<UUID> RETURNING = ConcurrentHashMap.newKeySet();

    /** The state of one player's search for a landing site. */
    private static final class Site {
        StarSystem.Body body;
        ResourceKey<Level> world;
        BlockPos around;
        /**
         * Set once a spot is found; comeDown acts only when this is set and spot is not null.
         */
        boolean checked;
        boolean failed;
        Vec3 spot;
        /**
         * The ring of the current search, counted from 0 and reset whenever the centre changes.
         */
        int ring;
        /**
         * Whether this search holds the chunk ticket at around.
         */
        boolean ticketed;
        /**
         * The planet's own point, searched first; null when there is a story point or no
         * definition gives one.
         */
        Vec3 exact;
        boolean nearDone;
        boolean story;
        /**
         * The world spawn fallback is taken at most once.
         */
        boolean spawnTried;
    }

    /** The landing-site search of each player. */
    private static final Map<UUID, Site> SITES = new ConcurrentHashMap<>();

    /** A story's say over a flight. */
    public interface Mission {
        StarSystem.Body course(ServerPlayer traveller);
        /** Where the hull sets down, when the story says where: null lets the site of our world be found. */
        default Vec3 landingPoint(ServerPlayer traveller, StarSystem.Body at) { return null; }
        /** Told of each moment of the flight. */
        default void moment(ServerPlayer traveller, Moment into) {}
        /** Whether the story speaks for this hint itself. */
        default boolean says(ServerPlayer traveller, String hint) { return false; }
        /** Whether the traveller may come down. */
        default boolean mayLand(ServerPlayer traveller) { return true; }
    }

    /** A flight's own hull: its body, its landing site and its landing. */
    public interface Hull {
        /** The body the pod flies as. */
        TravelPod body(ServerLevel atLevel, ServerPlayer forPlayer);
        /** Told once the player has boarded the pod. */
        void boarded(ServerPlayer forPlayer, TravelPod newPod);
        /** Whether the player may set course for the target. */
        boolean mayCourse(ServerPlayer player, StarSystem.Body target);
        /** One step of the search for a landing site around the point. */
        SiteStep siteStep(ServerPlayer player, ServerLevel world, BlockPos around);
        /** Whether the landing at the spot is ready, must wait, or has lost its site. */
        Landing landing(ServerPlayer player, ServerLevel world, Vec3 spot);
        /** Told once the player has landed. */
        void landed(ServerPlayer player);
        /** The flight is cut short, with a reason, quietly or not. */
        void cut(ServerPlayer player, String reason, boolean quiet);
    }

    /** One step of the hull's search for where to set the passenger down. */
    public record SiteStep(Vec3 spot, boolean failed) {
        /**
         * Neither a spot nor a failure: the search goes on.
         */
        public static final SiteStep LOOKING = new SiteStep(null, false);
    }

    /** The hull's answer on a landing. */
    public enum Landing { READY, WAIT, LOST }

    /** The last unlock mask sent to each player. */
    private static final Map<UUID, BitSet> UNLOCKS = new ConcurrentHashMap<>();

    private static void comeDown(MinecraftServer server, Journeys journeys,
                                 ServerPlayer player, Journey journey, TravelPod pod, long tick) {
        // Does nothing until this player's search has a checked spot; then the hull, a lone rider
        // or the booked pod decides how the landing goes.
        Site site = SITES.get(player.m_20148_());
        if (journey == null || site == null || !site.checked || site.spot == null) return;

        ServerLevel level = server.m_129880_(site.world);
        if (level == null) { end(server, player, journey, "its destination world is gone"); return; }

        Hull hull = hullOf(journey);
        if (hull != null) {
            // The hull decides its own landing.
            Landing state = hull.landing(player, level, site.spot);
            if (state == Landing.WAIT) {
                tell(player, "message.dmzsparking.vehicle.flight.preparing");
                return;
            }
            if (state == Landing.LOST) {
                // A lost site is searched for afresh.
                site.checked = false;
                site.spot = null;
                site.ring = 0;
                journeys.put(journey.withPlan(journey.plan().withSite(null, false)));
                tellNow(player, "message.dmzsparking.vehicle.flight.site_lost");
                return;
            }
            journey = journey.withDestination(new Journey.Place(level.m_46472_().m_135782_(), site.spot));
            journeys.put(journey);
            // A window of 100 is never under 100, so the crossing goes ahead even while the
            // destination chunk is still loading.
            cross(journeys, player, journey, level, 100L, tick);
            return;
        }
        // Without a booked pod the rider comes down alone.
        if (!bookedPod(journey)) {
            journey = journey.withDestination(new Journey.Place(level.m_46472_().m_135782_(), site.spot));
            journeys.put(journey);
            cross(journeys, player, journey, level, 100L, tick);
            return;
        }
        // The booked pod has to be found first.
        PodBook.Found found = PodBook.settle(server, journeys, journey);
        if (found.look() != PodBook.Look.FOUND) { tell(player, "message.dmzsparking.travel.site_wait_pod"); return; }

        // The booked pod is moved to the site and hidden.
        journey = journeys.of(player.m_20148_());
        Journey.Place to = new Journey.Place(level.m_46472_().m_135782_(), site.spot);
        SpacePodEntity parked = PodBook.move(server, journeys, journey, found.pod(), to);
        if (parked == null) { tell(player, "message.dmzsparking.travel.site_wait_pod"); return; }
        parked.m_6842_(true);

        // Read again after the move, for the same reason.
        journey = journeys.of(player.m_20148_()).withDestination(to);
        journeys.put(journey);
        cross(journeys, player, journey, level, 100L, tick);
    }

    /**
     * Starts the search for a landing site on the target body: a site already checked on the plan,
     * the booked pod where it stands, or else the story's point or DragonMineZ' point.
     */
    private static Site startSite(MinecraftServer server, ServerPlayer player,
                                  Journey journey, StarSystem.Body target) {
        UUID us = player.m_20148_();
        Site site = new Site();
        site.body = target;
        site.world = ResourceKey.m_135785_(Registries.f_256858_, target.planet.dimension);

        Journey.Plan plan = journey.plan();
        Journey.Place found = PodBook.place(journey);
        boolean vegetaWaits = false;

        // Only the target VEGETA is held back, and never for a player in RETURNING.
        if (target == StarSystem.Body.VEGETA && !RETURNING.contains(us)) {
            // Vegeta's landing waits until the arrival there is ready, unless the player is returning.
            vegetaWaits = !VegetaArrival.request(server, "course of " + player.m_36316_().getName()).ready();
        }

        // While Vegeta waits, even a checked site on the plan is not kept, and a fresh search is
        // started.
        if (!vegetaWaits && plan != null && plan.site() != null && plan.siteChecked()
                && plan.site().dimension().equals(target.planet.dimension)) {
            // A landing site already checked on the plan is kept.
            site.around = BlockPos.m_274446_(plan.site().pos());
            site.spot = plan.site().pos();
            site.checked = true;
        } else if (!vegetaWaits && hullOf(journey) == null && found != null
                && found.dimension().equals(target.planet.dimension)
                && journey.origin() != null && found.dimension().equals(journey.origin().dimension())
                && found.pos().m_82554_(journey.origin().pos()) < 1.0D) {
            // The booked pod stands at the origin on the target world: that is the site.
            site.around = BlockPos.m_274446_(found.pos());
            site.spot = found.pos();
            site.checked = true;
            Journeys journeys = Journeys.of(server);
            journeys.put(journey.withPlan(plan.withSite(found, true)));
        } else {
            // The story's landing point if it has one; otherwise DragonMineZ' point, with the
            // planet's own point searched first.
            Mission mission = missionOf(player);
            Vec3 own = mission == null ? null : mission.landingPoint(player, target);
            // The search centres on the story's point when there is one, else on DragonMineZ'
            // point. Exact is set only when there is no story point, so a story's point never gets
            // the own-point rings.
            site.around = BlockPos.m_274446_(own != null ? own : dmzPoint(target, journey));
            site.exact = own != null ? null : ownPoint(target);
            site.story = own != null;
            site.ring = 0;
        }
        SITES.put(us, site);
        return site;
    }

    /** The exact point a destination definition gives for the planet, if any. */
    private static Vec3 ownPoint(StarSystem.Body target) {
        String dimension = target.planet.dimension.toString();
        // The first definition for the dimension with all three coordinates wins.
        for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
            if (dimension.equals(definition.dimension()) && definition.x() != null && definition.y() != null
                    && definition.z() != null) {
                return new Vec3(definition.x().doubleValue(), definition.y().doubleValue(),
                        definition.z().doubleValue());
            }
        }
        return null;
    }

    /** DragonMineZ' landing point for the planet, resolved from the origin; the origin itself where none is defined. */
    private static Vec3 dmzPoint(StarSystem.Body body, Journey journey) {
        String dimension = body.planet.dimension.toString();
        for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
            // The first definition for the dimension decides. The journey's origin must be set,
            // since both paths read its position.
            if (dimension.equals(definition.dimension())) return definition.resolvePosition(journey.origin().pos());
        }
        return journey.origin().pos();
    }

    /** Whether the body is locked for the player. */
    public static boolean locked(ServerPlayer player, StarSystem.Body body) {
        if (body.planet != null) {
            // A verdict from PlanetFate overrides the tag and the definitions, in either
            // direction.
            Boolean settled = PlanetFate.travelLock(player, body.planet.dimension);
            if (settled != null) return settled;
        }
        // A planet whose unlock tag the player does not bear stays locked.
        if (body.planet != null && body.unlockTag != null && !player.m_19880_().contains(body.unlockTag)) return true;
        if (body.planet != null) {
            String dimension = body.planet.dimension.toString();
            for (SpacePodDestinationDefinition definition : SpacePodDestinationRegistry.getServerDestinations()) {
                if (!dimension.equals(definition.dimension())) continue;
                // Only the first definition for the dimension is asked.
                return !definition.unlockRules().test(player);
            }
            // No destination defined for the planet: open.
            return false;
        }
        // A body without a planet is locked only by its tag.
        return body.unlockTag != null && !player.m_19880_().contains(body.unlockTag);
    }

    /** Sends the player's unlock mask and remembers it. */
    public static void pushUnlocks(ServerPlayer player) {
        BitSet mask = unlockMask(player);
        // The mask is remembered before it is sent, so UNLOCKS holds what was last sent.
        UNLOCKS.put(player.m_20148_(), mask);
        SparkingNetwork.sendSpaceUnlocks(player, mask);
    }

    /**
     * Planet bits sit at the body's ordinal, so reordering StarSystem.Body changes which bit means
     * which body in the mask.
     */
    public static BitSet unlockMask(ServerPlayer player) {
        BitSet mask = new BitSet();
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (!locked(player, body)) mask.set(body.ordinal());
        }
        // The ship and the warps have bits of their own.
        if (ShipGuests.open(player)) mask.set(CourseFlight.shipBit());
        for (StarSystem.Body body : StarSystem.Body.values()) if (CourseFlight.warpOpen(player, body)) mask.set(CourseFlight.warpBit(body));
        return mask;
    }

    /**
     * One step of the landing-site search: keeps the chunks around the point loaded, waits for the
     * built worlds there, then searches one ring further out.
     */
    private static void searchStep(MinecraftServer server, Journeys journeys,
                                   ServerPlayer player, Site site) {
        ServerLevel level = server.m_129880_(site.world);
        if (level == null) return;

        // Outside a return, the site on Vegeta is not looked for until the arrival's state allows
        // it; the step waits without counting a ring.
        if (VegetaArrival.isVegeta(level.m_46472_()) && !RETURNING.contains(player.m_20148_())
                && !VegetaArrival.siteMayBeLooked(VegetaArrival.readiness(server).state())) return;

        // One ticket per search, keyed by the player's UUID. Around must not change while it is
        // held, or the release at the end misses it.
        if (!site.ticketed) {
            level.m_7726_().m_8387_(SEARCH, new ChunkPos(site.around), SEARCH_TICKET, player.m_20148_());
            site.ticketed = true;
        }
        // An origin world is built around the point before it is searched.
        OriginWorld map = OriginBuilder.mapOf(level.m_46472_());
        if (map != null) {
            // Building is asked for 48 beyond the ring, but only 24 beyond it is waited for, so
            // the next rings are already being built while this one is searched.
            OriginBuilder.wantFor(player.m_20148_(), map, site.around, site.ring + 48);
            if (!OriginBuilder.ready(level, map, site.around, site.ring + 24)) return;
        }

        // Beerus' planet needs its map templates and its ground built around the point.
        if (DestroyerPlanetBuilder.isPlanet(level) && DestroyerPlanetBuilder.mapMissing(level)) {
            // A failed search keeps its failed mark; comeDown never lands on it, since no spot is
            // set.
            site.failed = true;
            releaseSearch(server, player.m_20148_(), site);
            tellNow(player, "message.dmzsparking.travel.no_map");
            DMZSparking.LOGGER.warn("[Travel] {}: Beerus' planet has no map templates in this jar - no landing site.", player.m_36316_().getName());
            return;
        }
        if (DestroyerPlanetBuilder.isPlanet(level)
                && !DestroyerPlanetBuilder.readyAround(level, site.around, site.ring + 24)) return;

        Hull hull = hullOf(journeys.of(player.m_20148_()));
        if (hull != null) {
            // The hull searches for its own site.
            SiteStep step = hull.siteStep(player, level, site.around);
            // A step with neither a spot nor a failure (LOOKING) means the hull keeps looking on
            // the next step.
            if (step.spot() != null) {
                site.spot = step.spot();
                site.checked = true;
                releaseSearch(server, player.m_20148_(), site);
                Journey mine = journeys.of(player.m_20148_());
                if (mine != null && mine.plan() != null) {
                    journeys.put(mine.withPlan(mine.plan().withSite(
                            new Journey.Place(level.m_46472_().m_135782_(), step.spot()), true)));
                }
            } else if (step.failed()) {
                site.failed = true;
                releaseSearch(server, player.m_20148_(), site);
                tellNow(player, "message.dmzsparking.travel.no_site");
            }
            return;
        }

        // The ring search sets pending[0] when it cannot judge the ring yet; the same ring is then
        // tried again on the next step instead of counting as empty.
        boolean[] pending = new boolean[]{false};
        // The planet's own point is searched first, in up to eight rings.
        if (site.exact != null && !site.nearDone) {
            Vec3 nearby = PodLanding.searchRingNear(level, site.exact, site.ring, pending);
            if (nearby == null) {
                if (pending[0]) return;
                // Rings 0 through 8 are tried around the planet's own point. When ring 8 fails,
                // the ring goes back to 0 for the search around DragonMineZ' point.
                if (++site.ring > 8) { site.nearDone = true; site.ring = 0; }
                return;
            }
            site.spot = nearby;
            site.checked = true;
            releaseSearch(server, player.m_20148_(), site);
            Journey mine = journeys.of(player.m_20148_());
            if (mine != null && mine.plan() != null) {
                journeys.put(mine.withPlan(mine.plan().withSite(
                        new Journey.Place(level.m_46472_().m_135782_(), nearby), true)));
            }
            DMZSparking.LOGGER.info("[Travel] {}'s landing site in {}: {} (ring {} at the height of its own point {}), checked.",
                    player.m_36316_().getName(), level.m_46472_().m_135782_(),
                    BlockPos.m_274446_(nearby).m_123344_(), site.ring, BlockPos.m_274446_(site.exact).m_123344_());
            return;
        }

        Vec3 spot = PodLanding.searchRingFor(level, site.around, site.ring, pending);
        if (spot != null) {
            site.spot = spot;
            site.checked = true;
            releaseSearch(server, player.m_20148_(), site);
            Journey mine = journeys.of(player.m_20148_());
            if (mine != null && mine.plan() != null) {
                journeys.put(mine.withPlan(mine.plan().withSite(
                        new Journey.Place(level.m_46472_().m_135782_(), spot), true)));
            }
            DMZSparking.LOGGER.info("[Travel] {}'s landing site in {}: {} (ring {} around DragonMineZ' point {}), checked.",
                    player.m_36316_().getName(), level.m_46472_().m_135782_(),
                    BlockPos.m_274446_(spot).m_123344_(), site.ring, site.around.m_123344_());
            return;
        }
        if (pending[0]) return;
        // Rings 0 through 96 are tried around the point before the search falls back or gives up.
        site.ring++;
        if (site.ring > 96) {
            BlockPos spawn = level.m_220360_();
            // The offsets are the spawn's x and z minus the centre's, as whole blocks.
            if (spawnNext(site.spawnTried, site.exact != null, site.story,
                    spawn.m_123341_() - site.around.m_123341_(), spawn.m_123343_() - site.around.m_123343_())) {
                // Once, the search moves to the world spawn.
                BlockPos lastAround = site.around;
                // The ticket is released while around still names the old centre, because it has
                // to be removed at the chunk it was added at.
                releaseSearch(server, player.m_20148_(), site);
                site.spawnTried = true;
                site.around = spawn;
                site.ring = 0;
                tellNow(player, "message.dmzsparking.travel.site_spawn");
                DMZSparking.LOGGER.info("[Travel] {}: no safe landing site within {} of DragonMineZ' point {} in {} "
                        + "- searching round the world spawn {}.",
                        player.m_36316_().getName(), 96, lastAround.m_123344_(),
                        level.m_46472_().m_135782_(), spawn.m_123344_());
                return;
            }
            // No site: the search ends, the course stays.
            site.failed = true;
            releaseSearch(server, player.m_20148_(), site);
            tellNow(player, "message.dmzsparking.travel.no_site");
            DMZSparking.LOGGER.warn("[Travel] {}: no safe landing site within {} of DragonMineZ' point {} in {} - the HUD offers the chart; the course stays.",
                    player.m_36316_().getName(), 96, site.around.m_123344_(),
                    level.m_46472_().m_135782_());
        }
    }

    /**
     * Whether the search falls back to the world spawn: once only, never for a planet's own point or
     * a story's point, and only when the spawn lies farther away than the search reached.
     */
    static boolean spawnNext(boolean tried, boolean ours, boolean theirs,
                             int offsetX, int offsetZ) {
        // The distance is the larger of the two offsets. For example, (500, 0) gives 500 and falls
        // back, while (96, -96) gives 96, which the ring search already reached, so it does not.
        return !tried && !ours && !theirs
                && Math.max(Math.abs(offsetX), Math.abs(offsetZ)) > 96;
    }

    /** Checks the spawn fallback on fixed cases: null when they all hold. */
    public static String landingCheck() {
        // Each case is one rule of spawnNext: the plain far case must fall back; tried, own point,
        // story point and a spawn at exactly 96 must not.
        if (!spawnNext(false, false, false, 500, 0) || spawnNext(true, false, false, 500, 0)
                || spawnNext(false, true, false, 500, 0) || spawnNext(false, false, true, 500, 0)
                || spawnNext(false, false, false, 96, -96)) {
            return "the world spawn fallback is taken in the wrong cases";
        }
        return null;
    }

    /**
     * Checks without a loaded world that a hand flight at each landable planet meets its shell on and
     * off its course, that flying past it on another course or looking away does not, that the warp
     * can be chosen in the right modes, and that the course packet carries the warp choice.
     * Null when all of it holds.
     */
    public static String travelFixCheck() {
        List<String> problems = new ArrayList<>();
        // A fixed tick keeps the bodies at the same places on every run.
        double tick = 6000.0;
        Vec3[] sides = {new Vec3(1.0, 0.0, 0.0), new Vec3(-1.0, 0.0, 0.0),
                new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, 0.0, -1.0)};
        for (StarSystem.Body body : StarSystem.Body.values()) {
            if (body.kind != StarSystem.Kind.PLANET || !body.landable()) continue;
            Vec3 home = body.centre(tick);
            for (Vec3 side : sides) {
                for (boolean captured : new boolean[]{true, false}) {
                    // Each flight starts 340 beyond the shell distance of half + 40, along one
                    // axis.
                    Vec3 pos = home.m_82549_(side.m_82490_(body.half + 40.0 + 300.0));
                    Vec3 velocity = Vec3.f_82478_;
                    boolean seen = false;
                    // A flight has at most 400 steps to meet the shell.
                    for (int t = 0; !seen && t < 400; t++) {
                        Vec3 aim = home.m_82546_(pos).m_82541_();
                        Vec3[] next = PodHand.steer(pos, velocity, aim, 1.0, 0.0, 0.0, tick);
                        velocity = next[0];
                        pos = next[1];
                        // With captured, the body is the course; without, the course is null.
                        seen = pressedInto(pos, tick, captured ? body : null, aim) == body;
                    }
                    if (!seen) problems.add("a hand flight at " + body.name() + " from " + side
                            + (captured ? " on its course" : " without a course")
                            + " never meets its shell (" + Math.round(StarSystem.outsideShell(body, pos, tick)) + " outside)");
                }
            }
            // Flying past on another planet's course, or looking away, the shell is not met.
            Vec3 past = home.m_82549_(sides[0].m_82490_(body.half + 40.0 + 30.0 - 5.0));
            Vec3 ahead = home.m_82546_(past).m_82541_();
            // The other course is EARTH, or NAMEK when the body is EARTH itself, so it always
            // differs from the body.
            StarSystem.Body other = body == StarSystem.Body.EARTH ? StarSystem.Body.NAMEK : StarSystem.Body.EARTH;
            if (pressedInto(past, tick, other, ahead) != null
                    || pressedInto(past, tick, null, ahead.m_82490_(-1.0)) != null) {
                problems.add("flying past " + body.name() + " on another course or looking away meets it");
            }
        }
        // The warp can be chosen only in these modes.
        for (TravelPod.Mode mode : TravelPod.Mode.values()) {
            boolean expected = mode == TravelPod.Mode.HAND || mode == TravelPod.Mode.HOLD
                    || mode == TravelPod.Mode.AUTOPILOT || mode == TravelPod.Mode.CHARGE;
            if (warpChoosable(mode) != expected) {
                problems.add("the warp can be chosen in " + mode + ": " + warpChoosable(mode));
            }
        }
        // The course packet carries the warp choice through encoding, and the cleared one has none.
        PodCourseS2CPacket sent = new PodCourseS2CPacket("CRUISE", "EARTH",
                "checked", 1, 2, 3, "", "BEERUS", true);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(buf);
        // The decoded packet must equal the sent one, and the cleared packet must not have the
        // warp chosen.
        if (!sent.equals(new PodCourseS2CPacket(buf)) || PodCourseS2CPacket.CLEAR.warp()) {
            problems.add("the HUD does not hear whether the warp is chosen");
        }
        return problems.isEmpty() ? null : String.join("; ", problems);
    }

    /** Ends the search's hold on the chunks around the site and on the origin world's building. */
    private static void releaseSearch(MinecraftServer server, UUID who, Site site) {
        // The origin world's building is forgotten even when no ticket is held.
        OriginBuilder.forgetFor(who);
        ServerLevel level = server.m_129880_(site.world);
        if (site.ticketed && level != null) {
            level.m_7726_().m_8438_(SEARCH, new ChunkPos(site.around), SEARCH_TICKET, who);
        }
        // Cleared so the next search step takes a fresh ticket around its new centre.
        site.ticketed = false;
    }

    /**
     * Moves the player into the sky above the destination and starts the descent, once the
     * destination's chunk is loaded or the wait is long enough.
     */
    private static void cross(Journeys journeys, ServerPlayer player, Journey journey,
                              ServerLevel destination, long window, long tick) {
        Vec3 at = journey.destination().pos();
        // The block position shifted right by 4 gives the chunk; a non-null chunk from the chunk
        // source counts as loaded.
        boolean anchored = destination.m_7726_().m_7131_(
                BlockPos.m_274446_(at).m_123341_() >> 4, BlockPos.m_274446_(at).m_123343_() >> 4) != null;
        // The crossing waits only while the chunk is not loaded and the window is under 100.
        if (!anchored && window < 100) return;
        if (DevMode.on()) probeCrossFrom(player);
        // The player is released before being moved into the destination.
        release(player);
        // The descent starts 60 blocks above the destination.
        move(player, destination, at.m_82520_(0, 60, 0));
        // The pod boards at the start of the descent and is given the destination's height as
        // where the descent ends.
        board(destination, player, at.m_82520_(0, 60, 0), TravelPod.Flight.DESCENT, at.f_82480_, tick);
        next(journeys, journey, Journey.Phase.DESCENT, tick);
        // The course is sent from the stored journey, after next has moved it into DESCENT.
        sendCourse(player, journeys.of(player.m_20148_()), true);
        DMZSparking.LOGGER.info("[Travel] {} came down into the sky of {} above {} (destination {}).",
                player.m_36316_().getName(), destination.m_46472_().m_135782_(),
                BlockPos.m_274446_(at).m_123344_(), anchored ? "loaded" : "still loading");
        if (DevMode.on()) probeCrossInto(player, destination, at, anchored);
    }

    private static SpaceLayout.Planet planet(Journey.Place place) {
        return place == null ? null : SpaceLayout.Planet.of(place.dimension());
    }
}
