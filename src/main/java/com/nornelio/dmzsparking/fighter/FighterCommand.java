/*
 * Builds the Brigadier subtree for "fighters", which sits under /dmzsparking as the reset hint
 * shows. Each executable branch reads its sender and arguments from the context and hands them to
 * Fighters, SaiyanCircle, PersonCard, FighterLife or KanonCast. It then echoes the text they
 * return as feedback, or returns their result as the command result. The reset branches for forms
 * and power are built by resetNode and all end in reset, which resolves the targets before
 * previewing or applying. Test branches need dev mode and the level-2 requirement, and all but
 * census also need a world whose name begins with "test".
 */
package com.nornelio.dmzsparking.fighter;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * <p>{@code /dmzsparking fighters …}: the commands of the Z Fighters.</p>
 */
public final class FighterCommand {

    /**
     * Only static builders live here, so no instance is ever made.
     */
    private FighterCommand() {
    }

    /**
     * Returns a fresh, unregistered builder on each call; attaching it under the parent literal is
     * left to the caller.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The bare "fighters" literal sends each line of Fighters.list for the sender as its own
        // feedback message.
        return Commands.m_82127_("fighters")
                .executes(c -> {
                    ServerPlayer sender = c.getSource().m_81375_();
                    Fighters.list(sender).forEach(line ->
                            c.getSource().m_288197_(() -> line, false));
                    return 1;
                })
                .then(Commands.m_82127_("circle")
                        .executes(c -> {
                            // The bare "circle" calls SaiyanCircle.offer, while begin and back
                            // need a token naming what is begun or undone.
                            SaiyanCircle.offer(c.getSource().m_81375_());
                            return 1;
                        })
                        .then(Commands.m_82127_("begin")
                                .then(Commands.m_82129_("token", LongArgumentType.longArg(1))
                                        .executes(c -> {
                                            // longArg(1) makes the parser refuse 0 and negative
                                            // tokens, so begin and back only ever receive a token
                                            // of at least 1.
                                            SaiyanCircle.begin(c.getSource().m_81375_(),
                                                    LongArgumentType.getLong(c, "token"));
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("back")
                                .then(Commands.m_82129_("token", LongArgumentType.longArg(1))
                                        .executes(c -> {
                                            // Uses the same token rule as begin: the parser
                                            // rejects anything below 1 before this call.
                                            SaiyanCircle.back(c.getSource().m_81375_(),
                                                    LongArgumentType.getLong(c, "token"));
                                            return 1;
                                        }))))
                // 'key' names a person of the Z Fighters file, 'action' what to do with them.
                .then(Commands.m_82127_("person")
                        .then(Commands.m_82129_("key", StringArgumentType.string())
                                .then(Commands.m_82129_("action", StringArgumentType.word())
                                        .executes(c -> {
                                            // The key is parsed with string(), so a quoted key may
                                            // hold spaces, while the action is a single word.
                                            ServerPlayer sender = c.getSource().m_81375_();
                                            String key = StringArgumentType.getString(c, "key");
                                            String action = StringArgumentType.getString(c, "action");
                                            // 'card' shows the person's card again; any other action is carried out
                                            return "card".equals(action)
                                                    ? PersonCard.again(c.getSource(), sender, key)
                                                    : PersonCard.act(c.getSource(), sender, key, action);
                                        }))))
                // Without an action the person's life card is shown.
                .then(Commands.m_82127_("life")
                        .then(Commands.m_82129_("key", StringArgumentType.string())
                                .executes(c -> FighterLife.act(c.getSource(),
                                        c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "key"), "card"))
                        .then(Commands.m_82129_("action", StringArgumentType.word())
                                .executes(c -> FighterLife.act(c.getSource(),
                                        c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "key"),
                                        StringArgumentType.getString(c, "action"))))))
                // Without "on" or "off" the switch is only reported, not changed.
                .then(Commands.m_82127_("sense")
                        .executes(c -> FighterLife.senseCommand(c.getSource(),
                                c.getSource().m_81375_(), null))
                        .then(Commands.m_82127_("on")
                                .executes(c -> FighterLife.senseCommand(c.getSource(),
                                        c.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(c -> FighterLife.senseCommand(c.getSource(),
                                        c.getSource().m_81375_(), false))))
                // Lists the cast; also usable without a player.
                .then(Commands.m_82127_("canon")
                        .executes(c -> {
                            // This branch uses m_230896_ where the other branches use m_81375_,
                            // and its result is passed to KanonCast.census unchanged.
                            ServerPlayer sender = c.getSource().m_230896_();
                            // Each census line becomes a separate plain literal message with no
                            // colour, unlike the gold and aqua test output.
                            for (String line : KanonCast.census(c.getSource().m_81377_(), sender)) {
                                c.getSource().m_288197_(() ->
                                        net.minecraft.network.chat.Component.m_237113_(line), false);
                            }
                            return 1;
                        }))
                .then(Commands.m_82127_("reset")
                        .requires(s -> s.m_6761_(2))
                        .then(resetNode("forms"))
                        .then(resetNode("power")))
                .then(Commands.m_82127_("test")
                        .requires(s -> DevMode.on() && s.m_6761_(2))
                        .then(Commands.m_82127_("encounter")
                                .executes(c -> {
                                    ServerPlayer sender = c.getSource().m_81375_();
                                    // A return of 0 reports failure; testWorld has already sent
                                    // the error, so nothing more is said here.
                                    if (!testWorld(c.getSource())) return 0;
                                    String result = Fighters.encounter(sender);
                                    c.getSource().m_288197_(() ->
                                            Component.m_237113_(result)
                                                    .m_130940_(ChatFormatting.GOLD), false);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("advance")
                                .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 400))
                                        .executes(c -> {
                                            ServerPlayer sender = c.getSource().m_81375_();
                                            if (!testWorld(c.getSource())) return 0;
                                            // The single summary string from Fighters.advance is
                                            // shown in gold, the same as the encounter result.
                                            String result = Fighters.advance(sender,
                                                    IntegerArgumentType.getInteger(c, "days"));
                                            c.getSource().m_288197_(() ->
                                                    Component.m_237113_(result)
                                                            .m_130940_(ChatFormatting.GOLD), false);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("show")
                                .executes(c -> {
                                    ServerPlayer sender = c.getSource().m_81375_();
                                    if (!testWorld(c.getSource())) return 0;
                                    // Unlike encounter and advance, show returns several lines,
                                    // and each is sent separately in aqua.
                                    Fighters.show(sender).forEach(line ->
                                            c.getSource().m_288197_(() ->
                                                    Component.m_237113_(line)
                                                            .m_130940_(ChatFormatting.AQUA), false));
                                    return 1;
                                }))
                        .then(Commands.m_82127_("census")
                                .executes(c -> {
                                    // Census neither reads a player nor calls testWorld, so once
                                    // dev mode and the permission pass it runs in any world.
                                    String line = Fighters.census(c.getSource().m_81377_());
                                    c.getSource().m_288197_(() ->
                                            Component.m_237113_(line)
                                                    .m_130940_(ChatFormatting.GOLD), false);
                                    return 1;
                                })));
    }

    /**
     * <p>Reset for all, for one player or for one person. Without the word 'confirm' at the end
     * the call only shows what would be reset; nothing changes.</p>
     */
    private static LiteralArgumentBuilder<CommandSourceStack> resetNode(String what) {
        // This is called once for "forms" and once for "power", with what captured in every
        // lambda. Each of the three scopes has a preview leaf and a trailing "confirm" leaf, and
        // an empty arg stands for "all".
        return Commands.m_82127_(what)
                .then(Commands.m_82127_("all")
                        .executes(c -> reset(c.getSource(), what, "all", "", false))
                        .then(Commands.m_82127_("confirm")
                                .executes(c -> reset(c.getSource(), what, "all", "", true))))
                .then(Commands.m_82127_("player")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> reset(c.getSource(), what, "player",
                                        StringArgumentType.getString(c, "name"), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(c -> reset(c.getSource(), what, "player",
                                                StringArgumentType.getString(c, "name"), true)))))
                .then(Commands.m_82127_("person")
                        .then(Commands.m_82129_("key", StringArgumentType.string())
                                .executes(c -> reset(c.getSource(), what, "person",
                                        StringArgumentType.getString(c, "key"), false))
                                .then(Commands.m_82127_("confirm")
                                        .executes(c -> reset(c.getSource(), what, "person",
                                                StringArgumentType.getString(c, "key"), true)))));
    }

    /**
     * Resolves targets first, then lets Fighters.reset either describe or apply the change for
     * exactly those keys. The returned count is the number of targets.
     */
    private static int reset(CommandSourceStack source, String what, String scope, String arg,
                             boolean confirm) {
        java.util.List<String> keys = Fighters.resetTargets(source.m_81377_(), scope, arg);
        // Null means the scope and arg matched nobody and yields an error with result 0. An empty
        // list is a valid target set that still goes through reset.
        if (keys == null) {
            source.m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("Nobody known by that: " + scope + " " + arg));
            return 0;
        }
        // The confirm flag is passed through, so the same call produces the preview lines when
        // confirm is false.
        java.util.List<String> lines = Fighters.reset(source.m_81377_(), what, keys, confirm);
        // Gold marks applied changes and yellow marks a preview, so the two are told apart in
        // chat.
        lines.forEach(line -> source.m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_(line).m_130940_(confirm ? ChatFormatting.GOLD : ChatFormatting.YELLOW), true));
        // The hint is only shown for a preview with at least one target, because an empty set has
        // nothing to confirm.
        if (!confirm && !keys.isEmpty()) {
            // A person key is re-quoted because the key argument is parsed with string(). For
            // example, power, person and key "x y" give /dmzsparking fighters reset power person
            // "x y" confirm, while forms and all give /dmzsparking fighters reset forms all
            // confirm.
            String cmd = "/dmzsparking fighters reset " + what + " " + scope
                    + (arg.isEmpty() ? "" : " " + (scope.equals("person") ? "\"" + arg + "\"" : arg))
                    + " confirm";
            source.m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_("Nothing changed yet. To do it: " + cmd)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // The result is 0 for an empty target set, even with confirm, and otherwise the number of
        // keys.
        return keys.size();
    }

    /**
     * Acts as a guard: it sends its own error and returns false, and callers then return 0.
     */
    private static boolean testWorld(CommandSourceStack source) {
        // Test commands only run in worlds whose name begins with "test".
        String name = source.m_81377_().m_129910_().m_5462_();
        // The comparison is lower-cased with Locale.ROOT, so "TestWorld" and "testing2" pass,
        // while "my test" fails because only the start of the name counts.
        if (name != null && name.toLowerCase(java.util.Locale.ROOT).startsWith("test")) {
            return true;
        }
        source.m_81352_(net.minecraft.network.chat.Component
                .m_237113_("Only in a test world (its name begins with \"Test\")."));
        return false;
    }
}
