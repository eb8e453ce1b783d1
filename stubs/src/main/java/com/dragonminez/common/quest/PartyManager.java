// Stand-in for DragonMineZ's com.dragonminez.common.quest.PartyManager (DragonMineZ can't be had here).
package com.dragonminez.common.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

/** Quest parties on the server: leader, members, party PvP. Members' quest data keeps a view of it. */
public final class PartyManager {
    /** One party. */
    public static final class Party {
        private final UUID id;
        private UUID leader;
        private final List<UUID> members = new ArrayList<>();
        private boolean pvp;

        Party(UUID id, UUID leader) {
            this.id = id;
            this.leader = leader;
            members.add(leader);
        }

        public UUID getId() { return id; }
        public UUID getLeader() { return leader; }
        public List<UUID> getMembers() { return members; }
        public boolean isPvp() { return pvp; }
        public void setPvp(boolean v) { pvp = v; }
    }

    private static final Map<UUID, Party> PARTIES = new LinkedHashMap<>();

    private PartyManager() {
    }

    private static PlayerQuestData data(ServerPlayer p) {
        StatsData d = p == null ? null : StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return d == null ? null : d.getPlayerQuestData();
    }

    private static synchronized Party partyOf(UUID player) {
        for (Party p : PARTIES.values()) if (p.members.contains(player)) return p;
        return null;
    }

    public static Party getParty(ServerPlayer player) { return player == null ? null : partyOf(player.m_20148_()); }

    /** Makes a party led by the player (or returns the one they are in). */
    public static synchronized Party createParty(ServerPlayer leader) {
        Party existing = getParty(leader);
        if (existing != null) return existing;
        Party p = new Party(UUID.randomUUID(), leader.m_20148_());
        PARTIES.put(p.id, p);
        refresh(leader, p);
        return p;
    }

    public static synchronized boolean addMember(ServerPlayer leader, ServerPlayer member) {
        Party p = createParty(leader);
        if (partyOf(member.m_20148_()) != null) return false;
        p.members.add(member.m_20148_());
        refresh(leader, p);
        return true;
    }

    public static synchronized void leaveParty(ServerPlayer player) {
        Party p = getParty(player);
        if (p == null) return;
        p.members.remove(player.m_20148_());
        PlayerQuestData d = data(player);
        if (d != null) d.clearParty();
        if (p.members.isEmpty()) {
            PARTIES.remove(p.id);
            return;
        }
        if (player.m_20148_().equals(p.leader)) p.leader = p.members.get(0);
        ServerPlayer other = player.m_20194_() == null ? null : player.m_20194_().m_6846_().m_11259_(p.members.get(0));
        if (other != null) refresh(other, p);
        if (p.members.size() == 1) {
            PARTIES.remove(p.id);
            if (other != null && data(other) != null) data(other).clearParty();
        }
    }

    private static void refresh(ServerPlayer any, Party p) {
        for (ServerPlayer m : members(any, p)) {
            PlayerQuestData d = data(m);
            if (d != null) d.setParty(p.id, p.leader, new ArrayList<>(p.members));
        }
    }

    private static List<ServerPlayer> members(ServerPlayer any, Party p) {
        List<ServerPlayer> out = new ArrayList<>();
        if (any.m_20194_() == null) {
            out.add(any);
            return out;
        }
        for (UUID id : p.members) {
            ServerPlayer m = any.m_20148_().equals(id) ? any : any.m_20194_().m_6846_().m_11259_(id);
            if (m != null) out.add(m);
        }
        return out;
    }

    public static boolean isInParty(ServerPlayer player) { return getParty(player) != null; }

    public static boolean isPartyLeader(ServerPlayer player) {
        Party p = getParty(player);
        return p != null && p.leader.equals(player.m_20148_());
    }

    public static UUID getPartyId(ServerPlayer player) {
        Party p = getParty(player);
        return p == null ? null : p.id;
    }

    public static ServerPlayer getPartyLeader(ServerPlayer player) {
        Party p = getParty(player);
        if (p == null) return null;
        if (p.leader.equals(player.m_20148_())) return player;
        return player.m_20194_() == null ? null : player.m_20194_().m_6846_().m_11259_(p.leader);
    }

    /** Online members of the player's party, the player included; just the player when alone. */
    public static List<ServerPlayer> getAllPartyMembers(ServerPlayer player) {
        Party p = getParty(player);
        if (p == null) {
            List<ServerPlayer> alone = new ArrayList<>();
            alone.add(player);
            return alone;
        }
        return members(player, p);
    }

    public static boolean areInSameParty(ServerPlayer a, ServerPlayer b) {
        if (a == null || b == null) return false;
        Party p = getParty(a);
        return p != null && p.members.contains(b.m_20148_());
    }

    public static boolean isPartyPvpEnabled(ServerPlayer player) {
        Party p = getParty(player);
        return p != null && p.pvp;
    }

    public static void setPartyPvpEnabled(ServerPlayer player, boolean on) {
        Party p = getParty(player);
        if (p != null) p.pvp = on;
    }

    /** The party leader's difficulty, or the player's own when alone; null without quest data. */
    public static Difficulty difficultyOf(ServerPlayer player) {
        ServerPlayer leader = isInParty(player) ? getPartyLeader(player) : player;
        PlayerQuestData d = data(leader != null ? leader : player);
        return d == null ? null : d.getDifficulty();
    }
}
