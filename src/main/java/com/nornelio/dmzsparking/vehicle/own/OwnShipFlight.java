package com.nornelio.dmzsparking.vehicle.own;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.HullDeck;
import com.nornelio.dmzsparking.vehicle.VehicleAreas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Flying the ship you own: a travel pod hull for pilots of their own ship, handing every other
 * pilot on to the hull it wraps.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OwnShipFlight implements PodTakeover.Hull {

    private final PodTakeover.Hull other;
    static final int RINGS = 6; // rings of landing candidates around the aim point
    static final int BUDGET = 24; // candidates measured per search round
    static final long LOAD_WAIT = 1200L; // ticks to wait for held chunks to load

    private OwnShipFlight(PodTakeover.Hull other) {
        this.other = other;
    }

    public static PodTakeover.Hull over(PodTakeover.Hull other) {
        return new OwnShipFlight(other);
    }

    /** The pilot's entry while they fly their own ship; null when they don't. */
    private static OwnShipBook.Entry flight(ServerPlayer pilot) {
        // With no server the pilot counts as not flying.
        return pilot.m_20194_() == null ? null
                : OwnShipBook.of(pilot.m_20194_()).piloted(pilot.m_20148_());
    }

    /** The pace this ship flies at, from its tier. */
    static double tempo(OwnShipBook.Entry e) {
        return OwnShipRules.tempo(e.tier, OwnShipConfig.read(OwnShipConfig.TIER_STEP));
    }

    /**
     * Cut the ship out of its site into the hull, with the pilot and crew aboard. If the departure
     * is refused the entry is set back and nothing is taken.
     */
    static boolean takeOff(ServerPlayer pilot, ServerLevel level, OwnShipBook.Entry e,
                           OwnShips.Survey s, List<ServerPlayer> crew) {
        MinecraftServer server = level.m_7654_();
        // rest is an untouched copy of the entry's pieces, so a refused departure can restore them
        // exactly; all is a second copy that gains the surveyed pieces.
        ListTag rest = e.pieces.m_6426_();
        ListTag all = rest.m_6426_();
        all.addAll(s.pieces());
        e.pieces = all;
        e.state = OwnShipBook.State.FLYING;
        e.pilot = pilot.m_20148_();
        e.crew.clear();
        WALKERS.remove(e.id); // a fresh flight: nobody is walking yet
        // The pilot's offset is written first and the crew use putIfAbsent, so a pilot who is also
        // in the crew list keeps their own offset.
        e.crew.put(pilot.m_20148_(), OwnShipRules.offset(pilot.m_20182_(), e.core));
        for (ServerPlayer p : crew) {
            e.crew.putIfAbsent(p.m_20148_(), OwnShipRules.offset(p.m_20182_(), e.core));
        }
        e.startWorld = level.m_46472_().m_135782_().toString();
        e.startCore = e.core;
        // The flying state, crew and start site are saved before the departure is asked for, so
        // the book already holds them when the journey begins.
        OwnShipBook.saveNow(server);
        String refused = PodTakeover.departShip(pilot, OwnShipRules.anchor(e.core), null);
        if (refused != null) {
            e.pieces = rest;
            e.state = OwnShipBook.State.STANDING;
            e.pilot = null;
            e.crew.clear();
            OwnShipBook.saveNow(server);
            DMZSparking.LOGGER.info("[OwnShip] {} '{}' stays: the take-off was refused ({}).",
                    e.id, e.name, refused);
            return false;
        }
        // Blocks are taken out of the world only after the departure was accepted; on refusal the
        // site stays as it stood.
        OwnShips.take(level, s);
        DMZSparking.LOGGER.info("[OwnShip] {} '{}' lifts off from {} in {} with {} blocks and {} "
                + "aboard, pace {}.",
                e.id, e.name, e.core.m_123344_(), e.startWorld, e.pieces.size(), e.crew.size(),
                tempo(e));
        pilot.m_213846_(Component.m_237115_("message.dmzsparking.ownship.departed")
                .m_130940_(ChatFormatting.GOLD));
        return true;
    }

    @Override
    public TravelPod body(ServerLevel level, ServerPlayer pilot) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            return other == null ? null : other.body(level, pilot);
        }
        OwnShipBody body = (OwnShipBody) ((EntityType) OwnShipRegistration.BODY.get()).m_20615_(level);
        if (body != null) {
            body.dress(e, tempo(e), e.state != OwnShipBook.State.FLYING, walkers(e.id));
        }
        return body;
    }

    @Override
    public void boarded(ServerPlayer pilot, TravelPod body) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            if (other != null) {
                other.boarded(pilot, body);
            }
            return;
        }
        MinecraftServer server = pilot.m_20194_();
        // The loop runs over a copy of the crew ids, so changes to the crew map while boarding do
        // not disturb it.
        for (UUID id : List.copyOf(e.crew.keySet())) {
            // The pilot maps to null and is skipped.
            ServerPlayer p = id.equals(pilot.m_20148_()) ? null : server.m_6846_().m_11259_(id);
            // Only living, present crew members that are not on a journey of their own board.
            if (p == null || !p.m_6084_() || p.m_5833_() || p.m_20202_() == body
                    || Journeys.of(server).of(id) != null) {
                continue;
            }
            board(p, body);
        }
    }

    /** Move a crew member to the body and sit them in it. */
    static void board(ServerPlayer p, TravelPod body) {
        // MOVING marks the move as the flight's own, so onChangedDimension does not take the
        // member off the flight. The finally block clears the mark even if the move throws.
        OwnShips.MOVING.add(p.m_20148_());
        try {
            p.m_20260_(false);
            p.m_8127_();
            p.m_8999_((ServerLevel) body.m_9236_(), body.m_20185_(), body.m_20186_(), body.m_20189_(),
                    p.m_146908_(), p.m_146909_());
            p.m_7998_(body, true);
        } finally {
            OwnShips.MOVING.remove(p.m_20148_());
        }
    }

    @Override
    public boolean mayCourse(ServerPlayer pilot, StarSystem.Body body) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            return other != null && other.mayCourse(pilot, body);
        }
        // An own ship may only course to bodies it can land on.
        return body.landable();
    }

    // ---------------------------------------------------------------- the landing site

    /**
     * One hunt: the rings of candidates around the aim point, the candidate in question, how many
     * have been measured this round, and the chunks it holds.
     */
    static final class Search {
        final String dim;
        final int aimX;
        final int aimZ;
        final List<int[]> candidates = new ArrayList<>();
        int candidate;
        int measured;
        /**
         * Long.MIN_VALUE means no hold has begun, and the load-wait checks skip it.
         */
        long since = Long.MIN_VALUE; // game time the present hold began
        final Set<ChunkPos> held = new HashSet<>();

        Search(String dim, int aimX, int aimZ, int step) {
            this.dim = dim;
            this.aimX = aimX;
            this.aimZ = aimZ;
            for (int r = 0; r <= RINGS; r++) {
                for (int[] d : LandingRule.ring(r)) {
                    candidates.add(new int[]{aimX + d[0] * step, aimZ + d[1] * step});
                }
            }
        }
    }

    /**
     * At most one search per pilot, keyed by the pilot's id.
     */
    private static final Map<UUID, Search> SEARCHES = new ConcurrentHashMap<>();

    /** Hold the ship's footprint with chunk tickets, so the probe judges loaded chunks. */
    private static void hold(ServerLevel level, Search s, Set<ChunkPos> need, long now) {
        // An unchanged footprint keeps its tickets and its start time, so the load wait counts
        // from the first hold of this candidate, not from each call.
        if (s.held.equals(need)) {
            return;
        }
        // Old tickets are released before new ones are added, so only one candidate's chunks are
        // held at a time.
        releaseHeld(level, s);
        for (ChunkPos c : need) {
            level.m_7726_().m_8387_(OwnShips.TICKET, c, 0, c);
        }
        s.held.addAll(need);
        s.since = now;
    }

    private static void releaseHeld(ServerLevel level, Search s) {
        // A level that cannot be found releases no tickets, but the held set is still cleared.
        if (level != null) {
            for (ChunkPos c : s.held) {
                level.m_7726_().m_8438_(OwnShips.TICKET, c, 0, c);
            }
        }
        s.held.clear();
    }

    private static void forgetSearch(MinecraftServer server, UUID pilot) {
        Search s = SEARCHES.remove(pilot);
        if (s != null) {
            releaseHeld(OwnShips.levelOf(server, s.dim), s);
        }
    }

    @Override
    public PodTakeover.SiteStep siteStep(ServerPlayer pilot, ServerLevel level, BlockPos around) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            return other == null ? new PodTakeover.SiteStep(null, true)
                    : other.siteStep(pilot, level, around);
        }
        String dim = level.m_46472_().m_135782_().toString();
        long now = level.m_7654_().m_129783_().m_46467_();
        Search s = SEARCHES.get(pilot.m_20148_());
        // A search belongs to one dimension and one aim point; any change drops the old search
        // along with its tickets.
        if (s == null || !s.dim.equals(dim) || s.aimX != around.m_123341_()
                || s.aimZ != around.m_123343_()) {
            forgetSearch(level.m_7654_(), pilot.m_20148_());
            BlockPos[] box = OwnShips.box(e.pieces);
            int width = Math.max(box[1].m_123341_() - box[0].m_123341_(),
                    box[1].m_123343_() - box[0].m_123343_()) + 1;
            // The candidate spacing is the ship's widest side plus four, never under 16. A ship
            // spanning x 0..9 and z 0..5 has width 10 and gets step 16; one 20 wide gets step 24.
            s = new Search(dim, around.m_123341_(), around.m_123343_(), Math.max(16, width + 4));
            SEARCHES.put(pilot.m_20148_(), s);
        }
        // Candidates in kept-off areas are skipped without measuring or holding.
        while (s.candidate < s.candidates.size() && VehicleAreas.keepOff(dim,
                s.candidates.get(s.candidate)[0], s.candidates.get(s.candidate)[1])) {
            // Skipped candidates do not count against BUDGET.
            s.candidate++;
        }
        if (s.candidate < s.candidates.size() && s.measured < BUDGET) {
            int[] c = s.candidates.get(s.candidate);
            hold(level, s, OwnShips.chunks(e.pieces, new BlockPos(c[0], 0, c[1])), now);
            for (ChunkPos p : s.held) {
                if (!level.m_7232_(p.f_45578_, p.f_45579_)) {
                    // Chunks that do not load in time give up this candidate.
                    if (s.since != Long.MIN_VALUE
                            && now - s.since > LOAD_WAIT) {
                        // After LOAD_WAIT ticks (1200, one minute at 20 ticks a second) the
                        // candidate is given up. Until then the step keeps reporting LOOKING.
                        next(level, s);
                    }
                    return PodTakeover.SiteStep.LOOKING;
                }
            }
            // Only candidates whose chunks have all loaded count towards BUDGET.
            s.measured++;
            BlockPos core = groundCore(level, e, c[0], c[1]);
            Component why = core == null
                    ? Component.m_237115_("message.dmzsparking.ownship.place_uneven")
                    : OwnShips.probe(level, e, core, true);
            DMZSparking.LOGGER.info("[OwnShip] landing candidate {}/{} in {} for {} '{}': core "
                    + "at {} - {}.",
                    c[0], c[1], dim, e.id, e.name,
                    core == null ? "-" : core.m_123344_(), why == null ? "free" : why.getString());
            if (why != null) {
                next(level, s);
                return PodTakeover.SiteStep.LOOKING;
            }
            // A free site hands its tickets back before the anchor is passed on.
            releaseHeld(level, s);
            return new PodTakeover.SiteStep(OwnShipRules.anchor(core), false);
        }
        // When candidates or budget run out, the round is reported as finding no site, and the
        // next call starts again from the first candidate.
        releaseHeld(level, s);
        s.candidate = 0;
        s.measured = 0;
        DMZSparking.LOGGER.info("[OwnShip] no landing site for {} '{}' round {}/{} in {}.",
                e.id, e.name, s.aimX, s.aimZ, dim);
        return new PodTakeover.SiteStep(null, true);
    }

    private static void next(ServerLevel level, Search s) {
        releaseHeld(level, s);
        s.candidate++;
        s.since = Long.MIN_VALUE;
    }

    /**
     * Where the ship's core would stand on this site, from the ground height under every column
     * of its pieces; {@code null} when a column stands on fluid or the ground is too uneven.
     */
    static BlockPos groundCore(ServerLevel level, OwnShipBook.Entry e, int x, int z) {
        Set<Long> columns = new HashSet<>();
        List<Integer> heights = new ArrayList<>();
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < e.pieces.size(); i++) {
            int[] o = e.pieces.m_128728_(i).m_128465_("o");
            if (o.length != 3) {
                continue;
            }
            // lowest is the lowest piece offset. With no usable piece it is taken as 0.
            lowest = Math.min(lowest, o[1]);
            // ChunkPos.asLong packs the column's x and z into one long. Here it serves only as a
            // key, so each column is measured once however many pieces stack on it.
            if (columns.add(ChunkPos.m_45589_(
                    x + o[0], z + o[2]))) {
                // The heightmap gives the first free y above the surface, so h - 1 is the surface
                // block itself.
                int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        x + o[0], z + o[2]);
                // A column whose surface is a fluid is no ground to land on.
                if (!level.m_6425_(new BlockPos(x + o[0], h - 1, z + o[2])).m_76178_()) {
                    return null;
                }
                heights.add(h);
            }
        }
        Integer y = OwnShipRules.coreY(heights.stream().mapToInt(Integer::intValue).toArray(),
                lowest == Integer.MAX_VALUE ? 0 : lowest,
                OwnShipConfig.read(OwnShipConfig.UNEVEN));
        // A null from coreY means no core height fits these columns.
        return y == null ? null : new BlockPos(x, y, z);
    }

    // ---------------------------------------------------------------- landing

    @Override
    public PodTakeover.Landing landing(ServerPlayer pilot, ServerLevel level, Vec3 spot) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            return other == null ? PodTakeover.Landing.READY
                    : other.landing(pilot, level, spot);
        }
        MinecraftServer server = level.m_7654_();
        String dim = level.m_46472_().m_135782_().toString();
        BlockPos core = BlockPos.m_274446_(spot);
        // here means the spot is exactly the site already recorded for this ship in this
        // dimension.
        boolean here = dim.equals(e.world) && core.equals(e.core);
        if (e.state == OwnShipBook.State.STANDING && here) {
            return PodTakeover.Landing.READY;
        }
        // Already building on this site: keep the build going and wait.
        if (e.state == OwnShipBook.State.BUILDING && here) {
            OwnShips.startBuild(server, e);
            return PodTakeover.Landing.WAIT;
        }
        // A ship standing or building anywhere other than this spot loses the site.
        if (e.state != OwnShipBook.State.FLYING) {
            return lost(server, pilot);
        }
        // A landing without a search starts one here with the minimum spacing of 16.
        Search s = SEARCHES.computeIfAbsent(pilot.m_20148_(),
                k -> new Search(dim, core.m_123341_(), core.m_123343_(), 16));
        long now = server.m_129783_().m_46467_();
        hold(level, s, OwnShips.chunks(e.pieces, core), now);
        for (ChunkPos p : s.held) {
            if (!level.m_7232_(p.f_45578_, p.f_45579_)) {
                // Unloaded chunks are waited on for up to LOAD_WAIT ticks from the hold, then the
                // site is lost.
                return s.since != Long.MIN_VALUE
                        && now - s.since > LOAD_WAIT
                        ? lost(server, pilot) : PodTakeover.Landing.WAIT;
            }
        }
        Component why = OwnShips.probe(level, e, core, true);
        if (why != null) {
            DMZSparking.LOGGER.info("[OwnShip] the landing site {} of {} '{}' is no longer free: "
                    + "{} - searching on.", core.m_123344_(), e.id, e.name, why.getString());
            return lost(server, pilot);
        }
        releaseHeld(level, s);
        e.state = OwnShipBook.State.BUILDING;
        e.reason = OwnShipBook.Reason.LANDING;
        e.world = dim;
        e.core = core;
        // The new site and the BUILDING state are saved before the build starts.
        OwnShipBook.saveNow(server);
        OwnShips.startBuild(server, e);
        if (PodTakeover.shipBody(pilot) instanceof OwnShipBody b) {
            b.hide();
        }
        // WAIT even on success: READY comes only once the entry is STANDING at this site.
        return PodTakeover.Landing.WAIT;
    }

    /** A landing that has lost its site moves its search on to the next candidate. */
    private static PodTakeover.Landing lost(MinecraftServer server, ServerPlayer pilot) {
        // Moving the search on lets the next siteStep try the following candidate.
        Search s = SEARCHES.get(pilot.m_20148_());
        if (s != null) {
            next(OwnShips.levelOf(server, s.dim), s);
        }
        return PodTakeover.Landing.LOST;
    }

    @Override
    public void landed(ServerPlayer pilot) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            if (other != null) {
                other.landed(pilot);
            }
            return;
        }
        MinecraftServer server = pilot.m_20194_();
        // A landing reported before the ship stands ends the flight like a cut.
        if (e.state != OwnShipBook.State.STANDING) {
            endFlight(server, e, "it does not stand at its landing site yet", null, false);
            return;
        }
        forgetSearch(server, pilot.m_20148_());
        ServerLevel to = OwnShips.levelOf(server, e.world);
        OwnShipBook book = OwnShipBook.of(server);
        // The crew is copied before it is cleared from the entry.
        Map<UUID, Vec3> crew = new LinkedHashMap<>(e.crew);
        e.pilot = null;
        e.crew.clear();
        int set = 0;
        for (Map.Entry<UUID, Vec3> c : crew.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(c.getKey());
            // Crew who are offline are owed a return to their place at the landing site.
            if (p == null) {
                book.owed.put(c.getKey(), new OwnShipBook.Owed(e.id, c.getValue(),
                        e.world, e.core));
                continue;
            }
            // Crew who are present but dead, or who have no level to go to, are neither set nor
            // owed.
            if (p.m_6084_() && to != null) {
                OwnShips.setOnPlace(p, to, e.core, c.getValue(),
                        "landed: set on his place in his ship");
                p.m_213846_(Component.m_237110_("message.dmzsparking.ownship.landed",
                        e.name, e.core.m_123344_()));
                set++;
            }
        }
        OwnShipBook.saveNow(server);
        DMZSparking.LOGGER.info("[OwnShip] {} '{}' landed at {} in {}: {} set on their places, "
                + "{} owed at login.",
                e.id, e.name, e.core.m_123344_(), e.world, set, crew.size() - set);
    }

    // ---------------------------------------------------------------- cut, death, logout, stop

    @Override
    public void cut(ServerPlayer pilot, String why, boolean leaving) {
        OwnShipBook.Entry e = flight(pilot);
        if (e == null) {
            if (other != null) {
                other.cut(pilot, why, leaving);
            }
            return;
        }
        endFlight(pilot.m_20194_(), e, why, leaving ? pilot.m_20148_() : null, false);
    }

    /**
     * End the flight: a flying ship is rebuilt at its start site, present crew members are set on
     * their places or beside the build, and everyone else is owed a return at login.
     * {@code pilotAway}: a pilot who is leaving; {@code oweAll}: owe everyone and start no build.
     */
    static void endFlight(MinecraftServer server, OwnShipBook.Entry e, String why,
                          UUID pilotAway, boolean oweAll) {
        // A flight that has already ended returns here, so repeated calls from tick, cut and
        // server stop change nothing.
        if (e.pilot == null && e.state != OwnShipBook.State.FLYING) {
            return;
        }
        if (e.pilot != null) {
            forgetSearch(server, e.pilot);
        }
        // A ship still in the air is rebuilt where it took off.
        if (e.state == OwnShipBook.State.FLYING) {
            e.state = OwnShipBook.State.BUILDING;
            e.reason = OwnShipBook.Reason.RETURN;
            e.world = e.startWorld;
            e.core = e.startCore;
        }
        Map<UUID, Vec3> crew = new LinkedHashMap<>(e.crew);
        e.pilot = null;
        e.crew.clear();
        OwnShipBook book = OwnShipBook.of(server);
        ServerLevel level = OwnShips.levelOf(server, e.world);
        // Crew set beside the build, to be brought onto their places once it is done.
        Map<UUID, Vec3> later = new LinkedHashMap<>();
        int brought = 0;
        int owed = 0;
        for (Map.Entry<UUID, Vec3> c : crew.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(c.getKey());
            boolean pilot = c.getKey().equals(pilotAway);
            // A leaving pilot who is still connected is neither brought nor owed.
            if (pilot && p != null && !p.m_9232_()) {
                continue;
            }
            // Owed are offline crew, everyone under oweAll, the leaving pilot once disconnected,
            // and all crew when the target level cannot be found.
            if (p == null || oweAll || pilot || level == null) {
                book.owed.put(c.getKey(), new OwnShipBook.Owed(e.id, c.getValue(),
                        e.world, e.core));
                owed++;
                continue;
            }
            // Dead crew who are present are neither brought nor owed.
            if (p.m_6084_()) {
                if (e.state == OwnShipBook.State.STANDING) {
                    OwnShips.setOnPlace(p, level, e.core, c.getValue(),
                            "flight cut: set on his place in his ship");
                } else {
                    // A ship that is still building cannot hold them, so they wait beside it and
                    // are listed in later.
                    OwnShips.beside(p, level, e, e.core);
                    later.put(c.getKey(), c.getValue());
                }
                p.m_213846_(Component.m_237115_("message.dmzsparking.ownship.flight_ended")
                        .m_130940_(ChatFormatting.GOLD));
                brought++;
            }
        }
        // The book is saved before the build starts.
        OwnShipBook.saveNow(server);
        // Crew set beside the build are handed to the job so it can bring them onto their places.
        // Without a job they stay where they were set.
        if (e.state == OwnShipBook.State.BUILDING && !oweAll) {
            OwnShips.Job j = OwnShips.startBuild(server, e);
            if (j != null) {
                j.bring.putAll(later);
            }
        }
        DMZSparking.LOGGER.info("[OwnShip] the flight of {} '{}' ends ({}): it {} at {} in {}; "
                + "{} brought, {} owed at login.",
                e.id, e.name, why,
                e.state == OwnShipBook.State.STANDING ? "stands" : "is set",
                e.core.m_123344_(), e.world, brought, owed);
    }

    /** End every flight, owing everyone aboard a return at login. */
    static void endAll(MinecraftServer server, String why) {
        for (OwnShipBook.Entry e : OwnShipBook.of(server).all()) {
            // The pilot is read before endFlight clears it, because it is still needed to forget
            // the journey.
            UUID pilot = e.pilot;
            if (pilot == null && e.state != OwnShipBook.State.FLYING) {
                continue;
            }
            endFlight(server, e, why, null, true);
            if (pilot != null) {
                PodTakeover.forgetShipJourney(server, pilot);
            }
        }
    }

    /**
     * Keep piloted flights going: crew members left behind board the body again, and a flight
     * whose pilot is gone or whose journey is over ends.
     */
    static void tick(MinecraftServer server) {
        for (OwnShipBook.Entry e : OwnShipBook.of(server).all()) {
            if (e.pilot == null) {
                continue;
            }
            // Same as in endAll: the id must outlive endFlight clearing e.pilot.
            UUID id = e.pilot;
            ServerPlayer pilot = server.m_6846_().m_11259_(id);
            if (pilot != null && PodTakeover.shipJourney(Journeys.of(server).of(id))) {
                TravelPod body = PodTakeover.shipBody(pilot);
                // Without a body nothing is reboarded and the flight is not ended on this tick.
                if (body == null) {
                    continue;
                }
                for (UUID c : e.crew.keySet()) {
                    ServerPlayer p = c.equals(id) ? null : server.m_6846_().m_11259_(c);
                    // Only crew who ride nothing and are on no journey of their own are put back
                    // aboard.
                    if (p != null && p.m_6084_() && !p.m_5833_() && p.m_20202_() == null
                            && Journeys.of(server).of(c) == null) {
                        board(p, body);
                    }
                }
                continue;
            }
            endFlight(server, e, pilot == null ? "its pilot is not here"
                    : "its pilot's journey is over", null, false);
            PodTakeover.forgetShipJourney(server, id);
        }
    }

    // ---------------------------------------------------------------- the helm

    /** Who walks inside each flying ship, by ship id. */
    private static final Map<UUID, Set<UUID>> WALKERS = new ConcurrentHashMap<>();

    static final double HELM_REACH = 2.5;

    private static Set<UUID> walkers(UUID ship) {
        return WALKERS.computeIfAbsent(ship, k -> ConcurrentHashMap.newKeySet());
    }

    /** Feet in the body's own frame are close enough to the core to take the helm. */
    static boolean atCore(Vec3 feet) {
        // Horizontal distance within HELM_REACH and height within 1.5. (1.0, 0, 0.5) is about 1.12
        // away and counts; (2, 0, 2) is about 2.83 away and does not; (0.5, 3, 0) is too high.
        return feet != null && Math.hypot(feet.f_82479_, feet.f_82481_) <= HELM_REACH
                && Math.abs(feet.f_82480_) <= 1.5;
    }

    /**
     * Use in a flying ship: a seated crew member stands up and walks; a walking pilot at the core
     * takes the helm again.
     */
    public static void use(ServerPlayer p) {
        if (!(p.m_20202_() instanceof OwnShipBody body) || body.ship() == null) {
            return;
        }
        OwnShipBook.Entry e = OwnShipBook.of(p.m_20194_()).get(body.ship());
        UUID id = p.m_20148_();
        Vec3 at = body.walkAt(id);
        if (e == null || e.pilot == null || at == null || !e.crew.containsKey(id)) {
            return;
        }
        // A seated crew member stands up and is added to the ship's walkers.
        if (!body.walking(id)) {
            body.walk(id, at, true);
            walkers(e.id).add(id);
            p.m_5661_(Component.m_237115_("message.dmzsparking.ownship.stood_up"), true);
            DMZSparking.LOGGER.info("[OwnShip] {} gets up in the flying '{}' at {} from the core{}.",
                    p.m_36316_().getName(), e.name, at,
                    id.equals(e.pilot) ? " - the helm is free" : "");
        } else if (id.equals(e.pilot) && atCore(at)) {
            // Only the pilot, walking and at the core, sits back at the helm. Use by a walking
            // crew member who is not the pilot does nothing.
            body.standStill(id);
            walkers(e.id).remove(id);
            p.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.controls_taken_self"), true);
            DMZSparking.LOGGER.info("[OwnShip] {} takes the helm of the flying '{}' again at {}.",
                    p.m_36316_().getName(), e.name, at);
        } else if (id.equals(e.pilot)) {
            // A walking pilot away from the core is only told where the helm is.
            p.m_5661_(Component.m_237115_("message.dmzsparking.ownship.helm_at_core"), true);
        }
    }

    /**
     * A walker's report of where their feet are: accepted by the deck, it is stored; refused, the
     * walker is put back to their last spot, or stops walking when that spot is not free.
     */
    public static void walkTo(ServerPlayer p, Vec3 feet) {
        if (!(p.m_20202_() instanceof OwnShipBody body) || body.ship() == null
                || !body.walking(p.m_20148_())) {
            return;
        }
        OwnShipBook.Entry e = OwnShipBook.of(p.m_20194_()).get(body.ship());
        HullDeck.Deck deck = body.deck();
        UUID id = p.m_20148_();
        Vec3 last = body.walkAt(id);
        if (e == null || deck == null || last == null || !e.crew.containsKey(id)) {
            return;
        }
        if (HullDeck.accepts(deck, last, feet)) {
            body.walk(id, feet, false);
            // The crew offset follows the feet, so a landing or cut sets the walker where they
            // last stood.
            e.crew.put(id, feet);
            OwnShipBook.of(p.m_20194_()).m_77762_();
        } else {
            // After a refused step the walker goes back to their last spot if it is free;
            // otherwise they stop walking and leave the walkers.
            if (HullDeck.free(deck, last)) {
                body.walk(id, last, true);
            } else {
                body.standStill(id);
                walkers(e.id).remove(id);
            }
            DMZSparking.LOGGER.info("[OwnShip] {} reported feet {} in the flying '{}' - refused "
                    + "(last {}).", p.m_36316_().getName(), feet, e.name, last);
        }
    }

    /** Self-test of walking on a deck built through {@code frame}; returns what went wrong. */
    static List<String> walkCheck(
            BiFunction<LongFunction<VoxelShape>, AABB, List<VoxelShape>> frame) {
        List<String> wrong = new ArrayList<>();
        // A one-room deck: a 7x7 floor with walls three blocks high around it.
        Set<Long> plating = new HashSet<>();
        // Floor at y = -1 over x, z in -3..3; wall blocks at |x| = 3 or |z| = 3 for y 0..2, so the
        // inner face of the +x wall is at 2.5.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                plating.add(BlockPos.m_121882_(x, -1, z));
                for (int y = 0; y <= 2; y++) {
                    if (Math.abs(x) == 3 || Math.abs(z) == 3) {
                        plating.add(BlockPos.m_121882_(x, y, z));
                    }
                }
            }
        }
        HullDeck.Deck deck = new HullDeck.Deck() {
            @Override
            public List<VoxelShape> near(AABB region) {
                return frame.apply(k -> plating.contains(k)
                        ? Shapes.m_83144_() : null, region);
            }

            @Override
            public AABB extent() {
                return new AABB(-3.5, -1.0, -3.5, 3.5, 3.0, 3.5);
            }
        };
        Vec3 feet = new Vec3(1.0, 0.5, 0.0);
        double vy = 0;
        boolean ground = false;
        // Starting at x 1.0 and pushing 0.2 a tick for 60 ticks, the walker must end on the floor
        // at y 0 with x between 2.0 and 2.2, short of the wall.
        for (int t = 0; t < 60; t++) { // walk towards the +x wall
            HullDeck.Step s = HullDeck.step(deck, feet, vy, ground, 0.2, 0, false);
            feet = s.feet();
            vy = s.vy();
            ground = s.onGround();
        }
        if (!ground || Math.abs(feet.f_82480_) > 1e-6
                || feet.f_82479_ > 2.2 + 1e-6
                || feet.f_82479_ < 2.0) {
            wrong.add("ownship: one on his feet in flight does not stand on the floor or walks "
                    + "into the wall (" + feet + ")");
        }
        // 3.6 lies past the extent's 3.5 edge, a two-block jump from the origin must be refused,
        // and a plain 0.2 step must be taken.
        if (HullDeck.accepts(deck, feet, new Vec3(3.6, 0, 0))
                || HullDeck.accepts(deck, new Vec3(0, 0, 0), new Vec3(-2.0, 0, 0))
                || !HullDeck.accepts(deck, new Vec3(0, 0, 0), new Vec3(0.2, 0, 0))) {
            wrong.add("ownship: a step through the plating or too far is taken, or a plain step "
                    + "refused");
        }
        if (!atCore(new Vec3(1.0, 0, 0.5))
                || atCore(new Vec3(2.0, 0, 2.0)) || atCore(new Vec3(0.5, 3, 0))) {
            wrong.add("ownship: the helm is taken away from the core, or not beside it");
        }
        return wrong;
    }

    /** The walk test on the body's own deck, and a check that a shifted deck fails it. */
    static List<String> walkCheck() {
        List<String> wrong = walkCheck(OwnShipBody::near);
        // Shifting every shape by half a block must make the test fail; if it still passes, the
        // test cannot tell a misplaced deck.
        if (walkCheck((f, region) -> OwnShipBody.near(f, region).stream()
                .map(s -> s.m_83216_(0.5, 0, 0.5)).toList()).isEmpty()) {
            wrong.add("ownship: a deck half a block off its blocks passes the walk test");
        }
        return wrong;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who logs out is dropped from every ship's walkers.
        WALKERS.values().forEach(w -> w.remove(event.getEntity().m_20148_()));
        // A rider of an own ship body that is no ship journey's body is taken off it.
        if (event.getEntity() instanceof ServerPlayer p && p.m_20202_() instanceof OwnShipBody
                && PodTakeover.shipBody(p) == null) {
            OwnShips.MOVING.add(p.m_20148_());
            try {
                p.m_8127_();
            } finally {
                OwnShips.MOVING.remove(p.m_20148_());
            }
        }
    }

    /**
     * A crew member of a flight that is still piloted boards the pilot's body again.
     * Returns whether they were boarded.
     */
    static boolean rejoin(ServerPlayer p) {
        MinecraftServer server = p.m_20194_();
        OwnShipBook.Entry e = OwnShipBook.of(server).crewOf(p.m_20148_());
        // The pilot does not rejoin through this path.
        if (e == null || e.pilot == null || e.pilot.equals(p.m_20148_())) {
            return false;
        }
        ServerPlayer pilot = server.m_6846_().m_11259_(e.pilot);
        TravelPod body = pilot == null ? null : PodTakeover.shipBody(pilot);
        if (body == null) {
            return false;
        }
        board(p, body);
        p.m_213846_(Component.m_237115_("message.dmzsparking.ownship.back_aboard")
                .m_130940_(ChatFormatting.GOLD));
        DMZSparking.LOGGER.info("[OwnShip] {} logs in during the flight of {} '{}' - back on his"
                + " place.", p.m_36316_().getName(), e.id, e.name);
        return true;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            offFlight(p, "died");
        }
    }

    /** A crew member who changes world by other means than this flight leaves it. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && !OwnShips.MOVING.contains(p.m_20148_())) {
            offFlight(p, "went to another world");
        }
    }

    /** Take a crew member who is not the pilot off their flight. */
    private static void offFlight(ServerPlayer p, String why) {
        if (p.m_20194_() == null) {
            return;
        }
        OwnShipBook.Entry e = OwnShipBook.of(p.m_20194_()).crewOf(p.m_20148_());
        // Only crew who are not the pilot are taken off here.
        if (e == null || p.m_20148_().equals(e.pilot)) {
            return;
        }
        if (e.crew.remove(p.m_20148_()) != null) {
            OwnShipBook.of(p.m_20194_()).m_77762_();
            DMZSparking.LOGGER.info("[OwnShip] {} {} - off the flight of {} '{}'.",
                    p.m_36316_().getName(), why, e.id, e.name);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        endAll(event.getServer(), "the server stops");
        // The ids are copied because forgetSearch removes from SEARCHES; this releases the tickets
        // of every search that is left.
        for (UUID pilot : List.copyOf(SEARCHES.keySet())) {
            forgetSearch(event.getServer(), pilot);
        }
    }
}
