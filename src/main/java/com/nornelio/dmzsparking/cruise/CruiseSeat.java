package com.nornelio.dmzsparking.cruise;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * An invisible mount that seats a player on a seat piece of the ship's
 * decor. It removes itself once it has no passenger or the piece beneath
 * it is gone.
 */
public class CruiseSeat extends Entity {
    /**
     * Compared squared below: 4.5 × 4.5 = 20.25, which saves a square root.
     */
    private static final double REACH = 4.5;

    private BlockPos piece;

    public CruiseSeat(EntityType<? extends CruiseSeat> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** Seat surface: the piece's top half, sitting height above it. */
    static double seatY(double topPx) {
        // topPx is in sixteenths of a block. For example topPx 8 gives 0.5 + 0.125 - 0.4 = 0.225
        // above the piece's base.
        return topPx / 16.0 + 0.125 - 0.4;
    }

    /** Mount the player on the piece; false = nothing happened. */
    static boolean sit(ServerLevel level, BlockPos at, Player player,
                       double topPx, float yaw) {
        if (!(level.m_8055_(at).m_60734_() instanceof ShipDecorBlock block)
                || !block.seat()) {
            return false;
        }
        // The same piece again counts as success, and no second seat is spawned.
        if (player.m_20202_() instanceof CruiseSeat here
                && at.equals(here.piece)) {
            return true;
        }
        if (player.m_20159_() || player.m_5833_()
                || !player.m_6084_()) {
            return false;
        }
        Vec3 spot = Vec3.m_82528_(at).m_82520_(0.5, seatY(topPx), 0.5);
        if (player.m_20182_().m_82557_(spot) > REACH * REACH) {
            return false;
        }
        // One seat per spot: empty leftover mounts are removed; an
        // occupied one keeps its passenger.
        List<CruiseSeat> stale = level.m_45976_(CruiseSeat.class,
                new AABB(spot, spot).m_82400_(0.4));
        // Empty mounts met before an occupied one in this list are already removed when the method
        // returns false.
        for (CruiseSeat old : stale) {
            if (old.m_20160_()) {
                return false; // occupied: never bump another's seat
            }
            old.m_146870_();
        }
        CruiseSeat seat = new CruiseSeat(CruiseBlocks.SEAT.get(), level);
        seat.piece = at.m_7949_();
        seat.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0f);
        level.m_7967_(seat);
        // If mounting fails, the new seat is dropped at once so no empty mount is left at the
        // spot.
        if (!player.m_7998_(seat, true)) {
            seat.m_146870_();
            return false;
        }
        player.m_146922_(yaw); // face the seat's direction
        player.m_5616_(yaw);
        return true;
    }

    /** The piece is going: the guest stands before it breaks. */
    static void release(ServerLevel level, BlockPos at) {
        Vec3 spot = Vec3.m_82512_(at);
        // Seats within 0.6 of the block centre are found, which covers the spot sit() uses for
        // this piece.
        for (CruiseSeat seat : level.m_45976_(CruiseSeat.class,
                new AABB(spot, spot).m_82400_(0.6))) {
            seat.m_20153_();
            seat.m_146870_();
        }
    }

    /**
     * Mounted onto a {@code ship_lounger_*} - the reclined pose is run
     * by {@link LoungePose}.
     */
    public boolean lounger() {
        // The +0.01 lifts a height lying just under a block boundary into the block above, so the
        // seat reads the piece it sits in.
        return m_9236_().m_8055_(BlockPos.m_274561_(
                        this.m_20185_(), this.m_20186_() + 0.01, this.m_20189_()))
                .m_60734_() instanceof ShipDecorBlock decor
                && decor.name.startsWith("ship_lounger_");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal is decided on the server only; clients just follow.
        if (m_9236_().f_46443_) {
            return;
        }
        // piece is written to no tag, so a seat rebuilt from a tag has piece == null and is
        // removed on its first server tick.
        if (!m_20160_() || piece == null
                || !(m_9236_().m_8055_(piece).m_60734_()
                instanceof ShipDecorBlock)) {
            m_20153_(); // no passenger or no piece: let go and vanish
            m_146870_();
        }
    }

    @Override
    public double m_6048_() {
        return 0.0; // passengers sit at the seat's own height
    }

    /**
     * Exit beside the piece: the four horizontal neighbours first, then
     * the four diagonals, taking the first spot where one of the
     * passenger's poses fits.
     */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Falls back to the seat's own block when no piece is set.
        BlockPos at = piece != null ? piece : m_20183_();
        List<BlockPos> tries = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            tries.add(at.m_121945_(d));
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Each neighbour is stepped once more sideways, giving the four corners.
            tries.add(at.m_121945_(d).m_121945_(d.m_122427_()));
        }
        for (BlockPos q : tries) {
            for (Pose pose : passenger.m_7431_()) {
                Vec3 v = DismountHelper.m_38441_(passenger.m_6095_(),
                        m_9236_(), q, true);
                if (v != null && DismountHelper.m_38456_(m_9236_(), passenger,
                        passenger.m_21270_(pose).m_82383_(v))) {
                    passenger.m_20124_(pose);
                    return v;
                }
            }
        }
        // No free spot around: stand on top of the piece.
        return Vec3.m_82539_(at.m_7494_());
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_8097_() {
    }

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

    /** Logging out while seated dismounts the player and removes the seat. */
    @Mod.EventBusSubscriber(modid = "dmzsparking")
    public static final class Logout {
        private Logout() {
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity().m_20202_() instanceof CruiseSeat seat) {
                event.getEntity().m_8127_();
                seat.m_146870_();
            }
        }
    }
}
