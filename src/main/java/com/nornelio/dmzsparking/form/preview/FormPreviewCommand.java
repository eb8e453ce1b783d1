/*
 * Builds the /formpreview command: run bare, or with one word that is suggested from the proposal
 * catalogue's keys, and both paths end in open. open runs its checks in order (world name, player
 * source, known key, registered channel), reports the first that fails as an error and returns 0;
 * only when all pass does it send the open message and return 1.
 */
package com.nornelio.dmzsparking.form.preview;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /formpreview [group.form]} - opens the form-look preview on the
 * player's client, only in a world whose name begins with "Test".
 */
public final class FormPreviewCommand {

    private FormPreviewCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("formpreview")
            .executes(context -> open(context.getSource(), ""))
            .then(Commands.m_82129_("form", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82970_(
                    FormLookProposals.all().keySet(), builder))
                .executes(context -> open(context.getSource(), StringArgumentType.getString(context, "form"))));
    }

    private static int open(CommandSourceStack source, String form) {
        String world = source.m_81377_().m_129910_().m_5462_();
        // The name is lower-cased with Locale.ROOT before the prefix test, so "TestWorld" and
        // "TESTING" both pass; a null name is refused instead of throwing.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_(
                "Only in a world whose name begins with 'Test' - this one is '" + world + "'."));
            return 0;
        }
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only a player can look at the preview."));
            return 0;
        }
        // An empty form skips the lookup and passes through; an unknown key is refused here,
        // before anything is sent.
        if (!form.isEmpty() && !FormLookProposals.all().containsKey(form)) {
            source.m_81352_(Component.m_237113_("No proposal for '" + form + "'. Leave the form out to start with the first."));
            return 0;
        }
        // send returns false while FormPreviewNet.register has not run, so no message goes out.
        if (!FormPreviewNet.send(player, form)) {
            source.m_81352_(Component.m_237113_("The preview is not registered on this server's channel."));
            return 0;
        }
        return 1;
    }
}
