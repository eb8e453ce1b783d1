/*
 * Carries the revive screen's contents from server to client: a token, the dragon names, the
 * revivable rows, a note and a close flag. encode writes the fields in a fixed order and the
 * buffer constructor reads them back in that same order. Lists and text are capped on both sides
 * by the same limits.
 */
package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.client.ReviveScreen;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The revive screen's contents: the dragons that can be called and, for each revivable entry, the
 * name, the day, the cause, who did it and where.
 */
public record ReviveOfferS2C(long token, List<String> dragons, List<Row> rows, String note, boolean closed) {

    /**
     * Limits shared by encode and decode: encode clips lists and text to them, and decode rejects
     * counts above them.
     */
    private static final int TEXT_MOST = 256;
    private static final int ROWS_MOST = 64;
    private static final int DRAGONS_MOST = 64;

    public record Row(String key, String nameKey, long day, String cause, String by, int x, int y, int z, boolean allowed, String why) {}

    /// Tells the client to close the screen; carries no data.
    static ReviveOfferS2C close() { return new ReviveOfferS2C(0, List.of(), List.of(), "", true); }

    /**
     * Arguments are read in field order, which must match the order of writes in encode.
     */
    public ReviveOfferS2C(FriendlyByteBuf buffer) {
        this(buffer.readLong(), readDragons(buffer), readRows(buffer), buffer.m_130136_(TEXT_MOST), buffer.readBoolean());
    }

    private static List<String> readDragons(FriendlyByteBuf buffer) {
        int n = buffer.m_130242_();
        // A count above the limit, or a negative one, stops decoding before any list is allocated.
        if (n < 0 || n > DRAGONS_MOST) throw new DecoderException("ReviveOfferS2C: " + n + " dragons");
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buffer.m_130136_(TEXT_MOST));
        return List.copyOf(out);
    }

    private static List<Row> readRows(FriendlyByteBuf buffer) {
        int n = buffer.m_130242_();
        if (n < 0 || n > ROWS_MOST) throw new DecoderException("ReviveOfferS2C: " + n + " rows");
        List<Row> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            out.add(new Row(buffer.m_130136_(TEXT_MOST), buffer.m_130136_(TEXT_MOST), buffer.readLong(),
                buffer.m_130136_(TEXT_MOST), buffer.m_130136_(TEXT_MOST),
                buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.m_130136_(TEXT_MOST)));
        return List.copyOf(out);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeLong(token);
        // At most 64 entries are sent. With 70 dragons, the count written is 64 and the last 6 are
        // dropped, so the decoder's check always passes.
        buffer.m_130130_(Math.min(dragons.size(), DRAGONS_MOST));
        for (int i = 0; i < Math.min(dragons.size(), DRAGONS_MOST); i++) buffer.m_130072_(clip(dragons.get(i)), TEXT_MOST);
        buffer.m_130130_(Math.min(rows.size(), ROWS_MOST));
        for (int i = 0; i < Math.min(rows.size(), ROWS_MOST); i++) {
            var r = rows.get(i);
            buffer.m_130072_(clip(r.key()), TEXT_MOST); buffer.m_130072_(clip(r.nameKey()), TEXT_MOST);
            buffer.writeLong(r.day());
            buffer.m_130072_(clip(r.cause()), TEXT_MOST); buffer.m_130072_(clip(r.by()), TEXT_MOST);
            buffer.writeInt(r.x()); buffer.writeInt(r.y()); buffer.writeInt(r.z());
            buffer.writeBoolean(r.allowed());
            buffer.m_130072_(clip(r.why()), TEXT_MOST);
        }
        buffer.m_130072_(clip(note), TEXT_MOST);
        buffer.writeBoolean(closed);
    }

    /// Cuts text to the codec's limit so that encoding never fails on long text.
    private static String clip(String text) {
        String t = text == null ? "" : text;
        return t.length() > TEXT_MOST ? t.substring(0, TEXT_MOST) : t;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        var context = supplier.get();
        // Runs only on the client side, so a dedicated server never resolves ReviveScreen.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ReviveScreen.receive(this));
        context.setPacketHandled(true);
    }
}
