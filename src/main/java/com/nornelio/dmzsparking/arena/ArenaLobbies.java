package com.nornelio.dmzsparking.arena;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** All open lobbies. Lobbies expire: anything not touched in
 *  {@link #GOOD_FOR_TICKS} is swept. Always collect keys first, then
 *  remove (removing while iterating throws). */
public final class ArenaLobbies extends SavedData {

    private static final String NAME = "dmzsparking_lobbies";
    /** ~20 minutes at 20 tps. */
    public static final long GOOD_FOR_TICKS = 24000L;

    /**
     * Insertion order is kept, so at(), of(UUID) and nextReady() always find the earliest-added
     * matching lobby first.
     */
    private final Map<UUID, ArenaLobby> all = new LinkedHashMap<>();

    public static ArenaLobbies of(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        // Null when the level has no server; callers must handle a missing store.
        if (server == null) return null;
        // Resolved through the server rather than the given level, so every level shares one
        // store. It is loaded under NAME when saved, otherwise created empty.
        return server.m_129783_().m_8895_().m_164861_(ArenaLobbies::load, ArenaLobbies::new, NAME);
    }

    public List<ArenaLobby> all() { return List.copyOf(all.values()); }
    public List<ArenaLobby> at(String arenaKey) {
        List<ArenaLobby> out = new ArrayList<>();
        for (var l : all.values()) if (l.arenaKey().equals(arenaKey)) out.add(l);
        return out;
    }

    /** The first startable lobby at this ring. */
    public ArenaLobby nextReady(String arenaKey) {
        for (var l : all.values())
            if (l.arenaKey().equals(arenaKey) && startable(l)) return l;
        return null;
    }

    public ArenaLobby of(UUID player) {
        for (var l : all.values()) if (l.has(player)) return l;
        return null;
    }
    public ArenaLobby byId(UUID id) { return all.get(id); }

    public void add(ArenaLobby lobby) {
        all.put(lobby.id(), lobby);
        m_77762_();
    }
    public void drop(UUID id) {
        if (all.remove(id) != null) m_77762_();
    }

    /** A player is leaving whatever he is standing in: the host closes
     *  the whole lobby, anyone else simply steps off. Returns every lobby
     *  that closed as a result. */
    public List<ArenaLobby> partAll(UUID player) {
        List<ArenaLobby> gone = new ArrayList<>();
        List<UUID> empty = new ArrayList<>();
        for (ArenaLobby l : all.values()) {
            // The host check short-circuits: a leaving host's lobby is removed whole and part() is
            // never called on it. For anyone else part() runs, and the lobby closes only when it
            // reports it should.
            if (l.has(player)
                    && (player.equals(l.host()) || l.part(player))) {
                empty.add(l.id()); gone.add(l);
            }
        }
        for (UUID k : empty) all.remove(k);
        // Marked dirty even when no lobby closed, since a part() that keeps a lobby open has still
        // changed it.
        m_77762_();
        return gone;
    }

    /** Drop every lobby untouched past {@link #GOOD_FOR_TICKS} and hand
     *  it back to the caller. Running matches are exempt. */
    public List<ArenaLobby> sweep(long now) {
        List<ArenaLobby> swept = new ArrayList<>();
        List<UUID> gone = new ArrayList<>();
        for (ArenaLobby l : all.values()) {
            if (l.stage() == ArenaLobby.Stage.RUNNING) continue;
            // The check is strictly greater. Touched at 1000, a lobby survives at now 25000 (age
            // 24000) and is swept at 25001.
            if (now - l.touchedAt() > GOOD_FOR_TICKS) {
                gone.add(l.id()); swept.add(l);
            }
        }
        // Nothing removed means nothing new to persist.
        if (gone.isEmpty()) return swept;
        for (UUID q : gone) all.remove(q);
        m_77762_();
        return swept;
    }

    /** Team and tournament lobbies can start once LOCKED, the rest once
     *  READY. */
    public static boolean startable(ArenaLobby l) {
        if (l.kind() == ArenaLobby.Kind.TEAM || l.kind() == ArenaLobby.Kind.TOURNAMENT)
            return l.stage() == ArenaLobby.Stage.LOCKED;
        return l.stage() == ArenaLobby.Stage.READY;
    }

    /** Every startable lobby, on any ring. */
    public List<ArenaLobby> ready() {
        List<ArenaLobby> out = new ArrayList<>();
        for (ArenaLobby l : all.values()) if (startable(l)) out.add(l);
        return out;
    }

    /** Mutating a lobby does not dirty SavedData by itself; call this so
     *  ready toggles, joins, and touches persist. */
    public void touched() { m_77762_(); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        net.minecraft.nbt.ListTag out = new net.minecraft.nbt.ListTag();
        for (ArenaLobby l : all.values()) out.add(l.save());
        tag.m_128365_("lobbies", out);
        return tag;
    }

    public static ArenaLobbies load(CompoundTag tag) {
        ArenaLobbies made = new ArenaLobbies();
        net.minecraft.nbt.ListTag out = tag.m_128437_("lobbies", 10);
        for (int i = 0; i < out.size(); i++) {
            ArenaLobby one = ArenaLobby.load(out.m_128728_(i));
            // Entries in the list that fail to load are skipped.
            if (one != null) made.all.put(one.id(), one);
        }
        return made;
    }
}
