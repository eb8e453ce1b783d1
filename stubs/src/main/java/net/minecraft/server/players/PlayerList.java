// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (Minecraft can't be had here).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players on the server, by id, in the order they joined. */
public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> byId = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer m_7873_() {
        return server;
    }

    /** Adds a player (already placed in its level by the caller). */
    public void add(ServerPlayer player) {
        ServerPlayer old = byId.put(player.m_20148_(), player);
        if (old != null) players.remove(old);
        players.add(player);
    }

    /** Takes a player off the list. */
    public void remove(ServerPlayer player) {
        if (byId.get(player.m_20148_()) == player) byId.remove(player.m_20148_());
        players.remove(player);
    }

    public ServerPlayer m_11259_(UUID id) {
        return id == null ? null : byId.get(id);
    }

    public ServerPlayer getPlayer(UUID id) {
        return m_11259_(id);
    }

    /** The player with this name (case is ignored), or null. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_() != null && p.m_36316_().getName() != null && p.m_36316_().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The players, live (changes as players join and leave). */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    public int m_11309_() {
        return players.size();
    }

    public int m_11312_() {
        return viewDistance;
    }

    /** Sends a system message to every player (printed by each). */
    public void m_240416_(Component message, boolean actionBar) {
        for (ServerPlayer p : new ArrayList<>(players)) p.m_5661_(message, actionBar);
    }

    /** Saves every player; the players live in memory here, so there is nothing to write. */
    public void m_11302_() {
    }
}
