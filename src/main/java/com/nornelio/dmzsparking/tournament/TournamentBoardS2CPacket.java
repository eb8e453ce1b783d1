package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.client.TournamentBoardScreen;
import com.nornelio.dmzsparking.client.TournamentBoardWish;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The whole bracket for the board, names resolved on the server: kind, phase and round, then
 * four parallel lists with one entry per pairing (its round, both names and the winner, ""
 * while undecided).
 */
public record TournamentBoardS2CPacket(String kind, String phase, int round, List<Integer> rounds,
                                       List<String> lefts, List<String> rights, List<String> winners) {

    /** The most pairings a board carries: 32 fighters make 31 fights. */
    private static final int MOST = 64;

    public TournamentBoardS2CPacket(FriendlyByteBuf buffer) {
        // Read order must match encode.
        this(buffer.m_130136_(32), buffer.m_130136_(32), buffer.m_130242_(),
                numbers(buffer), names(buffer), names(buffer), names(buffer));
    }

    private static List<Integer> numbers(FriendlyByteBuf buffer) {
        int count = Math.max(0, Math.min(buffer.m_130242_(), 1024));
        List<Integer> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            int each = buffer.m_130242_();
            if (i < MOST) out.add(each);
        }
        return out;
    }

    private static List<String> names(FriendlyByteBuf buffer) {
        int count = Math.max(0, Math.min(buffer.m_130242_(), 1024));
        List<String> out = new ArrayList<>(Math.min(count, MOST));
        for (int i = 0; i < count; i++) {
            String each = buffer.m_130136_(64);
            if (i < MOST) out.add(each);
        }
        return out;
    }

    /** A board without pairings: nothing to show. */
    public boolean isEmpty() {
        return rounds.isEmpty();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(kind, 32);
        buffer.m_130072_(phase, 32);
        buffer.m_130130_(round);
        buffer.m_130130_(rounds.size());
        for (int r : rounds) buffer.m_130130_(r);
        for (List<String> list : List.of(lefts, rights, winners)) {
            buffer.m_130130_(list.size());
            for (String name : list) buffer.m_130072_(name, 64);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        // A board the player asked for opens; any other only replaces one already open.
        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (TournamentBoardWish.take()) {
                TournamentBoardScreen.show(this);
            } else {
                TournamentBoardScreen.refresh(this);
            }
        }));
        supplier.get().setPacketHandled(true);
    }
}
