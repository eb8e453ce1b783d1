/*
 * A server-to-client message carrying a screen state code, a race text, a percent, a note and a
 * skip flag. The buffer constructor reads the fields in the same order that encode writes them.
 * The handler passes the message to StartChoiceScreen on the client.
 */
package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.client.StartChoiceScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record StartChoiceS2C(byte state, String race, int percent, String note, boolean skip) {

    public static final byte CHOOSE = 0;
    public static final byte PREPARING = 1;
    public static final byte CLOSE = 2;
    public static final byte REGULAR_ONLY = 3;
    public static final byte NO_PROLOGUE = 4;

    /** Longest text sent for the race and the note; longer ones are cut. */
    private static final int TEXT_MOST = 128;

    /**
     * Sends the skip flag as false.
     */
    public StartChoiceS2C(byte state, String race, int percent, String note) {
        this(state, race, percent, note, false);
    }

    /**
     * The reads must match encode's order: byte, text, number, text, flag. Changing one side alone
     * misreads every later field.
     */
    public StartChoiceS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130136_(TEXT_MOST), buf.m_130242_(), buf.m_130136_(TEXT_MOST), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(this.state);
        buf.m_130072_(this.race.length() > TEXT_MOST ? this.race.substring(0, TEXT_MOST) : this.race, TEXT_MOST);
        buf.m_130130_(this.percent);
        buf.m_130072_(this.note.length() > TEXT_MOST ? this.note.substring(0, TEXT_MOST) : this.note, TEXT_MOST);
        buf.writeBoolean(this.skip);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued onto the game thread, and receive runs only on the client
        // distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StartChoiceScreen.receive(this)));
        context.setPacketHandled(true);
    }
}
