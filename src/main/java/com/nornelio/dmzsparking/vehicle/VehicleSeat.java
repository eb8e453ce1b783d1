package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible entity a player rides while seated in an anchored vehicle.
 */
public class VehicleSeat extends Entity {

    /**
     * How far from the seat's spot a player may be to sit down.
     */
    static final double REACH = 4.5D;

    /** Height of the seat entity relative to the seat's center. */
    static final double OVER_SURFACE = -0.275D;

    /**
     * Synced to clients, so both sides know which seat of the spec this entity is.
     */
    private static final EntityDataAccessor<Integer> INDEX =
            SynchedEntityData.m_135353_(VehicleSeat.class, EntityDataSerializers.f_135028_);

    /** The anchor of the vehicle this seat belongs to. */
    BlockPos anchor;
    /** Exit chosen beforehand, used once at the next dismount. */
    ExitRule.Spot pendingExit;

    public VehicleSeat(EntityType<? extends VehicleSeat> type, Level level) {
        super(type, level);
        // No physics, so the seat never collides with the hull blocks around it.
        f_19794_ = true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    /**
     * Which seat of the vehicle this is.
     *
     * @return the index inside the spec
     */
    public int index() {
        return f_19804_.m_135370_(INDEX);
    }

    /**
     * Where a seat entity stands in the world.
     *
     * @param anchor the world position of the anchor block
     * @param facing the anchor's facing
     * @param s      the seat
     * @return the seat's world position
     */
    static Vec3 spot(BlockPos anchor, Direction facing, VehicleSpec.Seat s) {
        // The entity is lowered by 0.275 below the seat's centre.
        return VehicleSpec.toWorld(anchor, facing, s.center()).m_82520_(0.0, OVER_SURFACE, 0.0);
    }

    /**
     * Sets the player on a seat of the vehicle, after checking that the vehicle is ready, the
     * player is close enough and allowed, and the seat is free.
     *
     * @param level  the level
     * @param anchor the anchor position
     * @param seat   the seat index into the spec
     * @param player the player
     * @return the translation key of the reason when the seat is refused, null when the player
     *         is sitting down
     */
    static String sit(ServerLevel level, BlockPos anchor, int seat, Player player) {
        BlockState state = level.m_8055_(anchor);
        if (!(state.m_60734_() instanceof VehicleAnchorBlock) || !(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be)) {
            return "message.dmzsparking.vehicle.gone";
        }
        VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
        if (spec == null || seat < 0 || seat >= spec.seats().size()) {
            return "message.dmzsparking.vehicle.no_seat";
        }
        // The seat is refused until the vehicle reports ready for its ship.
        if (!VehicleBuild.ready(level, anchor, be.ship())) {
            return "message.dmzsparking.vehicle.not_ready";
        }
        VehicleSpec.Seat s = spec.seats().get(seat);
        Direction facing = state.m_61143_(VehicleAnchorBlock.f_54117_);
        Vec3 at = spot(anchor, facing, s);

        // This comes before the riding check, so a player already on this very seat gets null
        // rather than cannot_sit.
        if (player.m_20202_() instanceof VehicleSeat mine && anchor.equals(mine.anchor) && mine.index() == seat) {
            return null; // already sitting there
        }
        if (player.m_20159_() || player.m_5833_() || !player.m_6084_()) {
            return "message.dmzsparking.vehicle.cannot_sit";
        }
        // Squared distances are compared: with a reach of 4.5, anything beyond 20.25 is too far.
        if (player.m_20182_().m_82557_(at) > REACH * REACH) {
            return "message.dmzsparking.vehicle.too_far";
        }
        VehicleBook.Entry entry = VehicleBook.of(level.m_7654_()).get(be.ship());
        boolean allowed = s.pilot() ? VehiclePolicy.mayPilot(entry, player) : VehiclePolicy.mayBoard(entry, player);
        if (!allowed) {
            return s.pilot() ? "message.dmzsparking.vehicle.not_pilot" : "message.dmzsparking.vehicle.not_aboard";
        }
        // one seat, one player: an empty seat entity left over is discarded
        for (VehicleSeat other : level.m_45976_(VehicleSeat.class, new AABB(at, at).m_82400_(0.5))) {
            if (anchor.equals(other.anchor) && other.index() == seat) {
                if (!other.m_20160_()) {
                    other.m_146870_();
                } else {
                    return "message.dmzsparking.vehicle.seat_taken";
                }
            }
        }
        // the pilot seat is not free while the pilot stand has a holder
        if (s.pilot() && PilotStand.holder(level, anchor) != null) {
            return "message.dmzsparking.vehicle.seat_taken";
        }

        VehicleSeat e = new VehicleSeat(VehicleRegistration.SEAT.get(), level);
        // Stored as an immutable copy of the anchor.
        e.anchor = anchor.m_7949_();
        e.f_19804_.m_135381_(INDEX, seat);
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                VehicleSpec.yawOf(s.faceX(), s.faceZ(), facing), 0);
        level.m_7967_(e);
        // The ride is forced. If it still fails, the new entity is removed so no empty seat is
        // left behind.
        if (!player.m_7998_(e, true)) {
            e.m_146870_();
            return "message.dmzsparking.vehicle.cannot_sit";
        }
        // they sit down facing the way the seat faces
        player.m_146922_(e.m_146908_());
        player.m_5616_(e.m_146908_());
        DMZSparking.LOGGER.info("[Vehicle] {} sits on {} ({}) of {} at {}.",
                player.m_36316_().getName(), s.bone(), s.pilot() ? "pilot" : "passenger",
                spec.kind().id(), anchor.m_123344_());
        return null;
    }

    /**
     * The seat this entity stands for, resolved against the anchor's spec; null when the
     * anchor is unloaded or gone.
     */
    VehicleSpec.Seat seat() {
        // A seat whose anchor is not loaded resolves to null instead of loading the chunk.
        if (anchor == null || !m_9236_().m_46749_(anchor)) {
            return null;
        }
        BlockState state = m_9236_().m_8055_(anchor);
        if (!(state.m_60734_() instanceof VehicleAnchorBlock)) {
            return null;
        }
        VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
        return spec == null || index() >= spec.seats().size() ? null : spec.seats().get(index());
    }

    /** The vehicle's facing; north when the anchor block is gone. */
    Direction facing() {
        // Only called after seat() has found the anchor, so the anchor is not null here.
        BlockState state = m_9236_().m_8055_(anchor);
        return state.m_60734_() instanceof VehicleAnchorBlock
                ? state.m_61143_(VehicleAnchorBlock.f_54117_) : Direction.NORTH;
    }

    /** The seat's exits in world coordinates. */
    List<Vec3> exits() {
        List<Vec3> out = new ArrayList<>();
        VehicleSpec.Seat s = seat();
        if (s != null) {
            for (Vec3 p : s.exits()) {
                out.add(VehicleSpec.toWorld(anchor, facing(), p));
            }
        }
        return out;
    }

    /** The names of the seat's exits, in the same order as {@link #exits()}. */
    List<String> exitNames() {
        VehicleSpec.Seat s = seat();
        return s == null ? List.of() : s.exitNames();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server decides when a seat goes away.
        if (m_9236_().f_46443_) {
            return;
        }
        // an empty seat, or one whose vehicle is gone, goes away
        if (!m_20160_() || seat() == null) {
            // Any rider is put off before the entity is removed.
            m_20153_();
            m_146870_();
        }
    }

    @Override
    public double m_6048_() {
        return 0.0D;
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // an exit chosen beforehand is used once
        if (pendingExit != null) {
            ExitRule.Spot s = pendingExit;
            pendingExit = null;
            passenger.m_20124_(s.pose());
            return s.feet();
        }
        if (m_9236_() instanceof ServerLevel server) {
            ExitRule.Result r = ExitRule.find(server, passenger, exits(), exitNames());
            if (r.spot() != null) {
                passenger.m_20124_(r.spot().pose());
                return r.spot().feet();
            }
        }
        // Raising by 0.275 cancels OVER_SURFACE and puts the rider back at the seat's centre
        // height.
        return m_20182_().m_82520_(0.0D, 0.275D, 0.0D);
    }

    @Override
    public void m_7340_(Entity passenger) {
        clamp(passenger);
    }

    @Override
    protected void m_19956_(Entity passenger, MoveFunction move) {
        super.m_19956_(passenger, move);
        clamp(passenger);
    }

    /**
     * Keeps the rider's yaw within 105° of the seat's yaw.
     *
     * @param passenger whoever is seated
     */
    private void clamp(Entity passenger) {
        passenger.m_5618_(m_146908_());
        // The yaw difference is wrapped to -180..180 before clamping. For a seat yaw of 0 and a
        // rider yaw of 150: d is 150, c is 105, and the rider turns by -45 to 105.
        float d = Mth.m_14177_(passenger.m_146908_() - m_146908_());
        float c = Mth.m_14036_(d, -105f, 105f);
        // The previous yaw moves by the same amount, so the clamp does not show as a swing between
        // frames.
        passenger.f_19859_ += c - d;
        passenger.m_146922_(passenger.m_146908_() + c - d);
        passenger.m_5616_(passenger.m_146908_());
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(INDEX, 0);
    }

    /**
     * Nothing is saved or loaded. A seat read back from disk has a null anchor and is removed on
     * its first server tick.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    static Component line(String key) {
        return Component.m_237115_(key);
    }
}
