package com.nornelio.dmzsparking.galaxy;

import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.DestroyerCareer;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.PlanetFolk;
import com.nornelio.dmzsparking.origin.EarthLanding;
import com.nornelio.dmzsparking.quest.TimeMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What happens when a planet is destroyed or restored, and what is still allowed to happen there:
 * the refusal rules, the destruction countdown, exiles, rescuing players off fallen worlds and
 * restoration by wish.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PlanetFate {

    /** Entity tag that grants the power to destroy a planet. */
    public static final String POWER_TAG = "dmzsparking.power.destroy_planet";

    /** Compound: person key -> {planet id, event, since} of exiles. */
    static final String EXILE = "exile";
    /** Compound: player uuid -> number of planet restorations owed. */
    static final String CREDITS = "restoreCredits";
    /** Compound: planet id -> {actor, by, dueAt} of a pending destruction. */
    static final String PENDING = "pendingDestruction";

    private PlanetFate() {}

    // ------------------------------------------------------------- refusals

    /**
     * Why a planet may not be destroyed, as a reason id (never user text). Pure: the caller
     * supplies {@code state}. {@code null} means the destruction is allowed.
     */
    public static String refusal(Planets.Planet planet, GalaxyState.PlanetState state,
                                 GalaxyState.Actor actor, boolean switchOn, boolean hasPower, boolean onPlanet) {
        // The order sets which reason is reported: the first rule that fails wins.
        if (planet == null) return "unknown_planet";
        // Earth is the spawn world and cannot be destroyed.
        if (planet == Planets.EARTH || Planets.EARTH.dimension().equals(planet.dimension())) {
            return "spawn_world";
        }
        // DragonMineZ's own dimensions are never destroyed from here.
        if ("dragonminez".equals(planet.dimension().m_135827_())) return "dragonminez_world";
        // This comes before the standing check, so a planet without a replacement reports
        // "no_replacement" even when it is already destroyed.
        if (!hasReplacement(planet)) return "no_replacement";
        if (state == null || !state.standing()) return "not_standing";
        // The player's own power additionally needs the switch, the power and presence on the planet.
        if (actor == GalaxyState.Actor.PLAYER_POWER) {
            if (!switchOn) return "switch_off";
            if (!hasPower) return "no_power";
            if (!onPlanet) return "not_there";
        }
        return null;
    }

    /** Whether a destroyed planet has a replacement; only Vegeta has one. */
    static boolean hasReplacement(Planets.Planet planet) {
        return planet == Planets.VEGETA;
    }

    /** The catalogue entry a dimension belongs to, or {@code null}. */
    public static Planets.Planet planetOf(ResourceLocation dimension) {
        for (Planets.Planet planet : Planets.all()) {
            if (planet.dimension().equals(dimension)) return planet;
        }
        return null;
    }

    public static GalaxyState.PlanetState state(MinecraftServer server, Planets.Planet planet) {
        return GalaxyState.planetState(GalaxyState.of(server).data(), planet.id());
    }

    /** Is this dimension a planet that is gone? Dimensions that are not catalogued planets answer false. */
    public static boolean gone(MinecraftServer server, ResourceLocation dimension) {
        Planets.Planet planet = planetOf(dimension);
        // Catalogue lookup happens first; a null server or an uncatalogued dimension answers false
        // without reading state.
        return server != null && planet != null
                && state(server, planet) == GalaxyState.PlanetState.DESTROYED;
    }

    /** Is this person one of the people of a fallen world (still in exile)? */
    public static boolean away(MinecraftServer server, String personKey) {
        return server != null && personKey != null
                && GalaxyState.of(server).data().m_128469_(EXILE).m_128441_(personKey);
    }

    /**
     * Whether travel into a planet's dimension is locked for this player.
     *
     * @return {@code null} when this passage is not governed here, {@code TRUE} when it is locked,
     *         {@code FALSE} when the invasion's travel help lets the player through.
     */
    public static Boolean travelLock(ServerPlayer player, ResourceLocation to) {
        MinecraftServer server = player.m_20194_();
        Planets.Planet planet = to == null ? null : planetOf(to);
        if (server == null || planet == null) return null;
        // Namek's shut rule is checked before the planet state, so it locks even while Namek
        // stands.
        if (planet == Planets.NAMEK && NamekFate.shut(player)) return true;
        GalaxyState.PlanetState here = state(server, planet);
        // Destroyed and not-yet-known planets are locked.
        if (here == GalaxyState.PlanetState.DESTROYED || here == GalaxyState.PlanetState.UNKNOWN) return true;
        // FALSE means the invasion lets the player pass; null leaves the passage to other rules.
        return FriezaInvasion.travelHelp(server, player, planet) ? Boolean.FALSE : null;
    }

    // ------------------------------------------------------------- the Exiles

    /** Write one exile; returns false if the person is already in exile. */
    static boolean exile(MinecraftServer server, String personKey, String planet, String event) {
        return GalaxyEvents.write(server, "exile of " + personKey, data -> {
            CompoundTag exiles = data.m_128469_(EXILE);
            // A person already in exile keeps the first entry; a second exile is refused and
            // changes nothing.
            if (exiles.m_128441_(personKey)) return false;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("planet", planet);
            entry.m_128359_("event", event);
            entry.m_128356_("since", server.m_129783_().m_46467_());
            exiles.m_128365_(personKey, entry);
            data.m_128365_(EXILE, exiles);
            return true;
        });
    }

    /** Everyone of this planet who is in exile. */
    static List<String> exiled(CompoundTag data, String planet) {
        List<String> out = new ArrayList<>();
        CompoundTag exiles = data.m_128469_(EXILE);
        for (String key : exiles.m_128431_()) {
            // An entry without a "planet" string never matches, since the stored value then
            // differs from any planet id.
            if (planet.equals(exiles.m_128469_(key).m_128461_("planet"))) out.add(key);
        }
        return out;
    }

    // ------------------------------------------------------------- destroying

    /**
     * Makes a planet gone. A player-power actor is checked as an operator here, since its own
     * conditions were checked when the countdown was requested.
     *
     * @return null on success, else a reason id.
     */
    public static String destroy(MinecraftServer server, Planets.Planet planet, GalaxyState.Actor actor,
                                 List<UUID> by, String reason) {
        // A player-power actor is re-checked as an operator, so the switch, power and presence
        // gates are skipped here; the three true flags matter only for PLAYER_POWER. The Earth,
        // DragonMineZ, replacement and standing rules still apply at execution.
        String refusal = refusal(planet, planet == null ? null : state(server, planet),
                actor == GalaxyState.Actor.PLAYER_POWER ? GalaxyState.Actor.OPERATOR : actor,
                true, true, true);
        if (refusal != null) return refusal;
        if (!GalaxyEvents.movePlanet(server, planet.id(), GalaxyState.PlanetState.DESTROYED, actor, by, reason)) {
            return "read_only";
        }
        afterDestroyed(server, planet, reason);
        return null;
    }

    /** The aftermath of a destruction: the residents fall, everyone is told and players are moved off. */
    static void afterDestroyed(MinecraftServer server, Planets.Planet planet, String reason) {
        // Null when the dimension is not loaded on this server. The residents are then not
        // settled, but the broadcast and player moves still happen.
        ServerLevel world = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, planet.dimension()));
        CompoundTag data = GalaxyState.of(server).data();
        // Those already in exile are spared; the residents still on the planet fall with it.
        List<String> alreadyHome = exiled(data, planet.id());
        int died = 0;
        if (world != null) {
            try {
                // The predicate spares everyone already in exile; only residents not on that list
                // fall.
                died = PlanetFolk.fall(world, alreadyHome::contains, server.m_129783_().m_46467_()).size();
                GalaxyEvents.chronicle(server, null, planet.id() + " destroyed (" + reason + "): "
                        + alreadyHome.size() + " in exile, " + died + " died");
            } catch (RuntimeException failure) {
                DMZSparking.LOGGER.error("[Galaxy] the people of {} could not be settled after its destruction"
                        + " - nobody was changed half-way: {}", planet.id(), failure.toString());
            }
        }
        broadcast(server, Component.m_237110_("message.dmzsparking.fate.destroyed", name(planet))
                .m_130940_(ChatFormatting.DARK_RED));
        // Every online player standing or respawning on the planet is settled.
        for (ServerPlayer player : server.m_6846_().m_11314_()) settle(player);
        PlanetWish.refresh(server);
        DMZSparking.LOGGER.info("[Galaxy] {} is destroyed ({}). Its world stays on disk; nobody can land there until it is restored.",
                planet.id(), reason);
    }

    /** The aftermath of a restoration: the exiles return home. */
    static void afterStanding(MinecraftServer server, Planets.Planet planet) {
        CompoundTag data = GalaxyState.of(server).data();
        List<String> exiled = exiled(data, planet.id());
        ServerLevel world = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, planet.dimension()));
        // Exile.leave runs even when the world is not loaded. The exile entries are removed, and
        // the people brought home, only when the world is loaded; otherwise the entries stay.
        if (!exiled.isEmpty()) Exile.leave(server, exiled);
        if (!exiled.isEmpty() && world != null) {
            GalaxyEvents.write(server, "return of the exiles of " + planet.id(), d -> {
                CompoundTag exiles = d.m_128469_(EXILE);
                for (String key : exiled) exiles.m_128473_(key);
                d.m_128365_(EXILE, exiles);
                return true;
            });
            PlanetFolk.comeHome(world, exiled);
        }
        PlanetWish.refresh(server);
    }

    // ------------------------------------------------------------- nobody is left out in front of it

    /**
     * Anyone who stands in a fallen world is taken out of it; a respawn point on a fallen world is
     * moved to the world spawn; a prologue whose home fell goes on as the escape version.
     */
    static void settle(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Standing in a fallen world: get out.
        if (gone(server, player.m_9236_().m_46472_().m_135782_())) {
            rescue(player, "planet destroyed");
        }
        // A respawn point on a fallen world: reset it to the world spawn.
        if (gone(server, player.m_8963_().m_135782_())) {
            player.m_9158_(Level.f_46428_, null, 0f, false, false);
            player.m_213846_(Component.m_237115_("message.dmzsparking.fate.respawn_moved")
                    .m_130940_(ChatFormatting.GRAY));
            DMZSparking.LOGGER.info("[Galaxy] {}'s respawn point lay on a destroyed planet - moved to the world spawn.",
                    player.m_36316_().getName());
        }
        // The prologue switches only when the player's recorded origin is destroyed and
        // switchToEscape accepts it.
        CompoundTag prologue = PrologueState.record(player);
        if (prologue != null) {
            Planets.Planet home = Planets.byId(PrologueState.origin(prologue));
            if (home != null && state(server, home) == GalaxyState.PlanetState.DESTROYED
                    && PrologueState.switchToEscape(prologue)) {
                DMZSparking.LOGGER.info("[Prologue] {}'s home {} fell during the prologue - it goes on as"
                        + " the escape version at step {}, nothing lost.",
                        player.m_36316_().getName(), home.id(), PrologueState.step(prologue));
            }
        }
    }

    /**
     * Move one player off a fallen planet - to the invasion's stored return point when one exists
     * and its world still stands, else to Earth's spawn.
     */
    public static void rescue(ServerPlayer player, String reason) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        CompoundTag returnPoint = FriezaInvasion.takeReturn(server, player.m_20148_());
        if (returnPoint != null) {
            ResourceLocation dim = ResourceLocation.m_135820_(returnPoint.m_128461_("dim"));
            // An unparsable dimension id or a destroyed return world skips the return point and
            // falls through to Earth.
            ServerLevel world = dim == null || gone(server, dim) ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
            if (world != null && moveSafely(player, world,
                    BlockPos.m_274561_(returnPoint.m_128459_("x"), returnPoint.m_128459_("y"), returnPoint.m_128459_("z")),
                    false, reason)) {
                return;
            }
            // the return world is gone too, or no safe spot was found: Earth is the fallback
        }
        ServerLevel earth = server.m_129783_();
        // Earth uses the shared spawn with surface placement; the return point uses its stored
        // coordinates without it.
        if (!moveSafely(player, earth, earth.m_220360_(), true, reason)) {
            // No safe column around the spawn: place the player on top of the spawn column.
            BlockPos spawn = earth.m_220360_();
            // This is the last resort: the top of the spawn column, centred in the block by the
            // +0.5 offsets, with no safety search.
            BlockPos top = earth.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
            player.m_8999_(earth, top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
            DMZSparking.LOGGER.warn("[Galaxy] {} rescued ({}) to the spawn's top {} - no safe column was found round the spawn.",
                    player.m_36316_().getName(), reason, top.m_123344_());
        }
        player.m_213846_(Component.m_237115_("message.dmzsparking.fate.rescued")
                .m_130940_(ChatFormatting.YELLOW));
    }

    /** Teleports to the nearest safe spot around {@code centre}; false when none was found. */
    static boolean moveSafely(ServerPlayer player, ServerLevel world, BlockPos centre, boolean surface, String reason) {
        // The search reaches 16 around the centre. A spot without a position means nothing safe
        // was found, and the caller picks the fallback.
        EarthLanding.Spot spot = EarthLanding.nearestNow(world, player, centre, 16, surface);
        DMZSparking.LOGGER.info("[Galaxy] move {} ({}): {}", player.m_36316_().getName(), reason, spot.line());
        if (spot.at() == null) return false;
        Vec3 at = spot.at();
        // Fall distance is cleared so a fall in progress where the player was does not hurt him on
        // arrival.
        player.f_19789_ = 0f;
        player.m_8999_(world, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), player.m_146909_());
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A failure is caught and logged so the planet check cannot break the login itself.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
        try {
            settle(player);
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Galaxy] the planet check at {}'s login failed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /** Residents' bodies are not loaded again on a fallen world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel world)) return;
        // Only residents are held back, and only in a world whose planet is destroyed; other
        // entities load normally.
        if (PlanetFolk.isResident(event.getEntity()) && gone(world.m_7654_(), world.m_46472_().m_135782_())) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Galaxy] a resident's body on fallen {} was not loaded again.",
                    world.m_46472_().m_135782_());
        }
    }

    /** A player respawning in a fallen world is settled on the next tick. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) return;
        if (gone(player.m_20194_(), player.m_9236_().m_46472_().m_135782_())) {
            MinecraftServer server = player.m_20194_();
            // Settling is deferred to the next tick instead of moving the player while the respawn
            // is still being handled.
            server.m_6937_(new TickTask(server.m_129921_() + 1, () -> settle(player)));
        }
    }

    /**
     * Last door: no non-operator travels into a fallen planet's world, and Namek refuses players
     * it is shut to.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null
                && gone(player.m_20194_(), event.getDimension().m_135782_())
                && !player.m_20310_(2)) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.dmzsparking.fate.no_landing")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Moves made by the time machine's operator move are not refused here.
        if (event.getEntity() instanceof ServerPlayer traveller && traveller.m_20194_() != null
                && !traveller.m_20310_(2) && !TimeMachine.operatorMove()
                && NamekFate.refusesMove(traveller, event.getDimension().m_135782_())) {
            event.setCanceled(true);
            traveller.m_5661_(Component.m_237115_("message.dmzsparking.namek.no_landing")
                    .m_130940_(ChatFormatting.RED), true);
            // A refused player who is in the otherworld would be stuck there: rescue him on the next tick.
            if (traveller.m_9236_().m_46472_().equals(OtherworldDimension.OTHERWORLD_KEY)) {
                MinecraftServer server = traveller.m_20194_();
                server.m_6937_(new TickTask(server.m_129921_() + 1, () -> {
                    // The rescue runs only if the player is still in the otherworld a tick later;
                    // otherwise nothing is done.
                    if (traveller.m_9232_()
                            || !traveller.m_9236_().m_46472_().equals(OtherworldDimension.OTHERWORLD_KEY)) {
                        return;
                    }
                    rescue(traveller, "namek shut in his story, leaving the otherworld");
                }));
            }
        }
    }

    // ------------------------------------------------------------- the player's button

    /**
     * A player's request to destroy the planet he stands on: checks the refusal rules, then opens
     * the countdown.
     *
     * @return null when the countdown is running, else a reason id.
     */
    public static String request(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Planets.Planet here = planetOf(player.m_9236_().m_46472_().m_135782_());
        String refusal = refusal(here, here == null ? null : state(server, here),
                GalaxyState.Actor.PLAYER_POWER, WorldEventConfig.read(WorldEventConfig.DESTRUCTION),
                hasPower(player), here != null);
        if (refusal != null) return refusal;
        return schedule(server, here, GalaxyState.Actor.PLAYER_POWER, player.m_20148_())
                ? null : busy(server, here);
    }

    /** Whether the player holds the power tag or a destroyer commission. */
    public static boolean hasPower(ServerPlayer player) {
        return player.m_19880_().contains(POWER_TAG) || DestroyerCareer.commissioned(player);
    }

    /** The operator's version of the same button (no power gate). */
    public static String requestByOperator(MinecraftServer server, Planets.Planet planet, UUID by) {
        String refusal = refusal(planet, planet == null ? null : state(server, planet),
                GalaxyState.Actor.OPERATOR, true, true, true);
        if (refusal != null) return refusal;
        return schedule(server, planet, GalaxyState.Actor.OPERATOR, by) ? null : busy(server, planet);
    }

    /** Why {@link #schedule} said no. */
    private static String busy(MinecraftServer server, Planets.Planet planet) {
        // This mirrors schedule's first check. Any other refusal from schedule means a pending
        // entry already exists.
        return planet == Planets.VEGETA && FriezaInvasion.open(server) != null
                ? "event_running" : "already_counting";
    }

    private static boolean schedule(MinecraftServer server, Planets.Planet planet,
                                    GalaxyState.Actor actor, UUID by) {
        // Vegeta cannot be scheduled while the invasion is open.
        if (planet == Planets.VEGETA && FriezaInvasion.open(server) != null) return false;
        long now = server.m_129783_().m_46467_();
        // The setting counts seconds and game time counts 20 ticks per second: a setting of 30
        // gives due = now + 600 ticks.
        long due = now + 20L * WorldEventConfig.read(WorldEventConfig.DESTRUCTION_COUNTDOWN);
        boolean opened = GalaxyEvents.write(server, "countdown for " + planet.id(), data -> {
            CompoundTag pending = data.m_128469_(PENDING);
            // Only one countdown per planet can run; a second request fails here and is reported
            // as "already_counting".
            if (pending.m_128441_(planet.id())) return false;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("actor", actor.name());
            // Without an asker, the entry has no "by" key and only an operator can cancel it.
            if (by != null) entry.m_128362_("by", by);
            entry.m_128356_("dueAt", due);
            pending.m_128365_(planet.id(), entry);
            data.m_128365_(PENDING, pending);
            return true;
        });
        if (opened) {
            GalaxyEvents.chronicle(server, by == null ? null : server.m_6846_().m_11259_(by),
                    "countdown to destroy " + planet.id() + " by " + actor);
            DMZSparking.LOGGER.info("[Galaxy] countdown to destroy {} by {} ({}): due at tick {}.",
                    planet.id(), actor, by, due);
        }
        return opened;
    }

    /** Stops a running countdown; only the asker or an operator may do it. */
    public static boolean cancel(MinecraftServer server, Planets.Planet planet, UUID by, boolean operator) {
        return GalaxyEvents.write(server, "cancel of the countdown for " + planet.id(), data -> {
            CompoundTag pending = data.m_128469_(PENDING);
            if (!pending.m_128441_(planet.id())) return false;
            CompoundTag entry = pending.m_128469_(planet.id());
            // Without operator rights, only the stored asker may cancel. An entry written with no
            // "by" can be cancelled only by an operator.
            if (!operator && (by == null || !entry.m_128403_("by") || !by.equals(entry.m_128342_("by")))) {
                return false;
            }
            pending.m_128473_(planet.id());
            data.m_128365_(PENDING, pending);
            return true;
        });
    }

    /** The countdowns running right now (operator report). */
    public static List<String> countdowns(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        CompoundTag pending = GalaxyState.of(server).data().m_128469_(PENDING);
        long now = server.m_129783_().m_46467_();
        for (String id : pending.m_128431_()) {
            // Example: dueAt - now = 610 ticks shows "30 s". An overdue entry shows 0 rather than
            // a negative number.
            out.add(id + " " + Math.max(0, (pending.m_128469_(id).m_128454_("dueAt") - now) / 20) + " s");
        }
        return out;
    }

    /** Once a second: shows running countdowns and carries out the ones that ran out. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Runs once per 20 server ticks, so countdowns, announcements and executions move in
        // one-second steps.
        if (server == null || server.m_129921_() % 20 != 0) return;
        try {
            GalaxyState galaxy = GalaxyState.of(server);
            CompoundTag pending = galaxy.data().m_128469_(PENDING);
            // In read-only state nothing runs, not even the announcements, and the entries stay
            // pending until writing is possible again.
            if (pending.m_128456_() || galaxy.readOnly()) return;
            long now = server.m_129783_().m_46467_();
            // Copy the keys, because cancel removes entries from the compound while this loop
            // runs.
            for (String id : new ArrayList<>(pending.m_128431_())) {
                CompoundTag entry = pending.m_128469_(id);
                Planets.Planet planet = Planets.byId(id);
                long dueAt = entry.m_128454_("dueAt");
                long remainingTicks = dueAt - now;
                // Integer division truncates, and the check runs only every 20 ticks. With 25
                // ticks left, remaining is 1 and the countdown is shown; on the next check 5 ticks
                // are left, remaining is 0, and it executes up to 19 ticks before dueAt.
                long remaining = remainingTicks / 20;
                if (planet != null && remaining > 0) {
                    announce(server, planet, remaining);
                    continue;
                }
                GalaxyState.Actor actor = GalaxyState.Actor.OPERATOR;
                // An actor name that is missing or not a valid enum value falls back to OPERATOR.
                try { actor = GalaxyState.Actor.valueOf(entry.m_128461_("actor")); }
                catch (IllegalArgumentException ignored) { }
                List<UUID> by = entry.m_128403_("by") ? List.of(entry.m_128342_("by")) : List.of();
                // An unknown id is removed through a placeholder planet carrying that id.
                cancel(server, planet == null ? new Planets.Planet(id, Level.f_46428_.m_135782_(), "", "")
                        : planet, null, true);
                // The switch is read again at the moment of execution: switching destruction off
                // mid-countdown stops a player's destruction.
                if (actor == GalaxyState.Actor.PLAYER_POWER
                        && !WorldEventConfig.read(WorldEventConfig.DESTRUCTION)) {
                    DMZSparking.LOGGER.info("[Galaxy] the countdown for {} ran out, but planet destruction"
                            + " was switched off meanwhile - nothing happens.", id);
                    continue;
                }
                // For an unknown id the planet is null, and destroy answers "unknown_planet",
                // which is only logged.
                String refusal = destroy(server, planet, actor, by,
                        actor == GalaxyState.Actor.PLAYER_POWER ? "player_power" : "operator");
                if (refusal != null) {
                    DMZSparking.LOGGER.info("[Galaxy] the countdown for {} ran out - not destroyed: {}.", id, refusal);
                }
            }
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Galaxy] the destruction countdown could not run: {}", failure.toString());
        }
    }

    /** Shows the countdown on the status board of everyone standing on the threatened world. */
    private static void announce(MinecraftServer server, Planets.Planet planet, long seconds) {
        ServerLevel world = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, planet.dimension()));
        if (world == null) return;
        StatusBoard.Board board = StatusBoard.countdown(
                StatusBoard.title("destruction"), name(planet), seconds);
        for (ServerPlayer player : world.m_6907_()) {
            StatusBoard.show(player, board);
        }
    }

    // ------------------------------------------------------------- restoration

    /** Grants the player one planet restoration. */
    public static void credit(ServerPlayer player) {
        GalaxyEvents.write(player.m_20194_(), "restore credit of " + player.m_36316_().getName(), data -> {
            CompoundTag credits = data.m_128469_(CREDITS);
            // A missing count reads as 0, so the first credit stores 1.
            credits.m_128405_(player.m_20149_(), credits.m_128451_(player.m_20149_()) + 1);
            data.m_128365_(CREDITS, credits);
            return true;
        });
        GalaxyEvents.chronicle(player.m_20194_(), player, "was granted the restoration of a planet by a dragon");
    }

    public static int credits(MinecraftServer server, UUID player) {
        return GalaxyState.of(server).data().m_128469_(CREDITS).m_128451_(player.toString());
    }

    /** Restores a destroyed planet, consuming one of the player's restoration credits. */
    public static String restoreByWish(ServerPlayer player, Planets.Planet planet) {
        MinecraftServer server = player.m_20194_();
        // A quick check before writing; the write below checks the count again, since the stored
        // value is what decides.
        if (credits(server, player.m_20148_()) <= 0) return "no_wish";
        if (planet == null || state(server, planet) != GalaxyState.PlanetState.DESTROYED) {
            return "not_destroyed";
        }
        boolean spent = GalaxyEvents.write(server, "restore credit of " + player.m_36316_().getName(), data -> {
            CompoundTag credits = data.m_128469_(CREDITS);
            int left = credits.m_128451_(player.m_20149_());
            if (left <= 0) return false;
            // At zero the key is removed, so the compound only holds positive counts.
            if (left == 1) credits.m_128473_(player.m_20149_());
            else credits.m_128405_(player.m_20149_(), left - 1);
            data.m_128365_(CREDITS, credits);
            return true;
        });
        if (!spent) return "no_wish";
        String refusal = restore(server, planet, GalaxyState.Actor.WISH, List.of(player.m_20148_()),
                planet.id() + "_restored");
        // The credit was taken before restore ran, so any refusal, including "read_only" or a
        // planet no longer destroyed, gives it back.
        if (refusal != null) {
            // Refunded: the restoration did not happen.
            GalaxyEvents.write(server, "restore credit back", data -> {
                CompoundTag credits = data.m_128469_(CREDITS);
                credits.m_128405_(player.m_20149_(), credits.m_128451_(player.m_20149_()) + 1);
                data.m_128365_(CREDITS, credits);
                return true;
            });
        }
        return refusal;
    }

    /** Planets open to a restoration wish - everything that has actually fallen. */
    public static List<Planets.Planet> restorable(MinecraftServer server) {
        List<Planets.Planet> out = new ArrayList<>();
        for (Planets.Planet planet : Planets.all()) {
            if (state(server, planet) == GalaxyState.PlanetState.DESTROYED) out.add(planet);
        }
        return out;
    }

    /** Restores a destroyed planet; null on success, else a reason id. */
    public static String restore(MinecraftServer server, Planets.Planet planet,
                                 GalaxyState.Actor actor, List<UUID> by, String reason) {
        if (planet == null) return "unknown_planet";
        // Only a destroyed planet can be restored; standing or unknown planets are refused.
        if (state(server, planet) != GalaxyState.PlanetState.DESTROYED) return "not_destroyed";
        if (!GalaxyEvents.movePlanet(server, planet.id(), GalaxyState.PlanetState.RESTORED, actor, by, reason)) {
            return "read_only";
        }
        // The exiles are returned before the restoration is announced to everyone.
        afterStanding(server, planet);
        broadcast(server, Component.m_237110_("message.dmzsparking.fate.restored", name(planet))
                .m_130940_(ChatFormatting.GOLD));
        return null;
    }

    // ------------------------------------------------------------- plumbing

    public static Component name(Planets.Planet planet) {
        return Component.m_237115_("planet.dmzsparking." + planet.id());
    }

    static void broadcast(MinecraftServer server, Component line) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) player.m_213846_(line);
    }
}
