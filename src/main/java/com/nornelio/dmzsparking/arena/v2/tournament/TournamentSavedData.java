/*
 * Keeps at most one tournament in the server's saved data, reading it with Tournament.load and
 * writing it with Tournament.save. Each loaded or set tournament is given the dirty hook through
 * watch, so its own changes get the file rewritten.
 */
package com.nornelio.dmzsparking.arena.v2.tournament;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The tournament in the server's world file. A finished tournament is not brought back on load.
 */
public final class TournamentSavedData extends SavedData {

    private static final String NAME = "dmzsparking_v2_tournament";

    private Tournament current;

    public static TournamentSavedData of(MinecraftServer server) {
        // Returns null when there is no server or no level yet, so callers must check.
        if (server == null || server.m_129783_() == null) return null;
        return server.m_129783_().m_8895_()
                .m_164861_(TournamentSavedData::load, TournamentSavedData::new, NAME);
    }

    private static TournamentSavedData load(CompoundTag tag) {
        TournamentSavedData data = new TournamentSavedData();
        if (tag.m_128441_("tournament")) {
            Tournament t = Tournament.load(tag.m_128469_("tournament"));
            if (t == null) {
                DMZSparking.LOGGER.warn("[Arena v2] the saved tournament could not be read and was dropped.");
            } else if (t.phase() != Tournament.Phase.DONE) {
                data.current = t;
                // Without this hook, changes after loading would never mark the data for writing.
                t.watch(data::m_77762_);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // With no tournament the key is left out, and load then starts empty.
        if (current != null) tag.m_128365_("tournament", current.save());
        return tag;
    }

    /** @return the tournament in progress, or {@code null} when there is none. */
    public Tournament current() { return current; }

    public void set(Tournament tournament) {
        current = tournament;
        if (tournament != null) tournament.watch(this::m_77762_);
        // Marked dirty even for null, so clearing the tournament reaches the file.
        m_77762_();
    }

    /** Clear a tournament that has been played out. */
    public void clearIfDone() {
        if (current != null && current.phase() == Tournament.Phase.DONE) {
            current = null;
            m_77762_();
        }
    }
}
