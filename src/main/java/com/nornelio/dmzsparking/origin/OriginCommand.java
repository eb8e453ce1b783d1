/*
 * Builds the origin branch of a Brigadier command tree and runs its leaves. The visit and leave
 * commands move the calling player into and out of an origin world through OriginPassage. The
 * residents command reports a census of the Namek dimension, the school branch comes from
 * SchoolCommand, and prologue starts or inspects test prologues on a named player. Each start
 * subcommand is shown only while DevMode.on() is true and does nothing until a trailing confirm
 * word is given; the confirm handler then judges success by searching the returned text for a
 * marker phrase. Handlers return 1 on success and 0 on any refusal, which they send as an error
 * message.
 */
package com.nornelio.dmzsparking.origin;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.living.Residents;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The /sparking origin tree: operator visits, the school, and the prologues. */
public final class OriginCommand {

    /**
     * Static holder only; the private constructor keeps it from being instantiated.
     */
    private OriginCommand() {}

    /**
     * Returns a new builder on each call; the caller attaches it under its own parent node.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("origin")
                .then(Commands.m_82127_("visit")
                        .then(Commands.m_82129_("world", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggests only planet names, although visit also accepts each
                                    // world's id.
                                    for (OriginWorld w : OriginWorld.ALL) b.suggest(w.planet());
                                    return b.buildFuture();
                                })
                                .executes(c -> visit(c.getSource(), StringArgumentType.getString(c, "world")))))
                .then(Commands.m_82127_("leave").executes(c -> leave(c.getSource())))
                .then(Commands.m_82127_("residents")
                        .executes(c -> {
                            // The dimension lookup can give null when that level is not loaded, so
                            // the census is taken only on a live level.
                            ServerLevel island = c.getSource().m_81377_().m_129880_(OriginWorld.NAMEK.dimension());
                            String line = island == null ? "The island is not loaded."
                                    : Residents.census(island);
                            // Reported in gold; this read-only report passes false, where the
                            // state-changing handlers pass true.
                            c.getSource().m_288197_(
                                    () -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), false);
                            return 1;
                        }))
                .then(SchoolCommand.operator())
                .then(Commands.m_82127_("prologue")
                        .then(Commands.m_82127_("start").requires(s -> DevMode.on())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        // A bare run performs nothing; 'confirm' is required.
                                        .executes(c -> {
                                            // Returns 0, so the bare form counts as a failed run
                                            // and changes nothing.
                                            c.getSource().m_81352_(Component.m_237113_(
                                                    "Add 'confirm': this turns the character's record into a "
                                                    + "running Namekian prologue - for a throwaway test world "
                                                    + "only (logged)."));
                                            return 0;
                                        })
                                        .then(Commands.m_82127_("confirm")
                                                .executes(c -> {
                                            // The prologue is started on this named player, not on
                                            // the caller.
                                            ServerPlayer target = EntityArgument.m_91474_(c, "player");
                                            // The caller's player is passed as the second argument
                                            // and may be null when the command comes from a
                                            // non-player source, as visit's check shows.
                                            // startForTest reports both success and refusal
                                            // through the returned text.
                                            String line = NamekPrologue.startForTest(
                                                    target, c.getSource().m_230896_());
                                            // Success is recognised only by the phrase " begins
                                            // the " in the returned line. Any other text, such as
                                            // a refusal, is shown as an error and the run returns
                                            // 0. Rewording the success text in NamekPrologue
                                            // without updating this test would turn every
                                            // successful start into a reported failure.
                                            if (!line.contains(" begins the ")) {
                                                c.getSource().m_81352_(Component.m_237113_(line));
                                                return 0;
                                            }
                                            // Passes true, unlike the status and residents
                                            // reports.
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_(line)
                                                            .m_130940_(ChatFormatting.GOLD), true);
                                            return 1;
                                        }))))
                        // The Frost Demon prologue on the Frieza ship, same rails: confirm, dev-mode gated.
                        .then(Commands.m_82127_("frost").requires(s -> DevMode.on())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> {
                                            // Same bare-run warning as the Namek branch, naming
                                            // the Frieza ship.
                                            c.getSource().m_81352_(Component.m_237113_(
                                                    "Add 'confirm': this turns the character's record into a "
                                                    + "running Frost Demon prologue on the Frieza ship - for "
                                                    + "a throwaway test world only (logged)."));
                                            return 0;
                                        })
                                        .then(Commands.m_82127_("confirm")
                                                .executes(c -> {
                                            ServerPlayer target = EntityArgument.m_91474_(c, "player");
                                            String line = FrostPrologue.startForTest(
                                                    target, c.getSource().m_230896_());
                                            // Same loose marker as the Namek branch; unlike
                                            // placeStart, it does not check which prologue began.
                                            if (!line.contains(" begins the ")) {
                                                c.getSource().m_81352_(Component.m_237113_(line));
                                                return 0;
                                            }
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_(line)
                                                            .m_130940_(ChatFormatting.GOLD), true);
                                            return 1;
                                        }))))
                        // The place prologues, all three origins, same dev-test rails as above.
                        .then(placeStart(PlacePrologue.Origin.GLIND))
                        .then(placeStart(PlacePrologue.Origin.BIO))
                        .then(placeStart(PlacePrologue.Origin.MAJIN))
                        .then(Commands.m_82127_("status")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> {
                                            ServerPlayer target =
                                                    EntityArgument.m_91474_(c, "player");
                                            // All three prologue lookups run every time. A null
                                            // result means that prologue gives nothing to report
                                            // for the target, and the chain below moves on to the
                                            // next one.
                                            NamekPrologue.Step step = NamekPrologue.step(target);
                                            FrostPrologue.Step frost = FrostPrologue.step(target);
                                            String place = PlacePrologue.status(target);
                                            // Priority is place, then Frost, then Namek, so only
                                            // the first non-null one is reported. Example: with a
                                            // null place status, a null Frost step and a Namek
                                            // step present, the line becomes "<name> stands at
                                            // <id> (checkpoint <n>)." built from the Namek step.
                                            // With all three null, the no-prologue sentence is
                                            // used.
                                            String line = place != null ? place
                                                    : frost != null
                                                    ? target.m_36316_().getName()
                                                            + " stands at " + frost.id()
                                                            + " (checkpoint " + frost.checkpoint()
                                                            + ")."
                                                    : step == null
                                                    ? target.m_36316_().getName()
                                                            + " has no running Namekian or " +
                                                            "Frost Demon prologue."
                                                    : target.m_36316_().getName()
                                                            + " stands at " + step.id()
                                                            + " (checkpoint " + step.checkpoint()
                                                            + ").";
                                            c.getSource().m_288197_(
                                                    () -> Component.m_237113_(line)
                                                            .m_130940_(ChatFormatting.GOLD), false);
                                            return 1;
                                        }))));
    }

    /**
     * Builds one start subcommand for a PlacePrologue origin, named by origin.word(), with the
     * same dev gate and confirm step as the Namek and Frost branches. The three calls in node()
     * register GLIND, BIO and MAJIN.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> placeStart(PlacePrologue.Origin origin) {
        return Commands.m_82127_(origin.word()).requires(s -> DevMode.on())
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        // A bare run performs nothing; 'confirm' is required.
                        .executes(c -> {
                            // The warning names origin.title, so each of the three subcommands
                            // describes its own prologue.
                            c.getSource().m_81352_(Component.m_237113_(
                                    "Add 'confirm': this turns the character's record into a "
                                    + "running " + origin.title + " prologue at DragonMineZ' "
                                    + "place - for a test world only (logged)."));
                            return 0;
                        })
                        .then(Commands.m_82127_("confirm")
                                .executes(c -> {
                                    ServerPlayer target =
                                            EntityArgument.m_91474_(c, "player");
                                    // Unlike the other start calls, the origin is passed through
                                    // so PlacePrologue knows which prologue to begin.
                                    String line = PlacePrologue.startForTest(
                                            target, c.getSource().m_230896_(), origin);
                                    // Stricter than the other start branches: the marker must
                                    // contain this origin's title followed by " prologue". Text
                                    // announcing a different prologue is therefore treated as a
                                    // failure and sent as an error.
                                    if (!line.contains(" begins the " + origin.title
                                            + " prologue")) {
                                        c.getSource().m_81352_(Component.m_237113_(line));
                                        return 0;
                                    }
                                    c.getSource().m_288197_(
                                            () -> Component.m_237113_(line)
                                                    .m_130940_(ChatFormatting.GOLD), true);
                                    return 1;
                                })));
    }

    /**
     * Moves the calling player, not a named target, so a source without a player is refused with
     * 0.
     */
    private static int visit(CommandSourceStack source, String name) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Only a player can visit an origin world."));
            return 0;
        }
        for (OriginWorld w : OriginWorld.ALL) {
            // Matches either the planet name or the id, exactly and case-sensitively, and acts
            // only on the first matching world in ALL. The messages then repeat the name as typed,
            // not the world's own name.
            if (w.planet().equals(name) || w.id().equals(name)) {
                // A false return means the passage could not start; the message points at the log
                // for the reason.
                if (!OriginPassage.visit(player, w)) {
                    source.m_81352_(Component.m_237113_("The " + name + " origin world cannot be"
                            + " visited: its map is not in this jar or names no arrival"
                            + " (see the log)."));
                    return 0;
                }
                // Success here only means the journey began. The text says the ground is built
                // first, so arrival may come later.
                source.m_288197_(() -> Component.m_237113_(
                        "On the way to the " + name + " origin world - the ground is built first."
                                + " Leave with /sparking origin leave.")
                        .m_130940_(ChatFormatting.GOLD), true);
                return 1;
            }
        }
        // Reached only when no world in ALL matched the given name.
        source.m_81352_(Component.m_237113_("No origin world named " + name + "."));
        return 0;
    }

    /**
     * Refuses a non-player source, or a player whose current dimension does not map to an origin
     * world through OriginBuilder.worldOf.
     */
    private static int leave(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null || OriginBuilder.worldOf(player.m_9236_().m_46472_()) == null) {
            source.m_81352_(Component.m_237113_("You are not in an origin world."));
            return 0;
        }
        OriginPassage.leave(player, "operator left");
        // Checks the dimension again after leave. If the player is already outside, the move was
        // immediate; if not, the player is still in the origin world and the message says safe
        // ground is still being found. Either way the command returns 1.
        boolean out = OriginBuilder.worldOf(player.m_9236_().m_46472_()) == null;
        source.m_288197_(() -> Component.m_237113_(out ? "Back from the origin world."
                : "On the way out - safe ground near the world spawn is being found.")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }
}
