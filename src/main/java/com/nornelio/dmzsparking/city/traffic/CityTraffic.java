package com.nornelio.dmzsparking.city.traffic;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.CarEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.city.Cities;
import com.nornelio.dmzsparking.city.CityConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * City traffic: the street tiles of each city near a player (see {@link StreetPlan}) are filled
 * with moving and parked cars.
 *
 * <p>Moving cars follow queued path points from tile to tile, one car at a time through each
 * crossing. Only tiles whose centre is loaded are used; a car that runs out of loaded streets,
 * leaves its lane or stays blocked too long is removed once no player is near.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityTraffic {

    /** Marks cars placed by the traffic; its value is {@link #MOVING} or {@link #PARKED}. */
    static final String TAG = "dmzsparking_verkehr";

    /** Marks a traffic car that a player has ridden: value is that player's UUID. */
    static final String CLAIMED = "dmzsparking_stadtauto";

    /** NBT state for {@link #TAG}: "drives" on its lane, "parked" at the edge. */
    private static final String MOVING = "fahrt", PARKED = "parkt";

    /** Census interval. */
    private static final int CENSUS_TICKS = 40;
    /** Ticks a car waits before entering a crossing. */
    private static final int CROSSING_HOLD = 20;
    /** Ticks standing still with something in the way before a car gives up on the obstacle. */
    private static final int STUCK_TICKS = 600;
    /** Minimum ticks between traffic count log lines of a city. */
    private static final int LOG_TICKS = 1200;
    /** No car is spawned within this range of a player. */
    private static final double UNSEEN = 24.0;
    /** A player this close keeps a car from being removed. */
    private static final double NEAR = 32.0;

    private CityTraffic() {
    }

    /**
     * Both maps are static and live until the server stops. CARS is keyed by entity UUID.
     */
    private static final Map<Long, City> CITIES = new HashMap<>();
    private static final Map<UUID, Car> CARS = new HashMap<>();

    private static final class City {
        final int minX, minY, minZ;
        final StreetPlan plan;
        final List<Car> moving = new ArrayList<>();
        final List<Car> parked = new ArrayList<>();
        /** Crossing tiles (one key per intersection) and who holds them. */
        final Map<Long, Car> crossings = new HashMap<>();
        /**
         * -1 makes the first census always differ, so the first count is logged once LOG_TICKS of
         * world time have passed.
         */
        int loggedMoving = -1, loggedParked = -1;
        long loggedAt;
        /** True once the first car of this city has been dumped to the log. */
        boolean placeLogged;

        City(BlockPos corner, StreetPlan plan) {
            this.plan = plan;
            this.minX = corner.m_123341_();
            this.minY = corner.m_123342_();
            this.minZ = corner.m_123343_();
        }
    }

    private static final class Car {
        final CarEntity entity;
        final City city;
        final boolean parked;
        /** Tile the car is headed for or sitting in. */
        int tileX, tileZ;
        StreetPlan.Dir heading;
        /** Path points in block XZ, relative to the city's corner. */
        final ArrayDeque<double[]> points = new ArrayDeque<>();
        /**
         * Blocks per tick.
         */
        double speed;
        /**
         * hold counts ticks spent waiting before a crossing; waiting counts ticks spent blocked.
         */
        int hold, waiting;
        /** Ticks driven; the first car's placement is logged after a moment's travel. */
        int age;
        /** Crossing tile the car currently holds, or MIN_VALUE. */
        long crossing = Long.MIN_VALUE;

        Car(CarEntity entity, City city, boolean parked, int tileX, int tileZ, StreetPlan.Dir heading) {
            this.entity = entity;
            this.city = city;
            this.parked = parked;
            this.tileX = tileX;
            this.tileZ = tileZ;
            this.heading = heading;
        }
    }

    // ==================== Driving ====================

    /**
     * Census and driving, in one START-phase handler of the overworld.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!CityConfig.traffic() || event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;

        if (level.m_46467_() % CENSUS_TICKS == 0) census(level);
        if (CARS.isEmpty()) return;
        for (City city : CITIES.values()) {
            // copy the list: driving can remove cars from it
            for (Car car : new ArrayList<>(city.moving)) drive(level, city.plan, car);
        }
    }

    private static void census(ServerLevel level) {
        List<City> seen = new ArrayList<>();
        for (Cities.Town town : Cities.ALL) {
            Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(town.key());
            StreetPlan plan = StreetPlan.get(town);
            if (structure == null || plan.streets.isEmpty()) continue;
            for (Player player : level.m_6907_()) {
                StructureStart start = level.m_215010_().m_220494_(player.m_20183_(), structure);
                if (!start.m_73603_()) continue;
                BlockPos corner = Cities.corner(town, start);
                // Cities are keyed by their corner, so players in the same city share one City and
                // one budget.
                City city = CITIES.computeIfAbsent(StreetPlan.key(corner.m_123341_(), corner.m_123343_()), k -> new City(corner, plan));
                // This keeps each city in the list once, however many players stand in it.
                if (!seen.contains(city)) seen.add(city);
            }
        }
        for (City city : seen) {
            StreetPlan plan = city.plan;

            // street tiles whose centre is loaded
            List<Long> loaded = new ArrayList<>();
            for (Map.Entry<Long, Character> s : plan.streets.entrySet()) {
                if (drivable(level, city, s.getKey())) loaded.add(s.getKey());
            }

            // top up the budget a car at a time: one spawn per kind per round
            if (city.moving.size() < CityConfig.cars(StreetPlan.movingCap(loaded.size()))) spawn(level, plan, city, loaded, false);
            if (city.parked.size() < CityConfig.cars(StreetPlan.parkedCap(loaded.size()))) spawn(level, plan, city, loaded, true);

            long now = level.m_46467_();
            if (city.moving.size() != city.loggedMoving || city.parked.size() != city.loggedParked) {
                if (now - city.loggedAt >= LOG_TICKS) {
                    city.loggedMoving = city.moving.size();
                    city.loggedParked = city.parked.size();
                    city.loggedAt = now;
                    DMZSparking.LOGGER.info("[City] traffic: {} moving, {} parked (city at {}/{}, {} street tiles loaded).",
                            city.moving.size(), city.parked.size(), city.minX, city.minZ, loaded.size());
                }
            }
        }
    }

    private static boolean drivable(ServerLevel level, City city, long tile) {
        int x = city.minX + StreetPlan.tileX(tile) + 8;
        int z = city.minZ + StreetPlan.tileZ(tile) + 8;
        return level.m_143340_(BlockPos.m_274561_(x, city.minY + city.plan.ground, z));
    }

    private static void spawn(ServerLevel level, StreetPlan plan, City city, List<Long> loaded, boolean parked) {
        List<Long> straight = new ArrayList<>(), byShops = new ArrayList<>();
        for (long tile : loaded) {
            // Cars never spawn on crossing tiles.
            if (plan.streets.get(tile) == 'c') continue;
            straight.add(tile);
            if (plan.shopSides.contains(tile)) byShops.add(tile);
        }
        // shops pull parked cars: two thirds of them end up by one
        List<Long> from = parked && !byShops.isEmpty() && level.f_46441_.m_188503_(3) > 0 ? byShops : straight;
        if (from.isEmpty()) return;

        long tile = from.get(level.f_46441_.m_188503_(from.size()));
        int tx = StreetPlan.tileX(tile), tz = StreetPlan.tileZ(tile);
        char axis = plan.streets.get(tile);
        boolean high = level.f_46441_.m_188499_();

        final StreetPlan.Dir heading;
        final double[] at;
        if (parked) {
            heading = StreetPlan.parkingHeading(axis, high);
            at = StreetPlan.parkingSpot(tx, tz, axis, high);
        } else {
            heading = axis == 'x' ? (high ? StreetPlan.Dir.PX : StreetPlan.Dir.NX)
                    : (high ? StreetPlan.Dir.NZ : StreetPlan.Dir.PZ);
            // Tile coordinates are block offsets of the tile's corner. The car starts at mid-tile
            // (+8) along its axis, offset across it by its lane.
            at = axis == 'x' ? new double[]{tx + 8, tz + heading.lane()} : new double[]{tx + heading.lane(), tz + 8};
        }
        double x = city.minX + at[0], y = city.minY + city.plan.ground, z = city.minZ + at[1];

        // never pop a car into existence where a player can see it
        if (level.m_45924_(x, y, z, UNSEEN, false) != null) return;
        AABB box = MainEntities.CAR.get().m_20585_(x, y, z);
        // The spot must be free of blocks, with no entity within 1.5 blocks of the car's box.
        if (!level.m_45772_(box) || !level.m_6249_((Entity) null, box.m_82400_(1.5), e -> true).isEmpty()) return;
        // only on solid ground
        BlockPos below = BlockPos.m_274561_(x, y - 1.0, z);
        // An empty collision shape below means there is nothing to stand on.
        if (level.m_8055_(below).m_60812_(level, below).m_83281_()) return;

        CarEntity entity = CarEntity.create(level, level.f_46441_.m_188499_() ? CarEntity.Color.RED : CarEntity.Color.YELLOW);
        float yaw = yaw(heading.dx, heading.dz);
        entity.m_7678_(x, y, z, yaw, 0.0F);
        entity.m_5618_(yaw);
        entity.m_5616_(yaw);
        entity.getPersistentData().m_128359_(TAG, parked ? PARKED : MOVING);
        // A car the level refuses is never tracked.
        if (!level.m_7967_(entity)) return;

        Car car = new Car(entity, city, parked, tx, tz, heading);
        if (!parked) {
            // a moving car starts towards the exit of its own tile
            car.points.add(StreetPlan.exit(tx, tz, heading));
        }
        (parked ? city.parked : city.moving).add(car);
        CARS.put(entity.m_20148_(), car);
    }

    /** Yaw in degrees facing the direction (fx, fz). */
    private static float yaw(double fx, double fz) {
        // This turns atan2 radians into degrees and subtracts 90 so that facing +Z gives yaw 0.
        // For example, (0, 1) gives 90 - 90 = 0, and (1, 0) gives 0 - 90 = -90.
        return (float) (Mth.m_14136_(fz, fx) * 57.2957763671875) - 90.0F;
    }

    /**
     * Steers a moving car towards its next path point, slowing down for whatever is in the way.
     */
    private static void drive(ServerLevel level, StreetPlan plan, Car car) {
        CarEntity e = car.entity;
        // Removed cars and cars standing in unloaded chunks are skipped entirely, so their age
        // does not advance.
        if (e.m_213877_() || !level.m_143340_(e.m_20183_())) return;
        // a ridden car is handed over to its rider
        if (!e.m_20197_().isEmpty()) {
            claim(car, e.m_146895_());
            return;
        }
        City city = car.city;

        car.age++;
        // let the car settle before logging where it stands
        if (car.age == 20 && !city.placeLogged) logPlace(level, car);
        if (car.points.isEmpty() && !nextTile(level, plan, car)) {
            brake(e, car); // nowhere to go yet: stand still
            return;
        }
        double[] p = car.points.peek();
        double dx = city.minX + p[0] - e.m_20185_(), dz = city.minZ + p[1] - e.m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The point is consumed without moving the car this tick.
        if (dist < 0.35) { car.points.poll(); return; } // next tick picks up the next point
        // A car more than UNSEEN blocks from its next point has been pushed off its path.
        if (dist > UNSEEN) { gone(level, car, "off its lane"); return; }
        double fx = dx / dist, fz = dz / dist;
        // Cruise is 0.6 of the car's own speed, and 0.36 of it while the car holds a crossing.
        double cruise = e.getProperties().speed() * 0.6 * (car.crossing != Long.MIN_VALUE ? 0.6 : 1.0);
        // The look-ahead grows with speed; at 0.25 blocks per tick it reaches 3 + 3 = 6 blocks.
        if (blocked(level, e, fx, fz, 3.0 + car.speed * 12.0)) {
            // something ahead: slow down, and give up after standing too long
            car.speed = car.speed < 0.02 ? 0.0 : car.speed * 0.5;
            // After 600 ticks, 30 seconds, the car is removed; any clear tick resets the count.
            if (++car.waiting > STUCK_TICKS) { gone(level, car, "stuck"); return; }
        } else {
            car.waiting = 0;
            car.speed = Mth.m_14139_(e.getProperties().acceleration(), car.speed, cruise);
        }
        // velocity divided by the friction of the block below, so the car moves about one step this tick
        double step = Math.min(car.speed, dist);
        BlockPos under = BlockPos.m_274561_(e.m_20185_(), e.m_20191_().f_82289_ - 0.5000001, e.m_20189_());
        // Off the ground only the air factor 0.91 applies. On a block with friction 0.6, friction
        // is 0.546, so a step of 0.3 is sent as about 0.55.
        double friction = e.m_20096_() ? level.m_8055_(under).getFriction(level, under, e) * 0.91 : 0.91;
        // Vertical velocity is kept so gravity still acts on the car.
        e.m_20334_(fx * step / friction, e.m_20184_().f_82480_, fz * step / friction);
        // The car turns only while actually moving, and by at most 12 degrees per tick.
        if (step > 0.01) {
            float yaw = Mth.m_14148_(e.m_146908_(), yaw(fx, fz), 12.0F);
            e.m_146922_(yaw);
            e.m_5618_(yaw);
            e.m_5616_(yaw);
        }
    }

    private static void brake(CarEntity e, Car car) {
        car.speed = 0.0;
        e.m_20334_(0.0, e.m_20184_().f_82480_, 0.0);
    }

    /**
     * Decide where to go from the tile just reached, and queue the road points. Crossing tiles
     * are claimed while crossing, one car per crossing at a time.
     */
    private static boolean nextTile(ServerLevel level, StreetPlan plan, Car car) {
        City city = car.city;
        {
            int nx = car.tileX + car.heading.dx * 16, nz = car.tileZ + car.heading.dz * 16;
            List<StreetPlan.Dir> ways = StreetPlan.choices(plan.streets, nx, nz, car.heading,
                    k -> drivable(level, city, k));
            // If a player is near, gone() only brakes the car, so it stays tracked and this check
            // repeats every tick until it can leave or move on.
            if (ways.isEmpty()) { gone(level, car, "at the edge of the loaded streets"); return false; }

            long next = StreetPlan.key(nx, nz);
            if (plan.streets.get(next) == 'c') {
                // The car waits CROSSING_HOLD ticks, a second at 20 ticks per second, before every
                // crossing. The count restarts at 0 once it moves on to the next tile.
                if (car.hold < CROSSING_HOLD) { car.hold++; return false; }
                Car inside = city.crossings.get(next);
                // A holder whose entity is no longer in CARS has left the traffic, so its stale
                // entry is overwritten and does not block the crossing forever.
                if (inside != null && inside != car && CARS.containsKey(inside.entity.m_20148_())) return false;
                // The new crossing is taken before release() frees the old one, and car.crossing
                // is set only afterwards. Calling release() after that assignment would free the
                // crossing just taken.
                city.crossings.put(next, car);

                StreetPlan.Dir out = ways.get(level.f_46441_.m_188503_(ways.size()));
                if (out != car.heading) {
                    car.points.add(StreetPlan.corner(nx, nz, car.heading, out));
                }
                car.points.add(StreetPlan.exit(nx, nz, out));
                release(car);
                car.crossing = next;
                car.heading = out;
            } else {
                // A crossing stays held until the car reaches that crossing's exit point, because
                // nextTile runs only when the point queue is empty.
                release(car);
                car.points.add(StreetPlan.exit(nx, nz, car.heading));
            }
            car.hold = 0;
            car.tileX = nx;
            car.tileZ = nz;
            return true;
        }
    }

    /**
     * Whether a living entity within reach stands in the car's way, or a solid block is two
     * blocks ahead of it.
     */
    private static boolean blocked(ServerLevel level, CarEntity e, double fx, double fz, double reach) {
        for (Entity o : level.m_6249_(e, e.m_20191_().m_82377_(reach, 1.0, reach),
                other -> other instanceof LivingEntity && !other.m_5833_() && other.m_20202_() != e)) {
            // Half the entity's width is passed as its radius.
            if (StreetPlan.inTheWay(o.m_20185_() - e.m_20185_(), o.m_20189_() - e.m_20189_(),
                    fx, fz, reach, o.m_20205_() / 2.0F)) return true;
        }
        // The block checked is two blocks ahead and half a block above the car's position; any
        // non-empty collision shape there counts as blocked.
        BlockPos front = BlockPos.m_274561_(e.m_20185_() + fx * 2.0, e.m_20186_() + 0.5, e.m_20189_() + fz * 2.0);
        return !level.m_8055_(front).m_60812_(level, front).m_83281_();
    }

    private static void release(Car car) {
        // The entry is removed only if this car still holds it, since another car may already have
        // replaced a holder that left the traffic.
        if (car.crossing != Long.MIN_VALUE && car.city.crossings.get(car.crossing) == car) {
            car.city.crossings.remove(car.crossing);
        }
        car.crossing = Long.MIN_VALUE;
    }

    /**
     * Removes the car from the world, unless a player is near enough to see it go; then it only
     * stops.
     */
    private static void gone(ServerLevel level, Car car, String why) {
        CarEntity e = car.entity;
        // don't delete what players can see
        if (level.m_45924_(e.m_20185_(), e.m_20186_(), e.m_20189_(), NEAR, false) != null) {
            brake(e, car);
            return;
        }
        DMZSparking.LOGGER.debug("[City] traffic: car at {} leaves ({}).", e.m_20183_().m_123344_(), why);
        e.m_146870_();
        // onLeave then forgets the car
    }

    /**
     * Dump the first car's surroundings to the log: where it is, what stands under, at and above
     * it, and whether it sits on its lane.
     */
    private static void logPlace(ServerLevel level, Car car) {
        CarEntity e = car.entity;
        City city = car.city;
        BlockPos feet = e.m_20183_();
        // This is the car's offset across its heading within the tile, compared against its lane
        // to within half a block.
        double across = car.heading.alongX() ? e.m_20189_() - city.minZ - car.tileZ : e.m_20185_() - city.minX - car.tileX;
        double ground = city.minY + city.plan.ground;
        boolean onLane = Math.abs(across - car.heading.lane()) < 0.5 && Math.abs(e.m_20186_() - ground) < 0.01;
        DMZSparking.LOGGER.info("[City] traffic: first car at {} (tile {}/{} heading {}): below {}, feet {}, head {}, ground y {}, onGround {}, on its lane {}.",
                Vec3.m_82528_(feet), car.tileX, car.tileZ, car.heading,
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_7494_()).m_60734_(),
                ground, e.m_20096_(), onLane);
        city.placeLogged = true;
    }

    // ==================== Bookkeeping ====================

    /** A ridden car leaves the traffic for good and is tagged with its rider. */
    private static void claim(Car car, Entity player) {
        CompoundTag data = car.entity.getPersistentData();
        // Without TAG, onJoin keeps the car when it is reloaded. CLAIMED keeps it protected in
        // onStrike.
        data.m_128473_(TAG);
        data.m_128362_(CLAIMED, player.m_20148_());
        // This also frees any crossing the car held and drops it from its city's lists.
        forget(car.entity.m_20148_());
    }

    private static void forget(UUID id) {
        Car car = CARS.remove(id);
        if (car != null) {
            release(car);
            car.city.moving.remove(car);
            car.city.parked.remove(car);
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting() && event.getEntityMounting() instanceof Player player && !event.getLevel().m_5776_()) {
            // Both drive() and this handler may claim the same car; a second forget() finds no
            // entry and does nothing.
            Car car = CARS.get(event.getEntityBeingMounted().m_20148_());
            if (car != null) claim(car, player);
        }
    }

    /** Traffic cars loaded from disk are dropped; traffic is respawned by the census. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Cars reloaded with TAG would have no Car entry and would just stand there, so they are
        // dropped and the census spawns fresh ones.
        if (event.loadedFromDisk() && !event.getLevel().m_5776_()
                && event.getEntity() instanceof CarEntity && event.getEntity().getPersistentData().m_128441_(TAG)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof CarEntity) {
            // Unknown IDs, including claimed cars, are ignored by forget().
            forget(event.getEntity().m_20148_());
        }
    }

    /**
     * Traffic and claimed cars can't be hurt; striking an empty claimed car removes it, if the
     * striker is the one who claimed it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStrike(AttackEntityEvent event) {
        net.minecraft.world.entity.Entity target = event.getTarget();
        CompoundTag data = target.getPersistentData();
        if (!(target instanceof CarEntity) || (!data.m_128441_(TAG) && !data.m_128403_(CLAIMED))) return;
        // Every tagged or claimed car is spared, whoever strikes it.
        event.setCanceled(true);
        if (!target.m_9236_().m_5776_() && data.m_128403_(CLAIMED)
                && data.m_128342_(CLAIMED).equals(event.getEntity().m_20148_()) && !target.m_20160_()) {
            target.m_146870_();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The static maps would otherwise hold entities of a stopped server into the next one.
        CARS.clear();
        CITIES.clear();
    }
}
