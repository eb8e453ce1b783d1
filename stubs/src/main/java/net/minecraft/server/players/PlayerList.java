// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList (Minecraft can't be had here).
package net.minecraft.server.players;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** The players on the server, by id, in the order they joined, and their data files. */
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

    /** Adds a player (already placed in its level by the caller); the client lists him, as the game's player info packet tells it. */
    public void add(ServerPlayer player) {
        ServerPlayer old = byId.put(player.m_20148_(), player);
        if (old != null) players.remove(old);
        players.add(player);
        toClient(connection -> connection.addPlayerInfo(new net.minecraft.client.multiplayer.PlayerInfo(player.m_36316_())));
    }

    /** Takes a player off the list; the client no longer lists him. */
    public void remove(ServerPlayer player) {
        if (byId.get(player.m_20148_()) == player) byId.remove(player.m_20148_());
        players.remove(player);
        java.util.UUID id = player.m_20148_();
        toClient(connection -> {
            if (!byId.containsKey(id)) connection.removePlayerInfo(id);
        });
    }

    /** What the client's connection does with the news, with its next tick's tasks. */
    private static void toClient(java.util.function.Consumer<net.minecraft.client.multiplayer.ClientPacketListener> news) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        client.execute(() -> {
            if (client.getConnection() != null) news.accept(client.getConnection());
        });
    }

    /**
     * Respawns a player (after his death, on his client's request): the old body leaves, a new one
     * (same profile and entity id) takes over from it, at his respawn point or the world's spawn,
     * and Forge's respawn event follows.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        old.m_284548_().removeEntity(old);
        net.minecraft.server.level.ServerLevel level = server.m_129880_(old.m_8963_());
        java.util.Optional<net.minecraft.world.phys.Vec3> spot = net.minecraft.world.entity.player.Player.m_36130_(level,
                old.m_8961_(), old.m_8962_(), old.m_8964_(), keepEverything);
        if (spot.isEmpty()) level = server.m_129783_();
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.f_8906_ = old.f_8906_;
        fresh.f_8906_.f_9743_ = fresh;
        fresh.m_20234_(old.m_19879_());
        for (String tag : old.m_19880_()) fresh.m_20049_(tag);
        fresh.m_9015_(old, keepEverything);
        spot.ifPresent(at -> fresh.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, old.m_8962_(), 0.0F));
        level.m_7967_(fresh);
        add(fresh);
        if (net.minecraftforge.network.LocalConnection.getClientPlayer() == old) net.minecraftforge.network.LocalConnection.setClientPlayer(fresh);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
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

    /** Saves every player. */
    public void m_11302_() {
        for (ServerPlayer p : new ArrayList<>(players)) m_6765_(p);
    }

    /** A player's data file: playerdata/<uuid>.dat in the world. */
    private Path dataFile(ServerPlayer player) {
        return server.m_129843_(LevelResource.PLAYER_DATA_DIR).resolve(player.m_20149_() + ".dat");
    }

    /** Writes the player's data (his NBT, with the level he is in) to his file, as the game does. */
    public void m_6765_(ServerPlayer player) {
        Path file = dataFile(player);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                NbtIo.m_128947_(player.m_20240_(new CompoundTag()), out);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] Failed to save player data for " + player.m_6302_() + ": " + e);
        }
    }

    /** Reads the player's saved data into him; the data read, or null when he has none. */
    public CompoundTag m_11224_(ServerPlayer player) {
        Path file = dataFile(player);
        if (!Files.exists(file)) return null;
        try (InputStream in = Files.newInputStream(file)) {
            CompoundTag tag = NbtIo.m_128939_(in);
            player.m_20258_(tag);
            return tag;
        } catch (IOException | RuntimeException e) {
            System.out.println("[server] Failed to load player data for " + player.m_6302_() + ": " + e);
            return null;
        }
    }
}
