// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.CommandWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Runs server commands (with @p as the wisher). */
public class CommandWish extends Wish {
    private final String[] commands;

    public CommandWish(String name, String description, String[] commands) {
        super("command", name, description);
        this.commands = commands;
    }

    public String[] getCommands() { return commands; }

    @Override
    public void grant(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        for (String c : commands) {
            String line = c.replace("@p", player.m_6302_());
            System.out.println("[DragonMineZ] wish command for " + player.m_6302_() + ": /" + line);
            player.m_20194_().m_129892_().m_230957_(player.m_20203_().m_81324_(), line);
        }
    }
}
