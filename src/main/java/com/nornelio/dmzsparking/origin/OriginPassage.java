package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.Arrival;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves players into origin worlds and out again. A passage starts in send, waits in GOING until
 * the builder reports the ground round the arrival as standing, and ends on a server tick with the
 * set-down or after PATIENCE_TICKS of waiting.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class OriginPassage {
    public static final String ROOT = "dmzsparking_origin";

    /** Radius built round the arrival before the set-down in every world but the ship's. */
    static final int PREPARE_RADIUS = 24;

    /** Radius built round the ship's arrival, so the whole ship stands before the set-down. */
    static final int SHIP_RADIUS = 112;

    /**
     * Ticks a passage may wait for its ground before it is given up. At 20 ticks a second, 400 is
     * about 20 seconds.
     */
    private static final int PATIENCE_TICKS = 400;

    static int prepareRadius(OriginWorld world) {
        return world == OriginWorld.FROST ? SHIP_RADIUS : PREPARE_RADIUS;
    }

    private static final TicketType<String> TICKET =
            TicketType.m_9462_("dmzsparking_origin", String::compareTo);

    /**
     * Immutable, so the tick loop puts a new record with waited + 1 in place of the old one. Guest
     * means set down at the guest spot, with no respawn point and no prologue.
     */
    private record Going(OriginWorld world, BlockPos spot, String why, int waited, boolean guest) {}

    /** Players who are on their way, per UUID. */
    private static final Map<UUID, Going> GOING = new ConcurrentHashMap<>();

    /** Operators on a visit: they may stay in an origin world without a prologue. */
    private static final Set<UUID> VISITING = ConcurrentHashMap.newKeySet();

    private OriginPassage() {
    }

    /** Name of the arrival spot in a world's data. */
    static String arrivalOf(OriginWorld world) {
        return world == OriginWorld.NAMEK ? "dorfplatz" : "ankunft";
    }

    /**
     * Carries the player into his world: remembers where he came from and has
     * the ground round the arrival built. He is set down by a server tick once
     * that ground stands. False when there is no server, the map is not in this
     * jar, the world names no arrival, the template is missing or the dimension
     * is not loaded.
     */
    public static boolean send(ServerPlayer player, OriginWorld world, String why) {
        return send(player, world, why, arrivalOf(world), false);
    }

    /** A guest of the ship is set down at the guest arrival spot. */
    static boolean sendGuest(ServerPlayer player) {
        return send(player, OriginWorld.FROST, "guest of the ship", "gast_ankunft", true);
    }

    private static boolean send(ServerPlayer player, OriginWorld world, String why,
                                String arrival, boolean guest) {
        BlockPos spot = world.spot(arrival);
        MinecraftServer server = player.m_20194_();
        // The log reason below tests the same conditions in the same order, so it names the first
        // one that failed.
        if (server == null || !world.ready() || spot == null
                || OriginBuilder.templateMissing(server, world)) {
            DMZSparking.LOGGER.warn("[Origin] {} not sent to {} ({}): {}.",
                    name(player), world.id(), why,
                    server == null ? "no server" : !world.ready()
                            ? "the map is not in this jar"
                            : spot == null ? "its data names no arrival"
                            : "DragonMineZ' template " + world.template()
                            + " is not on this server");
            return false;
        }
        ServerLevel level = server.m_129880_(world.dimension());
        if (level == null) {
            DMZSparking.LOGGER.warn("[Origin] {} not sent to {} ({}): the dimension is not loaded.",
                    name(player), world.id(), why);
            return false;
        }
        // A second send during a passage changes nothing and still counts as success. The first
        // why, spot and way home are kept.
        if (GOING.containsKey(player.m_20148_())) {
            return true; // already on the way
        }
        // A player sent from inside that dimension keeps the earlier way home rather than one that
        // points into the origin world.
        if (!player.m_9236_().m_46472_().equals(world.dimension())) {
            remember(player);
        }
        GOING.put(player.m_20148_(), new Going(world, spot, why, 0, guest));
        // The ticket key is the UUID string, and the chunk set comes from the spot and
        // prepareRadius(world). Release must rebuild the same chunks with the same key, or tickets
        // stay behind.
        for (ChunkPos chunk : Arrival.discChunks(List.of(spot), prepareRadius(world))) {
            level.m_7726_().m_8387_(TICKET, chunk, 0, player.m_20149_());
        }
        // Have the builder build the ground round the arrival.
        OriginBuilder.want(player.m_20149_(), world.dimension(), spot, prepareRadius(world));
        DMZSparking.LOGGER.info("[Origin] {} is on the way to {} ({}): the ground round {} is being built.",
                name(player), world.id(), why, spot.m_123344_());
        return true;
    }

    /**
     * Operator visit: sends the operator into the world without a prologue.
     * False when the passage could not start.
     */
    public static boolean visit(ServerPlayer operator, OriginWorld world) {
        // Marked before send, so a visit that joins a passage already under way is also set down
        // without a prologue. On failure the mark is taken back.
        VISITING.add(operator.m_20148_());
        if (!send(operator, world, "operator visit")) {
            VISITING.remove(operator.m_20148_());
            return false;
        }
        return true;
    }

    /**
     * Brings the player out of his origin world: back to where he came from if
     * that was remembered and is no origin world, otherwise to Earth's spawn.
     */
    public static void leave(ServerPlayer player, String why) {
        // Cleared first, so a visitor on the way out no longer counts as allowed to stay.
        VISITING.remove(player.m_20148_());
        MinecraftServer server = player.m_20194_();
        Going going = GOING.get(player.m_20148_());
        if (going != null && server != null) {
            // Release reads the spot from the GOING entry, so it must run before the entry is
            // removed.
            release(server.m_129880_(going.world().dimension()), player.m_20148_());
        }
        GOING.remove(player.m_20148_());
        if (server == null) {
            return;
        }
        // When nothing was remembered there is no "dimension" key, and the player goes to Earth's
        // spawn.
        CompoundTag back = player.getPersistentData().m_128469_(ROOT).m_128469_("from");
        ServerLevel target = null;
        if (back.m_128441_("dimension")) {
            // An unreadable id or an unloaded dimension leaves target null, which also leads to
            // Earth.
            ResourceLocation id = ResourceLocation.m_135820_(back.m_128461_("dimension"));
            target = id == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        // An origin world is never a way home.
        if (target != null && OriginBuilder.worldOf(target.m_46472_()) == null) {
            ServerLevel to = target;
            double x = back.m_128459_("x");
            double y = back.m_128459_("y");
            double z = back.m_128459_("z");
            // Taken before the teleport, because afterwards the player stands in the target.
            ResourceKey<Level> from = player.m_9236_().m_46472_();
            IslandGuard.ours(player, to.m_46472_(),
                    () -> player.m_8999_(to, x, y, z, player.m_146908_(), player.m_146909_()));
            left(player, from, why);
        } else {
            EarthLanding.begin(player, EarthLanding.Purpose.LEAVE, why);
        }
    }

    /**
     * Finishes a way out of {@code from}: warns if the player still stands in an
     * origin world, otherwise moves a respawn point that lies in one to the
     * overworld and logs where he went.
     */
    static void left(ServerPlayer player, ResourceKey<Level> from, String why) {
        // The teleport may have been refused, and then the player is still in the origin world.
        if (OriginBuilder.worldOf(player.m_9236_().m_46472_()) != null) {
            DMZSparking.LOGGER.warn("[Origin] {} was to leave {} ({}) but still stands in {} - another mod refused the teleport.",
                    name(player), from.m_135782_(), why, player.m_9236_().m_46472_().m_135782_());
            return;
        }
        // A respawn point in an origin world would bring him back there.
        if (OriginBuilder.worldOf(player.m_8963_()) != null) {
            player.m_9158_(Level.f_46428_, null, 0.0F, false, false);
        }
        DMZSparking.LOGGER.info("[Origin] {} left {} ({}) for {} at {} {} {}.",
                name(player), from.m_135782_(), why,
                player.m_9236_().m_46472_().m_135782_(),
                Math.round(player.m_20185_()), Math.round(player.m_20186_()), Math.round(player.m_20189_()));
    }

    /** Tells the player that the way out to Earth failed and hands over to the place prologue. */
    static void leaveFailed(ServerPlayer player, EarthLanding.Failure why,
                            String detail, String reason) {
        player.m_213846_(Component.m_237115_(why == EarthLanding.Failure.NO_GROUND
                ? "message.dmzsparking.origin.noground"
                : "message.dmzsparking.origin.leave.failed"));
        DMZSparking.LOGGER.warn("[Origin] {} stays in {} ({}): the way out to Earth's spawn failed - {}: {}.",
                name(player), player.m_9236_().m_46472_().m_135782_(), reason, why, detail);
        PlacePrologue.leaveFailed(player);
    }

    /**
     * A player may stay in an origin world while visiting (a ship guest counts
     * as one there), while on the way, or during a running prologue from that
     * world's planet.
     */
    static boolean mayStay(ServerPlayer player, OriginWorld world) {
        CompoundTag record = PrologueState.record(player);
        boolean visiting = VISITING.contains(player.m_20148_())
                || (world == OriginWorld.FROST && ShipGuests.aboard(player));
        return mayStay(visiting, GOING.containsKey(player.m_20148_()),
                record == null ? null : PrologueState.stage(record),
                record == null ? "" : PrologueState.origin(record),
                world.planet());
    }

    /** The pure decision of {@link #mayStay} — without a player. */
    public static boolean mayStay(boolean visiting, boolean going, PrologueState.Stage stage,
                                  String origin, String planet) {
        // A null stage is never ACTIVE. A player without a record has origin "", so only a visit
        // or a passage lets him stay.
        return visiting || going
                || (stage == PrologueState.Stage.ACTIVE && planet.equals(origin));
    }

    /**
     * Checks {@link #mayStay} and the build radii against known cases.
     * Returns the mismatches, empty when all hold.
     */
    public static String probe() {
        // Returns "" when every case matches its expected result. Mismatches are joined with "; ".
        StringBuilder wrong = new StringBuilder();
        // Cases in the Namekian world.
        Object[][] cases = {
                {"a running Namekian prologue", false, false, PrologueState.Stage.ACTIVE, "namek", true},
                {"a finished one",               false, false, PrologueState.Stage.DONE,   "namek", false},
                {"a legacy character",           false, false, PrologueState.Stage.LEGACY, "legacy", false},
                {"a character still waiting",    false, false, PrologueState.Stage.WAITING_FOR_CONTENT, "namek", false},
                {"a Saiyan's running prologue",  false, false, PrologueState.Stage.ACTIVE, "vegeta", false},
                {"no record at all",             false, false, null, "", false},
                {"an operator's visit",          true,  false, null, "", true},
                {"a passage under way",          false, true,  PrologueState.Stage.DONE, "namek", true},
                {"a Frost Demon's running prologue on the island", false, false, PrologueState.Stage.ACTIVE, "frieza_ship", false},
        };
        for (Object[] c : cases) {
            boolean got = mayStay((Boolean) c[1], (Boolean) c[2], (PrologueState.Stage) c[3],
                    (String) c[4], "namek");
            if (got != (Boolean) c[5]) {
                wrong.append(wrong.length() == 0 ? "" : "; ").append(c[0]).append(": ")
                        .append(got ? "stays" : "is brought out");
            }
        }
        // Cases on the ship.
        Object[][] ship = {
                {"a Frost Demon's running prologue on the ship", false, false, PrologueState.Stage.ACTIVE, "frieza_ship", true},
                {"a finished one on the ship",                   false, false, PrologueState.Stage.DONE,   "frieza_ship", false},
                {"a Namekian's running prologue on the ship",    false, false, PrologueState.Stage.ACTIVE, "namek", false},
                {"an operator's visit to the ship",              true,  false, null, "", true},
        };
        for (Object[] c : ship) {
            boolean got = mayStay((Boolean) c[1], (Boolean) c[2], (PrologueState.Stage) c[3],
                    (String) c[4], OriginWorld.FROST.planet());
            if (got != (Boolean) c[5]) {
                wrong.append(wrong.length() == 0 ? "" : "; ").append(c[0]).append(": ")
                        .append(got ? "stays" : "is brought out");
            }
        }
        // Only the radii are checked here: the Namekian world must keep the small radius, and the
        // ship's must not drop below 109.
        if (prepareRadius(OriginWorld.NAMEK) != PREPARE_RADIUS
                || prepareRadius(OriginWorld.FROST) < 109) {
            wrong.append(wrong.length() == 0 ? "" : "; ")
                    .append("the ship is not built whole before the set-down, or the island's radius moved");
        }
        return wrong.toString();
    }

    /**
     * Overwrites any earlier "from", so only the last place outside the origin world is kept.
     */
    private static void remember(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_(ROOT);
        CompoundTag from = new CompoundTag();
        from.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        from.m_128347_("x", player.m_20185_());
        from.m_128347_("y", player.m_20186_());
        from.m_128347_("z", player.m_20189_());
        root.m_128365_("from", from);
        player.getPersistentData().m_128365_(ROOT, root);
    }

    /**
     * Each tick, sets down every player whose ground is built, gives up on those
     * who waited {@link #PATIENCE_TICKS}, and drops entries whose player or level
     * is gone.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the END phase. With no passage pending it does nothing.
        if (event.phase != TickEvent.Phase.END || GOING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The ConcurrentHashMap iterator allows removing entries and setting values while the loop
        // runs.
        Iterator<Map.Entry<UUID, Going>> it = GOING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Going> entry = it.next();
            Going going = entry.getValue();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            ServerLevel level = server.m_129880_(going.world().dimension());
            // Release still drops the builder request even when the level is null. GOING entries
            // of logged-out players end here.
            if (player == null || level == null) {
                release(level, entry.getKey()); // player gone or level not loaded
                it.remove();
                continue;
            }
            // Order on success: the islanders are placed, then the player is moved, then the
            // prologue starts, then the tickets are released.
            if (OriginBuilder.ready(level, going.world(), going.spot(), prepareRadius(going.world()))) {
                BlockPos spot = going.spot();
                // The islanders stand before the player arrives.
                Islanders.ensure(level, going.world());
                IslandGuard.ours(player, level.m_46472_(), () -> player.m_8999_(level,
                        spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                        player.m_146908_(), 0.0F));
                // Visitors and guests get neither a respawn point nor a prologue start.
                if (!VISITING.contains(entry.getKey()) && !going.guest()) {
                    player.m_9158_(level.m_46472_(), spot, 0.0F, true, false);
                    if (going.world() == OriginWorld.FROST) {
                        FrostPrologue.onSetDown(player);
                    } else {
                        NamekPrologue.onSetDown(player);
                    }
                }
                DMZSparking.LOGGER.info("[Origin] {} set down in {} at {} ({}) after {} ticks of building.",
                        name(player), going.world().id(), spot.m_123344_(), going.why(), going.waited());
                release(level, entry.getKey());
                it.remove();
            } else if (going.waited() >= PATIENCE_TICKS) {
                DMZSparking.LOGGER.warn("[Origin] {}: the ground of {} round {} did not stand within {} ticks - {} stays where he is; the passage is asked again later.",
                        name(player), going.world().id(), going.spot().m_123344_(), PATIENCE_TICKS, name(player));
                release(level, entry.getKey());
                VISITING.remove(entry.getKey());
                if (going.guest()) {
                    ShipGuests.forget(entry.getKey());
                    player.m_5661_(Component.m_237115_("message.dmzsparking.frost.guest.refused.unavailable"), true);
                }
                it.remove();
            } else {
                entry.setValue(new Going(going.world(), going.spot(), going.why(), going.waited() + 1, going.guest()));
            }
        }
    }

    private static void release(ServerLevel level, UUID who) {
        OriginBuilder.forget(who.toString());
        if (level == null) {
            return;
        }
        Going going = GOING.get(who);
        BlockPos spot = going == null ? null : going.spot();
        if (spot != null) {
            for (ChunkPos chunk : Arrival.discChunks(List.of(spot), prepareRadius(going.world()))) {
                level.m_7726_().m_8438_(TICKET, chunk, 0, who.toString());
            }
        }
    }

    /** A fall into the void in an origin world sets the player back at his checkpoint. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only void damage to server players is handled. All other damage goes through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !event.getSource().m_276093_(DamageTypes.f_268724_)) {
            return;
        }
        OriginWorld world = OriginBuilder.worldOf(player.m_9236_().m_46472_());
        if (world == null) {
            return;
        }
        BlockPos back = checkpoint(player, world);
        // With no checkpoint the void damage is not cancelled.
        if (back == null) {
            return;
        }
        event.setCanceled(true);
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.m_8999_(player.m_284548_(), back.m_123341_() + 0.5, back.m_123342_(),
                back.m_123343_() + 0.5, player.m_146908_(), 0.0F);
        DMZSparking.LOGGER.info("[Origin] {} fell off {} into the void - set back at {}.",
                name(player), world.id(), back.m_123344_());
    }

    /** Where a fall returns a player: a position of his prologue he has reached. */
    static BlockPos checkpoint(ServerPlayer player, OriginWorld world) {
        // Checked in order: a Namekian checkpoint; a ship guest's spot, if the data has one; a
        // Frost prologue checkpoint; otherwise the world's arrival spot.
        return world == OriginWorld.NAMEK ? NamekPrologue.checkpoint(player, world)
                : world == OriginWorld.FROST && ShipGuests.aboard(player)
                        && world.spot("gast_ankunft") != null
                ? world.spot("gast_ankunft")
                : world == OriginWorld.FROST ? FrostPrologue.checkpoint(player, world)
                : world.spot(arrivalOf(world));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            bringOutIfStranded(player, "login");
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            bringOutIfStranded(player, "respawn");
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            bringOutIfStranded(player, "change of dimension");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A visit lasts one session. GOING is left alone here and is dropped on the next tick once
        // the player is gone.
        VISITING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive one server run, so they are emptied on stop.
        GOING.clear();
        VISITING.clear();
    }

    /** Brings a player out of an origin world he may not stay in. */
    private static void bringOutIfStranded(ServerPlayer player, String when) {
        OriginWorld world = OriginBuilder.worldOf(player.m_9236_().m_46472_());
        // A passage under way, a visit, a ship guest, or an active prologue from that world's
        // planet keeps the player in place.
        if (world == null || mayStay(player, world)) {
            return;
        }
        DMZSparking.LOGGER.info("[Origin] {} found in {} at {} without a prologue from there - brought out.",
                name(player), world.id(), when);
        leave(player, "stranded at " + when);
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }
}
