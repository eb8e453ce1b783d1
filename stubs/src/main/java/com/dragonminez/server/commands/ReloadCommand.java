// Stand-in for DragonMineZ's com.dragonminez.server.commands.ReloadCommand (DragonMineZ can't be had here).
package com.dragonminez.server.commands;

import com.dragonminez.common.config.ConfigManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** {@code /dmzreload [scope]} reads DragonMineZ's config files again. Operator level 2. */
public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmzreload").requires(s -> s.m_6761_(2))
                .executes(c -> executeReload(c.getSource(), "config"))
                .then(Commands.m_82129_("scope", StringArgumentType.word())
                        .executes(c -> executeReload(c.getSource(), StringArgumentType.getString(c, "scope")))));
    }

    /** Reads config/dragonminez again, so what was saved there takes effect, and tells the source. */
    public static int executeReload(CommandSourceStack source, String scope) {
        ConfigManager.reload();
        source.m_288197_(() -> Component.m_237113_("DragonMineZ reloaded (" + scope + ")."), true);
        return 1;
    }
}
