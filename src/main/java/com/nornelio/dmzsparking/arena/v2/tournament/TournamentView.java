/*
 * Carries a snapshot of a lobby tournament across a network connection: write serializes the
 * record, its entrants and every round's pairings into a FriendlyByteBuf, and read rebuilds an
 * equal record from the same bytes. Nothing on the wire labels a field, so both methods must
 * handle the fields in exactly the same order. Once rebuilt, entrant and nameOf look entrants up
 * by slot.
 */
package com.nornelio.dmzsparking.arena.v2.tournament;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A lobby tournament, as the client is allowed to see it.
 *
 * @param rounds   one list of pairings per round
 */
public record TournamentView(
        String phase,
        List<Entrant> entrants,
        List<List<PairingView>> rounds,
        int mySlot,
        String current,
        String note,
        int places, boolean cpuFill, String difficulty,
        int humans, int cpus,
        String ringLabel) {

    public record Entrant(int slot, String name, boolean cpu, boolean out, String outReason,
                          /** May be null; only written when present. */
                          java.util.UUID player) {
        /**
         * A presence flag goes before the optional UUID so read knows whether to consume one. The
         * field order here must match read below.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130130_(slot);
            buf.m_130070_(name);
            buf.writeBoolean(cpu);
            buf.writeBoolean(out);
            buf.m_130070_(outReason);
            buf.writeBoolean(player != null);
            if (player != null) buf.m_130077_(player);
        }

        static Entrant read(FriendlyByteBuf buf) {
            int slot = buf.m_130242_();
            String name = buf.m_130277_();
            boolean cpu = buf.readBoolean();
            boolean out = buf.readBoolean();
            String why = buf.m_130277_();
            // The UUID is read only when the flag written by write is true; otherwise player stays
            // null.
            java.util.UUID player = buf.readBoolean() ? buf.m_130259_() : null;
            return new Entrant(slot, name, cpu, out, why, player);
        }
    }

    public record PairingView(int a, int b, int winner, int replays) {
        void write(FriendlyByteBuf buf) {
            // Shifted so small negative markers fit a varint cleanly.
            buf.m_130130_(a + 2);
            buf.m_130130_(b + 2);
            buf.m_130130_(winner + 2);
            buf.m_130130_(replays);
        }

        /**
         * Reverses the shift in write, so a stored 1 comes back as -1 and a stored 0 as -2, while
         * replays is unshifted. Java evaluates the arguments left to right, which matches the
         * write order of a, b, winner, replays.
         */
        static PairingView read(FriendlyByteBuf buf) {
            return new PairingView(
                    buf.m_130242_() - 2, buf.m_130242_() - 2, buf.m_130242_() - 2, buf.m_130242_());
        }
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130070_(phase);
        // Each list is prefixed with its size so read knows how many elements to consume. Rounds
        // add a second size for each round.
        buf.m_130130_(entrants.size());
        for (Entrant e : entrants) e.write(buf);
        buf.m_130130_(rounds.size());
        for (List<PairingView> round : rounds) {
            buf.m_130130_(round.size());
            for (PairingView p : round) p.write(buf);
        }
        // Shifted by one so -1 stays non-negative on the wire.
        buf.m_130130_(mySlot + 1);
        buf.m_130070_(current);
        buf.m_130070_(note);
        buf.m_130130_(places);
        buf.writeBoolean(cpuFill);
        buf.m_130070_(difficulty);
        buf.m_130130_(humans);
        buf.m_130130_(cpus);
        buf.m_130070_(ringLabel);
    }

    public static TournamentView read(FriendlyByteBuf buf) {
        String phase = buf.m_130277_();
        int n = buf.m_130242_();
        List<Entrant> entrants = new ArrayList<>(n);
        for (int i = 0; i < n; i++) entrants.add(Entrant.read(buf));
        int r = buf.m_130242_();
        List<List<PairingView>> rounds = new ArrayList<>(r);
        for (int i = 0; i < r; i++) {
            int m = buf.m_130242_();
            List<PairingView> round = new ArrayList<>(m);
            for (int j = 0; j < m; j++) round.add(PairingView.read(buf));
            rounds.add(round);
        }
        // Undoes the shift from write, so a stored 0 becomes -1 again.
        int mySlot = buf.m_130242_() - 1;
        String current = buf.m_130277_();
        String note = buf.m_130277_();
        int places = buf.m_130242_();
        boolean cpuFill = buf.readBoolean();
        String difficulty = buf.m_130277_();
        int humans = buf.m_130242_();
        int cpus = buf.m_130242_();
        String ringLabel = buf.m_130277_();
        return new TournamentView(
                phase, entrants, rounds, mySlot, current, note, places, cpuFill, difficulty, humans, cpus, ringLabel);
    }

    /** The entrant in a slot, or null when no entrant has it. */
    public Entrant entrant(int slot) {
        // Linear scan. If two entrants share a slot, the first in list order is returned.
        for (Entrant e : entrants) if (e.slot() == slot) return e;
        return null;
    }

    public String nameOf(int slot) {
        Entrant e = entrant(slot);
        // Falls back to a dash when no entrant holds the slot, so callers can display the result
        // without a null check.
        return e == null ? "-" : e.name();
    }
}
