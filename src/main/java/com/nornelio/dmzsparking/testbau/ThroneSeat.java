/*
 * Seats a player or mob on a throne block by spawning a rider entity at a fixed spot next to the
 * block's centre, turned with the throne's facing, and holds the rider there until the seat is
 * freed. sit and seat follow the same path: work out the turn count and yaw, refuse riders that
 * are already mounted, discard empty seats within 0.6 blocks of the spot, spawn a new seat, and
 * mount the rider, discarding the seat if mounting fails. On each server tick the seat frees
 * itself once it has no rider or its host block is no longer a throne, stands up a player who has
 * grown too big, and snaps back to its spot. Player riders are placed from their ThroneFit offsets
 * through riderAt, which the log text reuses. Mobs get a fixed drop and have their AI switched off
 * until they leave. A logout listener removes the seat of a player who leaves the game.
 */
package com.nornelio.dmzsparking.testbau;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A seat entity that keeps its rider on the throne.
 */
public class ThroneSeat extends Entity {

    static final double DX = 1.125;
    /**
     * Height of the seat above the host block's floor, added to the spot in spot().
     */
    static final double DY = 0.4;
    static final double DZ = 0.5;

    /**
     * Dismount offset from the seat before turning: with turns 0 the rider is set down 2.5 blocks
     * toward negative x and 0.3375 below the seat.
     */
    private static final double OUT_X = -2.5;
    private static final double OUT_Y = -0.3375;

    /**
     * Seat yaw for turns 0; each turn adds 90, so turns 1 gives 180 and turns 3 gives 360.
     */
    private static final float FACING = 90.0f;

    /** How far a rider may look away from the seat's facing. */
    private static final float TURN = 100.0f;

    /**
     * Vertical offset for non-player riders in m_19956_, added to the seat's zero passenger
     * offset.
     */
    static final double PLAYER_RIDING_OFFSET = -0.35;

    /**
     * Throne block this seat belongs to, stored immutable; while it is null the next tick frees
     * the seat.
     */
    private BlockPos host;
    /**
     * Quarter turns of the throne, used for both the seat spot and the dismount offset.
     */
    private int turns;
    /** Last logged fit of the player rider, so only changes are logged. */
    private ThroneFit.Fit riderFit;

    /** What the rider's disposition is restored to when they get up. */
    private boolean riderNoAi;

    public ThroneSeat(EntityType<? extends ThroneSeat> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    /** Sit the player; false keeps the player out of the throne. */
    static boolean sit(ServerLevel level, BlockPos host, Direction facing, Player player) {
        int turns = ThroneShape.turns(facing);
        float yaw = FACING + 90.0f * turns;

        // A player already on any throne seat counts as seated, so using the throne again does not
        // spawn a second seat.
        if (player.m_20202_() instanceof ThroneSeat) {
            return true;
        }
        if (player.m_20159_()) {
            return false;
        }

        Vec3 spot = spot(host, turns);

        // Fit is checked before old seats are cleared, so a player who is too big leaves the level
        // untouched; the refusal is logged through where().
        ThroneFit.Fit fit = ThroneFit.of(player);
        if (!fit.fits()) {
            player.m_5661_(Component.m_237115_(
                    "message.dmzsparking.throne_seat.you_are_too_big_for_the"), true);
            DMZSparking.LOGGER.info(
                    "[Testbau] {} may not sit on the throne at {}: {}; {}.",
                    player.m_36316_().getName(), host.m_123344_(),
                    fit.describe(),
                    where(level, spot, yaw, fit, player));
            return false;
        }

        // An empty seat left at the spot is removed; an occupied one means
        // the throne is taken
        List<ThroneSeat> taken = level.m_45976_(ThroneSeat.class,
                new AABB(spot, spot).m_82400_(0.6));
        for (ThroneSeat seat : taken) {
            if (seat.m_20160_()) {
                player.m_5661_(Component.m_237115_(
                        "message.dmzsparking.throne_seat.the_throne_is_taken"), true);
                return false;
            }
            // Empty seats are discarded, so leftovers never block a new seat.
            seat.m_146870_();
        }

        // host and turns are set before the seat is added, so its first tick already finds them.
        ThroneSeat seat = new ThroneSeat(TestbauEntities.THRONE_SEAT.get(), level);
        seat.host = host.m_7949_();
        seat.turns = turns;
        seat.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        level.m_7967_(seat);

        // The player is turned to the seat's yaw before mounting, so the TURN clamp in m_7340_
        // starts from a difference of zero.
        player.m_146922_(yaw);
        player.m_5616_(yaw);

        // Mounting is forced; if it still fails, the fresh seat is discarded so no empty seat
        // stays at the spot.
        if (!player.m_7998_(seat, true)) {
            seat.m_146870_();
            return false;
        }
        // Remembered so the tick logs a fit only when it differs from this one.
        seat.riderFit = fit;
        DMZSparking.LOGGER.info("[Testbau] {} sits on the throne at {}: {}; {}.",
                player.m_36316_().getName(), host.m_123344_(),
                fit.describe(),
                where(level, spot, yaw, fit, player));
        return true;
    }

    /** Describes the seat, the rider's feet and the blocks around them for the log. */
    private static String where(ServerLevel level, Vec3 spot, float yaw,
                                ThroneFit.Fit fit, Player player) {
        // Uses only the player's own riding offset; this matches m_19956_ because the seat's
        // passenger offset is 0.
        Vec3 feet = riderAt(spot, yaw, fit, player.m_6049_());
        // The block holding the feet is logged along with the blocks below it and at head height.
        BlockPos at = BlockPos.m_274446_(feet);
        return String.format(Locale.ROOT,
                "seat %.3f %.3f %.3f, feet at %.3f %.3f %.3f (target y %.4f), "
                        + "below %s, at feet %s, over head %s, on ground %s",
                spot.f_82479_, spot.f_82480_, spot.f_82481_,
                feet.f_82479_, feet.f_82480_, feet.f_82481_, feet.f_82480_,
                level.m_8055_(at.m_7495_()).m_60734_().m_7705_(),
                level.m_8055_(at).m_60734_().m_7705_(),
                level.m_8055_(BlockPos.m_274561_(
                        feet.f_82479_, feet.f_82480_ + player.m_20206_(), feet.f_82481_))
                        .m_60734_().m_7705_(),
                player.m_20096_());
    }

    /**
     * Same rider position as {@link #m_19956_}, from the rider's
     * size instead of the entity.
     */
    private static Vec3 riderAt(Vec3 seat, float yaw, ThroneFit.Fit fit, double ridingOffset) {
        // Fit offsets are divided by 16 and pushed along the yaw: at yaw 90 the angle is pi/2, sin
        // is 1 and cos about 0, so forward 8 moves the rider 0.5 toward lower x and leaves z
        // unchanged.
        double forward = fit.forward() / 16.0;
        double up = fit.up() / 16.0;
        float r = yaw * 0.017453292F;
        return new Vec3(
                seat.f_82479_ - Mth.m_14031_(r) * forward,
                seat.f_82480_ + ridingOffset + up,
                seat.f_82481_ + Mth.m_14089_(r) * forward);
    }

    /**
     * Seat a mob on the throne.
     * @return null when seated, or a reason it isn't
     */
    static String seat(ServerLevel level, BlockPos host, Direction facing, Mob npc) {
        int turns = ThroneShape.turns(facing);
        float yaw = FACING + 90.0f * turns;

        if (npc.m_20202_() instanceof ThroneSeat) {
            return "It already sits on a throne.";
        }
        // Unlike players, mobs that carry a rider are refused as well.
        if (npc.m_20159_() || npc.m_20160_()) {
            return "It rides or carries something.";
        }

        Vec3 spot = spot(host, turns);

        List<ThroneSeat> taken = level.m_45976_(ThroneSeat.class,
                new AABB(spot, spot).m_82400_(0.6));
        for (ThroneSeat seat : taken) {
            if (seat.m_20160_()) {
                return "The throne is taken.";
            }
            seat.m_146870_();
        }

        ThroneSeat seat = new ThroneSeat(TestbauEntities.THRONE_SEAT.get(), level);
        seat.host = host.m_7949_();
        seat.turns = turns;
        // The mob's AI flag is saved before it is forced on below, and it is given back when the
        // mob leaves the seat.
        seat.riderNoAi = npc.m_21525_();
        seat.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        level.m_7967_(seat);

        if (!npc.m_7998_(seat, true)) {
            seat.m_146870_();
            return "It cannot sit.";
        }

        // Sit still until the seat is left
        npc.m_6710_(null);
        // Its target is cleared and navigation stopped, so it keeps no path when its AI is
        // switched off.
        npc.m_21573_().m_26573_();
        npc.m_21557_(true);
        // Body, head and yaw are all set to the seat's yaw so the mob faces out of the throne.
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);

        DMZSparking.LOGGER.info("[Testbau] {} ({}) seated on the throne at {}.",
                npc.m_7755_().getString(), npc.m_20148_(), host.m_123344_());

        // Null signals success to the caller.
        return null;
    }

    /** Lift every rider off the throne at {@code host}. */
    static void release(ServerLevel level, BlockPos host, Direction facing) {
        // Uses the same spot and 0.6 radius as sit and seat, so it finds the seats they spawned
        // for this throne and facing.
        Vec3 spot = spot(host, ThroneShape.turns(facing));
        List<ThroneSeat> seats = level.m_45976_(ThroneSeat.class,
                new AABB(spot, spot).m_82400_(0.6));
        for (ThroneSeat seat : seats) {
            seat.free();
        }
    }

    /** Done with this seat: lift its rider off first. */
    void free() {
        // Riders are ejected before the seat is discarded, so each one passes through m_20351_ and
        // a mob gets its AI flag back.
        m_20153_();
        m_146870_();
    }

    @Override
    protected void m_20351_(Entity passenger) {
        super.m_20351_(passenger);
        // Only on the server and only for mobs; riderNoAi is false unless seat() or saved data set
        // it.
        if (passenger instanceof Mob npc && !m_9236_().f_46443_) {
            npc.m_21557_(riderNoAi);
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Clients run only the base tick; all checks and freeing happen on the server.
        if (m_9236_().f_46443_) {
            return;
        }

        // The seat frees itself once it is empty, has no host, or its host block is no longer a
        // throne, for example after the throne is broken.
        if (!m_20160_() || host == null || !(m_9236_().m_8055_(host).m_60734_()
                instanceof TestbauBlocks.Throne)) {
            free();
            return;
        }

        // A player who no longer fits is put off the throne
        if (m_146895_() instanceof Player player) {
            ThroneFit.Fit fit = ThroneFit.of(player);
            // Fit is recomputed each tick but logged only when it differs from the last fit, which
            // starts as the one stored by sit().
            if (!fit.equals(riderFit)) {
                riderFit = fit;
                DMZSparking.LOGGER.info(
                        "[Testbau] {} changed size on the throne at {}: {}; {}.",
                        player.m_36316_().getName(), host.m_123344_(),
                        fit.describe(),
                        where((ServerLevel) m_9236_(), m_20182_(), m_146908_(), fit, player));
            }
            if (!fit.fits()) {
                player.m_5661_(Component.m_237115_(
                        "message.dmzsparking.throne_seat.you_are_too_big_for_the_2"), true);
                free();
                DMZSparking.LOGGER.info(
                        "[Testbau] {} stood up from the throne at {}: too big; now at {}.",
                        player.m_36316_().getName(), host.m_123344_(),
                        player.m_20182_());
                return;
            }
        }

        Vec3 spot = spot(host, turns);
        // A squared distance of 0.0001 means the seat is pulled back once it drifts more than 0.01
        // blocks from its spot.
        if (m_20182_().m_82557_(spot) > 0.0001) {
            m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        }
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        // Entities that are not riding this seat are left to the base positioning.
        if (!m_20363_(passenger)) {
            super.m_19956_(passenger, move);
            return;
        }
        if (passenger instanceof Player) {
            // Players are placed from their current fit on every call, so a size change moves them
            // at once.
            Vec3 at = riderAt(m_20182_(), m_146908_(), ThroneFit.of(passenger),
                    m_6048_() + passenger.m_6049_());
            move.m_20372_(passenger, at.f_82479_, at.f_82480_, at.f_82481_);
            return;
        }

        // Other riders sit at the seat's x and z, 0.35 below it, and are turned to the seat's yaw
        // on every call.
        move.m_20372_(passenger,
                m_20185_(),
                m_20186_() + m_6048_() + PLAYER_RIDING_OFFSET,
                m_20189_());
        if (passenger instanceof LivingEntity living) {
            living.m_146922_(m_146908_());
            living.m_5618_(m_146908_());
            living.m_5616_(m_146908_());
        }
    }

    /** Rotate (x, z) by 90 degrees per turn about the origin. */
    private static Vec3 turned(double x, double y, double z, int turns) {
        // Each turn maps (x, z) to (-z, x): (0.625, 0) becomes (0, 0.625) after one turn and
        // (-0.625, 0) after two, while turns of zero or less leave the point unchanged.
        for (int i = 0; i < turns; i++) {
            double nx = -z;
            double nz = x;
            x = nx;
            z = nz;
        }
        return new Vec3(x, y, z);
    }

    /** Where the seats stand. */
    static Vec3 spot(BlockPos host, int turns) {
        // Example: host (10, 64, 20) with turns 0 gives centre (10.5, 64, 20.5) and spot (11.125,
        // 64.4, 20.5); with turns 1 the spot is (10.5, 64.4, 21.125).
        Vec3 base = Vec3.m_82528_(host).m_82520_(0.5, 0, 0.5);
        return base.m_82549_(turned(0.625, DY, 0, turns));
    }

    @Override
    public double m_6048_() {
        // Zero, so rider heights come only from the rider's own offset, the fit and
        // PLAYER_RIDING_OFFSET.
        return 0.0;
    }

    // A fixed spot beside the throne, turned with it
    @Override
    public Vec3 m_7688_(LivingEntity rider) {
        // Example: with turns 1 the rider is set down at the seat plus (0, -0.3375, -2.5).
        return m_20182_().m_82549_(turned(OUT_X, OUT_Y, 0, turns));
    }

    @Override
    public void m_7340_(Entity passenger) {
        // Keep the rider's look within TURN degrees of the seat's facing
        passenger.m_5618_(m_146908_());
        // Example: seat yaw 90 and rider yaw 250 give a wrapped delta of 160, kept at 100, so the
        // rider is turned back by 60 to 190, and the previous yaw moves by the same amount.
        float delta = Mth.m_14177_(passenger.m_146908_() - m_146908_());
        float kept = Mth.m_14036_(delta, -TURN, TURN);
        passenger.f_19859_ += kept - delta;
        passenger.m_146922_(passenger.m_146908_() + kept - delta);
        passenger.m_5616_(passenger.m_146908_());
    }

    // Only a seat carrying a mob is saved
    @Override
    public boolean m_142391_() {
        // The base check must also pass; seats carrying a player, and empty seats, are not written
        // to saves.
        return m_146895_() instanceof Mob && super.m_142391_();
    }

    @Override
    public boolean m_6097_() {
        // The seat cannot be picked by the crosshair.
        return false;
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A host array whose length is not 3 sets host to null, which frees the seat on its next
        // tick; a missing key leaves host as it was.
        if (tag.m_128441_("host")) {
            int[] h = tag.m_128465_("host");
            host = h.length == 3 ? new BlockPos(h[0], h[1], h[2]) : null;
        }
        // Missing keys read as 0 and false.
        turns = tag.m_128451_("turns");
        riderNoAi = tag.m_128471_("rider_no_ai");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // A null host is left out, so on reading it stays null and the seat is freed.
        if (host != null) {
            tag.m_128385_("host", new int[] {host.m_123341_(), host.m_123342_(), host.m_123343_()});
        }
        tag.m_128405_("turns", turns);
        tag.m_128379_("rider_no_ai", riderNoAi);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    public static List<String> check() {
        return ThroneShape.check(18.0, 0.8000000000000007, 8.0);
    }

    /**
     * Removes the seat of a player who logs out while seated on it.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking")
    public static final class ThroneLogoutEvents {

        private ThroneLogoutEvents() {}

        @SubscribeEvent
        public static void onThroneLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            // The player is dismounted before the seat is discarded, so the seat leaves with no
            // rider attached.
            if (event.getEntity().m_20202_() instanceof ThroneSeat seat) {
                event.getEntity().m_8127_();
                seat.m_146870_();
            }
        }
    }
}
