package com.nornelio.dmzsparking.space;

import com.mojang.authlib.GameProfile;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.divine.LandingRule;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.galaxy.NamekFate;
import com.nornelio.dmzsparking.hud.StatusBoard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The flying ship's voyage between planets: setting a ship down, its interior in
 * the interiors world, the door and console, the flight through the space
 * dimension and the landing. The ship is out of service: boarding is refused and
 * anyone found inside is brought back out.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShipVoyage {

    public static final ResourceKey<Level> INTERIORS = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "ship_interiors"));
    public static final ResourceKey<Level> SPACE = ResourceKey.m_135785_(
            Registries.f_256858_, ResourceLocation.fromNamespaceAndPath("dmzsparking", "space"));

    /**
     * Tickets are keyed by ship id, and the comparator orders tickets of this type by that id.
     */
    private static final TicketType<Integer> SPACE_TICKET =
            TicketType.m_9462_("dmzsparking_ship_space", Integer::compareTo);
    /** Ticket distance of the chunk that holds a ship's body in space. */
    static final int SPACE_TICKET_DISTANCE = 3;

    /** How often the position in space is logged. */
    static final long SPACE_LINE_EVERY = 200L;
    /** The window to press the console a second time to confirm a launch. */
    static final long CONFIRM_TICKS = 200L;
    /** How often the interiors are looked over for their riders. */
    static final int LOOK_EVERY = 20;
    /** How often the voyage view is re-sent to everyone aboard. */
    static final int VIEW_EVERY = 100;
    static final int EXTERIOR_EVERY = 100;
    /** How long a ship that found no safe site at home waits before looking again. */
    static final long RETRY_TICKS = 600L;
    static final double APART = 24;
    /** Pending launch confirmations: ship id and the tick of the first press, per player. */
    private static final Map<UUID, long[]> CONFIRM = new ConcurrentHashMap<>();
    /** When each rider was last told the doors are locked, so the message does not repeat every click. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();
    /** The flying figure of every ship currently climbing out or descending. */
    private static final Map<Integer, ShipEntity> FIGURES = new ConcurrentHashMap<>();
    /** Ships that found no safe landing site at their destination. */
    private static final Set<Integer> NO_SITE = ConcurrentHashMap.newKeySet();
    /** Ships that found no safe site at home, with the tick they gave up. */
    private static final Map<Integer, Long> GAVE_UP = new ConcurrentHashMap<>();
    /** Ships whose site has been measured again since the descent began. */
    private static final Set<Integer> RECHECKED = ConcurrentHashMap.newKeySet();
    /** The flying body in the space dimension, and the chunk holding it, per ship. */
    private static final Map<Integer, SpaceBody> BODIES = new ConcurrentHashMap<>();

    /** The flying body in space, with the chunk its ticket holds. */
    private static final class SpaceBody {
        /**
         * Null until the space chunk is loaded and the body is spawned.
         */
        ShipEntity entity;
        /**
         * The chunk that carries this ship's ticket now; null before the first one is placed.
         */
        ChunkPos ticket;
    }

    /** Whether the ride runs yet. */
    static final boolean IN_SERVICE = false;

    private ShipVoyage() {
    }

    // ---- Setting a ship down -------------------------------------------------

    /**
     * Sets a ship down where {@code player} stands, builds its interior and
     * stands its body outside.
     *
     * @return the new ship, or {@code null} if the player's world has no route or
     *         the interiors world is not loaded.
     */
    public static Ships.Ship spawn(ServerPlayer player) {
        var server = player.m_20194_();
        var level = player.m_284548_();
        SpaceLayout.Planet planet = SpaceLayout.Planet.of(level.m_46472_().m_135782_());
        ServerLevel interiors = server.m_129880_(INTERIORS);
        // The interiors world is looked up before the route is checked but tested after it, so a
        // player with no route hears about the route first.
        if (planet == null) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.ship.no_route")
                    .m_130940_(ChatFormatting.RED));
            return null;
        }
        if (interiors == null) {
            player.m_213846_(Component.m_237113_("The ship interiors world is not loaded.")
                    .m_130940_(ChatFormatting.RED));
            return null;
        }

        BlockPos at = player.m_20183_();
        ShipLanding.Column column = ShipLanding.column(level, at.m_123341_(), at.m_123343_());
        // The ship stands on top of the ground column under the player.
        Vec3 pos = new Vec3(at.m_123341_() + 0.5, column.top() + 1, at.m_123343_() + 0.5);

        Ships ships = Ships.of(server);
        Ships.Ship ship = ships.create(player.m_20148_(),
                new Ships.Spot(level.m_46472_().m_135782_(), pos),
                SpaceLayout.travelHeading(planet, planet.other()));
        // The interior is built first; the returned count is only logged.
        int built = repair(interiors, ship);
        standOutside(level, ship);
        // Reported after standOutside, so the change includes the body's id in ship.exterior.
        ships.changed();

        DMZSparking.LOGGER.info("[Ship] ship #{} set down by {} in {} at {} (ground {} dry={} natural={}); its inside built at {} ({} blocks).",
                ship.id, player.m_36316_().getName(), level.m_46472_().m_135782_(),
                BlockPos.m_274446_(pos).m_123344_(), column.top(), column.dry(),
                column.natural(), ShipTemplate.origin(ship.id).m_123344_(), built);
        return ship;
    }

    // ---- The hull: the door and the console ----------------------------------

    /**
     * Boarding from the ship's body: refused while the ship is out of service.
     */
    static boolean board(ServerPlayer player, ShipEntity body) {
        // Shown on the action bar. Returning true reports the click as handled even though nothing
        // else happens.
        player.m_5661_(Component.m_237115_("message.dmzsparking.ship.out_of_service")
                .m_130940_(ChatFormatting.GRAY), true);
        return true;
    }

    /**
     * Walks {@code player} out of the interiors world onto the ground beside the
     * parked ship.
     */
    private static void leave(ServerPlayer player, Ships.Ship ship) {
        ServerLevel level = level(player.m_20194_(), ship.parked.dimension());
        if (level == null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.ship.no_route")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        Vec3 exit = exitSpot(level, ship.parked.pos());
        // A yaw of -90 faces east, the same way the spot lies from the hull.
        player.m_8999_(level, exit.f_82479_, exit.f_82480_, exit.f_82481_, -90, 0);
        DMZSparking.LOGGER.info("[Ship] {} steps out of ship #{} in {} at {}.",
                player.m_36316_().getName(), ship.id, level.m_46472_().m_135782_(),
                BlockPos.m_274446_(exit).m_123344_());
    }

    /**
     * A dry, non-burning spot with room to stand near the hull, searched in rings
     * of growing radius; failing that, the surface at the starting column.
     */
    static Vec3 exitSpot(ServerLevel level, Vec3 parked) {
        // Ten blocks east of the body, clear of the hull.
        int x = BlockPos.m_274446_(parked).m_123341_() + 10;
        int z = BlockPos.m_274446_(parked).m_123343_();
        // Loads the chunk of the starting column before the ring search reads it. x >> 4 is the
        // chunk coordinate, so x 37 lies in chunk 2.
        level.m_6325_(x >> 4, z >> 4);
        for (int r = 0; r <= 4; r++) {
            for (int[] d : LandingRule.ring(r)) {
                ShipLanding.Column c = ShipLanding.column(level, x + d[0], z + d[1]);
                // Columns whose top is at or below the bottom of the world are skipped, as are
                // wet, burning or cramped ones.
                if (c.dry() && !c.burns() && c.top() > level.m_141937_()
                        && c.freeAbove() >= 2) {
                    return new Vec3(x + d[0] + 0.5, c.top() + 1, z + d[1] + 0.5);
                }
            }
        }
        // The fallback takes the heightmap top with no check for water, fire or headroom.
        return new Vec3(x + 0.5,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z), z + 0.5);
    }

    /**
     * The console and the door inside the hull: the console launches after a
     * confirming second press, the door lets riders out of a parked ship.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.m_9236_().m_46472_().equals(INTERIORS)) {
            return;
        }
        // The hull is found from where the player stands, not from the clicked block.
        Ships.Ship ship = shipAt(Ships.of(player.m_20194_()), player.m_20182_());
        if (ship == null) {
            return;
        }
        BlockPos rel = event.getPos().m_121996_(ShipTemplate.origin(ship.id));
        // DOOR and CONSOLE hold positions relative to the ship's template origin, so the clicked
        // block is shifted by that origin first.
        boolean door = ShipTemplate.DOOR.contains(rel);
        if (!door && !ShipTemplate.CONSOLE.contains(rel)) {
            return;
        }
        // Cancelled for either hand, acted on only for the main hand.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (door) {
            door(player, ship);
        } else {
            console(player, ship);
        }
    }

    /** The door: opens onto the ground when parked, otherwise it is locked. */
    private static void door(ServerPlayer player, Ships.Ship ship) {
        // The door opens only for a parked ship with no voyage.
        if (ship.voyage == null && ship.parked != null) {
            leave(player, ship);
            return;
        }
        long now = player.m_284548_().m_46467_();
        Long told = TOLD.get(player.m_20148_());
        // At most one locked-doors message per LOOK_EVERY ticks per player, counted in the
        // player's own world time.
        if (told == null || now - told >= LOOK_EVERY) {
            TOLD.put(player.m_20148_(), now);
            player.m_5661_(Component.m_237115_(
                    "message.dmzsparking.ship.doors_locked").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** The bridge console: launches after confirmation, or tells an underway crew where they are. */
    private static void console(ServerPlayer player, Ships.Ship ship) {
        MinecraftServer server = player.m_20194_();
        // While under way, the console only answers with the voyage line, and the owner check does
        // not apply.
        if (ship.voyage != null) {
            player.m_5661_(line(ship, server.m_129783_().m_46467_()),
                    true);
            return;
        }
        // Operators at permission level 2 may launch a ship that is not theirs. A ship with no
        // owner can be launched only by them.
        if (!player.m_20148_().equals(ship.owner) && !player.m_20310_(2)) {
            // The owner's name comes from the profile cache. When that cache is absent or does not
            // know the id, the message reads "its owner".
            String name = ship.owner == null ? "an operator"
                    : server.m_129927_() == null ? "its owner"
                            : server.m_129927_().m_11002_(ship.owner)
                                    .map(GameProfile::getName).orElse("its owner");
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.ship.not_owner", name).m_130940_(ChatFormatting.GRAY));
            return;
        }
        SpaceLayout.Planet from = SpaceLayout.Planet.of(ship.parked.dimension());
        SpaceLayout.Planet to = from == null ? null : from.other();
        // to is null only when from is, so the check on from must come first.
        if (from == null || level(server, to.dimension) == null) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.ship.no_route")
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        String barred = NamekFate.barred(
                aboard(server, Ships.of(server), ship), to.dimension.toString());
        if (barred != null) {
            // A refused launch also drops any pending first press, so the next press asks for
            // confirmation again.
            CONFIRM.remove(player.m_20148_());
            player.m_213846_(Component.m_237110_(
                    "message.dmzsparking.namek.ship_refused", barred)
                    .m_130940_(ChatFormatting.RED));
            return;
        }
        long now = server.m_129783_().m_46467_();
        long[] pending = CONFIRM.get(player.m_20148_());
        // A press confirms only for the same ship within CONFIRM_TICKS of the first press. After a
        // first press at tick 1000, a press up to tick 1200 launches, while one at tick 1201 asks
        // again. Any other press records a fresh first press.
        if (pending == null || pending[0] != ship.id || now - pending[1] > CONFIRM_TICKS) {
            CONFIRM.put(player.m_20148_(), new long[] {ship.id, now});
            // Shown through clock as 1:30.
            int seconds = 90;
            player.m_213846_(Component.m_237110_("message.dmzsparking.ship.confirm",
                    planet(to), clock(seconds)).m_130940_(ChatFormatting.AQUA));
            return;
        }
        CONFIRM.remove(player.m_20148_());
        launch(server, ship, from, to, now, player);
    }

    private static void launch(MinecraftServer server, Ships.Ship ship,
                                SpaceLayout.Planet from, SpaceLayout.Planet to, long now, ServerPlayer pilot) {
        Ships ships = Ships.of(server);
        Vec3 fromPos = ship.parked.pos();
        // The body outside is removed for the whole flight.
        ship.voyage = new Ships.Voyage(from, to, fromPos, fromPos, now,
                Long.MIN_VALUE, null, ship.heading, now, false);
        // The voyage above has already recorded the old heading, so the view can turn from it to
        // this travel heading. Its descent tick of Long.MIN_VALUE and null landing mean no site is
        // known yet, which sends the flight into the search.
        ship.heading = SpaceLayout.travelHeading(from, to);
        // This must run while ship.parked is still set. removeOutside finds the body's world
        // through the parked spot, and once parked is null it removes nothing.
        removeOutside(server, ship);
        ship.parked = null;
        ship.exterior = null;
        ships.changed();

        // Gathered after the launch, so the riders are the players still inside this hull.
        List<ServerPlayer> aboard = aboard(server, ships, ship);
        for (ServerPlayer p : aboard) {
            p.m_213846_(Component.m_237110_("message.dmzsparking.ship.launched",
                    planet(to)).m_130940_(ChatFormatting.AQUA));
            // Sent after the voyage is set, so the view carries the voyage.
            sendView(p, ship);
        }
        DMZSparking.LOGGER.info("[Ship] ship #{} lifts off from {} at {} for {} - {} aboard ({}), launched by {}; doors locked until a verified landing.",
                ship.id, from.dimension, BlockPos.m_274446_(fromPos).m_123344_(),
                to.dimension, aboard.size(), String.join(", ",
                        aboard.stream().map(p -> p.m_36316_().getName()).toList()),
                pilot.m_36316_().getName());
    }

    // ---- The flight ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
    }

    /** @return whether any ship is on a voyage. */
    private static boolean anyFlying(MinecraftServer server) {
        return Ships.of(server).anyFlying();
    }

    /**
     * One tick of a voyage: the figure climbing out or descending, the body in
     * space, the search for a landing site, its re-check as the descent begins,
     * and the landing.
     */
    private static void fly(MinecraftServer server, Ships ships, Ships.Ship ship, long now) {
        Ships.Voyage v = ship.voyage;
        SpaceLayout.Phase phase = SpaceLayout.phaseAt(v.startedAt(), v.descentAt(), now);
        ServerLevel destination = level(server, v.to().dimension);

        // The climb out shows a figure only on the outward leg; the descent keeps
        // its figure below, every other phase has none.
        if (phase == SpaceLayout.Phase.ASCENT && !v.homeward()) {
            keepFigure(server, ship, v.from().dimension, v.fromPos(), ShipEntity.Flight.ASCENT,
                    v.startedAt(), now);
        } else if (phase != SpaceLayout.Phase.DESCENT) {
            dropFigure(ship.id);
        }
        // The space body stays through every phase before LANDED. It is only dropped once land()
        // parks the ship.
        if (phase != SpaceLayout.Phase.LANDED) {
            keepSpaceBody(server, ship, v, phase, now);
        }

        // Without a destination world, only an outward ship turns home. A homeward ship with no
        // home world keeps its space body and goes no further.
        if (destination == null) {
            // A destination that does not exist turns the ship home once it holds.
            if (phase == SpaceLayout.Phase.HOLD && !v.homeward()) {
                turnHome(server, ships, ship, now, "its destination world is not there");
            }
            return;
        }

        if (v.landing() == null) {
            search(server, ships, ship, destination, phase, now);
            return;
        }

        ShipLanding.keep(ship.id, destination, v.landing());
        // Once the descent begins, the site is measured again a single time.
        if ((phase == SpaceLayout.Phase.DESCENT || phase == SpaceLayout.Phase.LANDED)
                && !RECHECKED.contains(ship.id) && ShipLanding.siteLoaded(destination, v.landing())) {
            // The mark is set before measuring, so each site is measured once. It is cleared when
            // a new site is found, when the ship lands or turns home, and when this check fails,
            // so every fresh site gets its own check. The check itself waits until the site is
            // loaded.
            RECHECKED.add(ship.id);
            StringBuilder why = new StringBuilder();
            if (ShipLanding.measure(destination, BlockPos.m_274446_(v.landing()), why) == null) {
                DMZSparking.LOGGER.warn("[Ship] ship #{}: its landing site {} is no longer safe as the descent begins ({}) - it waits up there and looks again.",
                        ship.id, BlockPos.m_274446_(v.landing()).m_123344_(), why);
                // Clears both the site and the descent tick, back to the state of a voyage that
                // has found nothing.
                ship.voyage = v.landingAt(null, Long.MIN_VALUE);
                ships.changed();
                // Clearing the mark and the search state leaves landing null. The next tick then
                // starts a new search rather than descending onto the old site.
                RECHECKED.remove(ship.id);
                ShipLanding.drop(ship.id);
                dropFigure(ship.id);
                sendViewAll(server, ships, ship);
                return;
            }
        }
        if (phase == SpaceLayout.Phase.DESCENT) {
            keepFigure(server, ship, v.to().dimension, v.landing(), ShipEntity.Flight.DESCENT,
                    v.descentAt(), now);
        } else if (phase == SpaceLayout.Phase.LANDED) {
            land(server, ships, ship, destination, now);
        }
    }

    // ---- Searching for a landing site ----------------------------------------

    /**
     * One step of the search for a safe landing site around the ship's aim. An
     * outward ship that finds none turns home once it holds; a homeward one waits
     * {@link #RETRY_TICKS} and looks again.
     */
    private static void search(MinecraftServer server, Ships ships, Ships.Ship ship,
                                ServerLevel destination, SpaceLayout.Phase phase, long now) {
        Ships.Voyage v = ship.voyage;
        Long gaveUp = GAVE_UP.get(ship.id);
        // A homeward ship that gave up waits RETRY_TICKS, 600 ticks or 30 s. After that the mark
        // is removed and the search starts over.
        if (gaveUp != null && now - gaveUp < RETRY_TICKS) {
            return;
        }
        GAVE_UP.remove(ship.id);
        // A ship marked here takes no more search steps. It only waits for the hold phase to turn
        // home.
        if (NO_SITE.contains(ship.id)) {
            if (phase == SpaceLayout.Phase.HOLD) {
                turnHome(server, ships, ship, now, "no safe landing site within reach");
            }
            return;
        }
        ShipLanding.Step step = ShipLanding.step(ship.id, destination, v.aim(), now,
                taken(ships, ship, destination));
        if (step == ShipLanding.Step.FOUND) {
            Vec3 site = ShipLanding.found(ship.id);
            // The descent begins no sooner than the earliest descent allowed for this start, and
            // never before the current tick.
            ship.voyage = v.landingAt(site, Math.max(SpaceLayout.earliestDescent(v.startedAt()), now));
            RECHECKED.remove(ship.id);
            ships.changed();
            sendViewAll(server, ships, ship);
            return;
        }
        if (step == ShipLanding.Step.EXHAUSTED) {
            // This is read before drop, because drop forgets this ship's search state, refusals
            // included.
            String refused = ShipLanding.refusedSoFar(ship.id);
            ShipLanding.drop(ship.id);
            if (v.homeward()) {
                GAVE_UP.put(ship.id, now);
                DMZSparking.LOGGER.warn("[Ship] ship #{} found no safe landing site at home either ({}) - it holds over {} and looks again in {} s.",
                        ship.id, refused, v.to().dimension, RETRY_TICKS / 20);
            } else {
                NO_SITE.add(ship.id);
                DMZSparking.LOGGER.warn("[Ship] ship #{} found no safe landing site in {} around {} ({}) - it turns home once it is there.",
                        ship.id, v.to().dimension, BlockPos.m_274446_(v.aim()).m_123344_(), refused);
            }
        }
    }

    /**
     * The spots other ships hold in {@code level}: where they are parked, and the
     * sites they are landing on.
     */
    private static List<Vec3> taken(Ships ships, Ships.Ship self, ServerLevel level) {
        List<Vec3> out = new ArrayList<>();
        ResourceLocation here = level.m_46472_().m_135782_();
        for (Ships.Ship other : ships.all()) {
            // A ship's own parked spot and landing site never block its own search.
            if (other.id == self.id) {
                continue;
            }
            if (other.parked != null && other.parked.dimension().equals(here)) {
                out.add(other.parked.pos());
            }
            if (other.voyage != null && other.voyage.landing() != null
                    && other.voyage.to().dimension.equals(here)) {
                out.add(other.voyage.landing());
            }
        }
        return out;
    }

    /**
     * Turns the ship about: a new, homeward voyage that lands where the ship
     * lifted off.
     */
    private static void turnHome(MinecraftServer server, Ships ships, Ships.Ship ship, long now, String why) {
        Ships.Voyage v = ship.voyage;
        SpaceLayout.Planet home = v.from();
        // The homeward voyage begins as if 200 ticks (10 s) had already passed. It has no site and
        // no descent yet, and it aims at the lift-off spot.
        ship.voyage = new Ships.Voyage(v.to(), home, v.fromPos(), v.fromPos(),
                now - 200L, Long.MIN_VALUE, null,
                ship.heading, now, true);
        // The old heading is kept in the voyage above before the ship is pointed along the
        // homeward route.
        ship.heading = SpaceLayout.travelHeading(v.to(), home);
        NO_SITE.remove(ship.id);
        RECHECKED.remove(ship.id);
        ShipLanding.drop(ship.id);
        ships.changed();
        for (ServerPlayer p : aboard(server, ships, ship)) {
            p.m_213846_(Component.m_237110_("message.dmzsparking.ship.homeward",
                    planet(v.to()), planet(home)).m_130940_(ChatFormatting.GOLD));
            sendView(p, ship);
        }
        DMZSparking.LOGGER.warn("[Ship] ship #{} turns home to {} ({}): it lands where it lifted off, {}.",
                ship.id, home.dimension, why, BlockPos.m_274446_(v.fromPos()).m_123344_());
    }

    // ---- Landing -------------------------------------------------------------

    /** Parks the ship at its landing site once the site is loaded. */
    private static void land(MinecraftServer server, Ships ships, Ships.Ship ship, ServerLevel level, long now) {
        Ships.Voyage v = ship.voyage;
        // Until the site's chunk is loaded nothing changes, and the ship stays in the landed phase
        // tick after tick.
        if (!ShipLanding.siteLoaded(level, v.landing())) {
            return;
        }
        // The figure and the space body go before the parked body is stood, so the ship is not
        // shown flying and parked together.
        dropFigure(ship.id);
        dropSpaceBody(server, ship.id);
        StringBuilder why = new StringBuilder();
        // The result only feeds the log line below. The ship parks on the site whether or not it
        // still measures safe.
        Vec3 measured = ShipLanding.measure(level, BlockPos.m_274446_(v.landing()), why);
        ship.parked = new Ships.Spot(level.m_46472_().m_135782_(), v.landing());
        ship.voyage = null;
        standOutside(level, ship);
        ships.changed();
        ShipLanding.drop(ship.id);
        RECHECKED.remove(ship.id);
        NO_SITE.remove(ship.id);
        GAVE_UP.remove(ship.id);
        List<ServerPlayer> aboard = aboard(server, ships, ship);
        for (ServerPlayer p : aboard) {
            p.m_5661_(Component.m_237110_("message.dmzsparking.ship.landed", planet(v.to()))
                    .m_130940_(ChatFormatting.AQUA), true);
            sendView(p, ship);
        }
        BlockPos at = BlockPos.m_274446_(v.landing());
        // The log names the blocks below the site, at it, and 14 above it.
        DMZSparking.LOGGER.info("[Ship] ship #{} landed in {} at {}{} | below={} feet={} head={} | targetY={} | rule -> {} | {} aboard; doors open.",
                ship.id, level.m_46472_().m_135782_(), at.m_123344_(),
                v.homeward() ? " (home again)" : "", name(level, at.m_7495_()), name(level, at),
                name(level, at.m_6630_(14)), at.m_123342_(), measured != null ? "SAFE" : "now " + why,
                aboard.size());
    }

    // ---- The flying figure ---------------------------------------------------

    /**
     * Keeps a ship's flying figure at {@code base} in {@code dimension} for the
     * given flight. A figure is only spawned where the chunk is loaded and
     * ticking entities.
     */
    private static void keepFigure(MinecraftServer server, Ships.Ship ship,
                                    ResourceLocation dimension, Vec3 base, ShipEntity.Flight flight,
                                    long start, long now) {
        ServerLevel level = level(server, dimension);
        if (level == null) {
            return;
        }
        ShipEntity figure = FIGURES.get(ship.id);
        // A live figure is reused only in the same world and on the same leg. Any other figure is
        // replaced.
        if (figure != null && !figure.m_213877_()
                && figure.m_9236_() == level && figure.flight() == flight) {
            return; // already flying this leg in this world
        }
        // The old figure is removed even if the new one cannot be spawned yet below.
        dropFigure(ship.id);
        BlockPos b = BlockPos.m_274446_(base);
        if (level.m_7726_().m_7131_(b.m_123341_() >> 4, b.m_123343_() >> 4) == null
                || !level.m_143319_(ChunkPos.m_151388_(b))) {
            return;
        }
        EntityType<ShipEntity> type = SparkingEntities.SHIP.get();
        ShipEntity body = type.m_20615_(level);
        if (body == null) {
            return;
        }
        // The figure starts at the height for the ticks already flown. A figure spawned late, once
        // its chunk loads, therefore joins the flight partway rather than at its start.
        body.m_7678_(base.f_82479_, ShipEntity.heightAt(flight, base.f_82480_, now - start), base.f_82481_, 0, 0);
        body.setup(ship.id, flight, base.f_82480_, start);
        level.m_7967_(body);
        FIGURES.put(ship.id, body);
    }

    /** Takes {@code ship}'s flying figure out of its world. */
    private static void dropFigure(int ship) {
        ShipEntity figure = FIGURES.remove(ship);
        if (figure != null) {
            figure.m_146870_();
        }
    }

    // ---- The body in the space dimension -------------------------------------

    /**
     * Keeps the ship's body in the space dimension at its place for {@code now},
     * with a ticket on the chunk under it that follows it along.
     */
    private static void keepSpaceBody(MinecraftServer server, Ships.Ship ship,
            Ships.Voyage v, SpaceLayout.Phase phase, long now) {
        ServerLevel space = server.m_129880_(SPACE);
        if (space == null) {
            return;
        }
        Vec3 at = ShipEntity.spaceBodyAt(v.from(), v.to(), v.startedAt(), v.descentAt(), now);
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(at));
        // One entry per ship. It is created on the first tick in space and removed only by
        // dropSpaceBody.
        SpaceBody body = BODIES.computeIfAbsent(ship.id, k -> new SpaceBody());
        if (!chunk.equals(body.ticket)) {
            // The new chunk's ticket is added before the old one is released, so chunks inside
            // both areas stay loaded between the two calls. Adding and removing must pass the same
            // distance and ship id, or the removal matches no ticket.
            space.m_7726_().m_8387_(SPACE_TICKET, chunk,
                    SPACE_TICKET_DISTANCE, ship.id);
            if (body.ticket != null) {
                space.m_7726_().m_8438_(SPACE_TICKET, body.ticket,
                        SPACE_TICKET_DISTANCE, ship.id);
            }
            body.ticket = chunk;
        }
        ShipEntity entity = body.entity;
        // A removed entity counts as absent and is spawned again below.
        if (entity != null && !entity.m_213877_()) {
            // A body that outlives a change of route is set up again for the new route before it
            // is moved.
            if (!entity.flies(v.from(), v.to(), v.startedAt(), v.descentAt())) {
                entity.setupSpace(ship.id, v.from(), v.to(), v.startedAt(), v.descentAt());
            }
            entity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            // Ticks 200 apart, so one log line every 10 s of world time.
            if (now % SPACE_LINE_EVERY == 0) {
                Vec3 eye = SpaceLayout.positionAt(v.from(), v.to(), v.startedAt(), v.descentAt(), now);
                DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                        "[Ship] ship #%d in space at (%.0f, %.0f, %.0f), %s, %d s left; %s %.1f deg, %s %.1f deg across; %d in space.",
                        ship.id, at.f_82479_, at.f_82480_, at.f_82481_, phase,
                        SpaceLayout.secondsLeft(v.startedAt(), v.descentAt(), now),
                        v.from().name(), SpaceLayout.apparentDegrees(eye.m_82554_(v.from().centre)),
                        v.to().name(), SpaceLayout.apparentDegrees(eye.m_82554_(v.to().centre)),
                        space.m_6907_().size()));
            }
            return;
        }
        // No body is spawned until the ticket has loaded the chunk; the next tick tries again.
        if (space.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null) {
            return;
        }
        EntityType<ShipEntity> type = SparkingEntities.SHIP.get();
        entity = type.m_20615_(space);
        if (entity == null) {
            return;
        }
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        entity.setupSpace(ship.id, v.from(), v.to(), v.startedAt(), v.descentAt());
        space.m_7967_(entity);
        body.entity = entity;
        DMZSparking.LOGGER.info("[Ship] ship #{} is in space at {} ({}, {} -> {}).",
                ship.id, BlockPos.m_274446_(at).m_123344_(), phase, v.from().name(), v.to().name());
    }

    /** Takes {@code ship}'s body out of the space dimension and releases its chunk. */
    private static void dropSpaceBody(MinecraftServer server, int ship) {
        // The entry is removed first, so a second call finds nothing and releases no ticket twice.
        SpaceBody body = BODIES.remove(ship);
        if (body == null) {
            return;
        }
        if (body.entity != null) {
            body.entity.m_146870_();
        }
        ServerLevel space = server.m_129880_(SPACE);
        if (space != null && body.ticket != null) {
            space.m_7726_().m_8438_(SPACE_TICKET, body.ticket,
                    SPACE_TICKET_DISTANCE, ship);
        }
    }

    /** The body's place in space now, or {@code null} when the ship is not on a voyage. */
    public static Vec3 spaceBodyNow(MinecraftServer server, Ships.Ship ship) {
        Ships.Voyage v = ship.voyage;
        return v == null ? null
                : ShipEntity.spaceBodyAt(v.from(), v.to(), v.startedAt(), v.descentAt(),
                        server.m_129783_().m_46467_());
    }

    // ---- The parked body -----------------------------------------------------

    /** Stands the parked ship's body at its spot and remembers its id. */
    private static void standOutside(ServerLevel level, Ships.Ship ship) {
        EntityType<ShipEntity> type = SparkingEntities.SHIP.get();
        ShipEntity body = type.m_20615_(level);
        if (body == null) {
            return;
        }
        Vec3 at = ship.parked.pos();
        // Loads the chunk before the body is added.
        level.m_46865_(BlockPos.m_274446_(at));
        body.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        body.setup(ship.id, ShipEntity.Flight.PARKED, at.f_82480_, 0);
        level.m_7967_(body);
        // This id is how removeOutside and outsides find this body later.
        ship.exterior = body.m_20148_();
    }

    private static void removeOutside(MinecraftServer server, Ships.Ship ship) {
        ServerLevel level = ship.parked == null ? null
                : level(server, ship.parked.dimension());
        // An entity is found by its id only while it is loaded.
        Entity body = level == null || ship.exterior == null ? null
                : level.m_8791_(ship.exterior);
        if (body != null) {
            body.m_146870_();
        }
    }

    /**
     * Every parked ship whose chunk is loaded and ticking gets its body stood
     * there again if it is gone.
     */
    private static void outsides(MinecraftServer server, Ships ships) {
        for (Ships.Ship ship : ships.all()) {
            // Only parked ships with no voyage are stood again.
            if (ship.voyage != null || ship.parked == null) {
                continue;
            }
            ServerLevel level = level(server, ship.parked.dimension());
            BlockPos at = BlockPos.m_274446_(ship.parked.pos());
            // Bodies are stood only where the chunk is already loaded and ticking entities, so
            // this pass never loads chunks.
            if (level == null
                    || level.m_7726_().m_7131_(at.m_123341_() >> 4, at.m_123343_() >> 4) == null
                    || !level.m_143319_(ChunkPos.m_151388_(at))) {
                continue;
            }
            Entity body = ship.exterior == null ? null : level.m_8791_(ship.exterior);
            // A body missing from the world, or marked removed, is replaced, and the new id is
            // saved through changed().
            if (body == null || body.m_213877_()) {
                standOutside(level, ship);
                ships.changed();
                DMZSparking.LOGGER.info("[Ship] ship #{}'s body at {} in {} was gone - it stands there again.",
                        ship.id, at.m_123344_(), level.m_46472_().m_135782_());
            }
        }
    }

    /** Ship bodies saved with their chunk are never loaded back. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ShipEntity body
                && event.loadedFromDisk()
                && event.getLevel() instanceof ServerLevel level) {
            // Only bodies loaded from disk are refused; freshly spawned ones join as usual. A body
            // whose chunk was unloaded when it was last wanted is refused here when that chunk
            // loads, and outsides stands a fresh one for a ship that is parked.
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Ship] the out-of-service ship #{}'s old body at {} in {} is no longer shown.",
                    body.ship(), body.m_20183_().m_123344_(), level.m_46472_().m_135782_());
        }
    }

    // ---- The riders ----------------------------------------------------------

    /**
     * Looks over everyone in the interiors world: riders outside a hull go back
     * to its door or out to the world spawn; each occupied hull is repaired and
     * its riders shown the voyage.
     */
    private static void look(MinecraftServer server, Ships ships, long now) {
        ServerLevel interiors = server.m_129880_(INTERIORS);
        if (interiors == null || interiors.m_6907_().isEmpty()) {
            return;
        }
        Map<Integer, List<ServerPlayer>> aboard = new HashMap<>();
        // A copy, because moving players out changes the world's player list during the loop.
        for (ServerPlayer player : List.copyOf(interiors.m_6907_())) {
            // Spectators are left where they are.
            if (player.m_5833_()) {
                continue;
            }
            Ships.Ship ship = shipAt(ships, player.m_20182_());
            if (ship != null) {
                aboard.computeIfAbsent(ship.id, k -> new ArrayList<>()).add(player);
                continue;
            }
            // Outside the hull: back to the door of the ship in this slot, if any.
            Ships.Ship near = ships.get(ShipTemplate.slotAt(player.m_20185_()));
            if (near != null) {
                BlockPos entrance = ShipTemplate.origin(near.id).m_121955_(ShipTemplate.ENTRANCE);
                player.m_8999_(interiors, entrance.m_123341_() + 0.5, entrance.m_123342_(),
                        entrance.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
                DMZSparking.LOGGER.warn("[Ship] {} was outside ship #{}'s hull at {} - back at its door.",
                        player.m_36316_().getName(), near.id,
                        player.m_20183_().m_123344_());
            } else {
                bringOut(player, "no ship here");
            }
        }
        for (Map.Entry<Integer, List<ServerPlayer>> entry : aboard.entrySet()) {
            Ships.Ship ship = ships.get(entry.getKey());
            int set = repair(interiors, ship);
            if (set > 0) {
                DMZSparking.LOGGER.info("[Ship] ship #{}'s inside: {} blocks set back as they were.",
                        ship.id, set);
            }
            // A parked ship gets no status line.
            Component line = ship.voyage == null ? null : line(ship, now);
            for (ServerPlayer player : entry.getValue()) {
                if (line != null) {
                    StatusBoard.show(player, StatusBoard.percent(StatusBoard.title("voyage"),
                            line, share(ship, now)));
                }
                // The view goes out only on ticks that are multiples of VIEW_EVERY, once every 5
                // s.
                if (now % VIEW_EVERY == 0) {
                    sendView(player, ship);
                }
            }
        }
    }

    /**
     * The share of the voyage done: seconds gone against seconds gone plus left.
     *
     * @return the share in {@code [0, 1]}, or {@code -1} while no time is left to count.
     */
    static float share(Ships.Ship ship, long now) {
        Ships.Voyage v = ship.voyage;
        int left = SpaceLayout.secondsLeft(v.startedAt(), v.descentAt(), now);
        float gone = Math.max(0, now - v.startedAt()) / 20f;
        // For example, 600 ticks after the start with 90 s left, gone is 30 and the share is 30 /
        // 120 = 0.25. A negative count gives -1, and gone plus left of 0 counts as done.
        return left < 0 ? -1f : (gone + left <= 0f ? 1f : gone / (gone + left));
    }

    static Component line(Ships.Ship ship, long now) {
        Ships.Voyage v = ship.voyage;
        SpaceLayout.Phase phase = SpaceLayout.phaseAt(v.startedAt(), v.descentAt(), now);
        int left = SpaceLayout.secondsLeft(v.startedAt(), v.descentAt(), now);
        // A negative count is shown as a search for a site rather than as a clock.
        if (left < 0) {
            return Component.m_237110_("message.dmzsparking.ship.searching",
                    planet(v.to())).m_130940_(ChatFormatting.AQUA);
        }
        // The HOLD phase, for example, reads the key gui.dmzsparking.ship.phase.hold.
        return Component.m_237110_("message.dmzsparking.ship.under_way", planet(v.to()),
                Component.m_237115_("gui.dmzsparking.ship.phase." + phase.name().toLowerCase(
                        Locale.ROOT)), clock(left))
                .m_130940_(ChatFormatting.AQUA);
    }

    /** The ship whose hull {@code pos} is inside, within 9 blocks of its origin. */
    static Ships.Ship shipAt(Ships ships, Vec3 pos) {
        Ships.Ship ship = ships.get(ShipTemplate.slotAt(pos.f_82479_));
        if (ship == null) {
            return null;
        }
        BlockPos o = ShipTemplate.origin(ship.id);
        // The test is a sphere of radius 9 around the centre of the origin block, not the hull's
        // own shape.
        return pos.m_82554_(new Vec3(o.m_123341_() + 0.5,
                o.m_123342_() + 0.5, o.m_123343_() + 0.5)) <= 9 ? ship : null;
    }

    /** Who is inside {@code ship}'s hull. */
    static List<ServerPlayer> aboard(MinecraftServer server, Ships ships, Ships.Ship ship) {
        ServerLevel level = server.m_129880_(INTERIORS);
        List<ServerPlayer> out = new ArrayList<>();
        if (level != null) {
            for (ServerPlayer player : level.m_6907_()) {
                Ships.Ship in = shipAt(ships, player.m_20182_());
                if (in != null && in.id == ship.id) {
                    out.add(player);
                }
            }
        }
        return out;
    }

    // ---- Inside the hull -----------------------------------------------------

    /**
     * Sets every interior block that differs from the template back as it was.
     *
     * @return how many blocks were set.
     */
    static int repair(ServerLevel interiors, Ships.Ship ship) {
        BlockPos o = ShipTemplate.origin(ship.id);
        // Loads every chunk within 9 blocks of the origin first. An origin at x 100 spans x 91 to
        // 109, which is chunks 5 and 6.
        for (int cx = (o.m_123341_() - 9) >> 4;
                cx <= (o.m_123341_() + 9) >> 4; cx++) {
            for (int cz = (o.m_123343_() - 9) >> 4;
                    cz <= (o.m_123343_() + 9) >> 4; cz++) {
                interiors.m_6325_(cx, cz);
            }
        }
        int set = 0;
        for (Map.Entry<BlockPos, BlockState> entry
                : ShipTemplate.interior().entrySet()) {
            BlockPos p = o.m_121955_(entry.getKey());
            // Blocks are compared by kind only, so a block of the right kind in another state is
            // left as it is.
            if (interiors.m_8055_(p).m_60734_() != entry.getValue().m_60734_()) {
                interiors.m_7731_(p, entry.getValue(), 18); // sent to clients, no neighbour shape updates
                set++;
            }
        }
        return set;
    }

    /** Takes a player out of the interiors world to the world spawn. */
    private static void bringOut(ServerPlayer player, String why) {
        ServerLevel overworld = player.m_20194_().m_129783_();
        BlockPos spawn = overworld.m_220360_();
        // Leaves are not counted when the height at spawn is picked.
        int y = overworld.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spawn.m_123341_(), spawn.m_123343_());
        player.m_8999_(overworld, spawn.m_123341_() + 0.5, y, spawn.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        DMZSparking.LOGGER.warn("[Ship] {} was in the ship interiors world where no ship is ({}) - brought to the world spawn.",
                player.m_36316_().getName(), why);
    }

    // ---- Protection ----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(INTERIORS) && !builder(event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // builder is given the placing entity, so a block placed by anything but such a player is
        // refused.
        if (event.getLevel() instanceof ServerLevel level
                && level.m_46472_().equals(INTERIORS) && !builder(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && level.m_46472_().equals(INTERIORS)) {
            // Clearing the block list keeps every interior block in place; entities are still hit.
            event.getAffectedBlocks().clear();
        }
    }

    /** Only creative-mode operators may change the interiors. */
    private static boolean builder(Entity who) {
        // Both creative mode and permission level 2 are required. A non-player, or a null entity,
        // never qualifies.
        return who instanceof ServerPlayer player && player.m_7500_() && player.m_20310_(2);
    }

    // ---- Out of service ------------------------------------------------------

    /**
     * Brings a player in the interiors world back out: beside the parked ship,
     * beside the spot a flying ship lifted off from, or else to the world spawn.
     *
     * @return {@code true} if the player was in the interiors world.
     */
    static boolean outOfService(ServerPlayer player, String why) {
        if (!player.m_9236_().m_46472_().equals(INTERIORS)) {
            return false;
        }
        MinecraftServer server = player.m_20194_();
        Ships.Ship ship = shipAt(Ships.of(server), player.m_20182_());
        // A parked ship's rider leaves beside it, and a flying ship's rider is set beside its
        // lift-off spot. Anyone else, or anyone whose world is gone, goes to the world spawn.
        if (ship != null && ship.parked != null && level(server, ship.parked.dimension()) != null) {
            leave(player, ship);
        } else {
            if (ship == null || ship.voyage == null
                    || level(server, ship.voyage.from().dimension) == null) {
                bringOut(player, why);
                return true;
            }
            ServerLevel from = level(server, ship.voyage.from().dimension);
            Vec3 exit = exitSpot(from, ship.voyage.fromPos());
            player.m_8999_(from, exit.f_82479_, exit.f_82480_, exit.f_82481_, player.m_146908_(), player.m_146909_());
        }
        // ship is never null here: the first branch requires it, and the other branch returns when
        // it is null.
        DMZSparking.LOGGER.info("[Ship] {} was inside ship #{}, which is out of service ({}) - set down at {} in {}.",
                player.m_36316_().getName(), ship.id, why,
                BlockPos.m_274446_(player.m_20182_()).m_123344_(),
                player.m_9236_().m_46472_().m_135782_());
        return true;
    }

    /** Once a second, everyone in the interiors world is brought out. */
    @SubscribeEvent
    public static void onOutOfServiceTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of the tick, once every 20 ticks of overworld time.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129783_().m_46467_() % 20L != 0L) {
            return;
        }
        ServerLevel interiors = event.getServer().m_129880_(INTERIORS);
        if (interiors != null && !interiors.m_6907_().isEmpty()) {
            // A copy, because outOfService moves players out of this list.
            for (ServerPlayer player : List.copyOf(interiors.m_6907_())) {
                outOfService(player, "still inside");
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (outOfService(player, "logged in inside")) {
            return;
        }
        if (player.m_9236_().m_46472_().equals(INTERIORS)) {
            Ships ships = Ships.of(player.m_20194_());
            Ships.Ship ship = shipAt(ships, player.m_20182_());
            if (ship != null) {
                sendView(player, ship);
            } else if (ships.get(ShipTemplate.slotAt(player.m_20185_())) == null) {
                bringOut(player, "logged in where no ship is");
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTo().equals(INTERIORS)) {
            if (outOfService(player, "came in")) {
                return;
            }
            Ships.Ship ship = shipAt(Ships.of(player.m_20194_()), player.m_20182_());
            if (ship != null) {
                sendView(player, ship);
            }
        }
    }

    /** Flying figures and space bodies are discarded and all state forgotten when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // These maps are static and outlive a server stop within the same process, so entities and
        // every pending state are cleared here.
        for (ShipEntity body : FIGURES.values()) {
            body.m_146870_();
        }
        FIGURES.clear();
        for (SpaceBody body : BODIES.values()) {
            if (body.entity != null) {
                body.entity.m_146870_();
            }
        }
        BODIES.clear();
        ShipLanding.forgetAll();
        CONFIRM.clear();
        NO_SITE.clear();
        GAVE_UP.clear();
        RECHECKED.clear();
        TOLD.clear();
    }

    // ---- The voyage view -----------------------------------------------------

    static void sendView(ServerPlayer player, Ships.Ship ship) {
        SparkingNetwork.sendShipView(player, view(ship));
    }

    /** Sends the voyage view to everyone inside {@code ship}'s hull. */
    private static void sendViewAll(MinecraftServer server, Ships ships, Ships.Ship ship) {
        for (ServerPlayer p : aboard(server, ships, ship)) {
            sendView(p, ship);
        }
    }

    /** The voyage view of {@code ship}: its voyage, or the planet it is parked on. */
    static ShipViewS2CPacket view(Ships.Ship ship) {
        Ships.Voyage v = ship.voyage;
        if (v == null) {
            SpaceLayout.Planet here = ship.parked == null ? null
                    : SpaceLayout.Planet.of(ship.parked.dimension());
            // Parked: from and to are the same planet, Earth if unknown.
            String name = (here == null ? SpaceLayout.Planet.EARTH : here).name();
            // Parked, the view has no start tick and Long.MIN_VALUE as its descent, the same
            // marker a voyage uses before a site is found; both headings are the current one.
            return new ShipViewS2CPacket(ship.id, false, name, name, 0L, Long.MIN_VALUE,
                    ship.heading, ship.heading, 0L);
        }
        // The view turns from the heading before the voyage to the ship's current heading at
        // turnAt.
        return new ShipViewS2CPacket(ship.id, true, v.from().name(), v.to().name(),
                v.startedAt(), v.descentAt(),
                v.headingBefore(), ship.heading, v.turnAt());
    }

    // ---- Words ---------------------------------------------------------------

    private static Component planet(SpaceLayout.Planet planet) {
        // EARTH, for example, reads the key gui.dmzsparking.ship.planet.earth.
        return Component.m_237115_("gui.dmzsparking.ship.planet."
                + planet.name().toLowerCase(Locale.ROOT));
    }

    private static String clock(int seconds) {
        // 90 s reads 1:30, and 5 s reads 0:05.
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static ServerLevel level(MinecraftServer server, ResourceLocation dimension) {
        // Null for a dimension id the server has no world for.
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
    }

    /** The registry id of the block at {@code pos}. */
    private static String name(ServerLevel level, BlockPos pos) {
        // The block's id in the block registry, used in the landing log.
        return BuiltInRegistries.f_256975_
                .m_7981_(level.m_8055_(pos).m_60734_()).toString();
    }
}
