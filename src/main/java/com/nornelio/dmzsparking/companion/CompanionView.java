/*
 * Keeps each online player's client informed about companions, both their own and those of party
 * members. On every server tick it builds a Packet of up to MOST entries for each player and
 * compares it with the last one sent, which LAST keeps by UUID. It sends through the channel given
 * to register only when the packet has changed. Entry and Packet write and read their fields in
 * one fixed order with length caps, and the client side hands each decoded packet to
 * CompanionClientState.
 */
package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.quest.PartyManager;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.client.CompanionClientState;
import com.nornelio.dmzsparking.fighter.Mentors;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CompanionView {

    static final int ID = 48;

    /**
     * Cap on entries per packet, applied when building, encoding and decoding.
     */
    static final int MOST = 16;

    /**
     * Character cap for every text field except person; longer text is clipped before writing,
     * because writing or reading a longer string fails.
     */
    private static final int TEXT_MOST = 64;

    private static final int KEY_MOST = 256;

    /**
     * Null until register runs, so push sends nothing before then; volatile so the server thread
     * sees the registered value.
     */
    private static volatile SimpleChannel channel;

    /**
     * Last packet sent to each viewer UUID; forget and forgetAll drop entries so the next push
     * compares against nothing.
     */
    private static final Map<UUID, Packet> LAST = new ConcurrentHashMap<>();

    private CompanionView() {
    }

    public record Entry(String owner, String name, String state, String power, float health,
                        boolean mine, boolean near, String order, String fight, String focus,
                        String mentoring, String person, String storyHelp) {

        /**
         * Reads fields in exactly the order encode writes them; changing one side without the
         * other shifts every following field.
         */
        Entry(FriendlyByteBuf buf) {
            this(buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST),
                    buf.m_130136_(TEXT_MOST), buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST), buf.m_130136_(TEXT_MOST),
                    buf.m_130136_(TEXT_MOST), buf.m_130136_(KEY_MOST), buf.m_130136_(TEXT_MOST));
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(clip(owner), TEXT_MOST);
            buf.m_130072_(clip(name), TEXT_MOST);
            buf.m_130072_(clip(state), TEXT_MOST);
            buf.m_130072_(clip(power), TEXT_MOST);
            buf.writeFloat(health);
            buf.writeBoolean(mine);
            buf.writeBoolean(near);
            buf.m_130072_(clip(order), TEXT_MOST);
            buf.m_130072_(clip(fight), TEXT_MOST);
            buf.m_130072_(clip(focus), TEXT_MOST);
            buf.m_130072_(clip(mentoring), TEXT_MOST);
            // The key is never clipped: a key over 256 chars goes out as empty rather than cut
            // short, so the client never sees a partial key.
            buf.m_130072_(person != null && person.length() <= KEY_MOST ? person : "", KEY_MOST);
            buf.m_130072_(clip(storyHelp), TEXT_MOST);
        }
    }

    public record Packet(List<Entry> entries) {

        public static final Packet NONE = new Packet(List.of());

        Packet(FriendlyByteBuf buf) {
            this(read(buf));
        }

        private static List<Entry> read(FriendlyByteBuf buf) {
            // The count comes from the sender but is capped at MOST, so a larger count still reads
            // at most 16 entries.
            int count = Math.min(MOST, buf.m_130242_());
            List<Entry> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(new Entry(buf));
            return List.copyOf(out);
        }

        void encode(FriendlyByteBuf buf) {
            int count = Math.min(MOST, entries.size());
            buf.m_130130_(count);
            for (int i = 0; i < count; i++) entries.get(i).encode(buf);
        }

        /**
         * The work runs on the main thread and only on the client dist, and the packet is marked
         * handled either way.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> CompanionClientState.apply(this)));
            context.setPacketHandled(true);
        }
    }

    public static void register(SimpleChannel net) {
        net.messageBuilder(Packet.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Packet::encode).decoder(Packet::new).consumerMainThread(Packet::handle).add();
        channel = net;
    }

    static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) push(player);
    }

    static void push(ServerPlayer viewer) {
        SimpleChannel net = channel;
        if (net == null || viewer == null) return;

        Packet next = of(viewer);
        Packet last = LAST.get(viewer.m_20148_());
        // Records with list fields compare by value, so an unchanged view sends nothing.
        if (next.equals(last)) return;
        // A viewer who has never had anything to show gets no packet, but after a non-empty packet
        // an empty one is still sent so the client clears its list.
        if (last == null && next.entries().isEmpty()) return;

        LAST.put(viewer.m_20148_(), next);
        net.send(PacketDistributor.PLAYER.with(() -> viewer), next);
    }

    static void forget(UUID player) {
        LAST.remove(player);
    }

    static void forgetAll() {
        LAST.clear();
    }

    private static Packet of(ServerPlayer viewer) {
        List<Entry> out = new ArrayList<>();

        // Own companions go first so they take the 16 slots before party members' ones; once the
        // list is full, party entries are not even built.
        for (String key : Companions.all(viewer)) {
            Entry own = entry(viewer, viewer, key);
            if (own != null && out.size() < MOST) out.add(own);
        }

        for (ServerPlayer member : PartyManager.getAllPartyMembers(viewer)) {
            if (member == null || member.m_20148_().equals(viewer.m_20148_())) continue;
            for (String key : Companions.all(member)) {
                Entry theirs = out.size() >= MOST ? null : entry(member, viewer, key);
                if (theirs != null) out.add(theirs);
            }
        }
        return out.isEmpty() ? Packet.NONE : new Packet(List.copyOf(out));
    }

    /**
     * Escapes backslashes before quotes, because the other order would double the backslashes
     * added for quotes; the key a"b becomes "a\"b".
     */
    public static String quoted(String key) {
        return "\"" + key.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Entry entry(ServerPlayer owner, ServerPlayer viewer, String key) {
        MinecraftServer server = owner.f_8924_;
        CompanionRecord rec = Companions.record(server, key);
        if (rec == null) return null;

        long ownPower = Companions.power(server, key);
        long ownerPower = BattlePowerApply.trueValue(owner);
        // Shows ? when the companion has no power; otherwise the shown value depends on both the
        // companion's and the owner's true power.
        String power = ownPower <= 0 ? "?" : BattlePowerText.of(Companions.shownOf(server, key, ownPower, ownerPower));

        CompanionBody body = Companions.bodyOf(server, rec);
        // -1 marks no loaded body or a zero maximum; otherwise the fraction is clamped to 0..1 and
        // later rounded to steps of 0.05 (0.437 becomes 0.45), so small health changes leave the
        // packet equal and send nothing.
        float health = body == null || body.m_21233_() <= 0 ? -1F
                : Math.max(0F, Math.min(1F, body.m_21223_() / body.m_21233_()));

        boolean mine = owner == viewer;
        // near is only true for the viewer's own companions in the same level within a squared
        // distance of 36, that is six blocks.
        boolean near = mine && body != null && body.m_9236_() == owner.m_9236_()
                && body.m_20280_(owner) <= 36.0;
        String name = CompanionPeople.name(server, key);
        String order = body == null ? "NONE" : body.order.name();
        // Companions that are not fighters send an empty focus.
        String focus = FighterPeople.isFighter(server, key) ? CompanionOrders.focus(server, key).name() : "";
        String mentoring = Mentors.allowedWord(server, key);

        return new Entry(owner.m_36316_().getName(),
                name == null ? "" : name,
                rec.knockedOut() ? "knocked_out" : rec.mode().word(),
                power,
                Math.round(health * 20F) / 20F,
                mine,
                near,
                order,
                CompanionOrders.fightMode(server, key).name(),
                focus,
                mentoring,
                key,
                StoryHelp.word(server, key));
    }

    private static String clip(String text) {
        return text == null ? "" : text.length() > TEXT_MOST ? text.substring(0, TEXT_MOST) : text;
    }
}
