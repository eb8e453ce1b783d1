// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry (Forge can't be had here).
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Known channels by name. */
public class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC93\uD83D\uDC93\uD83D\uDC93";

    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        return ChannelBuilder.named(name).networkProtocolVersion(networkProtocolVersion)
                .clientAcceptedVersions(clientAcceptedVersions).serverAcceptedVersions(serverAcceptedVersions).simpleChannel();
    }

    public static SimpleChannel getChannel(ResourceLocation name) {
        return CHANNELS.get(name);
    }

    /** Builds a named channel; both sides must accept each other's protocol version. */
    public static class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "1";
        private Predicate<String> clientAccepted = v -> true;
        private Predicate<String> serverAccepted = v -> true;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            this.clientAccepted = accepted;
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            this.serverAccepted = accepted;
            return this;
        }

        /** A new channel; registering a name twice throws, as in Forge. */
        public SimpleChannel simpleChannel() {
            String v = version.get();
            // Refuses, when the channel is built, a version that either side's predicate rejects;
            // Forge tests accepted versions only in the connection handshake.
            if (!clientAccepted.test(v) || !serverAccepted.test(v)) {
                throw new IllegalStateException("Channel " + name + " does not accept its own protocol version " + v);
            }
            SimpleChannel channel = new SimpleChannel(name, v);
            if (CHANNELS.putIfAbsent(name, channel) != null) {
                throw new IllegalArgumentException("Network channel " + name + " is already registered");
            }
            return channel;
        }
    }
}
