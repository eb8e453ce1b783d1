package com.nornelio.dmzsparking.wiki;

import com.nornelio.dmzsparking.client.wiki.WikiClient;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.vehicle.VehicleAcquisition;
import com.nornelio.dmzsparking.vehicle.VehicleKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Wiki topics ("ship:..." or "trial:...") answered with the player's status: the
 * client asks for the topics of a page, the server computes each status and sends
 * them back.
 */
public final class WikiStatus {
    // Message ids on the shared channel.
    static final int ASK_ID = 98;
    /**
     * Both ids must be unused by any other message on the shared channel, and client and server
     * must agree on them.
     */
    static final int ANSWER_ID = 99;

    /** The most topics one ask may carry. */
    static final int MAX_TOPICS = 32;

    /** Ticks before the same player is answered again. */
    static final int COOLDOWN = 10;

    // The section a row belongs to.
    public static final byte STEP = 0, PART = 1, PRICE = 2;
    /** A row's state: not yet done, done, or plain information. */
    public static final byte MISSING = 0, MET = 1, INFO = 2;

    /** The overall verdict on a topic. */
    public enum Verdict {OPEN, LOCKED, READY, LEARNED, WRONG_RACE, OFF}

    /**
     * One line of a status: its section, its state, and either an item with the
     * amount held and needed or a text line.
     */
    public record Row(byte section, byte state, String item, int have, int need,
                      Component text) {
        /**
         * Step rows carry their text only: the item is empty and the counts are zero.
         */
        public static Row step(boolean met, Component line) {
            return new Row(STEP, met ? MET : MISSING, "", 0, 0, line);
        }

        /** A step row that only informs. */
        public static Row info(Component line) {
            return new Row(STEP, INFO, "", 0, 0, line);
        }

        public static Row item(byte section, String item, int have, int need) {
            // Met when have >= need, so a need of 0 is always met. For example, have 3 and need 5
            // gives MISSING.
            return new Row(section, have >= need ? MET : MISSING, item, have, need,
                    Component.empty());
        }

        void write(FriendlyByteBuf buf) {
            // The field order here must match read() exactly.
            buf.writeByte(section);
            buf.writeByte(state);
            buf.writeUtf(item);
            buf.writeVarInt(have);
            buf.writeVarInt(need);
            buf.writeComponent(text);
        }

        static Row read(FriendlyByteBuf buf) {
            return new Row(buf.readByte(), buf.readByte(), buf.readUtf(),
                    buf.readVarInt(), buf.readVarInt(), buf.readComponent());
        }
    }

    public record Status(Verdict verdict, List<Row> rows) {
        /** How many step rows are still missing. */
        public long missing() {
            // Only STEP rows count. INFO rows and the PART/PRICE sections never add to it.
            return rows.stream().filter(r -> r.section == STEP && r.state == MISSING).count();
        }
    }

    private static SimpleChannel channel;

    private WikiStatus() {
    }

    public static void register(SimpleChannel on) {
        // Kept so that ask() and answer() do nothing until registration has happened.
        channel = on;
        on.messageBuilder(Ask.class, ASK_ID, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Ask::encode).decoder(Ask::new).consumerMainThread(Ask::handle).add();
        on.messageBuilder(Answer.class, ANSWER_ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Answer::encode).decoder(Answer::new).consumerMainThread(Answer::handle).add();
    }

    /** Called by the reader: one ask for the page's topics, at most MAX_TOPICS of them. */
    public static void ask(List<String> topics) {
        // An empty page sends nothing. Longer lists are cut to the first 32 topics.
        if (channel != null && !topics.isEmpty())
            channel.sendToServer(new Ask(topics.subList(0, Math.min(MAX_TOPICS, topics.size()))));
    }

    /**
     * The status for one "kind:what" topic, or null when the topic is unknown or has
     * no status.
     */
    static Status status(ServerPlayer player, String topic) {
        // The split is at the first colon: "ship:a:b" asks for the vehicle "a:b". No colon means
        // no status.
        int at = topic.indexOf(':');
        if (at < 0) return null;
        String what = topic.substring(at + 1);
        return switch (topic.substring(0, at)) {
            case "ship" -> {
                VehicleKind kind = VehicleKind.byId(what);
                yield kind == null ? null : VehicleAcquisition.wiki(player, kind);
            }
            case "trial" -> MasterTrials.wiki(player, what);
            default -> null;
        };
    }

    /** The tick of each player's last answer, for the {@link #COOLDOWN}. */
    private static final Map<ServerPlayer, Integer> LAST = new WeakHashMap<>();

    public record Ask(List<String> topics) {
        public Ask(FriendlyByteBuf buf) {
            // An out-of-range count makes decoding throw instead of building an Ask.
            this(readCapped(buf));
        }

        /** Bounded BEFORE the loop allocates: a forged count must not size the heap. */
        private static List<String> readCapped(FriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count < 0 || count > MAX_TOPICS)
                throw new IllegalArgumentException("wiki: " + count + " topics");
            List<String> out = new ArrayList<>(count);
            // 48 is the same bound encode() uses, so both ends agree on the longest topic.
            for (int i = 0; i < count; i++) out.add(buf.readUtf(48));
            return out;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(topics.size());
            topics.forEach(t -> buf.writeUtf(t, 48));
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> {
                // Work without a sender player is dropped.
                if (context.getSender() != null) answer(context.getSender(), topics);
            });
            context.setPacketHandled(true);
        }
    }

    public record Answer(Map<String, Status> statuses) {
        public Answer(FriendlyByteBuf buf) {
            this(readCapped(buf));
        }

        /** Reads each topic with its verdict and rows, in the order they were sent. */
        private static Map<String, Status> readCapped(FriendlyByteBuf buf) {
            // Insertion order keeps topics in the order the server answered them.
            Map<String, Status> out = new LinkedHashMap<>();
            int count = buf.readVarInt();
            for (int i = 0; i < count; i++)
                out.put(buf.readUtf(), new Status(buf.readEnum(Verdict.class),
                        buf.readList(Row::read)));
            return out;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeVarInt(statuses.size());
            statuses.forEach((topic, status) -> {
                buf.writeUtf(topic);
                buf.writeEnum(status.verdict);
                buf.writeCollection(status.rows, (b, row) -> row.write(b));
            });
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            // The client class is reached only on the client dist, so a dedicated server never
            // loads it.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> WikiClient.receive(statuses)));
            context.setPacketHandled(true);
        }
    }

    /** Answers the topics the server has a status for, at most once per {@link #COOLDOWN} ticks. */
    static void answer(ServerPlayer player, List<String> topics) {
        Integer last = LAST.get(player);
        // An ask within 10 ticks of the last answer is dropped with no reply and nothing queued.
        // With last at 100, tick 105 is ignored and tick 110 is answered. A tickCount below the
        // stored one is not treated as cooldown.
        if (last != null && player.tickCount - last >= 0 && player.tickCount - last < COOLDOWN) return;
        // Recorded before computing, so an ask that yields no status still starts the cooldown.
        LAST.put(player, player.tickCount);

        // Repeated topics in one ask collapse into a single entry.
        Map<String, Status> out = new LinkedHashMap<>();
        for (String topic : topics) {
            Status status = status(player, topic);
            // Topics without a status are left out of the answer, not sent as empty.
            if (status != null) out.put(topic, status);
        }
        if (channel != null)
            channel.send(PacketDistributor.PLAYER.with(() -> player),
                    new Answer(out));
    }
}
