package com.nornelio.dmzsparking.travel;

import com.nornelio.dmzsparking.space.SpaceUnlocksS2CPacket;
import com.nornelio.dmzsparking.space.StarSystem;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;

/** The wheel of the course flight, and the rules of the course flight.
 *
 *  The position advances frame by frame from the thrust held — no jump anywhere.
 *  The rules live here behind a probe: the wheel's rise, the progress per tick,
 *  the rule that turning round or backing takes you back, the ship paces, the warps,
 *  the unlock bits and the saved record. */
public final class CourseFlight {

    public static final String FILE = "dmzsparking-courseflight.toml";
    static final int DEFAULT_THRUST_SECONDS = 60;
    static final int DEFAULT_AUTOPILOT_SECONDS = 120;
    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.IntValue THRUST_SECONDS;
    static final ForgeConfigSpec.IntValue AUTOPILOT_SECONDS;
    /** How fast a ship is against the course flight rhythm — 1 = as fast as the pod. Above 1 the ship gets there sooner,
     *  below 1 it takes longer. */
    static final double DEFAULT_SMALL_SHIP = 1.1;
    static final double DEFAULT_CC = 1.2;
    static final double DEFAULT_KING_COLD = 1.3;
    static final double DEFAULT_FRIEZA = 1.5;
    static final ForgeConfigSpec.DoubleValue SMALL_SHIP;
    static final ForgeConfigSpec.DoubleValue CC;
    static final ForgeConfigSpec.DoubleValue KING_COLD;
    static final ForgeConfigSpec.DoubleValue FRIEZA;
    /** Top speed in blocks per tick while anyone aboard a ship is standing or walking. */
    static final double DEFAULT_WALKING_SPEED = 2.0;
    static final ForgeConfigSpec.DoubleValue WALKING_SPEED;
    public static final double NONE = -1.0;
    /** Ticks the thrust takes to rise from rest to full. */
    static final int THRUST_RISE_TICKS = 20;
    public static final double OFF_COURSE = 0.5;
    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Course flight between star systems.").push("courseFlight");
        // thrustSeconds and autopilotSeconds are bounded to 5..3600 seconds, so the tick counts
        // range from 100 to 72000.
        THRUST_SECONDS = builder
                .comment("Seconds for a whole course at full thrust.")
                .defineInRange("thrustSeconds", DEFAULT_THRUST_SECONDS, 5, 3600);
        AUTOPILOT_SECONDS = builder
                .comment("Seconds for a whole course on autopilot.")
                .defineInRange("autopilotSeconds", DEFAULT_AUTOPILOT_SECONDS, 5, 3600);
        builder.pop();

        builder.comment("Ship speed as a multiple of the pod's (1 = as fast).").push("shipPace");
        // Paces are bounded to 0.5..3.0, so paced never divides by zero or a negative number.
        SMALL_SHIP = builder
                .comment("Bardock's round ship and the transporter.")
                .defineInRange("smallShip", DEFAULT_SMALL_SHIP, 0.5, 3.0);
        CC = builder
                .comment("Capsule Corp. ships (the CC ship, the GT ship) and the Cube.")
                .defineInRange("capsuleCorp", DEFAULT_CC, 0.5, 3.0);
        KING_COLD = builder
                .comment("King Cold's ship.")
                .defineInRange("kingCold", DEFAULT_KING_COLD, 0.5, 3.0);
        FRIEZA = builder
                .comment("Frieza's ships.")
                .defineInRange("frieza", DEFAULT_FRIEZA, 0.5, 3.0);
        builder.pop();

        builder.comment("Ship flight with a crew aboard.").push("shipFlight");
        WALKING_SPEED = builder
                .comment("Top speed in blocks per tick while anyone aboard is standing or walking.")
                .defineInRange("walkingSpeed", DEFAULT_WALKING_SPEED, 0.2, 8.5);
        builder.pop();

        SPEC = builder.build();
    }
    private CourseFlight() {
    }

    /* ---- config-backed rhythm ---------------------------------------------------------------- */

    /** Ticks for a whole course at full thrust. */
    public static int thrustTicks() {
        try {
            // Configured seconds times 20 ticks per second: the default of 60 gives 1200 ticks.
            return THRUST_SECONDS.get() * 20;
        } catch (IllegalStateException e) {
            return DEFAULT_THRUST_SECONDS * 20;
        }
    }

    /** How fast a ship flies courses against the pod's rhythm, by its kind — see {@link #SMALL_SHIP}.
     *  Unknown / bare vehicles fly at the pod's rhythm. */
    public static double shipPace(String vanillaId) {
        // A null id and an unlisted id both fly at the pod's pace of 1.
        if (vanillaId == null) {
            return 1.0;
        }
        ForgeConfigSpec.DoubleValue setting;
        double fallback;
        // Several ids share one setting, so they always fly at the same pace. probe checks these
        // groupings, not the configured values.
        switch (vanillaId) {
            case "bardock_leek", "transporter" -> {
                setting = SMALL_SHIP;
                fallback = DEFAULT_SMALL_SHIP;
            }
            case "cc_namek", "gt_ship", "cube" -> {
                setting = CC;
                fallback = DEFAULT_CC;
            }
            case "king_cold" -> {
                setting = KING_COLD;
                fallback = DEFAULT_KING_COLD;
            }
            case "frieza_dbz", "frieza_dbs" -> {
                setting = FRIEZA;
                fallback = DEFAULT_FRIEZA;
            }
            default -> {
                return 1.0;
            }
        }
        try {
            return setting.get();
        } catch (IllegalStateException e) {
            return fallback;
        }
    }

    /** The planet fly walking speed as configured. */
    public static double walkingSpeed() {
        try {
            return WALKING_SPEED.get();
        } catch (IllegalStateException e) {
            return DEFAULT_WALKING_SPEED;
        }
    }

    /** Paces ticks by a ship's {@link #shipPace} mark, at least 1; the pod's own rhythm stays
     *  bit-identical at 1. */
    public static int paced(int ticks, double pace) {
        // A pace of exactly 1 returns the ticks untouched, so the pod never picks up rounding.
        // Otherwise the result is ticks / pace rounded: 1200 at 1.5 gives 800 and 2400 at 1.5
        // gives 1600. The floor of 1 keeps 1 tick at pace 3 from rounding to 0.
        return pace == 1.0 ? ticks : Math.max(1, (int) Math.round(ticks / pace));
    }

    /** The progress after the given time from progress, speed rising linearly over the ramp ticks and then holding. */
    public static double clockAt(long tick, long startTick, double startProgress, double startSpeed, double endSpeed, int darkTicks) {
        // Speed climbs linearly from startSpeed to endSpeed over darkTicks, so the progress gained
        // is the area under that ramp.
        double owed = tick - startTick;
        if (owed <= 0) {
            // At or before the start, progress is extrapolated backwards at startSpeed only.
            return startProgress + startSpeed * owed;
        }
        if (owed < darkTicks) {
            // Inside the ramp. Example: start speed 0, end speed 0.001, 20 ramp ticks and 10 ticks
            // owed give 0.001·100/40 = 0.0025.
            return startProgress + startSpeed * owed + (endSpeed - startSpeed) * owed * owed / (2.0 * darkTicks);
        }
        // The full ramp area plus endSpeed for the remaining ticks. With the same numbers at 30
        // ticks owed: 0.01 + 0.01 = 0.02. With darkTicks 0 this branch is taken at once, so
        // nothing divides by it.
        return startProgress + startSpeed * darkTicks + (endSpeed - startSpeed) * (double) darkTicks / 2 + endSpeed * (owed - darkTicks);
    }

    /** Ticks for a whole course on autopilot. */
    public static int autopilotTicks() {
        try {
            // The same conversion as thrust: the default of 120 seconds gives 2400 ticks.
            return AUTOPILOT_SECONDS.get() * 20;
        } catch (IllegalStateException e) {
            return DEFAULT_AUTOPILOT_SECONDS * 20;
        }
    }

    /* ---- pure flight math — no Minecraft ------------------------------------------------------ */

    /** The most the thrust changes in one tick. */
    static final double THRUST_PER_TICK = 0.05;

    /** Toward the direction of the stick, no hard jump — reaches full in 20 ticks. Input below 0.1 brings it calmly back to rest. */
    public static double thrust(double was, double wanted) {
        // Dead zone: input below 0.1 in magnitude aims at rest. Otherwise only the sign counts, so
        // a client sending 50 gets the same target as one sending 1.
        double to = Math.abs(wanted) < 0.1 ? 0 : Math.signum(wanted);
        // The change is capped at THRUST_PER_TICK each way. Going from 0 to 1 takes 20 ticks, and
        // from 1 to -1 takes 40.
        double step = Math.max(-THRUST_PER_TICK, Math.min(THRUST_PER_TICK, to - was));
        // The final clamp keeps thrust in -1..1 even when `was` arrives outside that range.
        return Math.max(-1, Math.min(1, was + step));
    }

    /** The progress' speed per tick.
     *  Full thrust looking along the course crosses it in thrustTicks; the autopilot always at full.
     *  Thrust and look are clamped to -1..1; a negative product takes the progress back. */
    public static double rate(double thrust, double look,
                                     boolean autopilot, int thrustTicks, int autopilotTicks) {
        if (autopilot) {
            // The autopilot ignores thrust and look. Math.max(1, …) keeps a tick count of zero
            // from dividing by zero.
            return 1.0 / Math.max(1, autopilotTicks);
        }
        double thrustFraction = Math.max(-1, Math.min(1, thrust));
        double toBase = Math.max(-1, Math.min(1, look));
        // Signed product: one negative factor (backing, or facing away) gives a negative rate, and
        // two negative factors give a forward rate. At 1·1/1200 a course is crossed in 1200 ticks.
        return thrustFraction * toBase / Math.max(1, thrustTicks);
    }

    /** The next tick's progress, clamped to 0..1. */
    public static double step(double progress, double rate) {
        // Backing past the start holds at 0, and an overshoot lands exactly on 1.
        return Math.max(0, Math.min(1, progress + rate));
    }

    /** Seconds left, from the current pace; -1 at standstill. */
    public static int secondsLeft(double progress, double rate) {
        // A zero or negative rate has no arrival estimate, so backing also reports -1.
        if (rate <= 1.0e-9) {
            return -1;
        }
        // Remaining progress divided by rate gives ticks, and dividing by 20 gives seconds,
        // rounded up. Example: 0.5 at 1/1200 is 600 ticks, which is 30 s.
        return (int) Math.ceil((1.0 - progress) / rate / 20.0);
    }

    /** Ticks for the fly-in clock from the course flight's real progress · minimum 1 tick and clamped to 0..1. */
    public static int warpTicks(double progress) {
        double p = Math.max(0, Math.min(1, progress));
        // The 360 ticks are scaled by the progress still missing: 0.5 gives 180, and 1 gives 0,
        // which is raised to 1.
        return (int) Math.max(1, Math.round((1 - p) * 360.0));
    }

    /** Whether the warp for this body is open; it is for any known body. */
    public static boolean warpOpen(ServerPlayer player, StarSystem.Body body) {
        return body != null;
    }

    /* ---- persistence --------------------------------------------------------------------------- */

    /** The "this body has been reached" flag lives in PlayerPersisted. */
    static final String ROOT = "dmzsparking_kursflug";
    static final String REACHED = "erreicht_";

    static boolean warpOpen(CompoundTag record, StarSystem.Body body) {
        // The key is REACHED plus the body name lower-cased with Locale.ROOT, so VEGETA gives
        // "erreicht_vegeta" whatever the server locale. An empty record opens nothing, as probe
        // checks.
        return record.m_128471_(REACHED + body.name().toLowerCase(Locale.ROOT));
    }

    static void reached(ServerPlayer player, StarSystem.Body body) {
        // The flag is written under PlayerPersisted, then ROOT, then the flag key.
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        CompoundTag record = persisted.m_128469_(ROOT);
        record.m_128379_(REACHED + body.name().toLowerCase(Locale.ROOT), true);
        // Both tags are stored back under their keys, so the nesting is in the player's data after
        // the call.
        persisted.m_128365_(ROOT, record);
        data.m_128365_("PlayerPersisted", persisted);
    }

    /** The unlock-mask bit for a body warp — the body count plus the body's index, disjoint from body unlocks
     *  and from the ship bit; the mask holds two bits per body + 1 ship bit. */
    public static int warpBit(int bodyCount, int bodyId) {
        // Warp bits follow the body bits 0..bodyCount-1. With 10 bodies, body 3 gets bit 13. The
        // result is only disjoint for bodyId below bodyCount.
        return bodyCount + bodyId;
    }

    /** {@link #warpBit(int, int)} with the live registry count. */
    public static int warpBit(StarSystem.Body body) {
        // This uses the enum count and ordinals, so adding or reordering bodies shifts every warp
        // bit and the ship bit.
        return warpBit(StarSystem.Body.values().length, body.ordinal());
    }

    /** The unlock-mask bit for the ship warp — after all body and warp bits. */
    public static int shipBit(int bodyCount) {
        // The first bit after the 2·bodyCount body and warp bits: 10 bodies give bit 20.
        return 2 * bodyCount;
    }

    /** {@link #shipBit(int)} with the live registry count. */
    public static int shipBit() {
        return shipBit(StarSystem.Body.values().length);
    }

    /* ---- self-check ------------------------------------------------------------------------------ */

    /** Returns null when the wheel, the autopilot, the ship paces, the clock, the warps, the unlock bits and the
     *  saved record keep their course flight rules, otherwise the broken rules. */
    public static String probe() {
        List<String> wrong = new ArrayList<>();
        // Fixed values of 1200 and 2400 (the default tick counts) keep the probe independent of
        // the loaded config.
        int thrust = 1200;
        int autopilot = 2400;

        /* Full thrust crosses a whole course in the thrust ticks. */
        double was = 0;
        int ticks = 0;
        // The 10_000-tick cap ends the loop if the rate were zero. A tolerance of ±1 tick absorbs
        // floating-point accumulation.
        while (was < 1.0 && ticks < 10_000) {
            was = step(was, rate(1.0, 1.0, false, thrust, autopilot));
            ticks++;
        }
        if (Math.abs(ticks - thrust) > 1) {
            wrong.add("full thrust takes " + ticks + " ticks, not " + thrust);
        }
        /* Autopilot — always at full, no matter what the player does. */
        was = 0;
        ticks = 0;
        while (was < 1.0 && ticks < 10_000) {
            // Zero thrust and a backward look must still advance at full pace.
            was = step(was, rate(0.0, -1.0, true, thrust, autopilot));
            ticks++;
        }
        if (Math.abs(ticks - autopilot) > 1) {
            wrong.add("the autopilot takes " + ticks + " ticks, not " + autopilot);
        }
        /* No thrust, no advance; looking aside, no advance either. */
        if (rate(0.0, 1.0, false, thrust, autopilot) != 0.0
                || Math.abs(rate(1.0, 0.0, false, thrust, autopilot)) > 1.0e-12) {
            wrong.add("he gets on without thrust or looking aside");
        }
        /* Turning round or backing takes you back. */
        if (!(rate(1.0, -1.0, false, thrust, autopilot) < 0.0)
                || !(rate(-1.0, 1.0, false, thrust, autopilot) < 0.0)) {
            wrong.add("turning round or backing does not take him back");
        }
        /* Progress stays in 0..1; the thrust rises gradually and is clamped. */
        if (step(0, -0.5) != 0.0 || step(0.9, 0.5) != 1.0) {
            wrong.add("the progress leaves 0..1");
        }
        was = 0;
        // Nineteen rises of 0.05 must stay below full, and the twentieth must reach exactly 1.
        for (int i = 0; i < 19; i++) {
            was = thrust(was, 1.0);
        }
        // Input of 0.05 lies in the dead zone. Thrust of 50 must be clamped to the full-thrust
        // rate.
        if (was >= 1.0 || thrust(was, 1.0) != 1.0 || thrust(1.0, 50.0) != 1.0
                || thrust(0.0, 0.05) != 0.0 || rate(50.0, 1.0, false, thrust, autopilot) > 1.0 / thrust + 1.0e-12) {
            wrong.add("the thrust jumps, overshoots or believes the client's number");
        }
        if (secondsLeft(0.5, 1.0 / thrust) != 30 || secondsLeft(0.5, 0.0) != -1
                || secondsLeft(0.5, -0.001) != -1) {
            wrong.add("the time left is wrong");
        }
        /* Ship speed keeps its rhythm: the pod at mark 1 stays bit-identical, the marks pace thrust and
         * autopilot the same way, and unknown kinds fly at the pod's rhythm. */
        if (paced(thrust, 1.0) != thrust || paced(thrust, 1.5) != 800
                || paced(autopilot, 1.5) != 1600 || paced(1, 3.0) != 1
                || shipPace(null) != 1.0 || shipPace("spacepod") != 1.0
                || shipPace("frieza_dbs") != shipPace("frieza_dbz")
                || shipPace("cube") != shipPace("cc_namek") || shipPace("gt_ship") != shipPace("cc_namek")) {
            wrong.add("a ship's course flight is paced wrong, or the pod's changes");
        }
        /* The warp takes the rest of the course: 360 ticks from the start, one tick at the end. */
        if (warpTicks(0.0) != 360 || warpTicks(1.0) != 1 || warpTicks(0.5) != 180) {
            wrong.add("the warp is not the old jump's rest");
        }
        /* The warp opens only for a body that was reached. */
        CompoundTag mask = new CompoundTag();
        if (warpOpen(mask, StarSystem.Body.VEGETA)) {
            wrong.add("the warp is open without a course flight");
        }
        mask.m_128379_(REACHED + "vegeta", true);
        if (!warpOpen(mask, StarSystem.Body.VEGETA) || warpOpen(mask, StarSystem.Body.BEERUS)) {
            wrong.add("the warp opens for the wrong body");
        }
        /* The unlock bits never collide: body bit, warp bit and ship bit occupy separate bits.
         * The mask is a growable bit set — 100 sites must round-trip from the server into
         * the client mirror bit-identically. */
        for (int bodies : new int[] {StarSystem.Body.values().length, 64, 100}) {
            BitSet unlocks = new BitSet();
            for (int body = 0; body < bodies; body++) {
                if (unlocks.get(body) || unlocks.get(warpBit(bodies, body))) {
                    wrong.add("the warp bits collide with the bodies' at " + bodies + " bodies");
                }
                unlocks.set(body);
                unlocks.set(warpBit(bodies, body));
            }
            if (unlocks.get(shipBit(bodies)) || unlocks.cardinality() != 2 * bodies) {
                wrong.add("the ship's bit collides with a body's or a warp's at " + bodies + " bodies");
            }
            unlocks.set(shipBit(bodies));
            // A cleared bit between set bits must come back cleared.
            unlocks.clear(bodies - 1);
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            new SpaceUnlocksS2CPacket(unlocks).encode(buf);
            BitSet copy = new SpaceUnlocksS2CPacket(buf).mask();
            if (!unlocks.equals(copy) || copy.get(bodies - 1)
                    || !copy.get(warpBit(bodies, bodies - 1)) || !copy.get(shipBit(bodies))) {
                wrong.add("the unlock mask does not survive the wire at " + bodies + " bodies");
            }
        }
        /* A saved journey reads its course flight back whole. */
        Journey.Place home = new Journey.Place(
                new ResourceLocation("minecraft", "overworld"), Vec3.f_82478_);
        // transitEnd starts at 0, then withVoyage at tick 1000 must give 1360.
        Journey journey = new Journey(UUID.randomUUID(), home, home, Journey.Phase.CRUISE, null, 1L,
                new Journey.Plan("VEGETA", null, false, home, null, null)
                        .withTransit(new Vec3(7, 8, 9), 0L)
                        .withVoyage(0.375, new Vec3(1, 2, 3), 1000L));
        Journey back = Journey.load(journey.save());
        if (back == null || back.plan() == null || !back.plan().voyaging()
                || Math.abs(back.plan().voyage() - 0.375) > 1.0e-9
                || back.plan().voyageFrom() == null || back.plan().voyageFrom().m_82554_(new Vec3(1, 2, 3)) > 1.0e-9
                || back.plan().transitEnd() != 1360L || back.plan().spacePos() == null) {
            wrong.add("the book does not read its course flight back whole");
        }
        /* Old records without a course flight and broken ones read as none. */
        CompoundTag legacy = journey.save().m_6426_();
        legacy.m_128469_("plan").m_128473_("kursflug");
        legacy.m_128469_("plan").m_128473_("kursflugStart");
        CompoundTag corrupt = journey.save().m_6426_();
        // 5.0 is outside 0..1 and must load as no course flight.
        corrupt.m_128469_("plan").m_128347_("kursflug", 5.0);
        Journey residual = Journey.load(legacy);
        Journey corruptResidual = Journey.load(corrupt);
        if (residual == null || residual.plan().voyaging()
                || corruptResidual == null || corruptResidual.plan().voyaging()) {
            wrong.add("an old or broken record reads as a course flight");
        }
        /* A new transit ends the running course flight. */
        if (back != null && back.plan() != null
                && back.plan().withTransit(back.plan().spacePos(), 0L).voyaging()) {
            wrong.add("an arrival, warp or break-off leaves the course flight running");
        }
        // null means every rule holds. Otherwise the failures are joined with "; ".
        return wrong.isEmpty() ? null : String.join("; ", wrong);
    }
}
