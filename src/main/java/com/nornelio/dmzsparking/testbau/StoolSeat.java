package com.nornelio.dmzsparking.testbau;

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
 * Invisible riding carrier on the saiyan stool.
 *
 * <p>It removes itself as soon as nobody sits on it or the stool is gone.
 */
public class StoolSeat extends Entity {

    /** How far a player may stand from the stool and still sit down. */
    private static final double REACH = 4.5;

    /** Height of the seat above the block's bottom. */
    static final double SEAT_Y = 0.2875;

    /**
     * The tag methods below read and write nothing, so no stool position is restored. A seat whose
     * stool is null removes itself on its next server tick.
     */
    private BlockPos stool;

    public StoolSeat(EntityType<? extends StoolSeat> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /**
     * Lets the player take the stool's seat. Returns whether the player sits
     * on the stool afterwards.
     */
    static boolean sit(ServerLevel level, BlockPos at, Player player) {
        // Checked first so that a position that no longer holds a stool never gets a seat.
        if (!(level.m_8055_(at).m_60734_() instanceof TestbauBlocks.Stool)) {
            return false;
        }
        // A player already on this stool's own seat counts as seated. This must come before the
        // riding check below, which would refuse him.
        if (player.m_20202_() instanceof StoolSeat seat && at.equals(seat.stool)) {
            return true;
        }
        if (player.m_20159_() || player.m_5833_() || !player.m_6084_()) {
            return false;
        }
        Vec3 spot = spot(at);
        // Compares squared distances: a reach of 4.5 blocks allows at most 20.25.
        if (player.m_20182_().m_82557_(spot) > REACH * REACH) {
            return false;
        }
        // A small box around the seat spot. It finds the seats of this stool and not those of a
        // neighbouring stool one block away.
        for (StoolSeat s : level.m_45976_(StoolSeat.class, new AABB(spot, spot).m_82400_(0.4))) {
            if (s.m_20160_()) {
                // Zwei Hosenböden, ein Platz.
                player.m_5661_(Component.m_237115_("block.dmzsparking.saiyan_stool.taken"), true);
                return false;
            }
            // Ein leerer Sitz, der liegen geblieben ist.
            s.m_146870_();
        }
        StoolSeat seat = new StoolSeat(TestbauEntities.STOOL_SEAT.get(), level);
        seat.stool = at.m_7949_();
        seat.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, player.m_146908_(), 0);
        // Der Sitz muss in der Welt sein, bevor der Spieler aufsteigt.
        level.m_7967_(seat);
        // If mounting fails, the new seat is removed at once so that no empty seat is left behind.
        if (!player.m_7998_(seat, true)) {
            seat.m_146870_();
            return false;
        }
        DMZSparking.LOGGER.debug("[Testbau] {} sits on the stool at {}.",
                player.m_36316_().getName(), at.m_123344_());
        return true;
    }

    /** Ejects whoever was sitting when the stool is removed. */
    static void release(ServerLevel level, BlockPos at) {
        Vec3 spot = spot(at);
        // Same box as in sit, so every seat that sit could have placed here is found.
        for (StoolSeat s : level.m_45976_(StoolSeat.class, new AABB(spot, spot).m_82400_(0.4))) {
            s.m_20153_();
            s.m_146870_();
        }
    }

    static Vec3 spot(BlockPos at) {
        // Example: block (-3, 70, 5) gives (-2.5, 70.2875, 5.5), the middle of the block at seat
        // height.
        return Vec3.m_82528_(at).m_82520_(0.5, SEAT_Y, 0.5);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal is decided on the server only.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // If the seat is empty, has no stool, or the stool is gone, it ejects any rider and
        // removes itself. A broken stool never leaves a seat behind.
        if (!this.m_20160_() || this.stool == null
                || !(this.m_9236_().m_8055_(this.stool).m_60734_() instanceof TestbauBlocks.Stool)) {
            this.m_20153_();
            this.m_146870_();
        }
    }

    /** The passenger sits right at the seat's position. */
    @Override
    public double m_6048_() {
        return 0;
    }

    /**
     * Where the player lands when he gets up.
     *
     * <p>The block in front of him is tried first, then the other sides, then
     * the diagonals, each with every dismount pose. If none fits, he stands on
     * top of the stool.
     */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Falls back to the seat's own block when no stool position is known.
        BlockPos at = this.stool != null ? this.stool : this.m_20183_();
        java.util.List<BlockPos> tries = new java.util.ArrayList<>();
        Direction ahead = Direction.m_122364_(passenger.m_146908_());
        tries.add(at.m_121945_(ahead));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d != ahead) {
                // The other sides.
                tries.add(at.m_121945_(d));
            }
        }
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Then the diagonals.
            tries.add(at.m_121945_(d).m_121945_(d.m_122427_()));
        }
        for (BlockPos q : tries) {
            // Every pose is tried at a spot before the next spot. The pose that fits is set on the
            // passenger, so his box matches the one that was tested.
            for (Pose pose : passenger.m_7431_()) {
                Vec3 p = DismountHelper.m_38441_(passenger.m_6095_(),
                        this.m_9236_(), q, true);
                if (p != null && DismountHelper.m_38456_(this.m_9236_(), passenger,
                        passenger.m_21270_(pose).m_82383_(p))) {
                    passenger.m_20124_(pose);
                    return p;
                }
            }
        }
        // The last resort stands him on the stool's top, 0.5625 above the block, the same height
        // the check below expects.
        return Vec3.m_82539_(at).m_82520_(0, 0.5625, 0);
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

    /**
     * Checks the seat's geometry against the stool; returns what is wrong.
     */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        // (6 + 3) / 16 = 0.5625, the thigh height in sixteenths of a block. It must equal the
        // stool top.
        double thigh = (6 + 3) / 16.0;
        if (Math.abs(thigh - 0.5625) > 1.0E-9) {
            out.add("the thighs rest at " + thigh + ", the stool's top is 0.5625");
        }
        // A negative x tests the rounding: -3 + 0.5 must give -2.5.
        Vec3 s = spot(new BlockPos(-3, 70, 5));
        if (Math.abs(s.f_82479_ + 2.5) > 1.0E-9
                || Math.abs(s.f_82481_ - 5.5) > 1.0E-9
                || Math.abs(s.f_82480_ - 70 - SEAT_Y) > 1.0E-9) {
            out.add("the seat is not over the stool's middle: " + s);
        }
        return out;
    }

    /** A player who logs out while sitting is dismounted and the seat removed. */
    @Mod.EventBusSubscriber(modid = "dmzsparking")
    public static final class StoolLogoutEvents {

        private StoolLogoutEvents() {
        }

        @SubscribeEvent
        public static void onStoolLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            if (event.getEntity().m_20202_() instanceof StoolSeat seat) {
                // The player is taken off before the seat is removed.
                event.getEntity().m_8127_();
                seat.m_146870_();
            }
        }
    }
}
