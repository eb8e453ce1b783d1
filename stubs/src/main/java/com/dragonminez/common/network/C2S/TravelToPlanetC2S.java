// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.TravelToPlanetC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Flies the sender's space pod to a destination. */
public class TravelToPlanetC2S implements ServerboundMessage {
    private final String destinationId;

    public TravelToPlanetC2S(String destinationId) {
        this.destinationId = destinationId;
    }

    public String destinationId() { return destinationId; }

    @Override
    public void handle(ServerPlayer sender) {
        var dest = com.dragonminez.common.spacepod.SpacePodDestinationRegistry.getServerDestination(destinationId);
        if (dest == null) return;
        System.out.println("[DragonMineZ] " + sender.m_6302_() + " travels to " + dest.id());
    }
}
