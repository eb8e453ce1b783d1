package com.nornelio.dmzsparking.choice;

import com.nornelio.dmzsparking.client.choice.ChoiceScreen;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The dialog's packets.
 *
 * <p>
 * The {@link Ask} is built from a {@link Choices.Pending} - so an option's
 * command never leaves the server.
 */
public final class ChoiceNet {

    /**
     * These bounds are shared by both sides: every encoder cuts its list to the bound the decoder
     * enforces, so a packet built here never trips the decoder. Changing a bound changes both at
     * once.
     */
    private static final int LINES_MOST = 16;
    private static final int OPTIONS_MOST = 24;
    private static final int VALUES_MOST = 4;
    private static final int ROWS_MOST = 12;

    private ChoiceNet() {
    }

    /**
     * One answer the screen may show on a label.
     *
     * <p>
     * Not the whole {@link Choices.Option}: the command stays on the server.
     */
    public record Shown(Component label, Component preview, boolean available,
            String group, Component sub, boolean active) {
    }

    /** One value shown with the question: a label, its value and a line below. */
    public record Value(Component label, Component value, Component sub) {
    }

    /**
     * A person card shown with the question.
     *
     * <p>
     * {@code words} ride with it: seven or none, never a number in between.
     */
    public record Person(int ladder, float progress, Component ladderLine,
            List<Component> chips, Component tilesLabel, Component hint,
            List<Component[]> about, List<Component[]> life,
            List<Component> words) {

        /** The card's words: seven or none. */
        public static final int WORDS = 7;

        /** A card without words. */
        public Person(int ladder, float progress, Component ladderLine,
                List<Component> chips, Component tilesLabel, Component hint,
                List<Component[]> about, List<Component[]> life) {
            // With no words, word(i) is null for every i.
            this(ladder, progress, ladderLine, chips, tilesLabel, hint, about, life, List.of());
        }

        /** {@code i}'s word, or {@code null} for a card that has none to give. */
        public Component word(int i) {
            // A card with seven words gets a value only for i from 0 to 6; any other i throws from
            // get. A card without seven words gets null for any i.
            return words.size() == WORDS ? words.get(i) : null;
        }

        /**
         * Fields are read in exactly the order write puts them. Changing one order without the
         * other breaks every card that follows in the packet.
         */
        static Person read(FriendlyByteBuf buf) {
            int ladder = buf.m_130242_();
            float progress = buf.readFloat();
            Component line = buf.m_130238_();
            List<Component> chips = new ArrayList<>();
            for (int n = count(buf, ROWS_MOST), i = 0; i < n; i++)
                chips.add(buf.m_130238_());
            Component tiles = buf.m_130238_();
            Component hint = buf.m_130238_();
            List<Component[]> about = pairs(buf);
            List<Component[]> life = pairs(buf);
            List<Component> words = new ArrayList<>();
            // The word count is checked against 0 or 7 before the loop, so a forged count never
            // drives reads.
            int w = buf.m_130242_();
            if (w != 0 && w != WORDS)
                throw new IllegalArgumentException("a person card with " + w + " words");
            for (int i = 0; i < w; i++)
                words.add(buf.m_130238_());
            return new Person(ladder, progress, line, List.copyOf(chips), tiles, hint,
                    about, life, List.copyOf(words));
        }

        /**
         * Each row is a pair: two components, in the order writePairs sends them.
         */
        private static List<Component[]> pairs(FriendlyByteBuf buf) {
            List<Component[]> rows = new ArrayList<>();
            for (int n = count(buf, ROWS_MOST), i = 0; i < n; i++) {
                rows.add(new Component[] {buf.m_130238_(), buf.m_130238_()});
            }
            return List.copyOf(rows);
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130130_(ladder);
            buf.writeFloat(progress);
            buf.m_130083_(ladderLine);
            // Lists longer than the bound are cut, not refused. For example, 15 chips send as the
            // first 12.
            int n = Math.min(chips.size(), ROWS_MOST);
            buf.m_130130_(n);
            for (int i = 0; i < n; i++)
                buf.m_130083_(chips.get(i));
            buf.m_130083_(tilesLabel);
            buf.m_130083_(hint);
            writePairs(buf, about);
            writePairs(buf, life);
            // Any count other than seven goes out as none. This mirrors the rule in read, which
            // accepts only 0 or 7.
            List<Component> w = words.size() == WORDS ? words : List.of();
            buf.m_130130_(w.size());
            w.forEach(buf::m_130083_);
        }

        /**
         * Every row must hold at least two entries; only the first two are sent.
         */
        private static void writePairs(FriendlyByteBuf buf, List<Component[]> rows) {
            int n = Math.min(rows.size(), ROWS_MOST);
            buf.m_130130_(n);
            for (int i = 0; i < n; i++) {
                buf.m_130083_(rows.get(i)[0]);
                buf.m_130083_(rows.get(i)[1]);
            }
        }
    }

    /**
     * A list length read from a packet we do not trust: one out of range
     * throws instead of being read on.
     */
    private static int count(FriendlyByteBuf buf, int most) {
        // The count is checked before anything is read or allocated for it. A negative or
        // oversized value throws, and the packet is not read any further.
        int n = buf.m_130242_();
        if (n < 0 || n > most)
            throw new DecoderException(
                    "ChoiceNet: " + n + " entries, at most " + most);
        return n;
    }

    /** Server to client: put this question - or its latest form - on the player's screen. */
    public record Ask(int id, Component title, Component speaker, int entity,
            List<Component> lines, List<Shown> options, boolean escDeclines,
            List<Value> values, Person person) {

        /** Reading is not trusting: the count is bounded before anything is allocated. */
        public Ask(FriendlyByteBuf buf) {
            // The argument order is the wire order and must match encode. The esc flag comes
            // before the values, and the person's presence flag comes before the person.
            this(
                    buf.m_130242_(),
                    buf.m_130238_(),
                    buf.m_130238_(),
                    buf.m_130242_(),
                    readLines(buf),
                    readOptions(buf),
                    buf.readBoolean(),
                    readValues(buf),
                    buf.readBoolean() ? Person.read(buf) : null);
        }

        /** One question onto the wire: the {@link Ask} holds only what is said. */
        static Ask of(Choices.Pending p) {
            // Only what the screen shows crosses the wire. The key, the deadline, each option's
            // command and the esc command stay on the server; esc travels only as a flag. Null
            // previews and subs become empty components, so encode always has one to write.
            return new Ask(
                    p.id(),
                    p.title(),
                    p.speaker(),
                    p.entity(),
                    p.lines(),
                    p.options().stream()
                            .map(o -> new Shown(
                                    o.label(),
                                    o.preview() == null ? Component.m_237119_() : o.preview(),
                                    o.available(),
                                    o.group(),
                                    o.sub() == null ? Component.m_237119_() : o.sub(),
                                    o.active()))
                            .toList(),
                    p.esc() != null,
                    p.values(),
                    p.person());
        }

        private static List<Component> readLines(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            if (n < 0 || n > LINES_MOST)
                throw new DecoderException("ChoiceNet.Ask: " + n + " lines");
            List<Component> out = new ArrayList<>();
            for (int i = 0; i < n; i++)
                out.add(buf.m_130238_());
            return List.copyOf(out);
        }

        private static List<Shown> readOptions(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            if (n < 0 || n > OPTIONS_MOST)
                throw new DecoderException("ChoiceNet.Ask: " + n + " options");
            List<Shown> out = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                out.add(new Shown(
                        buf.m_130238_(),
                        buf.m_130238_(),
                        buf.readBoolean(),
                        buf.m_130136_(32),
                        buf.m_130238_(),
                        buf.readBoolean()));
            }
            return List.copyOf(out);
        }

        private static List<Value> readValues(FriendlyByteBuf buf) {
            List<Value> out = new ArrayList<>();
            for (int n = count(buf, VALUES_MOST), i = 0; i < n; i++) {
                out.add(new Value(buf.m_130238_(), buf.m_130238_(), buf.m_130238_()));
            }
            return List.copyOf(out);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130083_(title);
            buf.m_130083_(speaker);
            buf.m_130130_(entity);
            int n = Math.min(lines.size(), LINES_MOST);
            buf.m_130130_(n);
            for (int i = 0; i < n; i++)
                buf.m_130083_(lines.get(i));
            // At most 24 options are sent, so the screen can only show, and answer with, an index
            // among the first 24.
            int m = Math.min(options.size(), OPTIONS_MOST);
            buf.m_130130_(m);
            for (int i = 0; i < m; i++) {
                Shown o = options.get(i);
                buf.m_130083_(o.label());
                buf.m_130083_(o.preview());
                buf.writeBoolean(o.available());
                // The group must not be null, because its length is taken here. A 40-character
                // group arrives as its first 32 characters.
                buf.m_130072_(o.group().length() > 32 ? o.group().substring(0, 32) : o.group(), 32);
                buf.m_130083_(o.sub());
                buf.writeBoolean(o.active());
            }
            buf.writeBoolean(escDeclines);
            int v = Math.min(values.size(), VALUES_MOST);
            buf.m_130130_(v);
            for (int i = 0; i < v; i++) {
                buf.m_130083_(values.get(i).label());
                buf.m_130083_(values.get(i).value());
                buf.m_130083_(values.get(i).sub());
            }
            // The presence flag goes first so the reader knows whether a card follows.
            buf.writeBoolean(person != null);
            if (person != null)
                person.write(buf);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The screen is reached only on the client side. The packet is marked handled either
            // way.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChoiceScreen.receive(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server to client: the answer to question {@code id}.
     *
     * <p>
     * Closed by the server - answered, left, expired or taken away -
     * or not closed at all: {@code reason} then says why the answer was refused.
     */
    public record Result(int id, boolean closed, Component reason) {

        public Result(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.readBoolean(), buf.m_130238_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.writeBoolean(closed);
            // reason is always written, so it must not be null; Choices.result puts an empty
            // component in its place.
            buf.m_130083_(reason);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ChoiceScreen.result(this));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client to server: the player chose {@code index} of question {@code id}.
     *
     * <p>
     * An {@code index} of -1 is Esc. The server checks every answer against
     * the question it holds.
     */
    public record Answer(int id, int index) {

        public Answer(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.m_130130_(index);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer p = c.getSender();
            // A packet without a sender is ignored but still marked handled.
            if (p != null)
                Choices.answer(p, id, index);
            c.setPacketHandled(true);
        }
    }

    /** Client to server: send this answer. */
    public static void answer(int id, int index) {
        SimpleChannel ch = Choices.channel;
        // Before register has set the channel, an answer is dropped without a word.
        if (ch != null)
            ch.sendToServer(new Answer(id, index));
    }

}
