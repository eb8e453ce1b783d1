/*
 * Builds two Brigadier command trees that both start with the literal "school". The player tree
 * sends one answer word to HalfSaiyan or HumanPrologue. The staff tree offers status, search,
 * preview, place and start, and the last three exist only while DevMode.on() holds. Search and
 * start do nothing until the literal "confirm" follows them. Each branch returns 1 when it acts
 * and 0 when it refuses.
 */
package com.nornelio.dmzsparking.origin;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The school's commands: the answer words, and the staff words, some of them only in dev mode. */
public final class SchoolCommand {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private SchoolCommand() {}

    /** The answer words: a player's choice goes to HalfSaiyan when it is one of its words, otherwise
     * to HumanPrologue. */
    public static LiteralArgumentBuilder<CommandSourceStack> answers() {
        // The root has no executes of its own, so "/school" without a word fails to parse and
        // never reaches the lambda.
        return Commands.m_82127_("school")
                .then(Commands.m_82129_("choice", StringArgumentType.word()).executes(c -> {
                    // The source entity is null for the console or a command block; the instanceof
                    // test below turns that into the refusal too.
                    var sender = c.getSource().m_81373_();
                    if (!(sender instanceof net.minecraft.server.level.ServerPlayer player)) {
                        c.getSource().m_81352_(Component.m_237113_("Only a player answers at the school."));
                        return 0;
                    }
                    // word() takes a single unquoted token, so an answer cannot contain spaces.
                    String word = StringArgumentType.getString(c, "choice");
                    // Only HalfSaiyan.ours decides the route; any other word, including one no one
                    // knows, goes to HumanPrologue, whose result becomes the command's result.
                    return HalfSaiyan.ours(word) ? HalfSaiyan.choose(player, word) : HumanPrologue.choose(player, word);
                }));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> operator() {
        return Commands.m_82127_("school")
                // /school status: the state of the school and of Passdorf.
                .then(Commands.m_82127_("status").executes(c -> {
                    // Both reports are joined with a newline into one gold message rather than
                    // sent as two.
                    String line = School.status(c.getSource().m_81377_()) + "\n" + Passdorf.status(c.getSource().m_81377_());
                    // The false flag keeps the status private to the sender instead of announcing
                    // it to other operators.
                    c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), false);
                    return 1;
                }))
                // /school search: asks for 'confirm'; with it, the search and build of the school starts.
                .then(Commands.m_82127_("search")
                        .executes(c -> {
                            // The bare "search" only explains itself and returns 0, so a stray
                            // command never starts a build.
                            c.getSource().m_81352_(Component.m_237113_(
                                    "Add 'confirm': this searches and builds the school in this world, or tries again after a failed search - in an existing world only with [school] buildInExistingWorlds (logged)."));
                            return 0;
                        })
                        .then(Commands.m_82127_("confirm").executes(c -> {
                    // getPlayer() is null when the console runs the command, so "the console"
                    // stands in as the name passed on as the starter.
                    String by = c.getSource().m_230896_() == null ? "the console"
                            : c.getSource().m_230896_().m_36316_().getName();
                    String line = School.startSearch(c.getSource().m_81377_(), by);
                    // The true flag also announces the outcome to operators, unlike status and
                    // preview.
                    c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
                    return 1;
                })))
                // /school preview: previews the school where the player stands, in a test world only.
                .then(Commands.m_82127_("preview").requires(s -> DevMode.on()).executes(c -> {
                    // Null when no player runs the command, since the preview is taken where the
                    // player stands.
                    var player = c.getSource().m_230896_();
                    if (player == null) {
                        c.getSource().m_81352_(Component.m_237113_("Stand where the school should be."));
                        return 0;
                    }
                    if (!School.testWorld(c.getSource().m_81377_())) {
                        c.getSource().m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
                        return 0;
                    }
                    // Each preview line goes out as its own yellow message; the lambda captures
                    // that iteration's line.
                    for (String line : School.preview(player))
                        c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.YELLOW), false);
                    return 1;
                }))
                // /school place <code>: sets the previewed build down.
                .then(Commands.m_82127_("place").requires(s -> DevMode.on())
                        .then(Commands.m_82129_("code", StringArgumentType.word()).executes(c -> {
                    var player = c.getSource().m_230896_();
                    if (player == null) {
                        c.getSource().m_81352_(Component.m_237113_("Only the player who previewed the place can set it."));
                        return 0;
                    }
                    // The code is one word and is checked by School.place against this player's
                    // preview; its reply text is shown unchanged.
                    String line = School.place(player, StringArgumentType.getString(c, "code"));
                    c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
                    return 1;
                })))
                // /school start <player>: after 'confirm', starts the human prologue for a test.
                .then(Commands.m_82127_("start").requires(s -> DevMode.on())
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    c.getSource().m_81352_(Component.m_237113_(
                                            "Add 'confirm': this turns the character's record into a running human prologue - for a test world only (logged)."));
                                    return 0;
                                })
                                .then(Commands.m_82127_("confirm").executes(c -> {
                                    // The selector must resolve to exactly one player or Brigadier
                                    // reports the error; the starting player may be null from the
                                    // console.
                                    String line = HumanPrologue.startForTest(EntityArgument.m_91474_(c, "player"),
                                            c.getSource().m_230896_());
                                    // Success is recognised only by the phrase " begins the " in
                                    // the returned text; any other reply is shown as a failure and
                                    // returns 0.
                                    if (!line.contains(" begins the ")) {
                                        c.getSource().m_81352_(Component.m_237113_(line));
                                        return 0;
                                    }
                                    c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), true);
                                    return 1;
                                }))));
    }
}
