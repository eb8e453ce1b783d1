package com.nornelio.dmzsparking.tournament;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * The shape of a tournament: who fights whom, in which order, and who is left as champion.
 * Slots are the participants' slot numbers; -1 marks an empty slot.
 */
public interface TournamentFormat {

    /** Every round's pairings, the first round first; the board shows them as they are. */
    List<List<Pairing>> rounds();

    /** The fight to stage now - the same undecided one until it is reported - or null when none is open. */
    Pairing next();

    /** Reports the winner of a pairing; false for a decided pairing or a winner outside it. */
    boolean report(Pairing pairing, int winnerSlot);

    /** Opens the next round once the current one is decided; false when there is none. */
    boolean advance();

    /** The champion's slot, -2 while there is none. */
    int champion();

    /** How many rounds the whole event takes. */
    int roundCount();

    /** The round under way (or fights decided, for a team fight). */
    int currentRound();

    /** The name the format is saved under. */
    String kind();

    CompoundTag save();

    /** A saved format: "team" is a {@link TeamLineup}, anything else a {@link TournamentBracket}. */
    static TournamentFormat load(CompoundTag tag) {
        if (TeamLineup.KIND.equals(tag.m_128461_("kind"))) {
            return TeamLineup.load(tag);
        }
        return TournamentBracket.load(tag);
    }

    /** One fight: two slots and, once decided, the winner. A pairing with an empty side is a bye. */
    final class Pairing {
        private final int left;
        private final int right;
        private boolean decided;
        private int winner = -1;

        public Pairing(int left, int right) {
            this.left = left;
            this.right = right;
        }

        public int left() {
            return left;
        }

        public int right() {
            return right;
        }

        public boolean decided() {
            return decided;
        }

        /** The winner's slot; -1 while undecided or for a pairing of two empty slots. */
        public int winner() {
            return winner;
        }

        public void decide(int slot) {
            winner = slot;
            decided = true;
        }

        /** Whether a side is empty: such a pairing is decided without a fight. */
        public boolean isBye() {
            return left < 0 || right < 0;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("left", left);
            tag.m_128405_("right", right);
            tag.m_128379_("decided", decided);
            tag.m_128405_("winner", winner);
            return tag;
        }

        public static Pairing load(CompoundTag tag) {
            Pairing p = new Pairing(tag.m_128451_("left"), tag.m_128451_("right"));
            if (tag.m_128471_("decided")) {
                p.decide(tag.m_128451_("winner"));
            }
            return p;
        }
    }
}
