// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.ImportTechniqueC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Imports a shared technique code. */
public class ImportTechniqueC2S implements ServerboundMessage {
    private final String code;

    public ImportTechniqueC2S(String code) {
        this.code = code;
    }

    public String code() { return code; }

    @Override
    public void handle(ServerPlayer sender) {
        System.out.println("[DragonMineZ] technique import from " + sender.m_6302_() + ": " + code);
    }
}
