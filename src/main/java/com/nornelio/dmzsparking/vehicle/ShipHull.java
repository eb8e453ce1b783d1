package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.Course;
import com.nornelio.dmzsparking.travel.TravelPod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * A hull that riders can board, sit in or walk around on. Seats, walking positions, the speed cap
 * and the pace travel to clients as synced data.
 */
public class ShipHull extends TravelPod implements HullDeck.Walkable {
    /** place value for the pilot's standing spot. */
    public static final int STAND = -2;

    public static final int WALKER = -3;

    /**
     * The kind's id, synced so clients resolve the same kind. It stays at its initial value until
     * dress sets it.
     */
    private static final EntityDataAccessor<String> KIND = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135030_);

    /**
     * The owning ship's id. It is empty when there is none, and ship() turns that into null.
     */
    private static final EntityDataAccessor<Optional<UUID>> SHIP = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135041_);

    /**
     * The yaw each tick holds the hull to while it is outside space.
     */
    private static final EntityDataAccessor<Float> REST_YAW = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135029_);

    /**
     * Maps each rider's UUID string to his place index. Riders without an entry read as -1 through
     * placeOf.
     */
    private static final EntityDataAccessor<CompoundTag> SEATS = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135042_);

    /** walking riders: their feet in the model and a step mark, synced to clients. */
    private static final EntityDataAccessor<CompoundTag> WALK = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135042_);

    /**
     * Set by cruise on the server and read through speedCap on both sides. It is 0 while nobody
     * walks.
     */
    private static final EntityDataAccessor<Float> CAP = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135029_);

    /**
     * Overrides the kind's hand scale when positive. dress writes 0 when given a pace of 0 or
     * less.
     */
    private static final EntityDataAccessor<Float> PACE = SynchedEntityData.m_135353_(ShipHull.class, EntityDataSerializers.f_135029_);

    /** ticks between "slower" messages to the crew. */
    private static final int TELL_SLOWER = 40;

    public ShipHull(EntityType<? extends ShipHull> type, Level level) {
        super(type, level);
    }

    /** the local player's own walking position, set on the client. */
    public Vec3 ownWalk;

    /** the rider currently being rendered. */
    public static Entity drawing;

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(KIND, "");
        f_19804_.m_135372_(SHIP, Optional.empty());
        f_19804_.m_135372_(REST_YAW, 0f);
        f_19804_.m_135372_(SEATS, new CompoundTag());
        f_19804_.m_135372_(WALK, new CompoundTag());
        f_19804_.m_135372_(CAP, 0f);
        f_19804_.m_135372_(PACE, 0f);
    }

    /** sets kind, ship, rest yaw, seats, walking riders and pace, and turns the hull to the rest yaw. */
    public void dress(VehicleKind kind, UUID ship, float restYaw, Map<UUID, Integer> places, Map<UUID, Vec3> walking, double pace) {
        f_19804_.m_135381_(KIND, kind.id());
        f_19804_.m_135381_(SHIP, Optional.ofNullable(ship));
        f_19804_.m_135381_(REST_YAW, restYaw);
        CompoundTag t = new CompoundTag();
        places.forEach((id, place) -> t.m_128405_(id.toString(), place));
        f_19804_.m_135381_(SEATS, t);
        CompoundTag w = new CompoundTag();
        // Walkers passed in start with mark 0.
        walking.forEach((id, at) -> w.m_128365_(id.toString(), walkTag(at, 0)));
        f_19804_.m_135381_(WALK, w);
        f_19804_.m_135381_(PACE, (float) pace);
        // The rest yaw goes into both m_146922_ and f_19859_, the same pair the tick sets outside
        // space.
        m_146922_(restYaw);
        f_19859_ = restYaw;
    }

    public VehicleKind kind() {
        return VehicleKind.byId(f_19804_.m_135370_(KIND));
    }

    public UUID ship() {
        return f_19804_.m_135370_(SHIP).orElse(null);
    }

    /** the place this rider holds, or -1 if it has none. */
    public int placeOf(UUID rider) {
        CompoundTag t = f_19804_.m_135370_(SEATS);
        // -1 means "no place" and stays apart from STAND (-2).
        return t.m_128441_(rider.toString()) ? t.m_128451_(rider.toString()) : -1;
    }

    private static CompoundTag walkTag(Vec3 at, int mark) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", at.f_82479_);
        t.m_128347_("y", at.f_82480_);
        t.m_128347_("z", at.f_82481_);
        t.m_128405_("n", mark);
        return t;
    }

    @Override
    public boolean walking(UUID rider) {
        // A null rider never counts as walking.
        return rider != null && f_19804_.m_135370_(WALK).m_128441_(rider.toString());
    }

    /** whether any passenger is walking. */
    public boolean crewStanding() {
        // Returns early when the tag is empty. Entries for riders who are no longer passengers are
        // not counted.
        if (f_19804_.m_135370_(WALK).m_128456_()) return false;
        for (Entity p : m_20197_()) if (walking(p.m_20148_())) return true;
        return false;
    }

    @Override
    public Vec3 walkAt(UUID rider) {
        CompoundTag t = f_19804_.m_135370_(WALK).m_128469_(rider.toString());
        // Callers must handle null for a rider with no walking entry.
        return t.m_128456_() ? null : new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
    }

    @Override
    public int walkMark(UUID rider) {
        return f_19804_.m_135370_(WALK).m_128469_(rider.toString()).m_128451_("n");
    }

    /** stores the rider's walking position, bumping its mark when {@code set}, and mirrors it to the ship's walkers. */
    void walk(UUID rider, Vec3 at, boolean set) {
        // The edited tag is set back through the synced data, so the change reaches clients.
        CompoundTag all = f_19804_.m_135370_(WALK).m_6426_();
        // The mark rises only when set is true. A rider at mark 3 moved with set goes to 4;
        // without set he stays at 3.
        int mark = all.m_128469_(rider.toString()).m_128451_("n") + (set ? 1 : 0);
        all.m_128365_(rider.toString(), walkTag(at, mark));
        f_19804_.m_135381_(WALK, all);
        // Keeps ShipFlight's walker map in step with the synced tag.
        ShipFlight.walking(ship()).put(rider, at);
    }

    /** stops the rider walking and, when a place is given, stores it as his seat. */
    void sit(UUID rider, Integer place) {
        CompoundTag all = f_19804_.m_135370_(WALK).m_6426_();
        all.m_128473_(rider.toString());
        f_19804_.m_135381_(WALK, all);
        ShipFlight.walking(ship()).remove(rider);
        // A null place leaves the rider's earlier seat entry as it was.
        if (place != null) {
            CompoundTag seats = f_19804_.m_135370_(SEATS).m_6426_();
            seats.m_128405_(rider.toString(), place);
            f_19804_.m_135381_(SEATS, seats);
        }
    }

    Map<UUID, Integer> places() {
        Map<UUID, Integer> out = new HashMap<>();
        CompoundTag t = f_19804_.m_135370_(SEATS);
        for (String k : t.m_128431_()) {
            out.put(UUID.fromString(k), t.m_128451_(k));
        }
        return out;
    }

    /** a walking rider stays up; a seated rider who sneaks tries to rise. */
    @Override
    public boolean standUp(ServerPlayer rider) {
        UUID id = rider.m_20148_();
        // Returning true tells the caller the rider is handled as standing or rising.
        if (walking(id)) return true; // already walking
        if (!rider.m_6144_()) return false; // not sneaking
        return rise(rider);
    }

    /**
     * stands the rider up from his place onto the deck, telling him when there is no room; false when the kind has no deck.
     */
    boolean rise(ServerPlayer rider) {
        UUID id = rider.m_20148_();
        if (walking(id)) return true;
        VehicleKind k = kind();
        VehicleSpec spec = VehicleSpec.of(k);
        // Only kinds carried by ANCHOR have deck cells. Any other kind gets null here and cannot
        // rise.
        VehicleCells cells = k != null && k.carrier() == VehicleKind.Carrier.ANCHOR ? VehicleCells.of(k) : null;
        if (spec == null || cells == null || cells.size() == 0) return false;
        int place = placeOf(id);
        Vec3 at = HullDeck.standUp(spec, cells, place);
        DMZSparking.LOGGER.info("[Vehicle] {} stands up in the flying {} from place {}: feet {} in the model, rule free={}.",
                rider.m_36316_().getName(), k.id(), place, at, at != null);
        if (at == null) {
            rider.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.flight.no_room"), true);
            // Still true: the request was dealt with and the rider was told there is no room.
            return true;
        }
        // set is true so clients see a new mark for a fresh placement.
        walk(id, at, true);
        rider.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.flight.stood_up"), true);
        return true;
    }

    /** the walkable deck, built from the kind's anchor cells. */
    @Override
    public HullDeck.Deck deck() {
        VehicleKind k = kind();
        VehicleSpec spec = VehicleSpec.of(k);
        VehicleCells cells = k != null && k.carrier() == VehicleKind.Carrier.ANCHOR ? VehicleCells.of(k) : null;
        // Null under the same conditions that make rise return false.
        return spec != null && cells != null && cells.size() != 0 ? HullDeck.of(cells, spec.extent()) : null;
    }

    /** the hull's current yaw. */
    @Override
    public float deckYaw() {
        return m_146908_();
    }

    @Override
    public void ownWalk(Vec3 feet) {
        ownWalk = feet;
    }

    /** only a rider who is not walking is at the helm. */
    @Override
    public boolean atHelm(Entity rider) {
        return !walking(rider.m_20148_());
    }

    /** a walking controller does not steer. */
    @Override
    public LivingEntity m_6688_() {
        LivingEntity c = super.m_6688_();
        // A walking controller reports as no controller. He gives no input, and cruise's HAND
        // check does not count him.
        return c != null && walking(c.m_20148_()) ? null : c;
    }

    /** the synced speed cap: the walking speed while crew stands, otherwise 0. */
    @Override
    protected double speedCap() {
        return f_19804_.m_135370_(CAP);
    }

    /** a passenger who leaves stops walking. */
    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // Only the server edits the tag; clients follow through sync. The rider's seat entry is
        // kept.
        if (!m_9236_().f_46443_ && walking(passenger.m_20148_())) {
            CompoundTag all = f_19804_.m_135370_(WALK).m_6426_();
            all.m_128473_(passenger.m_20148_().toString());
            f_19804_.m_135381_(WALK, all);
        }
    }

    /** the rider being drawn does not sit while he walks the deck. */
    @Override
    public boolean shouldRiderSit() {
        // drawing is the rider the renderer is handling right now. When nobody is set, riders sit.
        Entity d = drawing;
        return d == null || !walking(d.m_20148_());
    }

    /** caps the speed while crew stands, slows a course to match in space, and warns the crew when slowed. */
    private void cruise() {
        boolean standing = crewStanding();
        // Written every server tick, so the cap drops back to 0 as soon as nobody stands.
        double cap = standing ? ShipFlight.walkingSpeed() : 0;
        f_19804_.m_135381_(CAP, (float) cap);
        if (flight() != Flight.SPACE) return;
        boolean slowed;
        if (course() != null && mode() != Mode.TRANSIT) {
            // slow the course so its fastest stretch ahead stays under the cap
            double ahead = courseSpeedAhead();
            // ahead > cap implies ahead > 0, so this never divides by zero. With a cap of 0.5 and
            // ahead at 2.0 the pace is 0.25. Otherwise the pace is 1, which restores full speed.
            double pace = standing && ahead > cap ? cap / ahead : 1;
            paceCourse(pace);
            // Reads the pace back from the course. 0.999 allows for rounding near 1.
            slowed = standing && coursePace() < 0.999;
        } else {
            // flown by hand with crew on their feet
            slowed = mode() == Mode.HAND && standing && m_6688_() != null;
        }
        // With TELL_SLOWER at 40 the crew is told at most once every 40 ticks.
        if (slowed && f_19797_ % TELL_SLOWER == 0) {
            for (Entity p : m_20197_()) {
                if (p instanceof ServerPlayer sp) sp.m_5661_(
                        Component.m_237115_("message.dmzsparking.vehicle.flight.slower").m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }

    /** the fastest one-tick distance of the course over the next 20 ticks, sampled every other tick. */
    private double courseSpeedAhead() {
        Course c = course();
        if (c == null) return 0;
        double t = courseTime();
        // An endless course is never clamped to an end time.
        double end = c.endless() ? Double.MAX_VALUE : c.duration();
        double fastest = 0;
        // k runs 0, 2, …, 18, which gives ten one-tick steps. Steps clamped past the end have zero
        // length.
        for (int k = 0; k < 20; k += 2) {
            double a = Math.min(t + k, end);
            double b = Math.min(t + k + 1, end);
            fastest = Math.max(fastest, c.at(a).m_82554_(c.at(b)));
        }
        return fastest;
    }

    /** game time each ship's hull was last seen ticking on the client. */
    private static final Map<UUID, Long> FLYING = new ConcurrentHashMap<>();

    /** ticks a sighting stays valid. */
    private static final long FLYING_GRACE = 3;

    /** whether this ship's hull was seen recently on this side. */
    public static boolean flyingNow(UUID ship, long gameTime) {
        Long seen = ship == null ? null : FLYING.get(ship);
        // The sighting must be at most FLYING_GRACE ticks old and not from a later time. With a
        // sighting at 100, time 103 passes and 104 fails.
        return seen != null && gameTime - seen <= FLYING_GRACE && gameTime >= seen;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // outside space, hold the hull at its rest yaw
        if (flight() != Flight.SPACE) {
            float yaw = f_19804_.m_135370_(REST_YAW);
            m_146922_(yaw);
            f_19859_ = yaw;
        }
        // the client remembers when it last saw this ship's hull
        if (m_9236_().f_46443_ && ship() != null) {
            // Only clients record sightings, so flyingNow is meaningful on the client side only.
            FLYING.put(ship(), m_9236_().m_46467_());
        }
        // cruise runs only on the server; CAP reaches clients through sync.
        if (!m_9236_().f_46443_) cruise();
    }

    /** the synced pace when set, otherwise the kind's default. */
    @Override
    protected double handScale() {
        float pace = f_19804_.m_135370_(PACE);
        return pace > 0 ? pace : ShipFlight.handScale(kind());
    }

    /** players only, up to the seats, the pilot stand and the standing places of the kind. */
    @Override
    protected boolean m_7310_(Entity passenger) {
        VehicleSpec spec = VehicleSpec.of(kind());
        // An unknown kind allows 1 place. Four seats, a pilot stand and 2 standing places make 7.
        int places = spec == null ? 1 : spec.seats().size() + (spec.pilotStand() != null ? 1 : 0) + ShipFlight.standingFor(kind());
        // Only players may board, and always at least one.
        return passenger instanceof Player && m_20197_().size() < Math.max(1, places);
    }

    /** the rider's place when he has one, otherwise the default seat. */
    @Override
    public Vec3 seatFor(Entity rider) {
        Vec3 at = placeAt(rider);
        return at != null ? at : super.seatFor(rider);
    }

    /**
     * the rider's world position: his walking feet, the pilot stand or his seat, turned by the hull's yaw; null when he has no valid place.
     */
    Vec3 placeAt(Entity rider) {
        VehicleSpec spec = VehicleSpec.of(kind());
        if (spec == null) return null;
        int place = placeOf(rider.m_20148_());
        // With 3 seats, the rider at boarding index 2 takes seat 2. Index 3 or more gets -1, and
        // he has no place unless walking.
        if (place == -1) { // no stored place: fall back to boarding order
            int index = m_20197_().indexOf(rider);
            place = index >= 0 && index < spec.seats().size() ? index : -1;
        }
        // the local player uses his own walking position when he has one
        Vec3 walk = walking(rider.m_20148_()) ? rider == ownRider() && ownWalk != null ? ownWalk : walkAt(rider.m_20148_()) : null;
        Vec3 local;
        double lift;
        if (walk != null) {
            local = walk;
            lift = 0;
        } else if (place == STAND && spec.pilotStand() != null) {
            local = spec.pilotStand();
            lift = 0;
        } else if (place < 0 || place >= spec.seats().size()) {
            return null;
        } else {
            // seated riders sit lower by the seat drop plus their riding offset
            local = spec.seats().get(place).center();
            // Seated riders drop 0.275 and then add their riding offset.
            lift = -0.275 + rider.m_6049_();
        }
        // Only x and z turn with the hull's yaw; the height is added unturned.
        double[] t = ShipFlight.turnYaw(local.f_82479_, local.f_82481_, m_146908_());
        return new Vec3(m_20185_() + t[0], m_20186_() + local.f_82480_ + lift, m_20189_() + t[1]);
    }

    /** the local player on the client, null on the server. */
    private Entity ownRider() {
        // DistExecutor keeps the client-only Minecraft class from being touched on a dedicated
        // server.
        return m_9236_().f_46443_ ? DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> Minecraft.m_91087_().f_91074_) : null;
    }

    /**
     * moves the passenger to his place, or the default position when he has none.
     */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction callback) {
        Vec3 at = placeAt(passenger);
        if (at == null) {
            super.m_19956_(passenger, callback);
            return;
        }
        callback.m_20372_(passenger, at.f_82479_, at.f_82480_, at.f_82481_);
    }

    @Override
    public double m_6048_() {
        return 0;
    }

    /** render box widened to the kind's radius and height. */
    @Override
    public AABB m_6921_() {
        VehicleSpec spec = VehicleSpec.of(kind());
        if (spec == null) return super.m_6921_();
        double r = spec.radius();
        // Horizontally the box spans the radius; vertically it spans the extent plus one block
        // above and below.
        return new AABB(m_20185_() - r, m_20186_() + spec.extent().f_82289_ - 1, m_20189_() - r,
                m_20185_() + r, m_20186_() + spec.extent().f_82292_ + 1, m_20189_() + r);
    }

    /** render distance from the kind's view distance. */
    public boolean m_6783_(double distance) {
        VehicleKind k = kind();
        double reach = k == null ? 64 : k.viewDistance();
        // Compares against the square of the reach, since distance is squared. An unknown kind
        // uses 64.
        return distance < reach * reach;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Only GT_SHIP plays an animation; every other kind stops.
        controllers.add(new AnimationController<>(this, "controller", 0, state ->
                kind() == VehicleKind.GT_SHIP ? state.setAndContinue(GEAR_UP) : PlayState.STOP));
    }

    // plays the gear retraction once and holds its last frame
    private static final RawAnimation GEAR_UP = RawAnimation.begin().then("gear.retract", Animation.LoopType.HOLD_ON_LAST_FRAME);

    /**
     * parts hidden in flight: every group's hidden-when-closed parts, cached per kind.
     */
    public Set<String> hiddenInFlight() {
        VehicleKind k = kind();
        if (k == null) return Set.of();
        // Filled once per kind and never cleared. A kind with no spec keeps an empty set.
        return HIDDEN.computeIfAbsent(k, kind -> {
            VehicleSpec spec = VehicleSpec.of(kind);
            Set<String> out = new HashSet<>();
            if (spec != null) {
                for (VehicleSpec.Group g : spec.groups()) out.addAll(g.hiddenWhenClosed());
            }
            return out;
        });
    }

    private static final Map<VehicleKind, Set<String>> HIDDEN = new ConcurrentHashMap<>();
}
