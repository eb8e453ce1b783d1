// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (Minecraft can't be had here).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/**
 * The client's connection: the player list, and what is sent (packets and commands are kept in
 * order; nothing leaves this process).
 */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfo = new LinkedHashMap<>();
    private final List<Packet<?>> sent = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();

    public void addPlayerInfo(PlayerInfo info) {
        this.playerInfo.put(info.getProfile().getId(), info);
    }

    public void removePlayerInfo(UUID id) {
        this.playerInfo.remove(id);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return this.playerInfo.get(id);
    }

    public PlayerInfo m_104949_(UUID id) {
        return getPlayerInfo(id);
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(this.playerInfo.values());
    }

    public Collection<PlayerInfo> m_105142_() {
        return getOnlinePlayers();
    }

    public void send(Packet<?> packet) {
        this.sent.add(packet);
    }

    public void m_104955_(Packet<?> packet) {
        send(packet);
    }

    /** Sends a command (without the slash); true as it is accepted for sending. */
    public boolean sendUnsignedCommand(String command) {
        this.commands.add(command);
        return true;
    }

    public boolean m_246623_(String command) {
        return sendUnsignedCommand(command);
    }

    public List<Packet<?>> sentPackets() {
        return Collections.unmodifiableList(this.sent);
    }

    public List<String> sentCommands() {
        return Collections.unmodifiableList(this.commands);
    }
}
