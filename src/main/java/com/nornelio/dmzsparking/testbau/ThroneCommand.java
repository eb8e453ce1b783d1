/*
 * Registers a throne command with two branches. assign seats a SparkingSagaEntity on the throne
 * nearest to that NPC. free frees every ThroneSeat at the seat spot of the throne nearest to the
 * caller. Each branch first checks the world name, then searches the blocks around a position for
 * a throne. Each later step runs only while no refusal is set, so the first refusal reached is
 * sent back as a failure with result 0.
 */
package com.nornelio.dmzsparking.testbau;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingSagaEntity;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Test command that seats King Vegeta on the nearest throne and frees the throne again.
 */
final class ThroneCommand {

    /** How far away the nearest throne may be, in blocks. */
    private static final int REACH = 16;

    private ThroneCommand() {
    }

    /** {@code assign <npc>} and {@code free}, both fenced to {@code Test*} worlds. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("throne")
                .then(Commands.m_82127_("assign")
                        .then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                                .executes(ctx -> assign(ctx.getSource(),
                                        EntityArgument.m_91452_(ctx, "npc")))))
                .then(Commands.m_82127_("free")
                        .executes(ctx -> free(ctx.getSource())));
    }

    private static int assign(CommandSourceStack source, Entity npc)
            throws CommandSyntaxException {
        String refusal = worldRefusal(source);
        // The cast to SparkingSagaEntity further down relies on this check, which runs before any
        // other step uses the entity as an NPC.
        if (refusal == null && (!(npc instanceof SparkingSagaEntity) || !ThronePose.throneNpc(npc))) {
            refusal = "Only King Vegeta sits on the throne - " + npc.m_7755_().getString() + " cannot.";
        }
        // The throne is looked up in the source's level, so an NPC in another level could not be
        // seated on it.
        if (refusal == null && npc.m_9236_() != source.m_81372_()) {
            refusal = "The NPC is in another dimension.";
        }
        // The search is centred on the NPC's position, not on the caller's.
        BlockPos throne = refusal == null ? nearestThrone(source.m_81372_(), npc.m_20182_()) : null;
        if (refusal == null && throne == null) {
            refusal = "No throne within " + REACH + " blocks of " + npc.m_7755_().getString() + ".";
        }
        if (refusal == null) {
            // Any non-null text returned by ThroneSeat.seat is treated like the refusals above and
            // reported as a failure.
            BlockState state = source.m_81372_().m_8055_(throne);
            // Seats the NPC on the throne's seat host, facing the way the throne faces.
            refusal = ThroneSeat.seat(source.m_81372_(), TestbauBlocks.Throne.seatHost(throne, state),
                    state.m_61143_(TestbauBlocks.Throne.FACING), (SparkingSagaEntity) npc);
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(npc.m_7755_().getString()
                + " sits on the throne. It stays there across restarts until "
                + "'/dmzsparking test throne free' or the throne is removed."), true);
        return 1;
    }

    private static int free(CommandSourceStack source) {
        String refusal = worldRefusal(source);
        // The throne nearest to the source's position, not the one looked at.
        BlockPos throne = refusal == null ? nearestThrone(source.m_81372_(), source.m_81371_()) : null;
        if (refusal == null && throne == null) {
            refusal = "No throne within " + REACH + " blocks.";
        }
        if (refusal != null) {
            source.m_81352_(Component.m_237113_(refusal));
            return 0;
        }
        BlockState state = source.m_81372_().m_8055_(throne);
        BlockPos host = TestbauBlocks.Throne.seatHost(throne, state);
        // The seat spot is derived from the seat host and the throne's facing, so it matches where
        // assign placed the seat.
        Vec3 spot = ThroneSeat.spot(
                host, ThroneShape.turns(state.m_61143_(TestbauBlocks.Throne.FACING)));
        int freed = 0;
        // The zero-size box at the spot is grown by 0.6 on each side, giving a 1.2-block cube;
        // every ThroneSeat inside it is freed and counted.
        for (ThroneSeat seat : source.m_81372_().m_45976_(ThroneSeat.class,
                new AABB(spot, spot).m_82400_(0.6))) {
            seat.free();
            freed++;
        }
        // freed changes inside the loop, so it is copied to a final local for use in the message
        // lambda.
        int n = freed;
        DMZSparking.LOGGER.info("[Testbau] throne at {} freed ({} seat(s)).", host.m_123344_(), n);
        source.m_288197_(() -> Component.m_237113_(
                n == 0 ? "Nobody sits on that throne." : "The throne is free."), true);
        // Returns the number of seats freed, so a throne with nobody on it yields 0.
        return n;
    }

    /** {@code null} when this is a test world, else the refusal. */
    private static String worldRefusal(CommandSourceStack source) {
        // The name is checked case-insensitively with Locale.ROOT, so names such as "TestWorld" or
        // "testing" pass and a null name is refused.
        String world = source.m_81377_().m_129910_().m_5462_();
        return world != null && world.toLowerCase(Locale.ROOT).startsWith("test")
                ? null
                : "Only in a world whose name begins with 'Test' - this one is '" + world + "'.";
    }

    /** The nearest throne within {@value #REACH} blocks of {@code from}, or {@code null}. */
    private static BlockPos nearestThrone(ServerLevel level, Vec3 from) {
        BlockPos centre = BlockPos.m_274446_(from);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans a 33x33x33 cube, which is 35937 positions. Because of the strict comparison, ties
        // keep the first throne found in iteration order.
        for (BlockPos at : BlockPos.m_121940_(centre.m_7918_(-REACH, -REACH, -REACH),
                centre.m_7918_(REACH, REACH, REACH))) {
            if (level.m_8055_(at).m_60734_() instanceof TestbauBlocks.Throne) {
                double d = at.m_203193_(from);
                if (d < bestDistance) {
                    bestDistance = d;
                    // The positions from this iteration can be reused from step to step, so the
                    // best one is copied before it is kept.
                    best = at.m_7949_();
                }
            }
        }
        return best;
    }
}
