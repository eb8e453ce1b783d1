/*
 * A ship entity whose place is computed from synced state instead of being simulated. setup and
 * setupSpace write the flight phase, the ship number and either a base height with a start tick or
 * a planet pair with its begin and descent times. Each tick a SPACE ship is put on the path
 * SpaceLayout gives for the current game time, eight blocks lower, while an ASCENT or DESCENT ship
 * keeps x and z and takes its height from heightAt. Only the ship number goes into saved data,
 * only a parked ship accepts a use (boarding through ShipVoyage), and the damage override always
 * returns false.
 */
package com.nornelio.dmzsparking.space;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ShipEntity extends Entity {

    /**
     * Stored in the synced data as an ordinal byte, so reordering the constants changes how stored
     * bytes read back; flight() maps a byte out of range to PARKED.
     */
    public enum Flight { PARKED, ASCENT, DESCENT, SPACE }

    /**
     * Blocks gained above the base height by the end of an ascent, and the height a descent starts
     * from.
     */
    public static final double FLIGHT_HEIGHT = 120.0;

    /**
     * Each synced value gets its default in m_8097_.
     */
    private static final EntityDataAccessor<Byte> FLIGHT =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135027_);

    private static final EntityDataAccessor<Float> BASE_Y =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Holds only the low 31 bits of the game time, which elapsed() accounts for.
     */
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> SHIP =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Planet ordinals of a space leg; spaceAt and spaceYaw check them against Planet.values()
     * before indexing.
     */
    private static final EntityDataAccessor<Byte> FROM =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> TO =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Long> BEGAN =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Defaults to Long.MIN_VALUE and, like BEGAN, is handed unchanged to SpaceLayout.positionAt.
     */
    private static final EntityDataAccessor<Long> DESCENT_AT =
            SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_244073_);

    /**
     * Largest per-axis gap, in blocks, between a position from the server and the computed one
     * that is still ignored.
     */
    private static final double TRUST_OWN = 3.0;

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
    }

    /**
     * Starts a parked or vertical flight; baseY is narrowed to a float and only the low 31 bits of
     * startGameTime are kept, so START is never negative. Example: a start tick of 2^31 + 5 is
     * stored as 5.
     */
    public void setup(int ship, Flight flight, double baseY, long startGameTime) {
        f_19804_.m_135381_(SHIP, ship);
        f_19804_.m_135381_(FLIGHT, (byte) flight.ordinal());
        f_19804_.m_135381_(BASE_Y, (float) baseY);
        f_19804_.m_135381_(START, (int) (startGameTime & Integer.MAX_VALUE));
    }

    /**
     * The base height and START are left as they were; only the leg fields and the phase change.
     */
    public void setupSpace(int ship, SpaceLayout.Planet from, SpaceLayout.Planet to,
                           long startedAt, long descentAt) {
        f_19804_.m_135381_(SHIP, ship);
        f_19804_.m_135381_(FLIGHT, (byte) Flight.SPACE.ordinal());
        f_19804_.m_135381_(FROM, (byte) from.ordinal());
        f_19804_.m_135381_(TO, (byte) to.ordinal());
        f_19804_.m_135381_(BEGAN, startedAt);
        f_19804_.m_135381_(DESCENT_AT, descentAt);
    }

    /**
     * True only for a SPACE ship whose stored leg matches all four values exactly.
     */
    public boolean flies(SpaceLayout.Planet from, SpaceLayout.Planet to, long startedAt, long descentAt) {
        return flight() == Flight.SPACE
                && f_19804_.m_135370_(FROM) == from.ordinal()
                && f_19804_.m_135370_(TO) == to.ordinal()
                && f_19804_.m_135370_(BEGAN) == startedAt
                && f_19804_.m_135370_(DESCENT_AT) == descentAt;
    }

    public static Vec3 spaceBodyAt(SpaceLayout.Planet from, SpaceLayout.Planet to,
                                   long startedAt, long descentAt, double now) {
        return SpaceLayout.positionAt(from, to, startedAt, descentAt, now).m_82492_(0, 8, 0);
    }

    /**
     * Null when the ship is not in SPACE or a stored planet ordinal is out of range; m_8119_ then
     * leaves the position as it is.
     */
    public Vec3 spaceAt(double now) {
        SpaceLayout.Planet[] planets = SpaceLayout.Planet.values();
        byte from = f_19804_.m_135370_(FROM);
        byte to = f_19804_.m_135370_(TO);
        if (flight() != Flight.SPACE || from < 0 || from >= planets.length
                || to < 0 || to >= planets.length) return null;
        return spaceBodyAt(planets[from], planets[to],
                f_19804_.m_135370_(BEGAN), f_19804_.m_135370_(DESCENT_AT), now);
    }

    /**
     * Angle in radians of the line from the departure planet's centre to the destination's, as
     * atan2 of the x and z differences; 0 when an ordinal is out of range. Example: a destination
     * 10 further along +x with equal z gives atan2(10, 0) = π/2.
     */
    public double spaceYaw() {
        SpaceLayout.Planet[] planets = SpaceLayout.Planet.values();
        byte from = f_19804_.m_135370_(FROM);
        byte to = f_19804_.m_135370_(TO);
        if (from < 0 || from >= planets.length || to < 0 || to >= planets.length) return 0;
        Vec3 d = planets[to].centre.m_82546_(planets[from].centre);
        return Math.atan2(d.f_82479_, d.f_82481_);
    }

    public int ship() {
        return f_19804_.m_135370_(SHIP);
    }

    public Flight flight() {
        byte b = f_19804_.m_135370_(FLIGHT);
        return b < 0 || b >= Flight.values().length ? Flight.PARKED : Flight.values()[b];
    }

    /**
     * Both times are taken modulo 2^31; when the masked clock has wrapped past the start, 2^31 is
     * added back. Example: start 2^31 − 10 and a masked now of 5 give 5 + 2^31 − (2^31 − 10) = 15.
     */
    public static long elapsed(long now, int start) {
        long time = now & Integer.MAX_VALUE;
        return time >= start ? time - start : time + (1L << 31) - start;
    }

    /**
     * Progress a = ticks / 200 is clamped to 0..1, so negative ticks count as 0. Ascent rises as
     * a², slow at first and reaching baseY + 120 at tick 200; descent uses (1 − a)², falling fast
     * first and settling on baseY. Example: ascent at tick 100 gives a = 0.5 and baseY + 30.
     */
    public static double heightAt(Flight flight, double baseY, long ticks) {
        return switch (flight) {
            case PARKED -> baseY;
            case ASCENT -> {
                double a = Math.max(0, Math.min(1, ticks / 200.0));
                yield baseY + FLIGHT_HEIGHT * a * a;
            }
            case DESCENT -> {
                double a = Math.max(0, Math.min(1, ticks / 200.0));
                double left = 1.0 - a;
                yield baseY + FLIGHT_HEIGHT * left * left;
            }
            case SPACE -> baseY;
        };
    }

    /**
     * Defaults describe a parked ship with ship number −1, the same number m_7378_ falls back to
     * when the tag lacks "ship".
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(FLIGHT, (byte) Flight.PARKED.ordinal());
        f_19804_.m_135372_(BASE_Y, 0f);
        f_19804_.m_135372_(START, 0);
        f_19804_.m_135372_(SHIP, -1);
        f_19804_.m_135372_(FROM, (byte) 0);
        f_19804_.m_135372_(TO, (byte) 0);
        f_19804_.m_135372_(BEGAN, 0L);
        f_19804_.m_135372_(DESCENT_AT, Long.MIN_VALUE);
    }

    /**
     * Restores only the ship number; phase, heights and leg are not read from the tag.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        f_19804_.m_135381_(SHIP, tag.m_128441_("ship") ? tag.m_128451_("ship") : -1);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("ship", ship());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Flight f = flight();
        if (f == Flight.SPACE) {
            Vec3 at = spaceAt(m_9236_().m_46467_());
            if (at != null) m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        } else if (f != Flight.PARKED) {
            // Masks the game time the same way setup did, so START and now are comparable.
            long elapsed = elapsed(m_9236_().m_46467_(), f_19804_.m_135370_(START));
            m_6034_(m_20185_(), heightAt(f, f_19804_.m_135370_(BASE_Y), elapsed), m_20189_());
        }
    }

    // While flying, the ship computes its own position each tick; a position from the
    // server is only taken when it lies more than TRUST_OWN blocks off on some axis.
    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int increments, boolean relative) {
        // A parked ship takes the server's position through the inherited handling.
        if (flight() == Flight.PARKED) {
            super.m_6453_(x, y, z, yaw, pitch, increments, relative);
            return;
        }
        if (Math.abs(x - m_20185_()) > TRUST_OWN
                || Math.abs(y - m_20186_()) > TRUST_OWN
                || Math.abs(z - m_20189_()) > TRUST_OWN) m_6034_(x, y, z);
        // Rotation is taken from the server even when the position is kept.
        m_19915_(yaw, pitch);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Only a main-hand use on a parked ship counts; the client answers SUCCESS without
        // checking, and the server passes when ShipVoyage.board returns false.
        if (hand != InteractionHand.MAIN_HAND || flight() != Flight.PARKED) {
            return InteractionResult.PASS;
        }
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        return player instanceof ServerPlayer sp && ShipVoyage.board(sp, this)
                ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6087_() {
        // True only while parked, the same condition under which m_6096_ accepts a use.
        return flight() == Flight.PARKED;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        // Any flight phase other than PARKED makes this false whatever the inherited answer is.
        return flight() == Flight.PARKED && super.m_142391_();
    }

    @Override
    public AABB m_6921_() {
        // Widens the box by 4 on x, 1 on y and 2 on z on each side.
        return m_20191_().m_82377_(4.0, 1.0, 2.0);
    }
}
