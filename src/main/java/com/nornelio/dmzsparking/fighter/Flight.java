package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.FighterPeople;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The rules of a fighter's flight, and the carrying out of them.
 * <p>
 * Every rule is a static predicate here: who may fly (every race from the
 * start, a human only once he knows ki), when a goal takes a body into the air,
 * when flight turns fast, and the motion of each tick.
 * </p>
 */
public final class Flight {

    private Flight() {
    }

    /** A goal this many blocks above lifts a body into the air. */
    static final double TAKE_OFF = 4.0;
    /** A goal that is itself airborne lifts a body from this height on; below it is a jump. */
    static final double TAKE_OFF_AIRBORNE = 2.0;
    /** The blocks a tick of normal flight; fast flight doubles it. */
    static final double SPEED = 0.35;
    /** Fast flight comes on beyond FAST_FROM and holds until within FAST_UNTIL. */
    static final double FAST_FROM = 15.0;
    static final double FAST_UNTIL = 7.0;
    /** A journey to a goal at least this far off, flat, takes to the air. */
    public static final double TRAVEL_FROM = 24.0;
    /** The height kept above the ground on a long journey. */
    static final double CRUISE = 6.0;
    /** Pull a body that has no goal down slowly. */
    static final double SINK = 0.15;
    /** Taken off the vertical hold within reach of the goal. */
    static final double DRAG = 0.03;

    /** A body's flight state. */
    public enum State {
        GROUND, FLY, FAST
    }

    /** A body that reports its flight state. */
    public interface Flier {
        State flight();
    }

    // --- the decision, on plain values so it can be tested ---------------------

    static boolean wantsAir(boolean hasTarget, double targetUp, boolean targetFlying, double targetRange, boolean afar) {
        // && binds before ||, so without a target nothing lifts; the distance rule needs afar and
        // counts only horizontal range.
        return hasTarget && (targetUp >= TAKE_OFF
                || targetFlying && targetUp >= TAKE_OFF_AIRBORNE
                || afar && targetRange >= TRAVEL_FROM);
    }

    static boolean airborne(boolean permitted, boolean flying, boolean onGround, boolean inFluid, boolean wantsAir) {
        // No permission or being in fluid grounds the body even with a goal above.
        if (!permitted || inFluid) return false;
        // Once up, the body stays up until it touches ground; on the ground it rises only for a
        // wanted goal.
        return wantsAir || flying && !onGround;
    }

    static boolean fast(boolean wasFast, double gap) {
        // Hysteresis: slow flight turns fast only beyond 15 blocks, and fast stays fast down to 7.
        // At 10 blocks the state carries over.
        return gap > FAST_FROM || wasFast && gap >= FAST_UNTIL;
    }

    /** The motion for this tick: toward the goal, a height hold within reach of it, or a sink without one. */
    static Vec3 velocity(Vec3 at, @Nullable Vec3 dest, double cruise, boolean fast) {
        if (dest == null) return new Vec3(0.0, -SINK, 0.0);
        Vec3 d = dest.m_82546_(at);
        double distance = d.m_82553_();
        double accel = fast ? SPEED * 2.0 : SPEED;
        // Within reach the body only holds height: a tenth-and-a-half of the vertical gap, clamped
        // to the speed, less DRAG. E.g. 2 blocks up gives 0.30 - 0.03 = 0.27, and no sideways
        // motion.
        if (distance <= cruise) {
            double up = Mth.m_14008_(d.f_82480_ * 0.15, -accel, accel);
            return new Vec3(0.0, up - DRAG, 0.0);
        }
        // Scaled so a step never passes the cruise ring. E.g. 10 blocks off with cruise 1 moves
        // min(0.35, 9) = 0.35; 1.2 off moves only 0.2 and stops at 1.
        return d.m_82490_(Math.min(accel, distance - cruise) / distance);
    }

    // --- the body and the map ---------------------------------------------------

    /** Whether a fighter may fly at all: every race from the start, a human once he knows ki. */
    public static boolean mayFly(@Nullable MinecraftServer server, @Nullable String name) {
        if (server == null || name == null || !FighterPeople.isFighter(server, name)) return false;
        // A fighter with no record may not fly.
        FighterRecord r = Fighters.record(server, name);
        return r != null && flies(r.race, !r.techniques.isEmpty());
    }

    static boolean flies(@Nullable String racePath, boolean hasKi) {
        // Any race but "human", including a null race, flies without ki.
        return !"human".equals(racePath) || hasKi;
    }

    /** Whether an entity is up: a flying player, or a body off the ground, out of fluid and not riding. */
    public static boolean airborne(Entity body) {
        if (body instanceof Player player && player.m_150110_().f_35935_) return true;
        return !body.m_20096_() && !body.isInFluidType() && !body.m_20159_();
    }

    /**
     * Put a fighter up or down for the goal he is handed, and move him while he
     * flies. Returns the flight state as it stands this tick.
     */
    public static State tick(PathfinderMob me, State has, boolean permitted, @Nullable Vec3 destination,
                             boolean goalAirborne, @Nullable LivingEntity face, double cruise, boolean afar) {
        boolean had = has != State.GROUND;
        // Height is taken from the feet; the range below ignores height.
        double up = destination == null ? 0.0 : (destination.f_82480_ - me.m_20186_());
        double aLongWayOff = destination == null ? 0.0 : Math.sqrt(Mth.m_144952_(destination.f_82479_ - me.m_20185_())
                + Mth.m_144952_(destination.f_82481_ - me.m_20189_()));
        boolean wants = wantsAir(destination != null, up, goalAirborne, aLongWayOff, afar);
        boolean now = airborne(permitted, had, me.m_20096_(), me.isInFluidType(), wants);
        // Logs only on a change of state, not every tick.
        if (now != had) line(me, now ? "takes off" : "lands", destination, wants);
        if (!now) {
            // Undo the flight settings only when leaving the air, so a grounded body is untouched
            // every tick.
            if (had) {
                me.m_20242_(false);
                me.f_19789_ = 0.0F;
            }
            return State.GROUND;
        }
        me.m_20242_(true);
        me.f_19789_ = 0.0F;
        // Stop the path and park the move control on the body's own spot, so neither pushes
        // against the velocity set below.
        me.m_21573_().m_26573_();
        me.m_21566_().m_6849_(me.m_20185_(), me.m_20186_(), me.m_20189_(), 0.0);
        // On a long journey, keep at least 6 blocks above the ground below the body.
        Vec3 reach = destination;
        // Only past 12 blocks flat is the aim raised to 6 above the highest motion-blocking block
        // under the body. E.g. top block 70, goal Y 64: aim at Y 76.
        if (reach != null && afar && aLongWayOff > 12.0) {
            int over = me.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING, me.m_146903_(), me.m_146907_());
            reach = new Vec3(reach.f_82479_, Math.max(reach.f_82480_, over + CRUISE), reach.f_82481_);
        }
        // Distance is to the raised aim, not the true goal.
        boolean fast = fast(has == State.FAST, reach == null ? 0.0 : reach.m_82554_(me.m_20182_()));
        Vec3 v = velocity(me.m_20182_(), reach, cruise, fast);
        // A body against a wall climbs at least at normal speed.
        if (me.f_19862_) v = new Vec3(v.f_82479_, Math.max(v.f_82480_, SPEED), v.f_82481_);
        me.m_20256_(v);
        double fx = face != null ? face.m_20185_() - me.m_20185_() : v.f_82479_;
        double fz = face != null ? face.m_20189_() - me.m_20189_() : v.f_82481_;
        // Below 0.01 squared the heading is too short to turn by, so the yaw is kept.
        if (fx * fx + fz * fz > 1.0e-4) {
            // Radians to degrees, less 90 so that facing +z gives yaw 0.
            float yaw = (float) (Mth.m_14136_(fz, fx) * 57.2957763671875) - 90.0f;
            me.m_146922_(yaw);
            me.m_5618_(yaw);
            me.m_5616_(yaw);
        }
        return fast ? State.FAST : State.FLY;
    }

    /** Log what surrounds a body as it takes off or lands. */
    private static void line(PathfinderMob me, String happened, @Nullable Vec3 destination, boolean wantsAir) {
        BlockPos feet = me.m_20183_();
        DMZSparking.LOGGER.info("[Flight] {} {} at {}: below {}, feet {}, head {}, goal Y {}, onGround {}, fluid {}, free {}, rule wantsAir {}.",
                me.m_7755_().getString(), happened, feet.m_123344_(),
                block(me, feet.m_7495_()), block(me, feet),
                block(me, BlockPos.m_274561_(me.m_20185_(), me.m_20186_() + me.m_20206_(), me.m_20189_())),
                destination == null ? "none" : String.format(Locale.ROOT, "%.1f", destination.f_82480_),
                me.m_20096_(), me.isInFluidType(), me.m_9236_().m_45786_(me), wantsAir);
    }

    private static String block(PathfinderMob me, BlockPos at) {
        // The block's registry name.
        return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(me.m_9236_().m_8055_(at).m_60734_()));
    }

    /** Checks the rules against fixed cases; returns a line for each that fails. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!flies("saiyan", false) || !flies("namekian", false)
                || flies("human", false) || !flies("human", true)) {
            wrong.add("who flies: every race from the start, a human only once he knows ki");
        }
        if (!wantsAir(true, TAKE_OFF, false, 0, false) || wantsAir(true, TAKE_OFF - 0.1, false, 0, false)
                || wantsAir(false, 10, true, 99, true)) {
            wrong.add("a target 4 blocks up does not lift it, 3.9 does, or no goal does");
        }
        if (!wantsAir(true, TAKE_OFF_AIRBORNE, true, 0, false)
                || wantsAir(true, TAKE_OFF_AIRBORNE - 0.1, true, 0, false)) {
            wrong.add("a target in the air 2 blocks up does not lift it, or 1.9 does (a jump)");
        }
        if (!wantsAir(true, 0, false, TRAVEL_FROM, true) || wantsAir(true, 0, false, TRAVEL_FROM - 0.1, true)
                || wantsAir(true, 0, false, 99, false)) {
            wrong.add("a journey 24 blocks away does not fly, 23.9 does, or a fight flies by distance");
        }
        if (airborne(false, true, false, false, true) || airborne(true, true, false, true, true)) {
            wrong.add("a body without ki or in water stays up");
        }
        if (!airborne(true, true, false, false, false) || airborne(true, true, true, false, false)
                || !airborne(true, true, true, false, true)) {
            wrong.add("a body up does not stay up until the ground, does not land there, or lands with the goal above");
        }
        if (airborne(true, false, true, false, false) || !airborne(true, false, true, false, true)) {
            wrong.add("a body on the ground takes off for nothing, or not for its goal");
        }
        if (!fast(false, 15.1) || fast(false, 15.0) || !fast(true, 7.0) || fast(true, 6.9)) {
            wrong.add("fast flight is not on beyond 15 and off within 7 (DragonMineZ)");
        }
        Vec3 far = velocity(Vec3.f_82478_, new Vec3(0, 0, 10), 1, false);
        Vec3 fastFar = velocity(Vec3.f_82478_, new Vec3(0, 0, 30), 1, true);
        Vec3 near = velocity(Vec3.f_82478_, new Vec3(0.5, 2, 0), 3, false);
        Vec3 none = velocity(Vec3.f_82478_, null, 1, false);
        Vec3 close = velocity(Vec3.f_82478_, new Vec3(0, 0, 1.2), 1, false);
        if (Math.abs(far.f_82481_ - SPEED) > 1e-9 || Math.abs(fastFar.f_82481_ - 2 * SPEED) > 1e-9
                || near.f_82479_ != 0 || Math.abs(near.f_82480_ - (2 * 0.15 - DRAG)) > 1e-9
                || none.f_82480_ != -SINK || none.f_82479_ != 0 || Math.abs(close.f_82481_ - 0.2) > 1e-9) {
            wrong.add("the flight's motion is not the fly speed toward the goal, a height hold within reach, a sink without a goal, or overshoots");
        }
        return wrong;
    }
}
