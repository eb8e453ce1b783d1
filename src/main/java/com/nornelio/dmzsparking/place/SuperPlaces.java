package com.nornelio.dmzsparking.place;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.CityBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The fixed places of the mod's worlds: where a player is set down when he falls
 * below a floating world's net, where the palace door takes him, and the points
 * that arenas and fights use.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperPlaces {

    // ---- THE WORLDS ----

    public static final ResourceKey<Level> ARENA = world("universal_arena");
    public static final ResourceKey<Level> U10 = world("sacred_world_u10");
    public static final ResourceKey<Level> ZUNO = world("zuno_planet");
    public static final ResourceKey<Level> PALACE = world("zeno_palace");
    public static final ResourceKey<Level> VOID = world("null_realm");

    // ---- THE OTHER WORLDS ----

    public static final ResourceKey<Level> NEW_VEGETA =
            world("new_planet_vegeta");

    /** DragonMineZ's Otherworld - not one of this mod's worlds. */
    public static final ResourceKey<Level> OTHERWORLD = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("dragonminez", "otherworld"));

    // ---- THE ARENA ----

    public static final Vec3 ARENA_RING = new Vec3(0.5D, 66.0D, 0.5D);
    public static final Vec3 ARENA_BENCH_U7 = new Vec3(-44.5D, 65.0D, 40.5D);
    public static final Vec3 ARENA_BENCH_U6 = new Vec3(45.5D, 65.0D, -39.5D);
    public static final Vec3 ARENA_ARRIVAL = new Vec3(0.5D, 64.0D, 50.5D);

    /** The barrier's half width around the centre, and its roof. */
    public static final int ARENA_BARRIER_HALF = 62;
    public static final int ARENA_BARRIER_ROOF = 138;

    /**
     * Lists every arena point that is not inside the barrier with {@code reach}
     * to spare, and checks that a point outside the barrier is noticed.
     */
    public static List<String> arenaCheck(final int reach) {
        List<String> wrong = new ArrayList<>();
        for (final Vec3 p : new Vec3[]{ARENA_ARRIVAL, ARENA_RING, ARENA_BENCH_U7, ARENA_BENCH_U6})
            if (!insideBarrier(p, reach))
                wrong.add("nameless planet: " + p + " is not inside Vados' barrier with "
                        + reach + " to spare");
        // A probe at z 70.5, past the half width of 62, must fail for any reach of 0 or more; if
        // it passes, the check itself is broken.
        if (insideBarrier(new Vec3(ARENA_ARRIVAL.f_82479_, 64.0D, 70.5D), reach))
            wrong.add("mutant: an arrival outside the barrier was not noticed");
        return wrong;
    }

    static boolean insideBarrier(final Vec3 p, final int reach) {
        // Open bounds on both sides; the height check adds 2 for the player's body. With reach 10,
        // ARENA_ARRIVAL passes: 50.5 + 10 = 60.5 < 62; with reach 12 it fails.
        return Math.abs(p.f_82479_) + reach < ARENA_BARRIER_HALF
                && Math.abs(p.f_82481_) + reach < ARENA_BARRIER_HALF
                && p.f_82480_ + 2.0D + reach < ARENA_BARRIER_ROOF;
    }

    // ---- U10 ----

    public static final Vec3 U10_FIGHT = new Vec3(0.5D, 64.0D, 10.5D);
    public static final Vec3 U10_TABLE = new Vec3(0.5D, 64.0D, -13.5D);
    public static final Vec3 U10_TREE = new Vec3(-51.5D, 66.0D, 20.5D);
    public static final Vec3 U10_ARRIVAL = new Vec3(0.5D, 64.0D, 60.5D);

    // ---- ZUNO'S PLANET ----

    public static final Vec3 ZUNO_FIGHT = new Vec3(0.5D, 64.0D, 15.5D);
    public static final Vec3 ZUNO_AVENUE = new Vec3(0.5D, 64.0D, 80.5D);
    public static final Vec3 ZUNO_HALL = new Vec3(0.5D, 74.0D, -79.5D);

    // ---- THE PALACE ----

    public static final Vec3 PALACE_ARRIVAL = new Vec3(0.5D, 121.0D, 20.5D);
    public static final Vec3 PALACE_DOOR = new Vec3(0.5D, 122.0D, 8.5D);
    public static final Vec3 PALACE_GATE = new Vec3(0.5D, 122.0D, -6.5D);
    public static final Vec3 PALACE_FRONT = new Vec3(0.5D, 121.0D, 14.5D);

    // ---- ZENO'S THRONE ROOM ----

    public static final Vec3 THRONE_ARRIVAL = new Vec3(-639.5D, 64.0D, 26.5D);
    public static final Vec3 BEFORE_THRONE = new Vec3(-639.5D, 64.0D, -61.5D);
    public static final Vec3 ZENO_SEAT = new Vec3(-639.5D, 67.0D, -69.5D);
    public static final Vec3 GUARD_LEFT = new Vec3(-643.5D, 66.0D, -68.5D);
    public static final Vec3 GUARD_RIGHT = new Vec3(-635.5D, 66.0D, -68.5D);
    public static final Vec3 PRIEST = new Vec3(-644.5D, 64.0D, -62.5D);

    // ---- THE EXPO ----

    public static final Vec3 EXPO_STAGE = new Vec3(640.5D, 70.0D, 0.5D);
    public static final Vec3 EXPO_ARRIVAL = new Vec3(640.5D, 64.0D, 32.5D);
    public static final Vec3 EXPO_BOX_U7 = new Vec3(640.5D, 91.0D, 58.5D);

    // ---- THE NULL REALM: a floating world ----

    public static final Vec3 VOID_STAGE = new Vec3(-30.5D, 148.0D, 10.5D);
    /** Where a player who falls below the net is set down. */
    public static final Vec3 VOID_ARRIVAL = new Vec3(-15.5D, 148.0D, 0.5D);

    // ---- NEW VEGETA ----

    public static final Vec3 VEGETA_FIGHT = new Vec3(0.5D, 83.0D, 5.5D);
    public static final Vec3 VEGETA_PALACE = new Vec3(0.5D, 89.0D, -25.5D);
    public static final Vec3 VEGETA_LANDING = new Vec3(30.5D, 83.0D, 50.5D);
    public static final Vec3 VEGETA_MINE = new Vec3(-94.5D, 34.0D, 40.5D);

    // ---- THE RESISTANCE ----

    public static final Vec3 RESISTANCE_ENTRANCE = new Vec3(0.5D, 64.0D, 156.5D);
    public static final Vec3 RESISTANCE_HALL = new Vec3(0.5D, 54.0D, 142.5D);
    public static final Vec3 RESISTANCE_MAI = new Vec3(10.5D, 54.0D, 152.5D);

    // ---- HELL, in DragonMineZ's Otherworld ----

    public static final Vec3 HELL_FIGHT = new Vec3(640.5D, 41.0D, 400.5D);
    public static final Vec3 HELL_ICE = new Vec3(585.5D, 41.0D, 390.5D);
    public static final Vec3 HELL_FIRE = new Vec3(695.5D, 43.0D, 395.5D);

    /** The heights below which a player in a floating world is caught. */
    static final int NET_PALACE = 20;
    static final int NET_VOID = 10;

    /** How far to either side of the palace door's middle it still takes a player. */
    static final double GATE_REACH = 2.5D;

    /** From this z on, a player at the throne room's arrival is leaving it. */
    static final double CORRIDOR_END = 28.5D;

    /** How often, in ticks, a player is looked at. */
    static final int LOOK_EVERY = 5;
    /** Ticks a player has to wait before the door takes him again. */
    static final long DOOR_REST = 40L;

    /**
     * Written on the server tick and cleared on logout and on stop, so a player who comes back is
     * never held by an old time.
     */
    private static final Map<UUID, Long> DOOR_USED = new ConcurrentHashMap<>();

    private SuperPlaces() {
    }

    static ResourceKey<Level> world(final String path) {
        return ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", path));
    }

    /** The net's height in the given world, or null if the world has ground and needs none. */
    static Integer net(final String world) {
        // World ids are compared as "namespace:path" text, so any world not named here gets null.
        if (PALACE.m_135782_().toString().equals(world)) {
            return NET_PALACE;
        }
        if (VOID.m_135782_().toString().equals(world)) {
            return NET_VOID;
        }
        return null;
    }

    /** Where a caught player is set down - by the part of the world he fell in. */
    static Vec3 caught(final String world, final double x) {
        if (VOID.m_135782_().toString().equals(world)) {
            return VOID_ARRIVAL;
        }
        // The Expo lies near x 640 and the throne room near x -640; 320 is the halfway mark, so a
        // fall at x 400 is set down at the Expo.
        if (x > 320.0D) {
            return EXPO_ARRIVAL;
        }
        if (x < -320.0D) {
            return THRONE_ARRIVAL;
        }
        return PALACE_ARRIVAL;
    }

    /**
     * Where a player standing at the given point is taken: through the palace
     * door to the throne, out of the throne room to the palace front, or nowhere
     * (null).
     */
    static Vec3 door(final double x, final double y, final double z) {
        // Within the palace doorway, from the door to the gate behind it.
        if (Math.abs(x - PALACE_DOOR.f_82479_) < GATE_REACH && z < PALACE_DOOR.f_82481_ + 0.5D
                && z > PALACE_GATE.f_82481_ - 1.5D && y > PALACE_DOOR.f_82480_ - 1.5D
                && y < PALACE_DOOR.f_82480_ + 4.0D) {
            return BEFORE_THRONE;
        }
        // Past the end of the throne room's corridor.
        if (Math.abs(x - THRONE_ARRIVAL.f_82479_) <= 4.0D && z >= CORRIDOR_END
                && Math.abs(y - THRONE_ARRIVAL.f_82480_) <= 3.0D) {
            return PALACE_FRONT;
        }
        return null;
    }

    /** The direction a player is facing when the world sets him down. */
    static float facing(final Vec3 to, final float current) {
        // Matched by identity with the constants, so a copy with the same coordinates keeps the
        // player's own facing. A yaw of 180 looks toward negative z, where ZENO_SEAT lies beyond
        // BEFORE_THRONE; 0 looks toward positive z.
        if (to == BEFORE_THRONE || to == THRONE_ARRIVAL || to == PALACE_ARRIVAL) {
            return 180.0F;
        }
        if (to == PALACE_FRONT) {
            return 0.0F;
        }
        return current;
    }

    @SubscribeEvent
    public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
        // Only the server's end-of-tick pass is handled, and each player only every LOOK_EVERY
        // ticks; adding the entity id spreads players over different ticks, so with 5 a player
        // with id 3 is looked at when his tick count is 2, 7, 12 and so on.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.m_20194_() == null || (player.f_19797_ + player.m_19879_()) % LOOK_EVERY != 0
                || player.m_5833_()) { // spectators are left alone
            return;
        }
        ServerLevel level = player.m_284548_();
        String here = level.m_46472_().m_135782_().toString();

        // 1. The net: a player who fell below it is set down again.
        Integer netLimit = net(here);
        if (netLimit != null && player.m_20186_() < netLimit) {
            Vec3 to = caught(here, player.m_20185_());
            setDown(player, level, to, "caught over the void");
            // A caught player is not tried against the door in the same look.
            return;
        }

        // 2. The palace door.
        if (level.m_46472_() != PALACE) {
            return;
        }
        long now = level.m_46467_();
        Long used = DOOR_USED.get(player.m_20148_());
        // Game time in ticks: a player who went through at 1000 is taken again at 1040 at the
        // earliest, so he is not bounced straight back between the two doors.
        if (used != null && now - used < DOOR_REST) {
            return;
        }
        Vec3 to = door(player.m_20185_(), player.m_20186_(), player.m_20189_());
        if (to != null) {
            // The time is stored before the player is moved, so the next look already sees the
            // rest.
            DOOR_USED.put(player.m_20148_(), now);
            CityBuilder.buildAround(level, BlockPos.m_274446_(to), 4);
            setDown(player, level, to, to == BEFORE_THRONE
                    ? "through the palace door to Zeno" : "out of the throne room");
        }
    }

    private static void setDown(final ServerPlayer player, final ServerLevel level, final Vec3 to, final String why) {
        // The ground around the point is built before the move, so the player lands on blocks.
        CityBuilder.buildAround(level, BlockPos.m_274446_(to), 4);
        player.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, facing(to, player.m_146908_()), 0.0F);
        player.m_183634_(); // no fall damage from the drop
        // The old speed is dropped, so a fall does not carry on after being set down.
        player.m_20256_(Vec3.f_82478_);
        // Logs the blocks at and below the feet, to show whether the player landed on ground.
        DMZSparking.LOGGER.info("[Places] {} {}: set down at {} in {} (feet {}, below {}).",
                player.m_36316_().getName(), why, BlockPos.m_274446_(to).m_123344_(),
                level.m_46472_().m_135782_(), level.m_8055_(BlockPos.m_274446_(to)),
                level.m_8055_(BlockPos.m_274446_(to).m_7495_()));
    }

    @SubscribeEvent
    public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        DOOR_USED.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent event) {
        DOOR_USED.clear();
    }

    /**
     * Hell's battlefield in the Otherworld, or null in any other world. It is
     * built around its centre only when the given player is in that world and
     * near it.
     */
    public static Vec3 hellField(final ServerLevel level, final ServerPlayer near) {
        if (level.m_46472_() != OTHERWORLD) {
            return null;
        }
        // The battlefield is built with radius 8 only for a player within 160 blocks of its centre
        // in this world; a null player gets the point without building.
        if (near != null && near.m_9236_() == level
                && near.m_20182_().m_82554_(HELL_FIGHT) <= 160.0D) {
            CityBuilder.buildAround(level, BlockPos.m_274446_(HELL_FIGHT), 8);
        }
        return HELL_FIGHT;
    }

    /** Checks the places against each other and lists what is wrong. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();

        String palace = PALACE.m_135782_().toString();
        String voidWorld = VOID.m_135782_().toString();
        // "minecraft:overworld" is a world with ground and must get no net.
        if (net(palace) == null || net(voidWorld) == null
                || net(ARENA.m_135782_().toString()) != null || net("minecraft:overworld") != null) {
            out.add("places: a floating world has no net, or a world with ground got one");
        }
        if (caught(palace, 0.0D) != PALACE_ARRIVAL || caught(palace, 640.0D) != EXPO_ARRIVAL
                || caught(palace, -640.0D) != THRONE_ARRIVAL || caught(voidWorld, 0.0D) != VOID_ARRIVAL) {
            out.add("places: the net sets a fallen player down at another part of his world");
        }

        // The door must take a player at the door or the gate, and never one who
        // was only set down somewhere, stands beside the frame or a floor above.
        if (door(PALACE_DOOR.f_82479_, PALACE_DOOR.f_82480_, PALACE_DOOR.f_82481_) != BEFORE_THRONE
                || door(PALACE_DOOR.f_82479_, PALACE_DOOR.f_82480_ + 2.2D, PALACE_DOOR.f_82481_) != BEFORE_THRONE
                || door(PALACE_GATE.f_82479_, PALACE_GATE.f_82480_, PALACE_GATE.f_82481_) != BEFORE_THRONE
                || door(THRONE_ARRIVAL.f_82479_, THRONE_ARRIVAL.f_82480_, CORRIDOR_END + 1.0D) != PALACE_FRONT
                || door(PALACE_ARRIVAL.f_82479_, PALACE_ARRIVAL.f_82480_, PALACE_ARRIVAL.f_82481_) != null
                || door(THRONE_ARRIVAL.f_82479_, THRONE_ARRIVAL.f_82480_, THRONE_ARRIVAL.f_82481_) != null
                || door(BEFORE_THRONE.f_82479_, BEFORE_THRONE.f_82480_, BEFORE_THRONE.f_82481_) != null
                || door(PALACE_FRONT.f_82479_, PALACE_FRONT.f_82480_, PALACE_FRONT.f_82481_) != null
                || door(PALACE_DOOR.f_82479_, PALACE_DOOR.f_82480_, PALACE_DOOR.f_82481_ + 1.0D) != null
                || door(PALACE_DOOR.f_82479_ + 2.5D, PALACE_DOOR.f_82480_, PALACE_DOOR.f_82481_) != null
                || door(PALACE_GATE.f_82479_, PALACE_GATE.f_82480_ + 7.0D, PALACE_GATE.f_82481_) != null) {
            out.add("places: the palace door takes a player in or out where he only arrived, beside its"
                    + " frame or a floor above - he would be thrown back and forth");
        }
        if (facing(BEFORE_THRONE, 0.0F) != 180.0F || facing(PALACE_FRONT, 180.0F) != 0.0F
                || BEFORE_THRONE.f_82481_ <= ZENO_SEAT.f_82481_) {
            out.add("places: the gate to Zeno does not set a player before the throne looking at it, or"
                    + " back looking out");
        }
        for (final Vec3 p : List.of(PALACE_ARRIVAL, PALACE_DOOR, PALACE_GATE, PALACE_FRONT,
                THRONE_ARRIVAL, BEFORE_THRONE, ZENO_SEAT, GUARD_LEFT, GUARD_RIGHT, PRIEST,
                EXPO_STAGE, EXPO_ARRIVAL, EXPO_BOX_U7)) {
            // Every point of the palace world must stand more than 10 above its net, so a player
            // set down there is not caught again.
            if (p.f_82480_ <= NET_PALACE + 10.0D) {
                out.add("places: a point of Zeno's world lies at the net - " + p);
            }
        }
        if (VOID_STAGE.f_82480_ <= NET_VOID + 10.0D || VOID_ARRIVAL.f_82480_ <= NET_VOID + 10.0D) {
            out.add("places: the tournament's stage lies at the net");
        }

        // Both parts must be at least 500 blocks from the palace arrival.
        if (EXPO_STAGE.m_82554_(PALACE_ARRIVAL) < 500.0D || THRONE_ARRIVAL.m_82554_(PALACE_ARRIVAL) < 500.0D) {
            out.add("places: the Expo or the throne room lies within sight of the palace");
        }
        // The Hell checks keep its centre at x 632 or more, below height 96, its cleared space
        // under 96, and the clearing reaching down at least to 7 below the centre.
        if (HELL_FIGHT.f_82479_ < 632.0D
                || HELL_FIGHT.f_82480_ >= 96.0D
                || CityBuilder.HELL_FIELD.clearTo() >= 96
                || CityBuilder.HELL_FIELD.clearFrom() > HELL_FIGHT.f_82480_ - 7.0D) {
            out.add("places: Hell's battlefield reaches into DragonMineZ' regions, its clouds, or is not"
                    + " cleared down to its floor");
        }

        return out;
    }
}
