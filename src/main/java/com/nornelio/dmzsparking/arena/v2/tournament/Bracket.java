/*
 * Single-elimination bracket stored as a list of rounds, each a list of pairings, where the last
 * round is the current one. draw shuffles the slots with the seed, pads the field to a power of
 * two with empty sides, and settles byes at once. report records a result on an open pairing of
 * the current round, and advanceIfDone then builds the next round from adjacent winners. next,
 * alive and champion read only the current round, and save and load round-trip the seed and every
 * pairing.
 */
package com.nornelio.dmzsparking.arena.v2.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * 单败淘汰赛程。纯逻辑 + NBT，本身不读世界。
 *
 * <p>抽签：slot 按种子洗牌后依次两两成对。报名不足 2 的次幂时以空号（{@link #NOBODY}）补位，
 * 空号的对手算轮空直接晋级。
 */
public final class Bracket {
    /** 空号：该侧没有参赛单位。 */
    public static final int NOBODY = -1;
    /** 胜者未定。 */
    public static final int OPEN = -2;

    /** 一场 1v1。a / b 是参赛单位的槽位号，winner 是胜者槽位，或 {@link #OPEN}。 */
    public static final class Pairing {
        private final int a;
        private final int b;
        private int winner = OPEN;
        /** 加赛计数——同一对位重打不换槽位。 */
        private int replays;

        Pairing(int a, int b) {
            this.a = a;
            this.b = b;
        }

        public int a() {
            return a;
        }

        public int b() {
            return b;
        }

        public int winner() {
            return winner;
        }

        public int replays() {
            return replays;
        }

        public boolean open() {
            return winner == OPEN;
        }

        /** 任一侧是空号——另一侧轮空晋级。 */
        public boolean isBye() {
            return a == NOBODY || b == NOBODY;
        }

        public boolean has(int slot) {
            // Guarding NOBODY keeps an empty side from matching a query for the empty slot, so
            // alive(NOBODY) is false.
            return slot != NOBODY && (a == slot || b == slot);
        }

        /** 这场对位里，slot 的对手槽位；对位不含 slot 时返回 {@link #NOBODY}。 */
        public int opponentOf(int slot) {
            return a == slot ? b : b == slot ? a : NOBODY;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("a", a);
            tag.m_128405_("b", b);
            tag.m_128405_("winner", winner);
            tag.m_128405_("replays", replays);
            return tag;
        }

        static Pairing load(CompoundTag tag) {
            Pairing p = new Pairing(tag.m_128451_("a"), tag.m_128451_("b"));
            p.winner = tag.m_128441_("winner") ? tag.m_128451_("winner") : OPEN;
            p.replays = tag.m_128451_("replays");
            return p;
        }
    }

    private final List<List<Pairing>> rounds = new ArrayList<>();
    /** 抽签种子——决定 slot 列表的洗牌结果。 */
    private final long seed;

    private Bracket(long seed) {
        this.seed = seed;
    }

    /**
     * 抽签。slots 是参赛单位的槽位号。
     *
     * @throws IllegalArgumentException slots 少于 2
     */
    public static Bracket draw(List<Integer> slots, long seed) {
        if (slots.size() < 2) {
            throw new IllegalArgumentException("a bracket needs at least two slots");
        }
        Bracket bracket = new Bracket(seed);
        List<Integer> order = new ArrayList<>(slots);
        Collections.shuffle(order, new Random(seed));
        int n = order.size();
        int size = 1;
        // Smallest power of two not below n; e.g. n = 5 gives size 8, four first-round pairings
        // and three byes.
        while (size < n) {
            size *= 2;
        }
        int pairings = size / 2;
        int byes = size - n;
        /* byes 个空号按半格偏移均匀摊到第一轮各对位上，每个对位至多一个空号。 */
        boolean[] byeAt = new boolean[pairings];
        for (int k = 0; k < byes; k++) {
            // Since n is more than half of size, byes is below pairings and the indices come out
            // distinct. For n = 5, k = 0, 1, 2 give floor(0.67)=0, floor(2.0)=2 and floor(3.33)=3,
            // so only pairing 1 gets two real slots.
            int at = (int) Math.floor((k + 0.5) * pairings / byes);
            byeAt[Math.min(pairings - 1, at)] = true;
        }
        List<Pairing> first = new ArrayList<>();
        int next = 0;
        for (int i = 0; i < pairings; i++) {
            int a = order.get(next++);
            // Only the second side can be empty; across the loop next consumes exactly n entries
            // of order.
            int b = byeAt[i] ? NOBODY : order.get(next++);
            first.add(new Pairing(a, b));
        }
        bracket.rounds.add(first);
        bracket.resolveByes(first);
        bracket.advanceIfDone();
        return bracket;
    }

    private void resolveByes(List<Pairing> round) {
        for (Pairing p : round) {
            if (p.open() && p.isBye()) {
                // If both sides are NOBODY, which can happen in later rounds after a double
                // elimination, the winner becomes NOBODY and the pairing is still closed.
                p.winner = (p.a == NOBODY) ? p.b : p.a;
            }
        }
    }

    public long seed() {
        return seed;
    }

    /** 全部轮次，最后一个是当前轮。 */
    public List<List<Pairing>> rounds() {
        return rounds;
    }

    public int roundCount() {
        // First-round pairings times two is the padded field size, and counting halvings gives the
        // round total, e.g. 4 pairings → 8 → 3 rounds.
        int n = rounds.get(0).size() * 2;
        int count = 0;
        while (n > 1) {
            n /= 2;
            count++;
        }
        return count;
    }

    public int currentRound() {
        return rounds.size() - 1;
    }

    /** 当前轮里第一场胜者未定的对位；没有则返回 null。 */
    public Pairing next() {
        for (Pairing p : rounds.get(rounds.size() - 1)) {
            if (p.open()) {
                return p;
            }
        }
        return null;
    }

    /**
     * 记分。winner 必须是对位的一方槽位或 {@link #NOBODY}；countReplay=true 时只计一次加赛、胜者留空待打。
     * 对位必须是当前轮里仍 open 的那场，否则拒绝（返回 false）。
     */
    public boolean report(Pairing pairing, int winner, boolean countReplay) {
        // contains uses equals, which Pairing does not override, so only the very object held in
        // the current round is accepted, not a copy loaded elsewhere.
        if (pairing == null || !pairing.open()
                || !rounds.get(rounds.size() - 1).contains(pairing)) {
            return false;
        }
        // Passing NOBODY as the winner eliminates both sides; in the next round resolveByes then
        // gives their would-be opponent a bye.
        if (winner != NOBODY && !pairing.has(winner)) {
            return false;
        }
        if (countReplay) {
            // A replay only bumps the counter: the pairing stays open and the bracket does not
            // advance.
            pairing.replays++;
            return true;
        }
        pairing.winner = winner;
        advanceIfDone();
        return true;
    }

    /** 本轮每场都有胜者（轮空算）→ 用胜者种下一轮；决赛轮什么都不做。 */
    private void advanceIfDone() {
        List<Pairing> round = rounds.get(rounds.size() - 1);
        if (round.size() <= 1) {
            return;
        }
        for (Pairing p : round) {
            if (p.open()) {
                return;
            }
        }
        List<Pairing> made = new ArrayList<>();
        for (int i = 0; i + 1 < round.size(); i += 2) {
            // Winners of pairings 2i and 2i+1 meet in next-round pairing i; round sizes are powers
            // of two, so no winner is left unpaired.
            made.add(new Pairing(round.get(i).winner, round.get(i + 1).winner));
        }
        rounds.add(made);
        resolveByes(made);
        /* 新一轮也可能因轮空而整轮已定，继续推进 */
        advanceIfDone();
    }

    public boolean finished() {
        List<Pairing> last = rounds.get(rounds.size() - 1);
        // The final can be closed with winner NOBODY when both finalists were eliminated, in which
        // case champion returns NOBODY.
        return last.size() == 1 && !last.get(0).open();
    }

    /** 冠军槽位（决赛胜者）；赛程没打完返回 {@link #OPEN}。 */
    public int champion() {
        if (!finished()) {
            return OPEN;
        }
        return rounds.get(rounds.size() - 1).get(0).winner;
    }

    /** 该槽位是否仍在赛程中——输一场即淘汰。 */
    public boolean alive(int slot) {
        /* 只看当前轮：不在其中的槽位已被淘汰 */
        List<Pairing> round = rounds.get(rounds.size() - 1);
        for (Pairing p : round) {
            // A slot stays alive while its pairing is undecided or it won it, so the champion
            // remains alive after the final.
            if (p.has(slot) && (p.open() || p.winner == slot)) {
                return true;
            }
        }
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("seed", seed);
        ListTag list = new ListTag();
        for (List<Pairing> round : rounds) {
            ListTag r = new ListTag();
            for (Pairing p : round) {
                r.add(p.save());
            }
            list.add(r);
        }
        tag.m_128365_("rounds", list);
        return tag;
    }

    public static Bracket load(CompoundTag tag) {
        Bracket bracket = new Bracket(tag.m_128454_("seed"));
        ListTag list = tag.m_128437_("rounds", 9);
        for (int i = 0; i < list.size(); i++) {
            ListTag r = list.m_128744_(i);
            List<Pairing> round = new ArrayList<>();
            for (int j = 0; j < r.size(); j++) {
                round.add(Pairing.load(r.m_128728_(j)));
            }
            bracket.rounds.add(round);
        }
        // An empty round list yields null, because the other methods index rounds directly; rounds
        // are restored as saved without re-running resolveByes or advanceIfDone.
        return bracket.rounds.isEmpty() ? null : bracket;
    }
}
