/*
 * Builds the /ownship command tree, where each player subcommand passes the executing player to
 * one OwnShipMenu method. Launch, upgrade and pack come in pairs: the bare word calls the method
 * with false and the confirm word calls it with true, so both reach the same method and it decides
 * what each form does. Paint without a colour shows a card; with a colour it passes the typed word
 * unchecked to OwnShipMenu.paint, and the suggestions list the dye names. Only the gt branch needs
 * permission level 2, and it acts on a chosen player rather than the sender.
 */
package com.nornelio.dmzsparking.vehicle.own;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.nornelio.dmzsparking.vehicle.GtShipGift;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;

/**
 * /ownship ...
 */
public final class OwnShipCommands {
    private OwnShipCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The name argument takes the whole rest of the line as a greedy string, spaces included,
        // while the paint colour is a single word.
        return Commands.m_82127_("ownship")
                .then(Commands.m_82127_("menu").executes(ctx -> run(ctx, OwnShipMenu::show)))
                .then(Commands.m_82127_("close").executes(ctx -> run(ctx, OwnShipMenu::close)))
                .then(Commands.m_82127_("launch")
                        .executes(ctx -> run(ctx, player -> OwnShipMenu.launch(player, false)))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> run(ctx, player -> OwnShipMenu.launch(player, true)))))
                .then(Commands.m_82127_("upgrade")
                        .executes(ctx -> run(ctx, player -> OwnShipMenu.upgrade(player, false)))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> run(ctx, player -> OwnShipMenu.upgrade(player, true)))))
                .then(Commands.m_82127_("paint")
                        .executes(ctx -> run(ctx, OwnShipMenu::paintCard))
                        .then(Commands.m_82129_("colour", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider
                                        .m_82981_(Arrays.stream(DyeColor.values())
                                                .map(DyeColor::m_41065_), builder))
                                .executes(ctx -> run(ctx, player -> OwnShipMenu.paint(player,
                                        StringArgumentType.getString(ctx, "colour"))))))
                .then(Commands.m_82127_("pack")
                        .executes(ctx -> run(ctx, player -> OwnShipMenu.pack(player, false)))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> run(ctx, player -> OwnShipMenu.pack(player, true)))))
                .then(Commands.m_82127_("deploy")
                        .executes(ctx -> run(ctx, OwnShipMenu::deploy))
                        .then(Commands.m_82127_("cancel")
                                .executes(ctx -> run(ctx, OwnShipMenu::cancelDeploy))))
                .then(Commands.m_82127_("name")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(ctx -> run(ctx, player -> OwnShipMenu.rename(player,
                                        StringArgumentType.getString(ctx, "name"))))))
                .then(Commands.m_82127_("capsule").executes(ctx -> run(ctx, OwnShipMenu::reissue)))
                .then(Commands.m_82127_("gt").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    // GtShipGift.give returns null on success, or otherwise a
                                    // translation key, which is sent to the source as an error
                                    // with result 0.
                                    String reason = GtShipGift.give(EntityArgument.m_91474_(ctx, "player"), true);
                                    if (reason != null) {
                                        ctx.getSource().m_81352_(Component.m_237115_(reason));
                                        return 0;
                                    }
                                    return 1;
                                })));
    }

    /**
     * A source that is not a player, such as the console, does nothing and gets 0; otherwise the
     * action runs and 1 is returned, whatever the action did.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, Consumer<ServerPlayer> action) {
        ServerPlayer player = ctx.getSource().m_230896_();
        if (player == null) {
            return 0;
        }
        action.accept(player);
        return 1;
    }
}
