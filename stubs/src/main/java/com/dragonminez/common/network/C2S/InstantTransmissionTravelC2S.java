// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.util.ITTeleportHelper;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Instant transmission to a remembered master. */
public class InstantTransmissionTravelC2S implements ServerboundMessage.InContext {
    private final String masterId;

    public InstantTransmissionTravelC2S(String masterId) {
        this.masterId = masterId;
    }

    public String masterId() { return masterId; }

    /**
     * On the server's thread, for a sender with stats: to the remembered master's place, for the ki
     * the jump costs from where he stands.
     */
    @Override
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null) return;
            com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).ifPresent(data -> {
                var master = data.getCharacter().getInteractedMasters().get(masterId);
                if (master == null || master.getPos() == null) return;
                int cost = ITTeleportHelper.travelKiCost(ITTeleportHelper.BASE_KI_COST, Math.sqrt(sender.m_20238_(net.minecraft.world.phys.Vec3.m_82539_(master.getPos()))),
                        sender.m_9236_().m_46472_().m_135782_().toString(), master.getDimension());
                String refused = ITTeleportHelper.transmit(sender, data, master.getDimension(), master.getPos(), cost);
                if (refused != null) sender.m_5661_(net.minecraft.network.chat.Component.m_237115_("message.dragonminez.instant_transmission." + refused), true);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
