/*
 * Registers a command that takes one player argument and shows that player's classification lines
 * from Classification.describe, but only when the server's world name starts with "test" in any
 * letter case; it then writes the same lines to the server log.
 */
package com.nornelio.dmzsparking.galaxy;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /classification <player>} - a read-only look at one player's current
 * classification. <b>Works only in a test world</b> - one whose level name
 * begins with {@code test} (case-insensitive). It changes nothing.
 */
public final class ClassificationCommand {
    private ClassificationCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("classification")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(c -> show(c.getSource(), EntityArgument.m_91474_(c, "player"))));
    }

    private static int show(CommandSourceStack source, ServerPlayer target) {
        String world = source.m_81377_().m_129910_().m_5462_();
        // A null name counts as not a test world, and Locale.ROOT keeps lowercasing free of the
        // default locale, so "TestRun" and "TEST_1" pass while "myTest" fails.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_(
                    "Only in a test world (its name begins with \"Test\")."));
            // Returning 0 reports failure, and describe is never called.
            return 0;
        }
        List<String> lines = Classification.describe(target);
        String who = target.m_36316_().getName();
        source.m_288197_(() -> Component.m_237113_(
                "Classification of " + who + " (reading only):")
                .m_130940_(ChatFormatting.AQUA), false);
        // Each line goes out as its own gray message, indented by one space.
        for (String line : lines) {
            source.m_288197_(() -> Component.m_237113_(" " + line)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        // The lines are joined for the log, so lines "a" and "b" become "a | b".
        DMZSparking.LOGGER.info("[Classification] diagnosis for {} in test world '{}': {}",
                who, world, String.join(" | ", lines));
        return 1;
    }
}
