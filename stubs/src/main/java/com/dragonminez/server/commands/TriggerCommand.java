// Stand-in for DragonMineZ's dmztrigger command (DragonMineZ can't be had here).
package com.dragonminez.server.commands;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * {@code /dmztrigger <player> form <group> <form>} puts the player into a form of his race's config,
 * {@code form base} takes him out; {@code stackform <group> <form>} and {@code stackform clear} do the
 * same for a stack form; the player and those tracking him are sent his stats. Operator level 2.
 */
public final class TriggerCommand {
    private TriggerCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmztrigger").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("form")
                                .then(Commands.m_82127_("base").executes(c -> run(c, false, "", "")))
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .then(Commands.m_82129_("form", StringArgumentType.word())
                                                .executes(c -> run(c, false, StringArgumentType.getString(c, "group"),
                                                        StringArgumentType.getString(c, "form"))))))
                        .then(Commands.m_82127_("stackform")
                                .then(Commands.m_82127_("clear").executes(c -> run(c, true, "", "")))
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .then(Commands.m_82129_("form", StringArgumentType.word())
                                                .executes(c -> run(c, true, StringArgumentType.getString(c, "group"),
                                                        StringArgumentType.getString(c, "form"))))))));
    }

    private static int run(CommandContext<CommandSourceStack> c, boolean stack, String group, String form) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(c, "player");
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return fail(c, player.m_6302_() + " has no character.");
        Character character = data.getCharacter();
        String race = character.getRaceName();
        if (!group.isEmpty() && (stack ? ConfigManager.getStackForm(group, form) : ConfigManager.getForm(race, group, form)) == null) {
            return fail(c, "No form " + group + "." + form + (stack ? "." : " for " + race + "."));
        }
        if (stack) {
            character.setActiveStackForm(group, form);
        } else {
            String oldGroup = character.getActiveFormGroup();
            String oldForm = character.getActiveForm();
            if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FormChangeEvent(player, oldGroup, oldForm, group, form, !group.isEmpty()))) {
                return fail(c, "The form change was refused.");
            }
            character.setActiveForm(group, form);
        }
        // The player and those tracking him see him in it.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        String now = group.isEmpty() ? "base" : group + "." + form;
        c.getSource().m_288197_(() -> Component.m_237113_(player.m_6302_() + (stack ? " stacks " : " is in ") + now + "."), true);
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> c, String why) {
        c.getSource().m_81352_(Component.m_237113_(why));
        return 0;
    }
}
