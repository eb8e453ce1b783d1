/*
 * Carries a tournament kind together with fighter names and their powers from the server to a
 * player's game. The buffer constructor reads the kind, then a count followed by that many names,
 * then a count followed by that many longs, which is the same order encode writes them. handle
 * queues client work on the main thread. The kind "@expect" only sets the board-expected flag, and
 * any other kind opens the setup screen with both lists.
 */
package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.client.TournamentBoardWish;
import com.nornelio.dmzsparking.client.TournamentSetupScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server tells a player's game what is on offer - the fighters and their
 * powers - and opens the setup screen, or sends the sentinel {@code @expect}
 * to tell the game a board is expected.
 */
public record TournamentSetupS2CPacket(String kind, List<String> fighters, List<Long> powers) {

    public TournamentSetupS2CPacket(
        FriendlyByteBuf buffer){
        // Java evaluates these arguments left to right, so the kind is read before the names and
        // the names before the powers, matching encode.
        this(buffer.m_130136_(64), names(buffer), powers(buffer));
    }

    private static List<String> names(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<String> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buffer.m_130136_(64));
        return out;
    }

    private static List<Long> powers(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<Long> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) out.add(buffer.readLong());
        return out;
    }

    public void encode(FriendlyByteBuf buffer) {
        // Every string is limited to 64 characters both ways, and a longer one fails when it is
        // written.
        buffer.m_130072_(kind, 64);
        buffer.m_130130_(fighters.size());
        for (String fighter : fighters) buffer.m_130072_(fighter, 64);
        buffer.m_130130_(powers.size());
        for (long power : powers) buffer.writeLong(power);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        // The sentinel is checked first, so its fighter and power lists are ignored.
        if ("@expect".equals(kind)) {
            supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> TournamentBoardWish::set));
            supplier.get().setPacketHandled(true);
            return;
        }

        supplier.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TournamentSetupScreen
                        .open("tournament_announcer", kind, fighters, powers)));
        supplier.get().setPacketHandled(true);
    }
}
