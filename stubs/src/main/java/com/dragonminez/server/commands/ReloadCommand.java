// Stand-in for DragonMineZ's com.dragonminez.server.commands.ReloadCommand (DragonMineZ can't be had here).
package com.dragonminez.server.commands;

import net.minecraft.commands.CommandSourceStack;

public class ReloadCommand {
    /** What the last reload asked for, kept so it can be read back. */
    private static String lastScope;
    private static int reloads;

    public static int executeReload(CommandSourceStack source, String scope) {
        lastScope = scope;
        reloads++;
        System.out.println("[DragonMineZ] /dmzreload " + scope + " (reload #" + reloads + ")");
        return 1;
    }

    public static String lastScope() { return lastScope; }

    public static int reloads() { return reloads; }
}
