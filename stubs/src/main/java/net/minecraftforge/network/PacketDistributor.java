// Stand-in for Forge's net.minecraftforge.network.PacketDistributor (Forge can't be had here).
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Who a client-bound message goes to. */
public class PacketDistributor<T> {
    /** Tracking range used for TRACKING_ENTITY (blocks): the default entity view distance. */
    public static final double TRACKING_RANGE = 10 * 16;

    /** One player. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, p) -> {
        List<ServerPlayer> out = new ArrayList<>();
        ServerPlayer player = p.get();
        if (player != null) out.add(player);
        return out;
    });

    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, p) -> {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? new ArrayList<>() : new ArrayList<>(server.m_6846_().m_11314_());
    });

    /** Players that see the entity (same level, within tracking range), not the entity itself. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, p) -> tracking(p.get(), false));

    /** Players that see the entity, and the entity itself when it is a player. */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, p) -> tracking(p.get(), true));

    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> out = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (entity == null || server == null) return out;
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == entity || sp.m_9236_() != entity.m_9236_()) continue;
            if (sp.m_20280_(entity) <= TRACKING_RANGE * TRACKING_RANGE) out.add(sp);
        }
        if (self && entity instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> recipients;

    public PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> recipients) {
        this.recipients = recipients;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> recipients.apply(this, input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(() -> recipients.apply(this, () -> null));
    }

    /** A resolved target: the players a message goes to. */
    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        public List<ServerPlayer> players() {
            return players.get();
        }

        public NetworkDirection getDirection() {
            return NetworkDirection.PLAY_TO_CLIENT;
        }
    }
}
