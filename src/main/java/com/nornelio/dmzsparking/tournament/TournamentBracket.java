package com.nornelio.dmzsparking.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A knock-out draw: the slots in the given order, padded with empty slots up to a power of
 * two, paired off; each round's winners meet in the next. A pairing with an empty side is a
 * bye and comes out of the draw already decided.
 */
public final class TournamentBracket implements TournamentFormat {

    public static final String KIND = "bracket";

    private final List<List<Pairing>> rounds = new ArrayList<>();

    private TournamentBracket() {
    }

    /** The draw: {@code slots} in order, padded to a power of two with empty slots (-1). */
    public static TournamentBracket draw(List<Integer> slots) {
        TournamentBracket made = new TournamentBracket();
        int size = 2;
        while (size < slots.size()) size *= 2;
        List<Integer> field = new ArrayList<>(slots);
        while (field.size() < size) field.add(-1);
        made.rounds.add(made.pair(field));
        return made;
    }

    /** Pairs neighbours off; byes are decided at once for the side present (or nobody). */
    private List<Pairing> pair(List<Integer> field) {
        List<Pairing> round = new ArrayList<>();
        for (int i = 0; i + 1 < field.size(); i += 2) {
            Pairing p = new Pairing(field.get(i), field.get(i + 1));
            if (p.isBye()) p.decide(p.left() >= 0 ? p.left() : p.right());
            round.add(p);
        }
        return round;
    }

    private List<Pairing> current() {
        return rounds.get(rounds.size() - 1);
    }

    @Override
    public List<List<Pairing>> rounds() {
        List<List<Pairing>> out = new ArrayList<>();
        for (List<Pairing> round : rounds) out.add(Collections.unmodifiableList(round));
        return Collections.unmodifiableList(out);
    }

    @Override
    public Pairing next() {
        // The first undecided pairing of the current round, handed out again until reported.
        for (Pairing p : current()) {
            if (!p.decided()) return p;
        }
        return null;
    }

    @Override
    public boolean report(Pairing pairing, int winnerSlot) {
        if (pairing == null || pairing.decided() || !current().contains(pairing)
                || (winnerSlot != pairing.left() && winnerSlot != pairing.right())) {
            return false;
        }
        pairing.decide(winnerSlot);
        return true;
    }

    @Override
    public boolean advance() {
        List<Pairing> round = current();
        // The final is the last round; an open pairing keeps the round going.
        if (round.size() <= 1 || next() != null) return false;
        List<Integer> winners = new ArrayList<>();
        for (Pairing p : round) winners.add(p.winner());
        rounds.add(pair(winners));
        return true;
    }

    @Override
    public int champion() {
        List<Pairing> round = current();
        if (round.size() != 1 || !round.get(0).decided() || round.get(0).winner() < 0) return -2;
        return round.get(0).winner();
    }

    @Override
    public int roundCount() {
        int pairings = rounds.get(0).size();
        int count = 1;
        while (pairings > 1) {
            pairings /= 2;
            count++;
        }
        return count;
    }

    @Override
    public int currentRound() {
        return rounds.size() - 1;
    }

    @Override
    public String kind() {
        return KIND;
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("kind", KIND);
        ListTag all = new ListTag();
        for (List<Pairing> round : rounds) {
            ListTag one = new ListTag();
            for (Pairing p : round) one.add(p.save());
            CompoundTag wrapped = new CompoundTag();
            wrapped.m_128365_("pairings", one);
            all.add(wrapped);
        }
        tag.m_128365_("rounds", all);
        return tag;
    }

    public static TournamentBracket load(CompoundTag tag) {
        TournamentBracket made = new TournamentBracket();
        ListTag all = tag.m_128437_("rounds", 10);
        for (int r = 0; r < all.size(); r++) {
            ListTag one = all.m_128728_(r).m_128437_("pairings", 10);
            List<Pairing> round = new ArrayList<>();
            for (int i = 0; i < one.size(); i++) round.add(Pairing.load(one.m_128728_(i)));
            if (!round.isEmpty()) made.rounds.add(round);
        }
        // A broken record still gives a bracket to read: one round without pairings.
        if (made.rounds.isEmpty()) made.rounds.add(new ArrayList<>());
        return made;
    }
}
