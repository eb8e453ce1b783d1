/*
 * Carries three ship messages over a shared SimpleChannel: Chart and Preview go from server to
 * client and are handed on the client main thread to StarChartPage and VehicleClient, while Walk
 * goes from client to server and is routed to OwnShipFlight or ShipFlight. register must run
 * first, since it stores the channel that chart and sendWalk use; until then both send nothing.
 * Offers are shown through ChoiceCard, which builds its options from the labels and commands it is
 * given.
 */
package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.client.menu.frame.StarChartPage;
import com.nornelio.dmzsparking.vehicle.client.VehicleClient;
import com.nornelio.dmzsparking.vehicle.own.OwnShipBody;
import com.nornelio.dmzsparking.vehicle.own.OwnShipFlight;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Ship packets: the star chart, offers to the player and walking on board.
 */
public final class ShipNet {

    /** message ids on the shared channel. */
    static final int CHART = 91, PREVIEW = 92, WALK = 95;

    /**
     * Null until register runs; the send helpers check it rather than failing.
     */
    private static SimpleChannel channel;

    private ShipNet() {
    }

    /**
     * registers the ship packets on the given channel and keeps it for sending.
     */
    public static void register(SimpleChannel on) {
        // Each message id must be unique on the shared channel, and the direction limits which
        // side may send it.
        on.messageBuilder(Chart.class, CHART, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Chart::encode).decoder(Chart::new)
                .consumerMainThread(Chart::handle).add();
        on.messageBuilder(Preview.class, PREVIEW, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Preview::encode).decoder(Preview::new)
                .consumerMainThread(Preview::handle).add();
        on.messageBuilder(Walk.class, WALK, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Walk::encode).decoder(Walk::new)
                .consumerMainThread(Walk::handle).add();
        // Stored after all three messages are added, so the send helpers only see a channel that
        // carries every ship message.
        channel = on;
    }

    /** one jump destination; an empty lock means it is open. */
    public record Dest(String id, String dimension, Component name, Component lock) {
        Dest(FriendlyByteBuf b) {
            // Reads fields in the same order and with the same length limits that encode writes
            // them, so the two must be changed together.
            this(b.m_130136_(64), b.m_130136_(128), b.m_130238_(), b.m_130238_());
        }

        void encode(FriendlyByteBuf b) {
            b.m_130072_(id, 64);
            b.m_130072_(dimension, 128);
            b.m_130083_(name);
            b.m_130083_(lock);
        }

        public boolean open() {
            // Only the lock's displayed text counts, so an empty component marks the destination
            // as open.
            return lock.getString().isEmpty();
        }
    }

    /** a ship's star chart: its name, crew, state, countdown and destinations. */
    public record Chart(Component ship, String crew, boolean underway, int countdown, List<Dest> dests) {
        public Chart(FriendlyByteBuf b) {
            // The destination list is read by decoding one Dest per entry, mirroring the
            // collection written in encode.
            this(b.m_130238_(), b.m_130136_(512), b.readBoolean(), b.m_130242_(),
                    b.m_236845_(buf -> new Dest(buf)));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130083_(ship);
            // Cuts the crew text to 512 characters so it never exceeds the limit the decoder reads
            // with.
            b.m_130072_(crew.length() > 512 ? crew.substring(0, 512) : crew, 512);
            b.writeBoolean(underway);
            b.m_130130_(countdown);
            b.m_236828_(dests, (buf, d) -> d.encode(buf));
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The page is opened on the main thread, and only on a client; on a dedicated server
            // this runs nothing.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> StarChartPage.ship(this)));
            context.setPacketHandled(true);
        }
    }

    /**
     * an offer shown on the client, with a confirm and an optional decline command.
     */
    public record Preview(Component title, List<Component> lines, Component confirm, String command,
                          Component declineLabel, String decline) {
        public Preview(FriendlyByteBuf b) {
            // The two 256-character limits match those used when writing command and decline.
            this(b.m_130238_(), b.m_236845_(buf -> buf.m_130238_()), b.m_130238_(),
                    b.m_130136_(256), b.m_130238_(), b.m_130136_(256));
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130083_(title);
            b.m_236828_(lines, (buf, line) -> buf.m_130083_(line));
            b.m_130083_(confirm);
            b.m_130072_(command, 256);
            b.m_130083_(declineLabel);
            b.m_130072_(decline, 256);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> VehicleClient.preview(this)));
            context.setPacketHandled(true);
        }
    }

    static void chart(ServerPlayer p, Chart c) {
        // Sends to this one player only.
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> p), c);
    }

    /**
     * shows an offer without a decline option.
     */
    static void preview(ServerPlayer p, Component title, List<Component> lines, Component confirm, String command) {
        // The null label and empty decline command make offer skip the decline option.
        offer(p, title, lines, confirm, command, null, "");
    }

    /**
     * shows a choice card with the confirm and decline options that are given; with neither, the card is locked with a travel-back note.
     */
    static void offer(ServerPlayer p, Component title, List<Component> lines, Component confirm, String command, Component declineLabel, String decline) {
        var card = ChoiceCard.of(p, "ship offer").title(title);
        lines.forEach(card::say);
        // A confirm option needs both a non-empty command and a label with visible text; if either
        // is missing, no confirm option is added.
        boolean canConfirm = command != null && !command.isEmpty() && confirm != null && !confirm.getString().isEmpty();
        if (canConfirm) card.option(confirm, title, slash(command));
        if (decline != null && !decline.isEmpty() && declineLabel != null && !declineLabel.getString().isEmpty())
            card.option(declineLabel, declineLabel, slash(decline));
        // When neither option was added, the card is locked with the travel-back note, so it never
        // shows without any way forward.
        if (!card.hasOptions()) card.locked(Component.m_237115_("message.dmzsparking.vehicle.travel_back"), Component.m_237119_());
        card.ask();
    }

    private static String slash(String command) {
        // For example, "ship go" becomes "/ship go", while "/ship go" stays as it is.
        return command.startsWith("/") ? command : "/" + command;
    }

    /**
     * a client request to sit down or to walk to a position on board.
     */
    public record Walk(boolean sit, double x, double y, double z) {
        public Walk(FriendlyByteBuf b) {
            this(b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble());
        }

        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(sit);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is null when the packet did not come from a player; then no work is
            // queued, but the packet is still marked handled.
            ServerPlayer p = context.getSender();
            if (p != null) context.enqueueWork(() -> {
                // riders of an own-ship body go to OwnShipFlight, everyone else to ShipFlight
                if (p.m_20202_() instanceof OwnShipBody) {
                    // A sit request ignores the coordinates; only walk requests use x, y and z as
                    // the target.
                    if (sit) {
                        OwnShipFlight.use(p);
                    } else {
                        OwnShipFlight.walkTo(p, new Vec3(x, y, z));
                    }
                } else if (sit) {
                    ShipFlight.use(p);
                } else {
                    ShipFlight.walkTo(p, new Vec3(x, y, z));
                }
            });
            context.setPacketHandled(true);
        }
    }

    public static void sendWalk(Walk w) {
        // Client-side sending; nothing is sent before register has set the channel.
        if (channel != null) channel.sendToServer(w);
    }
}
