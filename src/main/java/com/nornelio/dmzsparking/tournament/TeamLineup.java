package com.nornelio.dmzsparking.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A team fight: each side brings a lineup of slots, and its members fight one at a time. A fallen
 * member is replaced by the side's next slot; the winner is the side still standing once the other
 * has run out of members.
 */
public final class TeamLineup implements TournamentFormat {

    public static final String KIND = "team";

    /**
     * Slots in fielding order. A fallen counter is both the number of members lost and the index
     * of the side's current member.
     */
    private final List<Integer> one = new ArrayList<>();
    private final List<Integer> two = new ArrayList<>();
    private int fallenOne;
    private int fallenTwo;
    private final List<Pairing> fights = new ArrayList<>();

    private TeamLineup() {
    }

    /** All fights of the team fight as a single round. */
    @Override
    public List<List<Pairing>> rounds() {
        return List.of(Collections.unmodifiableList(fights));
    }

    /** Both lineups in fielding order.
     * @param sideOne side-one member slots (fielding order).
     * @param sideTwo side-two member slots (fielding order). */
    public static TeamLineup of(List<Integer> sideOne, List<Integer> sideTwo) {
        TeamLineup made = new TeamLineup();
        made.one.addAll(sideOne);
        made.two.addAll(sideTwo);
        return made;
    }

    /** Which side a slot fights for (1 or 2), 0 when neither. */
    public int sideOf(int slot) {
        // A slot listed on both sides is reported as side 1.
        if (one.contains(slot)) {
            return 1;
        }
        return two.contains(slot) ? 2 : 0;
    }

    /** How many members of a side have not fallen yet. */
    public int standing(int side) {
        return side == 1 ? one.size() - fallenOne : two.size() - fallenTwo;
    }

    private boolean beaten(int side) {
        return side == 1 ? fallenOne >= one.size() : fallenTwo >= two.size();
    }

    @Override
    public Pairing next() {
        // An empty lineup counts as beaten from the start, so no fight is ever made.
        if (beaten(1) || beaten(2)) {
            return null;
        }
        Pairing last = fights.isEmpty() ? null : fights.get(fights.size() - 1);
        // An undecided fight is handed out again, so repeated calls never queue a second pairing.
        if (last != null && !last.decided()) {
            return last;
        }
        // Side one's member is always on the left, and report relies on that to know who fell. The
        // indexes are in range because neither side is beaten.
        Pairing made = new Pairing(one.get(fallenOne), two.get(fallenTwo));
        fights.add(made);
        return made;
    }

    @Override
    public boolean report(Pairing pairing, int winnerSlot) {
        // Decided fights and winners outside the pairing are refused, so no fight can move a
        // fallen counter twice.
        if (pairing == null || pairing.decided()
                || (winnerSlot != pairing.left() && winnerSlot != pairing.right())) {
            return false;
        }
        if (winnerSlot == pairing.left()) {
            fallenTwo += 1;
        } else {
            fallenOne += 1;
        }
        pairing.decide(winnerSlot);
        return true;
    }

    @Override
    public boolean advance() {
        return false;
    }

    @Override
    public int champion() {
        // Two empty lineups end here. One empty lineup hands the win to the other side's first
        // slot.
        if (beaten(1) && beaten(2)) {
            return -2; // everyone fell: no winner
        }
        if (beaten(2)) {
            return fallenOne < one.size() ? one.get(fallenOne) : -2;
        }
        if (beaten(1)) {
            return fallenTwo < two.size() ? two.get(fallenTwo) : -2;
        }
        return -2;
    }

    /** The most fights both lineups can run through, never below 1. */
    @Override
    public int roundCount() {
        // Every fight removes one member, and the last leaves at least one standing. With 3 and 2
        // members that is at most 3 + 2 - 1 = 4 fights.
        return Math.max(1, one.size() + two.size() - 1);
    }

    @Override
    public int currentRound() {
        int done = 0;
        for (Pairing fight : fights) {
            if (fight.decided()) {
                done++;
            }
        }
        // Counts decided fights only, so an ongoing fight is not included.
        return done;
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("kind", KIND);
        tag.m_128385_("one", one.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128385_("two", two.stream().mapToInt(Integer::intValue).toArray());
        tag.m_128405_("fallenOne", fallenOne);
        tag.m_128405_("fallenTwo", fallenTwo);
        ListTag had = new ListTag();
        for (Pairing fight : fights) {
            had.add(fight.save());
        }
        tag.m_128365_("fights", had);
        return tag;
    }

    public static TeamLineup load(CompoundTag tag) {
        TeamLineup made = new TeamLineup();
        for (int slot : tag.m_128465_("one")) {
            made.one.add(slot);
        }
        for (int slot : tag.m_128465_("two")) {
            made.two.add(slot);
        }
        // Clamped to 0..size so a malformed tag can never push next() past the end of a lineup.
        made.fallenOne = Math.max(0, Math.min(made.one.size(), tag.m_128451_("fallenOne")));
        made.fallenTwo = Math.max(0, Math.min(made.two.size(), tag.m_128451_("fallenTwo")));
        ListTag had = tag.m_128437_("fights", 10);
        for (int i = 0; i < had.size(); i++) {
            made.fights.add(Pairing.load(had.m_128728_(i)));
        }
        return made;
    }
}
