/*
 * Carries the tournament screen's data from server to client. encode writes every field in a fixed
 * order and puts a count before each list, and the buffer constructor reads them back in exactly
 * that order, so the two must change together. Lists are capped on both sides, and strings are cut
 * to TEXT characters before writing. On receipt, handle queues the screen update on the main
 * thread and runs it only on a client.
 */
package com.nornelio.dmzsparking.cup;

import com.nornelio.dmzsparking.client.CupScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: das Angebot für den Turnier-Bildschirm.
 *
 * <p>Texte werden auf {@link #TEXT} Zeichen gekürzt, Listen auf {@link #MOST} bzw.
 * {@link #MOST_POOL} Einträge begrenzt.
 */
public record CupOfferS2C(byte state,
                          int venue,
                          boolean host,
                          boolean ringOut,
                          List<Person> people,
                          List<Entrant> pool,
                          boolean titles,
                          String note,
                          int npc,
                          String npcName,
                          boolean dmzHost,
                          List<CupVenues.Line> board,
                          List<String> fill,
                          int fillTo,
                          BlockPos watch) {

    public static final byte HOST = 0;
    public static final byte REFUSED = 1;
    public static final byte RUNNING = 2;
    public static final byte INVITED = 3;

    /** Höchstlänge eines Textfelds. */
    private static final int TEXT = 96;
    /** Höchstzahl an Personen und Brettzeilen. */
    private static final int MOST = 32;
    /** Höchstzahl an Teilnehmern und Füllnamen. */
    private static final int MOST_POOL = 128;

    public static final byte PLAYER = 0;
    public static final byte MET = 1;
    public static final byte STORY = 2;
    public static final byte CUP = 3;

    // Bits für Entrant.flags
    public static final int IN_FIELD = 1;
    public static final int PENDING = 2;
    public static final int IS_HOST = 4;
    public static final int FRIEND = 8;
    public static final int RIVAL = 16;
    public static final int SUGGESTED = 32;
    /** Ein Titelträger. */
    public static final int TITLE = 64;
    /** Man selbst. */
    public static final int YOU = 128;

    public record Person(UUID id, String name, String power, boolean alive) {}

    public record Entrant(byte source, String key, String name, String origin, String look,
                          String power, long health, long melee, long ki, int flags) {
        /**
         * True if any bit of flag is set in flags. For example, flags 6 has PENDING and IS_HOST
         * but not IN_FIELD, and has(IN_FIELD | PENDING) is still true.
         */
        public boolean has(int flag) {
            return (flags & flag) != 0;
        }
    }

    /**
     * The arguments to this(...) are evaluated left to right, so this inline order is the read
     * order and must mirror encode. The last value is read only when the boolean before it is
     * true; otherwise watch is null.
     */
    public CupOfferS2C(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                readPeople(buf), readPool(buf), buf.readBoolean(), buf.m_130136_(TEXT), buf.readInt(),
                buf.m_130136_(TEXT), buf.readBoolean(), readBoard(buf), readFill(buf), buf.m_130242_(),
                buf.readBoolean() ? buf.m_130135_() : null);
    }

    private static List<Person> readPeople(FriendlyByteBuf buf) {
        // The count is capped on read as well as on write, which bounds how many entries a
        // received count can make the client create; encode never writes more than MOST.
        int n = Math.min(MOST, buf.m_130242_());
        List<Person> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(new Person(buf.m_130259_(), buf.m_130136_(TEXT), buf.m_130136_(TEXT),
                    buf.readBoolean()));
        }
        return out;
    }

    private static List<Entrant> readPool(FriendlyByteBuf buf) {
        int n = Math.min(MOST_POOL, buf.m_130242_());
        List<Entrant> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The field order must match the pool loop in encode: the source byte, five strings,
            // three numbers, then flags.
            out.add(new Entrant(buf.readByte(), buf.m_130136_(TEXT), buf.m_130136_(TEXT),
                    buf.m_130136_(TEXT), buf.m_130136_(TEXT), buf.m_130136_(TEXT),
                    buf.m_130258_(), buf.m_130258_(), buf.m_130258_(), buf.m_130242_()));
        }
        return out;
    }

    private static List<CupVenues.Line> readBoard(FriendlyByteBuf buf) {
        int n = Math.min(MOST, buf.m_130242_());
        List<CupVenues.Line> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(new CupVenues.Line(buf.m_130242_(), buf.m_130136_(TEXT), buf.m_130136_(TEXT)));
        }
        return out;
    }

    private static List<String> readFill(FriendlyByteBuf buf) {
        int n = Math.min(MOST_POOL, buf.m_130242_());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(TEXT));
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(state);
        buf.m_130130_(venue);
        buf.writeBoolean(host);
        buf.writeBoolean(ringOut);

        // Only the first MOST people are sent. With 40 people, 32 are written and the count
        // written is 32, so the reader's loop stays in step.
        int p = Math.min(MOST, people.size());
        buf.m_130130_(p);
        for (int i = 0; i < p; i++) {
            Person one = people.get(i);
            buf.m_130077_(one.id());
            buf.m_130072_(cut(one.name()), TEXT);
            buf.m_130072_(cut(one.power()), TEXT);
            buf.writeBoolean(one.alive());
        }

        int e = Math.min(MOST_POOL, pool.size());
        buf.m_130130_(e);
        for (int i = 0; i < e; i++) {
            Entrant one = pool.get(i);
            buf.writeByte(one.source());
            buf.m_130072_(cut(one.key()), TEXT);
            buf.m_130072_(cut(one.name()), TEXT);
            buf.m_130072_(cut(one.origin()), TEXT);
            buf.m_130072_(cut(one.look()), TEXT);
            buf.m_130072_(cut(one.power()), TEXT);
            // Negative values are written as 0, so the client never receives a negative health,
            // melee or ki.
            buf.m_130103_(Math.max(0L, one.health()));
            buf.m_130103_(Math.max(0L, one.melee()));
            buf.m_130103_(Math.max(0L, one.ki()));
            buf.m_130130_(one.flags());
        }

        buf.writeBoolean(titles);
        buf.m_130072_(cut(note), TEXT);
        buf.writeInt(npc);
        buf.m_130072_(cut(npcName), TEXT);
        buf.writeBoolean(dmzHost);

        int b = Math.min(MOST, board.size());
        buf.m_130130_(b);
        for (int i = 0; i < b; i++) {
            CupVenues.Line one = board.get(i);
            buf.m_130130_(one.venue());
            buf.m_130072_(cut(one.state()), TEXT);
            buf.m_130072_(cut(one.arg()), TEXT);
        }

        int f = Math.min(MOST_POOL, fill.size());
        buf.m_130130_(f);
        for (int i = 0; i < f; i++) buf.m_130072_(cut(fill.get(i)), TEXT);
        // fillTo is sent as given, however many fill names were cut off above.
        buf.m_130130_(fillTo);

        // A presence flag comes before the position so that the reader knows whether to read one,
        // which lets a null watch round-trip as null.
        buf.writeBoolean(watch != null);
        if (watch != null) buf.m_130064_(watch);
    }

    private static String cut(String s) {
        // Null becomes an empty string, and longer strings keep their first 96 characters, so a
        // 100-character name loses its last 4. Every write therefore stays within the TEXT limit
        // passed with it.
        return s == null ? "" : s.length() > TEXT ? s.substring(0, TEXT) : s;
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // enqueueWork moves the update onto the main thread, and DistExecutor runs
        // CupScreen.receive only on the client dist, so the screen code is not touched on a
        // dedicated server.
        context.enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CupScreen.receive(this)));
        // Marked as handled at once; the queued work runs later.
        context.setPacketHandled(true);
    }
}
