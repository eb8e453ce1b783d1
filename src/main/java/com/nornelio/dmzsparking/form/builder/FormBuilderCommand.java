/*
 * Registers /formbuilder, which opens the form editor on the player's active form, or on a named
 * group and form after checking that this form exists. Group suggestions list the stack form
 * groups followed by the groups of the sender's race. Form suggestions list the forms of the group
 * that group() resolves. Opening checks permission again, sends the player's builder info through
 * FormBuilderNet.tell, and then asks the client to open the editor with a FormLookNet look.
 */
package com.nornelio.dmzsparking.form.builder;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.nornelio.dmzsparking.form.preview.FormLookNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /formbuilder command.
 */
public final class FormBuilderCommand {

    private FormBuilderCommand() {
    }

    /**
     * Open the builder on your active form, or on a named one.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // The requires check hides the command from sources that mayOpen rejects. The bare form
        // passes empty group and form strings, which open() reads as the active form.
        return Commands.m_82127_("formbuilder")
            .requires(FormBuilderNet::mayOpen)
            .executes(source -> open(source, "", ""))
            .then(Commands.m_82129_("group", StringArgumentType.word())
                .suggests((source, suggestions) -> SharedSuggestionProvider.m_82970_(
                    groups(source.getSource()), suggestions))
                .then(Commands.m_82129_("form", StringArgumentType.word())
                    .suggests((source, suggestions) -> SharedSuggestionProvider.m_82970_(
                        forms(source.getSource(), StringArgumentType.getString(source, "group")), suggestions))
                    .executes(source -> open(source,
                        StringArgumentType.getString(source, "group"),
                        StringArgumentType.getString(source, "form")))));
    }

    private static String race(CommandSourceStack source) {
        // A non-player source, such as the console, has no race. Returning null makes groups()
        // offer only stack groups and makes group() find only stack groups.
        if (!(source.m_81373_() instanceof ServerPlayer player)) return null;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats == null ? null : stats.getCharacter().getRaceName();
    }

    private static List<String> groups(CommandSourceStack source) {
        // The key set is copied into a new list so that addAll does not write into the config map.
        // A name used by both a stack group and a race group is suggested twice.
        List<String> groups = new ArrayList<>(ConfigManager.getAllStackForms().keySet());
        String race = race(source);
        // Races with no form config return null here, so they add nothing.
        if (race != null && ConfigManager.getAllFormsForRace(race) != null) {
            groups.addAll(ConfigManager.getAllFormsForRace(race).keySet());
        }
        return groups;
    }

    private static List<String> forms(CommandSourceStack source, String group) {
        FormConfig config = group(source, group);
        // An unknown group yields no form suggestions instead of an error.
        return config == null ? List.of() : new ArrayList<>(config.getForms().keySet());
    }

    /** A form group by name - a stack form group first, then one of the player's race. */
    private static FormConfig group(CommandSourceStack source, String group) {
        FormConfig stack = ConfigManager.getStackFormGroup(group);
        if (stack != null) return stack;
        String race = race(source);
        return race == null ? null : ConfigManager.getFormGroup(race, group);
    }

    private static int open(CommandContext<CommandSourceStack> command, String group, String form) {
        CommandSourceStack source = command.getSource();
        // A failed permission check or a non-player sender gets the error text and a result of 0,
        // which reports the command as failed.
        if (!FormBuilderNet.mayOpen(source)
            || !(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_(
                "Only an operator player (or the single-player host) can open the form builder, on "
                    + "themselves - and only while formBuilder.enabled is on."));
            return 0;
        }
        // Only a named form is checked before opening. An empty group skips the check and opens
        // the active form.
        if (!group.isEmpty()) {
            FormConfig config = group(source, group);
            if (config == null || config.getForm(form) == null) {
                source.m_81352_(Component.m_237113_("No form " + group + "." + form
                    + " for your race or as a stack form."));
                return 0;
            }
        }
        // Send the player's builder info first, then open the editor through the form look channel.
        FormBuilderNet.tell(player, true, "");
        boolean sent = FormLookNet.send(player, new FormLookNet.Look((byte) 6, group, form, 0, 0));
        if (!sent) {
            source.m_81352_(Component.m_237113_("The form builder is not registered on this server's channel."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Form builder opened"
            + (group.isEmpty() ? " on your active form." : " on " + group + "." + form + ".")), false);
        // A result of 1 reports one successful execution to Brigadier.
        return 1;
    }
}
