package com.nornelio.dmzsparking.galaxy.guard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network messages of the guard planet chart (ids 150-151).
 * <p>
 * The server sends every player the chart of the guarded planets: the state
 * they are in, whether there is something to do at them right now, which
 * tribute they pay and how many days the player owes. The client can ask
 * that a planet be <i>liberated</i>; the server checks the planet itself.
 */
public final class GuardNet {

    /**
     * Ids must not clash with the other messages on the same channel; client and server must agree
     * on them.
     */
    static final int ID_CHART = 150;
    static final int ID_LIBERATE = 151;

    // Byte values of the planet states on the wire.
    public static final byte OCCUPIED = 0, FREE = 1, YOURS = 2, GUARDED = 3, ATTACK = 4;
    // Whether the row has something to do for the player RIGHT NOW.
    public static final byte NONE = 0, LIBERATE = 1, REPEL = 2;

    private static volatile SimpleChannel channel;

    private GuardNet() {}

    /**
     * One planet of the chart.
     *
     * @param rollIn     ticks until the next attack roll, {@code -1} when no
     *                   roll is due (no guard entry, day length or chance 0,
     *                   or attacked now)
     * @param landingIn  ticks until the mutants land here, {@code -1}
     *                   when no landing targets it
     */
    public record Row(String planet, byte state, byte action, int tier, Component tribute,
                      int owed, long rollIn, int chance, long landingIn) {
        /**
         * Reads the fields in exactly the order encode writes them, with the same limit of 64 on
         * the planet name. A change on one side without the other breaks every chart.
         */
        Row(FriendlyByteBuf buf) {
            this(buf.m_130136_(64), buf.readByte(), buf.readByte(), buf.m_130242_(),
                    buf.m_130238_(), buf.m_130242_(), buf.readLong(), buf.m_130242_(),
                    buf.readLong());
        }
        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(planet, 64);
            buf.writeByte(state);
            buf.writeByte(action);
            buf.m_130130_(tier);
            buf.m_130083_(tribute);
            buf.m_130130_(owed);
            buf.writeLong(rollIn);
            buf.m_130130_(chance);
            buf.writeLong(landingIn);
        }
    }

    /** Server -> client: the whole chart. */
    public record Chart(List<Row> rows) {
        public Chart(FriendlyByteBuf buf) {
            // The list is read back with the same element order that encode writes.
            this(buf.m_236845_(b -> new Row(b)));
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_236828_(rows, (b, r) -> r.encode(b));
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // When two rows share a planet name, the later one wins. The map is built aside
                // and published whole, so a reader of the volatile field never sees a half-filled
                // chart.
                Map<String, Row> m = new LinkedHashMap<>();
                rows.forEach(r -> m.put(r.planet(), r));
                chart = Map.copyOf(m);
                chartAt = System.currentTimeMillis();
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Client -> server: "liberate this planet". The server checks the planet. */
    public record Liberate(String planet) {
        public Liberate(FriendlyByteBuf buf) {
            this(buf.m_130136_(64));
        }
        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(planet, 64);
        }
        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is taken from the context before the work is queued. A null sender makes
            // the request do nothing.
            ServerPlayer player = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (player != null) liberate(player, planet);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** Latest chart received from the server, keyed by planet. */
    public static volatile Map<String, Row> chart = Map.of();
    public static volatile long chartAt;

    public static void register(SimpleChannel on) {
        on.messageBuilder(Chart.class, ID_CHART, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Chart::encode).decoder(Chart::new).consumerMainThread(Chart::handle).add();
        on.messageBuilder(Liberate.class, ID_LIBERATE, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Liberate::encode).decoder(Liberate::new).consumerMainThread(Liberate::handle).add();
        // Published only after both messages are registered. Until then sendLiberate and syncAll
        // do nothing.
        channel = on;
    }

    /** Client: asks the server to liberate a planet. */
    public static void sendLiberate(String planet) {
        if (channel != null) channel.sendToServer(new Liberate(planet));
    }

    // ------------------------------------------------------------ server side

    /**
     * What the player asked for: on the planet itself the preview is shown,
     * elsewhere the planet is remembered as the player's intent.
     */
    static void liberate(ServerPlayer player, String planet) {
        if (PlanetGuard.tierOf(planet) <= 0) return; // not a guarded planet
        // On the planet itself the request is answered at once, so any stored intent is dropped.
        if (planet.equals(PlanetGuard.planetOf(player.m_9236_()))) {
            PlanetGuard.INTENT.remove(player.m_20148_());
            PlanetCommand.preview(player);
            return;
        }
        PlanetGuard.INTENT.put(player.m_20148_(), planet);
        player.m_213846_(Component.m_237110_(
                "message.dmzsparking.planetguard.chart_intent", PlanetGuard.name(planet))
                .m_130940_(ChatFormatting.GOLD));
    }

    /** Sends the chart to every online player. */
    static void syncAll(MinecraftServer server) {
        if (channel == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Rows are built per player, because YOURS and the owed days depend on who receives
            // them.
            channel.send(PacketDistributor.PLAYER.with(() -> p), new Chart(rows(server, p)));
        }
    }

    /** The chart rows for one player. */
    static List<Row> rows(MinecraftServer server, ServerPlayer player) {
        List<Row> out = new ArrayList<>();
        // When disabled, an empty list is sent, which empties the client's chart.
        if (!GuardConfig.read(GuardConfig.ENABLED)) return out;
        GuardState state = GuardState.of(server);
        long now = server.m_129783_().m_46467_();
        long day = GuardConfig.read(GuardConfig.DAY_TICKS);
        int chance = GuardConfig.read(GuardConfig.ATTACK_CHANCE);
        for (var t : GuardConfig.planets().entrySet()) {
            String planet = t.getKey();
            GuardRules.Status status = PlanetGuard.status(server, planet);
            GuardState.Entry e = state.get(planet);
            // mine is true only when e is non-null; the owed call below relies on that.
            boolean mine = e != null && e.protectors.contains(player.m_20148_());
            Long landing = state.landings().get(planet);
            byte shown = switch (status) {
                case OCCUPIED -> OCCUPIED;
                case FREE -> FREE;
                // A held planet whose attack is already flagged shows ATTACK while its status is
                // still LIBERATED. The default covers LIBERATING, DEFENDING, SUBJUGATING and
                // REPELLING.
                case LIBERATED -> e != null && e.attack ? ATTACK : mine ? YOURS : GUARDED;
                default -> ATTACK;
            };
            // Something to do for the player right now: free it, repel the attack.
            byte action = status == GuardRules.Status.OCCUPIED ? LIBERATE
                    : status == GuardRules.Status.SUBJUGATING ? REPEL : NONE;
            // Tribute counts only for the player's own planets and only while a day length is set.
            int owed = mine && day > 0
                    ? GuardRules.owed(e.paidAt(player.m_20148_()), now, day,
                    GuardConfig.read(GuardConfig.MAX_DAYS)).days() : 0;
            // Ticks to the next day boundary. For example, with day 24000 and now 50000, floorMod
            // gives 2000 and rollIn is 22000. Exactly on a boundary the result is a full day,
            // never 0.
            long rollIn = e == null || day <= 0 || chance <= 0 || e.attack ? -1
                    : day - Math.floorMod(now, day);
            // A landing already past its time is shown as 0, so -1 keeps meaning "no landing".
            out.add(new Row(planet, shown, action, t.getValue(),
                    PlanetCommand.tributeLine(t.getValue()), owed, rollIn, chance,
                    landing == null ? -1 : Math.max(0, landing - now)));
        }
        return out;
    }
}
