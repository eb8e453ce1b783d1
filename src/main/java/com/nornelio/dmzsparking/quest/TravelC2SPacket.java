package com.nornelio.dmzsparking.quest;

import com.nornelio.dmzsparking.warp.AngelWarp;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkEvent;

/**
 * One pick a player makes in the travel menu. Carries only the target name.
 */
public final class TravelC2SPacket {

    private final String target;

    public TravelC2SPacket(String target) {
        // Null becomes empty so encode never writes null; handle drops empty targets.
        this.target = target == null ? "" : target;
    }

    public TravelC2SPacket(FriendlyByteBuf buf) {
        // Must match the 64-character limit in encode.
        this.target = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(target, 64);
    }

    /** Whether a ferryman within 8 blocks of the player offers this target. */
    public static boolean offeredNear(ServerPlayer player, String target) {
        AABB around = player.m_20191_().m_82400_(8.0D);
        // Each ferryman's list is rebuilt for this player, so unlock and current-dimension rules
        // apply to the pick as well.
        for (Entity who : player.m_9236_().m_6249_(null, around, TravelDestinations::isFerryman)) {
            for (TravelDestinations.Target t : TravelDestinations.targetsFor(who, player)) {
                if (t.key().equals(target)) return true;
            }
        }
        return false;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Runs on the server thread, where the sender and nearby entities are looked up.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // An empty name leads nowhere.
            if (player == null || target.isEmpty()) return;
            // Only a target that a ferryman nearby offers this player is taken.
            if (!offeredNear(player, target)) return;
            AngelWarp.ask(player, target);
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
