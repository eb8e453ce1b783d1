// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel (Forge can't be had here).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A channel of messages identified by id. Delivery is in-process: a message is encoded to a
 * FriendlyByteBuf, decoded from it again and handled "on the other side" with a Context naming
 * the direction and, for messages to the server, the sending player. As in the game, it arrives
 * a tick later: the server handles it with the tasks of its next tick, the client with its own
 * queued tasks (at once where that side is not running).
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Integer, Entry<?>> byId = new ConcurrentHashMap<>();
    private final Map<Class<?>, Entry<?>> byClass = new ConcurrentHashMap<>();
    /**
     * A log of sent messages that Forge's channel does not keep; only this class adds to it and
     * nothing clears it, so it spans every send since the channel was built.
     */
    private final List<Delivery> deliveries = Collections.synchronizedList(new ArrayList<>());

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    private static final class Entry<M> {
        final int id;
        final Class<M> type;
        final NetworkDirection direction;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        Entry(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.id = id;
            this.type = type;
            this.direction = direction;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }
    }

    /** A message handed over: to whom (null = the server), its id and its size on the wire. */
    public record Delivery(NetworkDirection direction, ServerPlayer player, int id, Object message, int bytes) {
    }

    /** Every delivery so far, oldest first. */
    public List<Delivery> deliveries() {
        synchronized (deliveries) {
            return new ArrayList<>(deliveries);
        }
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        return registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int index, Class<M> messageType,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> direction) {
        Entry<M> entry = new Entry<>(index, messageType, direction.orElse(null), encoder, decoder, messageConsumer);
        if (byId.putIfAbsent(index, entry) != null) {
            throw new IllegalArgumentException("Message id " + index + " is already registered on channel " + name);
        }
        byClass.put(messageType, entry);
        return new IndexedMessageCodec.MessageHandler<>(index, messageType);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id, null);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    @SuppressWarnings("unchecked")
    private <M> Entry<M> entry(M message) {
        Entry<M> entry = (Entry<M>) byClass.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        }
        return entry;
    }

    /** Encodes the message and reads it back, as the receiving side would. */
    private <M> M roundTrip(Entry<M> entry, M message, int[] size) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(entry.id);
        if (entry.encoder != null) entry.encoder.accept(message, buf);
        size[0] = buf.readableBytes();
        int id = buf.readUnsignedByte();
        Entry<M> read = (Entry<M>) byId.get(id);
        if (read == null || read.decoder == null) {
            throw new IllegalStateException("No decoder for message id " + id + " on channel " + name);
        }
        M decoded = read.decoder.apply(buf);
        buf.release();
        return decoded;
    }

    private <M> void handle(Entry<M> entry, M message, NetworkDirection direction, ServerPlayer sender) {
        // A direction mismatch throws here, while Forge logs an error and drops the message.
        if (entry.direction != null && entry.direction != direction) {
            throw new IllegalStateException("Message " + entry.type.getSimpleName() + " is registered for "
                    + entry.direction + " but was sent " + direction);
        }
        if (entry.handler == null) return;
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        entry.handler.accept(message, () -> context);
    }

    /** Sends to the server; the sender is the player this run's client plays (see LocalConnection). */
    public <M> void sendToServer(M message) {
        Entry<M> entry = entry(message);
        int[] size = new int[1];
        M decoded = roundTrip(entry, message, size);
        ServerPlayer sender = LocalConnection.getClientPlayer();
        deliveries.add(new Delivery(NetworkDirection.PLAY_TO_SERVER, sender, entry.id, message, size[0]));
        Runnable arrival = () -> handle(entry, decoded, NetworkDirection.PLAY_TO_SERVER, sender);
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null) server.execute(arrival);
        else arrival.run();
    }

    /** Sends to the players of the target; each gets its own decoded copy. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Entry<M> entry = entry(message);
        // Encodes and decodes once per recipient, so the encoder runs once per player, and not at
        // all for an empty target, where Forge encodes one packet for all; only the recipient
        // LocalConnection names as this run's client gets its handler run.
        for (ServerPlayer player : target.players()) {
            int[] size = new int[1];
            M decoded = roundTrip(entry, message, size);
            deliveries.add(new Delivery(NetworkDirection.PLAY_TO_CLIENT, player, entry.id, message, size[0]));
            if (LocalConnection.handledHere(player)) {
                Runnable arrival = () -> handle(entry, decoded, NetworkDirection.PLAY_TO_CLIENT, null);
                net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                if (client != null) client.execute(arrival);
                else arrival.run();
            }
        }
    }

    /**
     * Takes a player where Forge takes a Connection; PLAY_TO_SERVER ignores that player and sends
     * as LocalConnection's client player, and every other direction, login ones included, goes to
     * the player as PLAY_TO_CLIENT.
     */
    public <M> void sendTo(M message, ServerPlayer player, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
        } else {
            send(PacketDistributor.PLAYER.with(() -> player), message);
        }
    }

    /** Builds one message registration. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, which sets the packet handled itself. */
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        /** The handler, run on the main thread; the packet counts as handled afterwards. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = (msg, ctx) -> {
                // This stub's enqueueWork runs the handler at once and rethrows what it throws, so
                // the handler has finished, or has thrown before the packet is marked handled;
                // Forge queues it for the main thread.
                ctx.get().enqueueWork(() -> consumer.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.registerMessage(id, type, encoder, decoder, consumer, Optional.ofNullable(direction));
        }
    }
}
