// Stand-in for DragonMineZ's com.dragonminez.common.network.NetworkHandler (DragonMineZ can't be had here).
package com.dragonminez.common.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * DragonMineZ's channel, in-process: messages to players are delivered at once to their inbox (the
 * data they carry is the server's own), messages to the server are handled at once for the local
 * player (set with {@link #setLocalPlayer}, else the player of this run's client).
 */
public final class NetworkHandler {
    private static final Map<UUID, List<Object>> INBOX = new HashMap<>();
    private static final List<Object> TO_SERVER = new ArrayList<>();
    private static final Set<UUID> RESERVED_HOTBAR = new HashSet<>();
    private static ServerPlayer localPlayer;
    private static final Map<UUID, ServerPlayer> RECIPIENTS = new HashMap<>();

    private NetworkHandler() {
    }

    /** The player whose client sends the server-bound messages. */
    public static synchronized void setLocalPlayer(ServerPlayer player) { localPlayer = player; }

    /**
     * Delivered at once: kept in the player's inbox (the newest 256), sync messages applied to the client's copy
     * (those for this client only when the player is the one it plays).
     */
    public static synchronized void sendToPlayer(Object message, ServerPlayer player) {
        if (player == null || message == null) return;
        List<Object> inbox = INBOX.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        inbox.add(message);
        if (inbox.size() > 256) inbox.remove(0);
        RECIPIENTS.put(player.m_20148_(), player);
        if (message instanceof ClientboundSync sync && (!sync.forThisClientOnly()
                || net.minecraftforge.network.LocalConnection.handledHere(player))) sync.applyOnClient();
    }

    /** To everyone who sees the entity (the players in its level within 64 blocks), not to itself. */
    public static synchronized void sendToTrackingEntity(Object message, Entity entity) {
        for (ServerPlayer p : trackers(entity)) if (p != entity) sendToPlayer(message, p);
    }

    public static synchronized void sendToTrackingEntityAndSelf(Object message, Entity entity) {
        sendToTrackingEntity(message, entity);
        if (entity instanceof ServerPlayer self) sendToPlayer(message, self);
    }

    public static synchronized void sendToAllPlayers(Object message, net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) sendToPlayer(message, p);
    }

    private static List<ServerPlayer> trackers(Entity entity) {
        List<ServerPlayer> out = new ArrayList<>();
        if (entity == null || entity.m_20194_() == null) return out;
        for (ServerPlayer p : entity.m_20194_().m_6846_().m_11314_()) {
            if (p.m_9236_() == entity.m_9236_() && p.m_20280_(entity) <= 64.0 * 64.0) out.add(p);
        }
        return out;
    }

    /**
     * Handled at once for the local player (set with {@link #setLocalPlayer}, else the player of
     * this run's client, else the only player messages have gone to); kept unhandled when there is none.
     */
    public static void sendToServer(Object message) {
        ServerPlayer sender;
        synchronized (NetworkHandler.class) {
            TO_SERVER.add(message);
            if (TO_SERVER.size() > 256) TO_SERVER.remove(0);
            ServerPlayer client = net.minecraftforge.network.LocalConnection.getClientPlayer();
            sender = localPlayer != null ? localPlayer : client != null ? client
                    : RECIPIENTS.size() == 1 ? RECIPIENTS.values().iterator().next() : null;
        }
        if (sender != null && message instanceof ServerboundMessage handled) handled.handle(sender);
        else if (sender != null && message instanceof ServerboundMessage.InContext handled) {
            net.minecraftforge.network.NetworkEvent.Context context = new net.minecraftforge.network.NetworkEvent.Context(
                    net.minecraftforge.network.NetworkDirection.PLAY_TO_SERVER, sender);
            handled.handle(() -> context);
        }
    }

    /** What a player has been sent, oldest first. */
    public static synchronized List<Object> inbox(ServerPlayer player) {
        return Collections.unmodifiableList(INBOX.getOrDefault(player.m_20148_(), List.of()));
    }

    public static synchronized List<Object> sentToServer() { return Collections.unmodifiableList(TO_SERVER); }

    public static synchronized void setReservedHotbar(ServerPlayer player, boolean reserved) {
        if (reserved) RESERVED_HOTBAR.add(player.m_20148_()); else RESERVED_HOTBAR.remove(player.m_20148_());
    }

    public static synchronized boolean isHotbarReserved(ServerPlayer player) { return RESERVED_HOTBAR.contains(player.m_20148_()); }
}
