package com.nornelio.dmzsparking.vehicle;

import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import com.dragonminez.common.init.entities.vehicle.VehicleProperties;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The grounded round ship: a seated vehicle with a hatch. A player asking to board opens the
 * hatch and is seated once its opening time has passed; the hatch shuts again a moment after
 * the last pending boarding. It never moves on its own and takes no damage.
 */
public class RoundShipEntity extends VehicleEntity {

    /** Whether the hatch is open; synced to the clients. */
    private static final EntityDataAccessor<Boolean> HATCH_OPEN =
            SynchedEntityData.m_135353_(RoundShipEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Built once by props() and shared by every ship; synchronized so two first callers cannot
     * build it twice.
     */
    private static VehicleProperties properties;

    /** The ship's key in the {@link VehicleBook}. */
    UUID ship;
    /** Pending boardings: player -> { tick to sit down, seat }. */
    private final Map<UUID, long[]> boarding = new HashMap<>();
    /**
     * Long.MIN_VALUE means no shut is scheduled; openHatch resets to it, so opening cancels any
     * pending shut.
     */
    private long hatchShutAt = Long.MIN_VALUE;
    /** Exit spots chosen ahead of a dismount, handed over in {@link #m_7688_}. */
    final Map<UUID, ExitRule.Spot> pendingExit = new HashMap<>();
    /** The hatch state the animation controller saw last; null before its first run. */
    private Boolean seenOpen;
    /** Plays the hatch clip at very high speed, so a state already present on load shows at once. */
    private boolean fastForward;
    /** The hatch clip direction: -1 unknown, 0 opening, 1 closed from the start. */
    private int trackState = -1;

    public RoundShipEntity(EntityType<? extends RoundShipEntity> type, Level level) {
        super(type, level, props());
    }

    /** The shared properties: a still ground vehicle with one seat per seat of the ship's spec. */
    static synchronized VehicleProperties props() {
        if (properties == null) {
            VehicleProperties.Builder b = VehicleProperties.builder(VehicleProperties.Mobility.GROUND)
                    .speed(0.0)
                    .noStrafe();
            VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
            if (spec != null) {
                for (VehicleSpec.Seat s : spec.seats()) {
                    // seat markers mirrored on x and z, lowered by 0.275
                    b.seat(-s.center().f_82479_, s.center().f_82480_ + -0.275, -s.center().f_82481_);
                }
            } else {
                b.seat(0.0, 0.5, 0.0); // fallback, keeps the entity loadable
            }
            properties = b.build();
        }
        return properties;
    }

    @Override
    protected Item getVehicleItem() {
        return VehicleRegistration.SHIP_ITEM.get();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(HATCH_OPEN, false);
    }

    boolean hatchOpen() { return this.f_19804_.m_135370_(HATCH_OPEN); }

    @Override
    public void m_7023_(Vec3 euro) {
        // stands still: only falls while not on the ground
        Vec3 v = this.m_20184_();
        // Only vertical motion survives: 0.08 per tick of gravity while airborne, falling no
        // faster than 1.0 per tick; horizontal motion is always zeroed.
        double down = this.m_20096_() ? 0.0 : Math.max(v.f_82480_ - 0.08, -1.0);
        this.m_20334_(0.0, down, 0.0);
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    @Override
    protected void m_274498_(Player player, Vec3 travelVector) {
    }

    @Override
    public LivingEntity m_6688_() {
        LivingEntity driver = super.m_6688_();
        // a rider without piloting rights sits but does not control
        if (driver instanceof Player p && !this.m_9236_().f_46443_ && !VehiclePolicy.mayPilot(entry(), p)) return null;
        return driver;
    }

    @Override
    public boolean moveToSeat(Player player, int seat) {
        // the helm is the wheel: a gifted seat 0 only becomes drivership once the player holds the rights
        if (seat == 0 && !this.m_9236_().f_46443_
                && !VehiclePolicy.mayPilot(entry(), player)) {
            player.m_5661_(Component.m_237115_(
                    "message.dmzsparking.vehicle.not_pilot"), true);
            return false;
        }
        return super.moveToSeat(player, seat);
    }

    @Override
    protected boolean canBeMountedBy(Player player) {
        return VehiclePolicy.mayBoard(entry(), player);
    }

    /** Never takes damage. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public ItemStack m_142340_() {
        return ItemStack.f_41583_;
    }

    /** This ship's book entry, or null on the client. */
    VehicleBook.Entry entry() {
        return this.m_9236_() instanceof ServerLevel s
                ? VehicleBook.of(s.m_7654_()).get(ship) : null;
    }

    // ---- boarding through the hatch ---------------------------------------------------------------------
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client always reports success; the server alone decides the boarding.
        if (this.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        // handle the main hand only, so one click asks once
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        String refusal = requestBoarding(player);
        if (refusal != null) {
            player.m_5661_(Component.m_237115_(refusal), true); // refusals on the action bar
            // not allowed aboard: offer to join the ship's party
            if (refusal.endsWith("not_aboard") && player instanceof ServerPlayer sp
                    && this.m_9236_() instanceof ServerLevel sl) {
                VehicleCommands.proposeParty(sl, entry(), sp);
            }
        }
        // CONSUME even on refusal, so the click is not passed on to anything else.
        return InteractionResult.CONSUME;
    }

    /** The boarding request: open the hatch and mark the rider — they sit down when it opens.
     * Null on success, the refusal key else. */
    String requestBoarding(Player player) {
        if (player.m_20159_() || player.m_5833_() || !player.m_6084_()) return "message.dmzsparking.vehicle.cannot_sit";
        // Squared distance: 36.0 allows up to 6 blocks, the same limit the tick applies when
        // seating.
        if (player.m_20280_(this) > 36.0) return "message.dmzsparking.vehicle.too_far";
        if (this.m_9236_() instanceof ServerLevel level && VehicleVoyage.underway(level.m_7654_(), ship)) return "message.dmzsparking.vehicle.voyage_doors";
        int seat = freeSeatFor(player);
        // No seat: with boarding rights every allowed seat is taken or promised; otherwise the
        // player lacks the rights.
        if (seat < 0) return VehiclePolicy.mayBoard(entry(), player)
                ? "message.dmzsparking.vehicle.seat_taken" : "message.dmzsparking.vehicle.not_aboard";
        VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        // The hatch's opening time comes from the spec's first group, 20 ticks without one; e.g.
        // at tick 1000 with 20 the rider sits at 1020.
        int ticks = spec != null && !spec.groups().isEmpty() ? spec.groups().get(0).openTicks() : 20;
        openHatch();
        // A repeat request by the same player replaces the earlier one, freeing its seat and
        // restarting its timer.
        boarding.put(player.m_20148_(), new long[] { this.m_9236_().m_46467_() + ticks, seat });
        return null;
    }

    /** The first free, unpromised seat a rider may take: the helm for pilots, the cabin for those
     * who may board; -1 if there is none. */
    int freeSeatFor(Player player) {
        VehicleBook.Entry e = entry();
        List<Integer> wanted = new ArrayList<>();
        // The helm goes first, so a pilot gets seat 0 before any cabin seat; only pilots get seat
        // 0 at all.
        if (VehiclePolicy.mayPilot(e, player)) wanted.add(0);
        if (VehiclePolicy.mayBoard(e, player)) {
            for (int k = 1; k < this.getProperties().seatCount(); k++) wanted.add(k);
        }
        for (int k : wanted) {
            boolean promised = false;
            // A seat promised to a pending request counts as taken even while still empty, so two
            // requests never reserve the same seat.
            for (long[] b : boarding.values()) promised |= b[1] == k; // a reserved seat is no seat
            if (this.isSeatFree(k) && !promised) return k;
        }
        return -1;
    }

    private void openHatch() {
        if (!this.hatchOpen()) {
            this.f_19804_.m_135381_(HATCH_OPEN, true);
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12012_, SoundSource.NEUTRAL, 1.0F, 0.8F);
        }
        hatchShutAt = Long.MIN_VALUE;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        long now = this.m_9236_().m_46467_();
        // a boarding request rides out its opening, then the rider sits down - if they are
        // still close by and the seat is still free; either way the request is done
        boarding.entrySet().removeIf(e -> {
            if (e.getValue()[0] > now) return false;
            ServerPlayer p = ((ServerLevel) this.m_9236_()).m_7654_().m_6846_().m_11259_(e.getKey());
            int seat = (int) e.getValue()[1];
            // The mount call comes last, so it only runs once every other check has passed.
            if (p != null && p.m_9236_() == this.m_9236_() && p.m_6084_() && !p.m_20159_()
                    && p.m_20280_(this) <= 36.0 && this.isSeatFree(seat) && p.m_7998_(this, true)) {
                // move onto the reserved seat
                if (this.getSeatIndex(p) != seat) super.moveToSeat(p, seat);
                DMZSparking.LOGGER.info(
                        "[Vehicle] {} boards bardock_leek {} on seat {}.", p.m_36316_().getName(), ship, seat);
                // offer the helm to the pilot
                if (seat == 0) VehicleVoyage.offerHelm(p);
            }
            return true; // request played out either way
        });
        // Schedules a shut 10 ticks after the last request, e.g. at 500 it shuts at 510; an
        // existing schedule, such as the 25 ticks after a dismount, is kept.
        if (this.boarding.isEmpty() && this.hatchOpen() && this.hatchShutAt == Long.MIN_VALUE) {
            hatchShutAt = now + 10;
        }
        // shut the hatch once its delay has run out
        if (this.hatchOpen() && this.boarding.isEmpty() && hatchShutAt != Long.MIN_VALUE
                && now >= hatchShutAt) {
            this.f_19804_.m_135381_(HATCH_OPEN, false);
            hatchShutAt = Long.MIN_VALUE;
            this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12011_, SoundSource.NEUTRAL, 1.0F, 0.8F);
        }
    }

    // ---- exits -------------------------------------------------------------------------------------------
    /** The exit offsets of a seat in world space, honouring the hull's yaw. */
    List<Vec3> exits(int seat) {
        List<Vec3> out = new ArrayList<>();
        VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        // An unknown seat or a missing spec gives no exits rather than failing.
        if (spec == null || seat < 0 || seat >= spec.seats().size()) return out;
        for (Vec3 p : spec.seats().get(seat).exits()) out.add(toWorld(p));
        return out;
    }

    /** The names of a seat's exit markers, index-aligned with {@link #exits}. */
    List<String> exitNames(int seat) {
        VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        return spec == null || seat < 0 || seat >= spec.seats().size()
                ? List.of() : spec.seats().get(seat).exitNames();
    }

    /** A hull-local offset in world space at the current yaw. */
    Vec3 toWorld(Vec3 gl) {
        // At yaw 0 this turns by 180 degrees: the offset (1, 0, 2) lands at (x-1, y, z-2),
        // matching the x/z mirroring of the seat markers in props().
        double a = Math.toRadians(180.0F - this.m_146908_());
        double c = Math.cos(a);
        double s = Math.sin(a);
        return new Vec3(this.m_20185_() + gl.f_82479_ * c + gl.f_82481_ * s,
                this.m_20186_() + gl.f_82480_,
                this.m_20189_() - gl.f_82479_ * s + gl.f_82481_ * c);
    }

    /** The dismount spot: a spot chosen beforehand, else the best exit of the seat, else the
     * seat marker itself, else the ship's position. */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Removed so a chosen spot is used at most once.
        ExitRule.Spot s = pendingExit.remove(passenger.m_20148_());
        // Exits are only searched on the server; a client falls through to the seat marker.
        if (s == null && this.m_9236_() instanceof ServerLevel server) {
            // no spot chosen beforehand: query the exits now
            int seat = this.getSeatIndex(passenger);
            ExitRule.Result r = ExitRule.find(server, passenger, this.exits(seat), this.exitNames(seat));
            s = r.spot();
        }
        if (s != null) {
            passenger.m_20124_(s.pose()); // take the exit's pose before leaving
            // open the hatch for the leaving rider
            openHatch();
            return s.feet();
        }
        VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        int seat = this.getSeatIndex(passenger);
        if (spec != null && seat >= 0 && seat < spec.seats().size()) {
            Vec3 c = spec.seats().get(seat).center();
            return toWorld(new Vec3(c.f_82479_, c.f_82480_, c.f_82481_));
        }
        return this.m_20182_();
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // a rider leaving keeps the hatch open a little longer
        if (!this.m_9236_().f_46443_ && this.hatchOpen()) hatchShutAt = this.m_9236_().m_46467_() + 25;
    }

    // ---- saving + bounds ---------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ship != null) tag.m_128362_("schiff", ship);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key clears the field, so a reload never keeps a stale ship key.
        ship = tag.m_128403_("schiff") ? tag.m_128342_("schiff") : null;
    }

    @Override
    public AABB m_6921_() {
        // the render box covers the whole model, with half a block to spare
        VehicleSpec spec = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        if (spec == null) return super.m_6921_();
        // The spec's radius plus half a block sideways, and its extent's vertical bounds half a
        // block further each way.
        double r = spec.radius() + 0.5;
        return new AABB(this.m_20185_() - r, this.m_20186_() + spec.extent().f_82289_ - 0.5, this.m_20189_() - r,
                this.m_20185_() + r, this.m_20186_() + spec.extent().f_82292_ + 0.5, this.m_20189_() + r);
    }

    // ---- the hatch animation -----------------------------------------------------------------------------
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation open = RawAnimation.begin().then("hatch_top.open", Animation.LoopType.HOLD_ON_LAST_FRAME);
        RawAnimation close = RawAnimation.begin().then("hatch_top.close", Animation.LoopType.HOLD_ON_LAST_FRAME);
        AnimationController<RoundShipEntity> c = new AnimationController<>(this, "hatch_top", 0, state -> {
            boolean now = hatchOpen();
            // the first state seen is shown at once if open; any change afterwards plays normally
            if (seenOpen == null) {
                // Only an open hatch at the first look is fast-forwarded; a closed one has nothing
                // to show.
                fastForward = now;
            } else if (seenOpen != now) fastForward = false;
            seenOpen = now;
            // Set once: a ship first seen closed stays at 1 until its hatch first opens, then
            // stays 0.
            if (trackState < 0) trackState = now ? 0 : 1;
            if (now) {
                trackState = 0;
                return state.setAndContinue(open);
            }
            // a hatch that was never opened has nothing to close
            return trackState == 1 ? PlayState.STOP : state.setAndContinue(close);
        });
        // At 10000 times speed a hold-on-last-frame clip reaches its final frame almost at once.
        c.setAnimationSpeedHandler(e -> e.fastForward ? 10000.0D : 1.0D);
        controllers.add(c);
    }

}
