package com.nornelio.dmzsparking.testbau.rumpf;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /hull} — place and drive a measuring hull in a test world.
 *
 * <p>Place with {@code place}, {@code place <width> <length>}, {@code place
 * corner <width> <length>} or {@code place pod [corner]} (placed at your feet;
 * {@code corner} snaps to the nearest 16-block boundary). The hull is placed
 * and held.
 *
 * <p>{@code go} and {@code hold} start and stop the route; {@code speed
 * <blocks>} adjusts the programmed speed of a held hull; {@code lag} sets a
 * simulated delay for clients, in ticks; {@code log true|false} toggles the
 * measuring lines; {@code measure} writes one measuring line per nearby player
 * into the log; {@code trace <ticks>} sets a measuring window; {@code state}
 * prints the state; {@code remove} takes the hull away (setting down whoever
 * stood on it first).
 *
 * <p>The world-name guard is a safety net — the command refuses in any world
 * whose name does not begin with {@code Test}.
 */
public final class HullCommand {

    /** How far east of the player the pod is placed. */
    static final int POD_STAND = 4;

    private HullCommand() {}

    /**
     * Builds the /hull tree. The parser enforces the argument bounds (width and length 5-27, speed
     * 0.05-8.5, lag 0-40, trace 1-1200) before any handler runs, so handlers take them as given.
     * The speed bounds and the help text mirror HullProgram.MIN_SPEED and MAX_SPEED and must
     * change together with them.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("hull")
            .requires(src -> HullSwitch.on())
            .executes(ctx -> {
                // The bare command only prints usage and counts as success.
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "Measuring hull: place [width length] | place corner [width length] | place pod"
                                + " [corner] | go | hold | speed <0.05-8.5> | lag <0-40> | log"
                                + " true|false | measure | trace <ticks> | state | remove."
                                + " Test worlds only."),
                        false);
                return 1;
            })
            .then(Commands.m_82127_("place")
                .executes(ctx -> place(ctx.getSource(), false, 7, 7))
                .then(Commands.m_82127_("pod")
                    .executes(ctx -> place(ctx.getSource(), false, true, 7, 7))
                    // "/hull place pod corner": the pod aligned to the
                    // 16-block boundary like the corner starter.
                    .then(Commands.m_82127_("corner")
                        .executes(ctx -> place(ctx.getSource(), true, true, 7, 7))))
                .then(Commands.m_82129_("width", IntegerArgumentType.integer(5, 27))
                    .then(Commands.m_82129_("length", IntegerArgumentType.integer(5, 27))
                        .executes(ctx -> place(ctx.getSource(), false,
                                IntegerArgumentType.getInteger(ctx, "width"),
                                IntegerArgumentType.getInteger(ctx, "length")))))
                .then(Commands.m_82127_("corner")
                    .executes(ctx -> place(ctx.getSource(), true, 7, 7))
                    .then(Commands.m_82129_("width", IntegerArgumentType.integer(5, 27))
                        .then(Commands.m_82129_("length", IntegerArgumentType.integer(5, 27))
                            .executes(ctx -> place(ctx.getSource(), true,
                                    IntegerArgumentType.getInteger(ctx, "width"),
                                    IntegerArgumentType.getInteger(ctx, "length"))))))
            )
            .then(Commands.m_82127_("go")
                .executes(ctx -> act(ctx.getSource(), (hull, now) -> {
                    // go and hold return false when the hull is already in that state. Returning
                    // null makes act show the fixed text passed as whenNull.
                    if (!hull.go(now)) return null;
                    return "Running from route tick " + hull.elapsed(now) + ".";
                }, "It is running already."))
            )
            .then(Commands.m_82127_("hold")
                .executes(ctx -> act(ctx.getSource(), (hull, now) -> {
                    if (!hull.hold(now)) return null;
                    return "Held at route tick " + hull.elapsed(now) + ".";
                }, "It is held already."))
            )
            .then(Commands.m_82127_("speed")
                .then(Commands.m_82129_("blocks", DoubleArgumentType.doubleArg(0.05, 8.5))
                    .executes(ctx -> {
                        double speed = DoubleArgumentType.getDouble(ctx, "blocks");
                        return act(ctx.getSource(), (hull, now) -> {
                            // A refused setSpeed becomes the hint to hold first. The loop length
                            // shown is for the speed the hull reports afterwards, e.g. 960 ticks
                            // at 0.2 blocks per tick.
                            if (!hull.setSpeed(speed)) return null;
                            return String.format(Locale.ROOT,
                                    "Speed %.3f blocks per tick; one loop takes %d ticks.",
                                    hull.speed(), HullProgram.loopTicks(hull.speed()));
                        }, "Hold it first ('hold'): the speed changes only while it stands.");
                    }))
            )
            .then(Commands.m_82127_("lag")
                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(0, 40))
                    .executes(ctx -> {
                        int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
                        return act(ctx.getSource(), (hull, now) -> {
                            // lag, log, trace and remove never return null, so their null whenNull
                            // is never shown.
                            hull.setLag(ticks);
                            return "Clients now compute the hull " + ticks
                                    + " ticks late (simulated distance to the server).";
                        }, null);
                    }))
            )
            .then(Commands.m_82127_("log")
                .then(Commands.m_82129_("on", BoolArgumentType.bool())
                    .executes(ctx -> {
                        boolean on = BoolArgumentType.getBool(ctx, "on");
                        return act(ctx.getSource(), (hull, now) -> {
                            hull.setLogging(on);
                            return "Measuring lines " + (on ? "on" : "off") + ".";
                        }, null);
                    }))
            )
            .then(Commands.m_82127_("measure")
                .executes(ctx -> measure(ctx.getSource())))
            .then(Commands.m_82127_("trace")
                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 1200))
                    .executes(ctx -> {
                        int ticks = IntegerArgumentType.getInteger(ctx, "ticks");
                        return act(ctx.getSource(), (hull, now) -> {
                            // The window is tied to the current world tick, which the message
                            // repeats as the run number so that server and client lines of one
                            // window can be matched.
                            hull.trace(now, ticks);
                            return "Measuring window: every tick for " + ticks
                                    + " ticks, server and client ([Hull]"
                                    + " trace, run " + now + "). Compare with hull_vergleich.py.";
                        }, null);
                    }))
            )
            .then(Commands.m_82127_("state")
                .executes(ctx -> state(ctx.getSource())))
            .then(Commands.m_82127_("remove")
                .executes(ctx -> act(ctx.getSource(), (hull, now) -> {
                    // Always returns a message, so remove cannot be refused once a hull is found.
                    hull.m_146870_();
                    return "Removed; whoever stood on it was set down first.";
                }, null)));
    }

    // ---- place ---------------------------------------------------------------

    private static int place(CommandSourceStack source, boolean corner, int width, int length) {
        return place(source, corner, false, width, length);
    }

    /**
     * Places at most one hull per level, at the player's feet or, for a pod, POD_STAND (4) blocks
     * east of them. Returns 1 on success; any refusal returns 0, sends the reason to the source
     * and logs it as a warning.
     */
    private static int place(CommandSourceStack source, boolean corner, boolean pod,
                             int width, int length) {
        // Placement works from the player's position, so a source without a player is refused.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only a player can place the hull (it is placed at the feet)."));
            return 0;
        }
        ServerLevel level = source.m_81372_();
        String refusal = worldRefusal(level);
        // The checks run in order: world name, existing hull, route. Only the first reason is
        // reported. Any registered hull blocks a new one, and the message names the earliest
        // registered.
        if (refusal == null && !HullRegistry.in(level).isEmpty()) {
            TestHull other = HullRegistry.in(level).get(0);
            refusal = "There is a measuring hull already, at "
                    + HullServer.vec(other.centre()) + ". Remove it first.";
        }
        BlockPos feet = pod ? player.m_20183_().m_122030_(POD_STAND) : player.m_20183_();
        // corner rounds each horizontal coordinate to the nearest multiple of 16 and keeps y. For
        // example, x = 23 gives 23/16 = 1.4375, so 16; x = 24 gives 1.5, which rounds up to 32.
        BlockPos origin = corner
                ? new BlockPos(Math.round(feet.m_123341_() / 16.0F) * 16, feet.m_123342_(),
                        Math.round(feet.m_123343_() / 16.0F) * 16)
                : feet;
        // Without corner the start is the block centre, e.g. feet at 10 64 -3 give 10.5 64 -2.5. A
        // corner start stays on the block edge.
        Vec3 start = new Vec3(origin.m_123341_() + (corner ? 0.0 : 0.5), origin.m_123342_(),
                origin.m_123343_() + (corner ? 0.0 : 0.5));
        // The clear air is checked along the drive path (HullRules.routeVolumes)
        // once at place time.
        AABB local = pod ? PodShape.outer() : HullRules.outer(width, length, 0);
        // Once a reason is known the route scan is skipped, so a refused placement reads no
        // blocks.
        if (refusal == null) refusal = routeRefusal(level, start, local);
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            DMZSparking.LOGGER.warn("[Hull] place refused for {}: {}",
                    player.m_36316_().getName(), refusal);
            return 0;
        }
        TestHull hull = new TestHull(pod ? HullEntities.podType() : HullEntities.type(), level, pod);
        // Every new hull starts at HullProgram.DEFAULT_SPEED, 0.2 blocks per tick or a 960-tick
        // loop.
        hull.setup(origin, corner, width, length, HullProgram.DEFAULT_SPEED);
        // The fresh hull starts on the world's clock, held — "place" places
        // and freezes; "go" drives.
        hull.applyTime(level.m_46467_());
        level.m_7967_(hull);
        HullSwitch.arm(level.m_7654_());
        // Registered at the spawn site.
        HullRegistry.add(hull);

        AABB box = hull.m_20191_();
        // The border counts cover the east and south runs, from the start to the start plus RUN
        // (40 blocks) on each axis.
        DMZSparking.LOGGER.info("[Hull] placed {} by {} at centre ({}) corner={} touches {} chunks,"
                        + " route crosses x borders {} and z borders {}, loop {} ticks at {} blocks per tick.",
                pod ? "pod (" + PodShape.COUNT + " parts)" : (width + " x " + length),
                player.m_36316_().getName(), HullServer.vec(hull.centre()), corner,
                HullRules.chunksTouched(box),
                HullRules.chunkBorders(start.f_82479_, start.f_82479_ + HullProgram.RUN),
                HullRules.chunkBorders(start.f_82481_, start.f_82481_ + HullProgram.RUN),
                HullProgram.loopTicks(hull.speed()), hull.speed());
        // y is printed as the whole block; x and z get one decimal because a non-corner start sits
        // on .5.
        source.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT,
                "Measuring hull %s placed at %.1f %d %.1f, held. Door on the %s side."
                        + " Board, then 'go'. Route: up %.0f, east %.0f, turn, south %.0f,"
                        + " west, north, down, %d ticks on the ground; loops.",
                pod ? "pod" : (width + " x " + length), start.f_82479_, origin.m_123342_(),
                start.f_82481_, pod ? "west" : "orange (east)",
                HullProgram.CLIMB, HullProgram.RUN, HullProgram.RUN, HullProgram.GROUND_HOLD)),
                true);
        return 1;
    }

    /**
     * Why the world refuses the hull, or {@code null} where it may act. Only
     * worlds whose name begins with {@code Test} may carry a measuring hull.
     */
    static String worldRefusal(ServerLevel level) {
        // The prefix test ignores case, so "test", "TEST" and "Testing" all pass. A null name is
        // refused and printed as "null".
        String world = level.m_7654_().m_129910_().m_5462_();
        if (world != null && world.toLowerCase(Locale.ROOT).startsWith("test")) return null;
        return "Only in a world whose name begins with 'Test' - this one is '" + world + "'.";
    }

    /**
     * Why the drive path of a hull starting at {@code centre} and measuring
     * {@code local} does not fit into the world, or {@code null} where it does:
     * it must stay inside the build height and loaded chunks, and every block
     * it passes must be free of collision shapes and fluids.
     */
    static String routeRefusal(ServerLevel level, Vec3 centre, AABB local) {
        // Side of the square the route sweeps: the run plus the hull's reach
        // on both sides.
        int square = (int) Math.ceil(HullProgram.RUN + 2.0 * Math.max(
                Math.max(-local.f_82288_, local.f_82291_),
                Math.max(-local.f_82290_, local.f_82293_)));
        // square only feeds the message. For example, a box reaching 4 blocks from the centre on
        // its widest side needs 40 + 2 * 4 = 48. The volumes are checked in order, and the first
        // problem ends the scan.
        for (AABB v : HullRules.routeVolumes(centre, local)) {
            AABB in = v.m_82406_(0.001);
            // Height is tested before any block of the volume is read.
            if (in.f_82289_ < level.m_141937_() || in.f_82292_ > level.m_151558_()) {
                return "The route leaves the build height here.";
            }
            // Visits every block between the floored corners, both ends inclusive.
            for (BlockPos p : BlockPos.m_121976_(Mth.m_14107_(in.f_82288_),
                    Mth.m_14107_(in.f_82289_), Mth.m_14107_(in.f_82290_),
                    Mth.m_14107_(in.f_82291_), Mth.m_14107_(in.f_82292_),
                    Mth.m_14107_(in.f_82293_))) {
                // An unloaded block refuses the route and is reported before its contents would be
                // read.
                if (!level.m_46805_(p)) {
                    return "Part of the route is not loaded (at " + p.m_123341_() + " "
                            + p.m_123343_() + ") - stand nearer its middle.";
                }
                BlockState state = level.m_8055_(p);
                // A block is free only with no collision shape and no fluid, so water blocks the
                // route as well. The message gives the space needed: the square east and south,
                // the box depth below the feet, and CLIMB (6) plus the box top above.
                if (!state.m_60812_(level, p).m_83281_() || !state.m_60819_().m_76178_()) {
                    return "The route is not free: " + HullServer.block(level, p) + " at "
                            + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_() + "."
                            + " It needs " + square + " x " + square + " blocks of open"
                            + " air from your feet east and south, "
                            + (int) Math.ceil(Math.max(0.0, -local.f_82289_)) + " below your"
                            + " feet and " + (int) Math.ceil(HullProgram.CLIMB + local.f_82292_)
                            + " above.";
                }
            }
        }
        // null means every volume of the path passed.
        return null;
    }

    // ---- act -----------------------------------------------------------------

    /** The nearest measuring hull in the world, or {@code null}. */
    private static TestHull nearest(CommandSourceStack source) {
        // Only a strictly smaller distance replaces the best, so on a tie the earlier registered
        // hull wins. An empty registry gives null.
        TestHull best = null;
        double bestD = Double.MAX_VALUE;
        for (TestHull hull : HullRegistry.in(source.m_81372_())) {
            double d = hull.centre().m_82557_(source.m_81371_());
            if (d < bestD) {
                best = hull;
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Runs an action on the nearest hull. {@code null} from the action means
     * the state refused it and carries no message of its own.
     */
    private static int act(CommandSourceStack source,
                           BiFunction<TestHull, Long, String> action,
                           String whenNull) {
        // The world-name guard runs on every action, not only at placement.
        String refusal = worldRefusal(source.m_81372_());
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        TestHull hull = nearest(source);
        if (hull == null) {
            source.m_81352_(Component.m_237113_("No measuring hull loaded in this world."));
            return 0;
        }
        // The action receives the current world tick as now. go, hold and trace compute from it.
        long now = source.m_81372_().m_46467_();
        String done = action.apply(hull, now);
        // whenNull is used only here, so callers whose action never returns null may pass null.
        if (done == null) {
            source.m_81352_(Component.m_237113_(whenNull));
            return 0;
        }
        // Successful actions are logged with the source's name; refusals are not.
        DMZSparking.LOGGER.info("[Hull] command by {}: {}", source.m_81368_(), done);
        source.m_288197_(() -> Component.m_237113_(done), false);
        return 1;
    }

    // ---- measure (on demand) -------------------------------------------------

    private static int measure(CommandSourceStack source) {
        TestHull hull = nearest(source);
        if (hull == null) {
            source.m_81352_(Component.m_237113_("No measuring hull loaded in this world."));
            return 0;
        }
        // One log line for each player within 64 blocks of the centre (the distance is compared
        // with 64 squared). The command still succeeds with zero lines.
        long now = source.m_81372_().m_46467_();
        int n = 0;
        for (ServerPlayer player : source.m_81372_().m_6907_()) {
            if (player.m_20238_(hull.centre()) >= 64.0 * 64.0) continue;
            DMZSparking.LOGGER.info("[Hull] measure {}", HullServer.line(player, hull, now));
            n++;
        }
        // Copied into an effectively final local because the lambda cannot capture the counter n.
        int lines = n;
        source.m_288197_(() -> Component.m_237113_(
                lines + " measuring line(s) written to the log ([Hull] measure)."),
                false);
        return 1;
    }

    // ---- state ---------------------------------------------------------------

    /** The state, for a human at the terminal — not a machine interface. */
    private static int state(CommandSourceStack source) {
        List<TestHull> hulls = HullRegistry.in(source.m_81372_());
        if (hulls.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_(
                    "No measuring hull loaded in this world."), false);
            // An empty world is no error here, unlike in act, so this returns 1.
            return 1;
        }
        long now = source.m_81372_().m_46467_();
        for (TestHull hull : hulls) {
            // Counts riders per hull by scanning all players of the level each time.
            long riders = source.m_81372_().m_6907_().stream()
                    .filter(p -> HullServer.aboard(p, hull)).count();
            // q is the heading quarter 0-3, and leg is the name at the pose's index in
            // HullProgram.LEGS.
            String line = String.format(Locale.ROOT,
                    "Hull %s %s at (%s) q=%d leg=%s route tick %d %s speed %.3f lag %d"
                            + " log %s, aboard %d.",
                    HullServer.shortId(hull.m_20148_()),
                    hull.pod() ? "pod" : (hull.width() + " x " + hull.length()), HullServer.vec(hull.centre()),
                    hull.quarter(), HullProgram.LEGS.get(hull.pose().leg()).name(),
                    hull.elapsed(now), hull.running() ? "running" : "held",
                    hull.speed(), hull.lag(), hull.logging() ? "on" : "off", riders);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }
}
