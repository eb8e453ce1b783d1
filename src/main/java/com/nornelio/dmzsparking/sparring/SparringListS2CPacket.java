/*
 * Carries an npc's fighter names and battle powers from server to client. The server builds the
 * record and calls encode, the client rebuilds it through the buffer constructor, and handle then
 * opens one of two screens on the client. Names and powers are parallel lists matched by index.
 */
package com.nornelio.dmzsparking.sparring;

import com.nornelio.dmzsparking.client.BattleModeScreen;
import com.nornelio.dmzsparking.client.FighterSelectScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The fighters an npc offers, with their battle powers, sent as a pair of parallel lists.
 * The announcer's list opens the battle-mode screen, any other npc's the fighter select screen.
 */
public record SparringListS2CPacket(String npcId, List<String> fighters, List<Long> powers) {

    public SparringListS2CPacket(FriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so this reads the id, then the names, then the
        // powers, in exactly the order encode writes them; reordering either side misreads every
        // later field.
        this(buffer.m_130136_(64), readNames(buffer), readPowers(buffer));
    }

    private static List<String> readNames(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<String> raus = new ArrayList<>(count);
        for (int i = 0; i < count; i++) raus.add(buffer.m_130136_(64));
        return raus;
    }

    private static List<Long> readPowers(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<Long> raus = new ArrayList<>(count);
        for (int i = 0; i < count; i++) raus.add(buffer.readLong());
        return raus;
    }

    /**
     * Each list is written as its own count followed by its entries, and strings use the bound of
     * 64 that the reading side also uses.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(npcId, 64);
        buffer.m_130130_(fighters.size());
        for (String fighter : fighters) buffer.m_130072_(fighter, 64);
        buffer.m_130130_(powers.size());
        for (long power : powers) buffer.writeLong(power);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The screen is opened from enqueued work so it runs on the game thread, and the
        // DistExecutor call limits it to the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    if (SparringRoster.ANNOUNCER.equals(npcId)) {
                        BattleModeScreen.open(npcId, fighters, powers);
                    } else {
                        FighterSelectScreen.open(npcId, fighters, powers);
                    }
                }));
        context.setPacketHandled(true);
    }
}
