// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.RequestITTargetsC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Asks for the instant transmission targets. */
public class RequestITTargetsC2S implements ServerboundMessage {
    /** The Instant Transmission level that opens the targets menu, and the one that reaches other worlds. */
    private static final int MENU_SKILL_LEVEL = 5;
    private static final int CROSS_DIMENSION_SKILL_LEVEL = 10;

    public RequestITTargetsC2S() {
    }


    @Override
    public void handle(ServerPlayer sender) {
        System.out.println("[DragonMineZ] " + sender.m_6302_() + " asks for transmission targets");
    }
}
