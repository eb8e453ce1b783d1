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
        if (dest == null || sender.m_20194_() == null) return;
        if (dest.unlockRules() != null && !dest.unlockRules().test(sender)) {
            sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.spacepod.locked"), true);
            return;
        }
        var key = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                new net.minecraft.resources.ResourceLocation(dest.dimension()));
        net.minecraft.server.level.ServerLevel level = sender.m_20194_().m_129880_(key);
        if (level == null) {
            sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.spacepod.no_world"), true);
            return;
        }
        var at = dest.resolvePosition(net.minecraft.world.phys.Vec3.m_82539_(level.m_220360_()));
        sender.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, sender.m_146908_(), sender.m_146909_());
    }
}
