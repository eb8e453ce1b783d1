/*
 * Carries a trainer id from client to server; the server answers with the sparring list when the
 * player may spar with that master. Decoding and encoding both cap the id at 64 characters. The
 * handler runs on the server thread, refuses the tournament announcer through PackagePause, checks
 * MasterSparring.near and then sends the master's list.
 */
package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Trainer rechts geklickt: die Spar-UI öffnen. */
public record SparringOpenC2SPacket(String npcId) {

    /**
     * Reads at most 64 characters, matching the limit encode writes with.
     */
    public SparringOpenC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(npcId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The work is queued onto the server thread, since it reads player stats and nearby
        // entities; the packet is marked handled right after queuing.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet without a sending player is dropped.
            if (player == null) {
                return;
            }
            // The announcer's arena is refused here and the handler returns at once.
            if ("tournament_announcer".equals(npcId)) {
                PackagePause.refuse(player, "arena");
                return;
            }
            if (!"tournament_announcer".equals(npcId)
                    && !MasterSparring.near(player, npcId)) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.sparring.master_far"), true);
                return;
            }
            if ("tournament_announcer".equals(npcId)) {
                V2Network.sendOpen(player, "");
                V2Network.sendStatus(player);
                return;
            }
            // Same list the sneak-click path sends, here for every player the master's whole
            // roster.
            List<String> available = SparringGate.available(player, npcId);
            SparkingNetwork.sendSparringList(player, npcId, available);
        });
        context.setPacketHandled(true);
    }
}
