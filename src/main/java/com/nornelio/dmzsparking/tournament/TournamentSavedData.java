/*
 * Keeps the running tournaments in a map keyed by ring, with one shared copy stored on the
 * overworld and read back through load. claim opens a tournament on a free ring or hands back the
 * one already there, while release frees a ring only for the tournament that holds it. watch gives
 * each stored tournament a callback so that its own later changes also mark this data as needing a
 * save. The save method writes the map's values as a list under "running", in the order the rings
 * were claimed, because the map is a LinkedHashMap.
 */
package com.nornelio.dmzsparking.tournament;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The running tournaments and the rings they claim, saved between server
 * restarts.
 *
 * <p>Held on the overworld. One tournament per ring.
 */
public final class TournamentSavedData extends SavedData {

    private static final String NAME = "dmzsparking_tournaments";

    /** Keyed by {@link TournamentState#arenaKey()} - one tournament per ring. */
    private final Map<String, TournamentState> running = new LinkedHashMap<>();

    /**
     * Whatever level is passed, the data comes from the overworld's storage, so every dimension
     * shares one instance. It returns null when the level, its server or the overworld is missing,
     * so callers must check for null.
     */
    public static TournamentSavedData of(ServerLevel level) {
        if (level == null) return null;
        MinecraftServer server = level.m_7654_();
        if (server == null || server.m_129783_() == null) return null;
        // Reads the named entry through load if one was saved, and otherwise starts from an empty
        // instance.
        return server.m_129783_().m_8895_()
                .m_164861_(TournamentSavedData::load, TournamentSavedData::new, NAME);
    }

    private static TournamentSavedData load(CompoundTag tag) {
        TournamentSavedData data = new TournamentSavedData();
        // Only compound entries are read, and a missing "running" list gives empty data.
        ListTag list = tag.m_128437_("running", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            TournamentState state = TournamentState.load(list.m_128728_(i));
            if (state == null) {
                DMZSparking.LOGGER.warn("[Tournament] a saved tournament could not be read and was dropped.");
                continue;
            }
            // Keep the first tournament saved on a ring, drop any later one.
            TournamentState already = data.running.putIfAbsent(state.arenaKey(), state);
            if (already != null) {
                DMZSparking.LOGGER.warn("[Tournament] two saved tournaments claim {} - keeping {}, dropping {}.",
                        state.arenaKey(), already.id(), state.id());
                continue;
            }
            // Only kept states get the callback; dropped ones are never watched.
            data.watch(state);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (TournamentState state : running.values()) {
            list.add(state.save());
        }
        tag.m_128365_("running", list);
        return tag;
    }

    private void watch(TournamentState state) {
        state.watchedBy(this::m_77762_);
    }

    // ---- the rings ----

    public List<TournamentState> all() {
        // The copy lets callers claim or release while looping without changing the list under
        // them.
        return new ArrayList<>(running.values());
    }

    public TournamentState at(ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        return running.get(TournamentState.key(arenaLevel, ringCentre));
    }

    /** Whether no tournament claims this ring. */
    public boolean isFree(ResourceKey<Level> arenaLevel, BlockPos ringCentre) {
        return !running.containsKey(TournamentState.key(arenaLevel, ringCentre));
    }

    /**
     * Claims the ring and opens a tournament on it.
     *
     * @return the new tournament, or the one already running there
     */
    public TournamentState claim(ResourceKey<Level> arenaLevel, BlockPos ringCentre,
                                 TournamentState.Kind kind) {
        String key = TournamentState.key(arenaLevel, ringCentre);
        TournamentState already = running.get(key);
        // The state returned here may be of a different kind than the one asked for.
        if (already != null) return already;

        TournamentState made = new TournamentState(UUID.randomUUID(), kind, arenaLevel, ringCentre);
        running.put(key, made);
        watch(made);
        // Adding to the map is not a change the tournament's own callback sees, so the data is
        // marked here.
        m_77762_();
        return made;
    }

    /** Frees the ring held by this tournament. */
    public boolean release(TournamentState state) {
        if (state == null) return false;
        TournamentState holding = running.get(state.arenaKey());
        // Ids are compared so a stale state cannot free a ring that a newer tournament has since
        // claimed; for example, an old state whose ring now holds a fresh id returns false.
        if (holding == null || !holding.id().equals(state.id())) return false;
        running.remove(state.arenaKey());
        m_77762_();
        return true;
    }
}
