// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.util.ITTeleportHelper;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Instant transmission to another player. */
public class InstantTransmissionTravelToPlayerC2S implements ServerboundMessage.InContext {
    private final UUID targetId;

    public InstantTransmissionTravelToPlayerC2S(UUID targetId) {
        this.targetId = targetId;
    }

    public UUID targetId() { return targetId; }

    /**
     * On the server's thread, for a sender with stats: to the online player's place, for the ki the
     * jump costs from where he stands.
     */
    @Override
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).ifPresent(data -> {
                var other = sender.m_20194_() == null ? null : sender.m_20194_().m_6846_().m_11259_(targetId);
                if (other == null) return;
                String there = other.m_9236_().m_46472_().m_135782_().toString();
                int cost = ITTeleportHelper.travelKiCost(ITTeleportHelper.BASE_KI_COST, Math.sqrt(sender.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(other.m_20183_()))),
                        sender.m_9236_().m_46472_().m_135782_().toString(), there);
                String refused = ITTeleportHelper.transmit(sender, data, there, other.m_20183_(), cost);
                if (refused != null) sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.instant_transmission." + refused), true);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
