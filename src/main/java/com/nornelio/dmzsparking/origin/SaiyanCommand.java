/*
 * Builds three Brigadier command trees: /saiyan prologue with start, escape and status branches,
 * /gravity with acclimate, mastery and status branches, and /scene skip. The start and escape
 * branches are visible only while DevMode.on() holds, and do nothing without a trailing confirm
 * literal. Each handler delegates the real work to SaiyanPrologue, EscapePod, VegetaGravity,
 * GravityMastery or FirstScenes, then shows the returned line in gold or as an error. Handlers
 * return 1 when the action took effect and 0 otherwise.
 */
package com.nornelio.dmzsparking.origin;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.scene.FirstScenes;
import com.nornelio.dmzsparking.vegeta.GravityMastery;
import com.nornelio.dmzsparking.vegeta.VegetaGravity;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** {@code /saiyan prologue} — test starts of the two prologues and their status. */
public final class SaiyanCommand {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private SaiyanCommand() {
    }

    /**
     * The prologue tree is prologue, then start, escape or status, then a player argument; start
     * and escape also need confirm before they change anything.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("saiyan")
                .then(Commands.m_82127_("prologue")
                        .then(Commands.m_82127_("start")
                                .requires(s -> DevMode.on())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            // Without confirm the handler only warns and returns
                                            // 0, so a mistyped test start never rewrites a
                                            // character's record.
                                            ctx.getSource().m_81352_(Component.m_237113_(
                                                    "Add 'confirm': this turns the character's record into a running"
                                                            + " Saiyan prologue - for a throwaway test world only (logged)."));
                                            return 0;
                                        })
                                        .then(Commands.m_82127_("confirm").executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            // Also passes the value the source stack gives for the
                                            // caller to startForTest.
                                            String line = SaiyanPrologue.startForTest(target,
                                                    ctx.getSource().m_230896_());
                                            // Whether the prologue started comes from asking
                                            // runs() after the attempt, not from the returned
                                            // line; the line is shown either way, in gold on
                                            // success and as an error otherwise.
                                            boolean started = SaiyanPrologue.runs(target);
                                            if (started) {
                                                ctx.getSource().m_288197_(() -> Component.m_237113_(line)
                                                        .m_130940_(ChatFormatting.GOLD), true);
                                            } else {
                                                ctx.getSource().m_81352_(Component.m_237113_(line));
                                            }
                                            // Returns 1 only when the player now runs the
                                            // prologue, so a refused start counts as a failed
                                            // command.
                                            return started ? 1 : 0;
                                        }))))
                        .then(Commands.m_82127_("escape")
                                .requires(s -> DevMode.on())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ctx.getSource().m_81352_(Component.m_237113_(
                                                    "Add 'confirm': this turns the character's record into a running"
                                                            + " escape pod on Earth - for a throwaway test world only (logged)."));
                                            return 0;
                                        })
                                        .then(Commands.m_82127_("confirm").executes(ctx -> {
                                            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                            // Works like the prologue start, but through
                                            // EscapePod, and checks EscapePod.runs afterwards.
                                            String line = EscapePod.startForTest(target,
                                                    ctx.getSource().m_230896_());
                                            boolean started = EscapePod.runs(target);
                                            if (started) {
                                                ctx.getSource().m_288197_(() -> Component.m_237113_(line)
                                                        .m_130940_(ChatFormatting.GOLD), true);
                                            } else {
                                                ctx.getSource().m_81352_(Component.m_237113_(line));
                                            }
                                            return started ? 1 : 0;
                                        }))))
                        .then(Commands.m_82127_("status")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            // Status has no DevMode requirement, unlike start and
                                            // escape, and only reads the record.
                                            String line = SaiyanPrologue.status(
                                                    EntityArgument.m_91474_(ctx, "player"));
                                            // Status replies pass false where the changing
                                            // commands pass true to the same call.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(line)
                                                    .m_130940_(ChatFormatting.GOLD), false);
                                            return 1;
                                        }))));
    }

    /** {@code /gravity} — the operator's hand on the acclimation flags and the mastery record. */
    public static LiteralArgumentBuilder<CommandSourceStack> gravityNode() {
        // No requirement is attached anywhere in this tree, so every branch is reachable whenever
        // the command is.
        return Commands.m_82127_("gravity")
                .then(Commands.m_82127_("acclimate")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82127_("on").executes(ctx ->
                                        acclimate(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"), true)))
                                .then(Commands.m_82127_("off").executes(ctx ->
                                        acclimate(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"), false)))))
                .then(Commands.m_82127_("mastery")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("g", DoubleArgumentType.doubleArg(1, 1_000_000))
                                        .executes(ctx -> {
                                            ServerPlayer target =
                                                    EntityArgument.m_91474_(ctx, "player");
                                            // The argument accepts only 1 to 1,000,000, so values
                                            // outside that range are rejected before this handler
                                            // runs.
                                            double g = DoubleArgumentType.getDouble(ctx, "g");
                                            // A false result from set means the record is broken;
                                            // the handler stops with an error and shows no status
                                            // line.
                                            if (!GravityMastery.set(target, g)) {
                                                ctx.getSource().m_81352_(Component.m_237113_(
                                                        "The mastery record is broken - left as it is."));
                                                return 0;
                                            }
                                            // The reply is the player's profile name plus the
                                            // mastery status line, such as "Name: <mastery line>".
                                            String line = target.m_36316_().getName() + ": "
                                                    + GravityMastery.statusLine(target);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(line)
                                                    .m_130940_(ChatFormatting.GOLD), true);
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("status")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                    // The source is read before the acclimation check but appears
                                    // only in the acclimated branch of the line.
                                    String source = VegetaGravity.source(target);
                                    // A player who is not acclimated gets "Name: a visitor to
                                    // Vegeta; <mastery line>; rule here: <rule>", with the three
                                    // parts joined by semicolons.
                                    String line = target.m_36316_().getName() + ": "
                                            + (VegetaGravity.acclimated(target)
                                            ? "used to Vegeta's gravity (" + source + ")"
                                            : "a visitor to Vegeta") + "; "
                                            + GravityMastery.statusLine(target) + "; rule here: "
                                            + VegetaGravity.ruleFor(target);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_(line)
                                            .m_130940_(ChatFormatting.GOLD), false);
                                    return 1;
                                })));
    }

    /**
     * Shared by the on and off literals; the "operator" tag is handed to VegetaGravity.acclimate
     * along with the flag.
     */
    private static int acclimate(CommandSourceStack source, ServerPlayer target, boolean on) {
        // A false result means the flag already had the requested value.
        boolean changed = VegetaGravity.acclimate(target, on, "operator");
        String who = target.m_36316_().getName();
        // With on true and no change the line reads "Name was already used to Vegeta's gravity -
        // nothing changed."; with on false it reads "Name was not used…".
        String line = !changed ? who + " was " + (on ? "already" : "not")
                + " used to Vegeta's gravity - nothing changed."
                : who + (on ? " is now used to Vegeta's gravity."
                            : " is no longer used to Vegeta's gravity.");
        // The reply goes out with the flag set to true in both cases, even when nothing changed.
        source.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
        // Returns 1 only when the flag actually flipped.
        return changed ? 1 : 0;
    }

    /** {@code /scene skip} — the way out of a scene that is playing. */
    public static LiteralArgumentBuilder<CommandSourceStack> sceneNode() {
        // Skip has no requirement, so any player can leave their own scene.
        return Commands.m_82127_("scene")
                .then(Commands.m_82127_("skip").executes(ctx -> {
                    Entity sender =
                            ctx.getSource().m_81373_();
                    // A source with no entity, or with a non-player entity, fails this pattern
                    // match and gets the error, because a scene belongs to one player.
                    if (!(sender instanceof ServerPlayer player)) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                                "Only a player can skip his scene."));
                        return 0;
                    }
                    // FirstScenes.skip reports whether a scene was playing; both outcomes are sent
                    // as plain replies with the flag false, and only a real skip returns 1.
                    boolean skipped = FirstScenes.skip(player);
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            skipped ? "Scene skipped."
                                    : "No scene is playing for you."), false);
                    return skipped ? 1 : 0;
                }));
    }
}
