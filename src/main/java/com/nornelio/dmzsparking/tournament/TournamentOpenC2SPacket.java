package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.divine.SparkingNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player asks for the tournament setup of a table (a tournament kind); the server answers
 * with the roster's fighters and their powers, which open the setup screen.
 */
public record TournamentOpenC2SPacket(String table) {

    public TournamentOpenC2SPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(table, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) open(player);
        });
        context.setPacketHandled(true);
    }

    private void open(ServerPlayer player) {
        // Only a known kind is answered; anything else is dropped without a message, as at the start.
        try {
            TournamentState.Kind.valueOf(table);
        } catch (IllegalArgumentException unknown) {
            return;
        }
        List<String> fighters = new ArrayList<>(TournamentRoster.everyone());
        List<Long> powers = new ArrayList<>(fighters.size());
        // Parallel lists: the power at i belongs to the fighter at i.
        for (String fighter : fighters) powers.add(Math.max(0L, BattlePower.of(fighter)));
        SparkingNetwork.sendTournamentSetup(player, table, fighters, powers);
    }
}
