package com.nornelio.dmzsparking.cup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The rules of our cups, kept apart from the game so they can be checked:
 * which tournaments are ours, how big the bracket for a number of entrants
 * is, and who is out of the ring.
 *
 * <p>There are two ladders per venue:</p>
 * <ul>
 * <li>{@code dmzsparking_cup_<n>} — players only;</li>
 * <li>{@code dmzsparking_cupnpc_<n>} — players and computer fighters.</li>
 * </ul>
 * <p>{@code n} is the venue number, which is why it is part of the id. Any
 * other tournament id belongs to DragonMineZ and is left alone.</p>
 */
public final class CupRules {

    private CupRules() {
    }

    /** The start every tournament id of ours shares. */
    public static final String PREFIX = "dmzsparking_cup";

    /** The cups of players only. */
    public static final String PURE = "dmzsparking_cup_";

    /** The cups of players and computer fighters. */
    public static final String MIXED = "dmzsparking_cupnpc_";

    /** The most entrants a bracket takes. */
    public static final int MOST_SEEDS = 16;

    /** Half the side of a ring, in blocks: beyond it a standing fighter is out. */
    public static final int RING_HALF = 6;

    /** Blocks kept free between the edges of two rings. */
    public static final int CLEAR = 16;

    /** The centres of the lawn rings, venues 1 to 4. */
    public static final int[][] VENUES = {
            {30, 24, 157}, {63, 24, 157}, {100, 24, 157}, {133, 24, 157}
    };

    /** How far a ki area attack reaches from the edge of a ring. */
    public static final int KI_REACH = 19;

    /** The arenas that follow the lawns, in venue order. */
    public static final String[] ARENAS = {"baba", "cell", "universe6", "expo", "void", "otherworld"};

    /** The first venue number of the arenas; the lawns come before it. */
    public static final int FIRST_ARENA = VENUES.length + 1;

    /** The last venue number we offer. */
    public static final int LAST_VENUE = VENUES.length + ARENAS.length;

    public static final int ARENA_RADIUS = 6;

    /** The centre of DragonMineZ' own Budokai ring, and its radius, which the lawns keep clear of. */
    public static final int[] DMZ_RING = {86, 27, 258};
    public static final int DMZ_RING_RADIUS = 8;

    /** The venue number a board line for DragonMineZ' own running cup carries. */
    public static final int DMZ_CUP = -1;

    public static final int MOST_FINALISTS = 3;

    /** The players-only ladder of a venue. */
    public static String pureId(int venue) {
        // For venue 3 this gives dmzsparking_cup_3, which venueOf reads back as 3.
        return PURE + venue;
    }

    /** The ladder with computer fighters of a venue. */
    public static String mixedId(int venue) {
        return MIXED + venue;
    }

    /** Does the tournament belong to our cups? */
    public static boolean ours(String tournamentId) {
        // True only for ids venueOf accepts, so a bare prefix or a venue above LAST_VENUE is not
        // ours.
        return venueOf(tournamentId) > 0;
    }

    /**
     * The venue number at the end of an id of our own, otherwise 0. Accepts only
     * plain digits: {@code Integer.parseInt} also takes signs, so
     * {@code dmzsparking_cup_+1} must not count as ours.
     */
    public static int venueOf(String tournamentId) {
        if (tournamentId == null) return 0;
        String rest;
        if (tournamentId.startsWith(MIXED)) rest = tournamentId.substring(MIXED.length());
        else if (tournamentId.startsWith(PURE)) rest = tournamentId.substring(PURE.length());
        else return 0;
        // Canonically: 1 to LAST_VENUE, no leading zero, so "01" is not venue 1.
        if (rest.isEmpty() || rest.length() > 2 || rest.charAt(0) == '0'
                || !rest.chars().allMatch(Character::isDigit)) return 0;
        // With at most two digits and no leading zero the parse cannot overflow. The two-digit
        // limit holds only while LAST_VENUE stays below 100.
        int venue = Integer.parseInt(rest);
        return venue <= LAST_VENUE ? venue : 0;
    }

    /** The lawn venues. */
    public static boolean lawn(int venue) {
        return venue >= 1 && venue <= VENUES.length;
    }

    /** The arena name of a venue number — {@code "budokai"} on the lawns. */
    public static String arenaOf(int venue) {
        // With four lawns FIRST_ARENA is 5, so venue 6 gives ARENAS[1], cell. Every number outside
        // 5 to LAST_VENUE, including 0 and negatives, falls to budokai.
        if (venue >= FIRST_ARENA && venue <= LAST_VENUE) return ARENAS[venue - FIRST_ARENA];
        return "budokai";
    }

    public static boolean mixed(String tournamentId) {
        // This also needs a valid venue, so dmzsparking_cupnpc_0 or dmzsparking_cupnpc_11 is not
        // mixed.
        return tournamentId != null && tournamentId.startsWith(MIXED) && venueOf(tournamentId) > 0;
    }

    /**
     * The bracket size for {@code entrants} fighters: the next power of two,
     * {@code -1} below 2 or beyond 16. Empty seats are byes.
     */
    public static int seats(int entrants) {
        if (entrants < 2 || entrants > MOST_SEEDS) return -1;
        // This is the next power of two at or above the count. 5 gives highestOneBit(4) << 1 = 8,
        // 4 gives highestOneBit(3) << 1 = 4, and 2 gives 2.
        return entrants == 1 ? 2 : Integer.highestOneBit(entrants - 1) << 1;
    }

    /**
     * The seat each entrant takes in turn: bit-reversed indices, so the byes
     * spread over the board and no pair is left with two byes.
     */
    public static int[] fillOrder(int seats) {
        // seats must be a power of two, so bits is its log2: 8 seats give 3.
        int bits = Integer.numberOfTrailingZeros(seats);
        int[] order = new int[seats];
        // For 8 seats the order is 0, 4, 2, 6, 1, 5, 3, 7. The first four entrants land in four
        // different pairs, and with 5 entrants the byes fall on seats 3, 5 and 7, one per pair.
        for (int i = 0; i < seats; i++)
            order[i] = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
        return order;
    }

    /**
     * A bracket for the given entrants, in pair order: {@code board.get(2k)}
     * and {@code board.get(2k+1)} fight in round one; a bye is an empty string.
     * {@code null} where {@link #seats} takes no such number.
     */
    public static List<String> board(List<String> entrants) {
        // Fewer than 2 or more than 16 entrants give -1 here, and so no board.
        int seats = seats(entrants.size());
        if (seats < 0) return null;
        String[] board = new String[seats];
        // A bye is the empty string, so an entrant named with an empty string would read as a bye.
        Arrays.fill(board, "");
        int[] order = fillOrder(seats);
        for (int i = 0; i < entrants.size(); i++)
            board[order[i]] = entrants.get(i);
        // This is a fresh ArrayList, so callers may change the board.
        return new ArrayList<>(Arrays.asList(board));
    }

    /** Is a fighter out: standing outside the square around the ring centre? Flying never counts. */
    public static boolean ringOut(int blockX, int blockZ, int centreX, int centreZ, boolean standing) {
        if (!standing) return false;
        // With RING_HALF 6 the inside is a 13 x 13 square: 6 blocks off centre is still in, 7 is
        // out.
        return Math.abs(blockX - centreX) > RING_HALF || Math.abs(blockZ - centreZ) > RING_HALF;
    }

    /**
     * Do two rings keep {@link #CLEAR} blocks between their edges? Measured
     * on the ground, from centre to centre.
     */
    public static boolean apart(int[] a, int reachA, int[] b, int reachB) {
        double dx = a[0] - b[0], dz = a[2] - b[2];
        // Lawn rings 33 apart on x pass, since 33 >= 6 + 6 + 16 = 28. Rings 20 apart fail.
        return Math.sqrt(dx * dx + dz * dz) >= reachA + reachB + CLEAR;
    }

    /**
     * The fighters with a known strength, closest to the host's strength first,
     * compared by ratio. Fighters without a positive strength are left out.
     */
    public static List<String> fillOrder(Map<String, Long> maxKi, long kv) {
        // A host strength of 0 or below counts as 1, so the target log is 0 and stays defined.
        double target = Math.log(Math.max(1, kv));
        List<String> order = new ArrayList<>();
        // Null and non-positive strengths are dropped before sorting, so the log in the comparator
        // never sees them.
        maxKi.forEach((name, ki) -> { if (ki != null && ki > 0) order.add(name); });
        // Sorting by the distance of logs compares ratios. A host at 1000 puts 900 at 0.11, 5000
        // at 1.61 and 100 at 2.30, so 5000 ranks before 100 even though 100 is nearer in plain
        // difference.
        order.sort(Comparator.comparingDouble(name -> Math.abs(Math.log(maxKi.get(name)) - target)));
        return order;
    }

    /** The finalist counts DragonMineZ' title chain takes: 0, 2 or 3. */
    public static boolean finalsFit(int finalists) {
        return finalists == 0 || finalists == 2 || finalists == 3;
    }

    /**
     * The title seat of each finalist, by strength: the weakest gets seat 0,
     * the strongest the highest seat; with two finalists the stronger gets seat 2.
     */
    public static int[] titleSeats(List<Double> ranked) {
        int n = ranked.size();
        // The indices are boxed so they can be sorted with a comparator. That sort is stable, so
        // equal strengths keep their input order.
        Integer[] byStrength = new Integer[n];
        for (int i = 0; i < n; i++) byStrength[i] = i;
        // Ascending: the rank is the seat, except the stronger of two takes seat 2.
        Arrays.sort(byStrength, (a, b) ->
                Double.compare(ranked.get(a), ranked.get(b)));
        // For strengths 50, 10, 30 the seats are 2, 0, 1. For 9, 1 they are 2, 0, and seat 1 stays
        // empty. A single finalist gets seat 0.
        int[] seat = new int[n];
        for (int rank = 0; rank < n; rank++)
            seat[byStrength[rank]] = (n == 2 && rank == 1) ? 2 : rank;
        return seat;
    }

    /**
     * A random bracket from players and computer fighters, each shuffled on its
     * own and players placed first, so players meet computer fighters before
     * each other. The order of the input lists does not matter.
     */
    public static List<String> draw(List<String> players, List<String> computers, long seed) {
        // Both shuffles draw from this one Random in this order; swapping them changes the bracket
        // for every seed.
        Random random = new Random(seed);
        List<String> p = new ArrayList<>(players), c = new ArrayList<>(computers);
        // Sorting first makes the bracket depend only on the names and the seed, not on the input
        // order.
        Collections.sort(p);
        Collections.sort(c);
        Collections.shuffle(p, random);
        Collections.shuffle(c, random);
        // Players take the first places of the fill order, which fall in different pairs. This
        // holds only while the players number at most half the seats.
        p.addAll(c);
        return board(p);
    }

    /** Fill order, seat counts, board, ring out, venues, ids, finalists, title seats, draw. */
    public static List<String> check() {
        // The list is empty when every rule holds.
        List<String> complaints = new ArrayList<>();

        // Fill order: closest strength first, unknown left out.
        Map<String, Long> near = new LinkedHashMap<>();
        near.put("weak", 100L); near.put("close", 900L);
        near.put("strong", 5000L); near.put("unknown", 0L);
        if (!fillOrder(near, 1_000).equals(List.of("close", "strong", "weak")))
            complaints.add("fill: the fighters were not ordered by their ratio to the host, or one without strength was proposed: "
                    + fillOrder(near, 1_000));

        if (seats(2) != 2 || seats(3) != 4 || seats(4) != 4
                || seats(5) != 8 || seats(9) != 16 || seats(16) != 16
                || seats(17) != -1 || seats(1) != -1)
            complaints.add("seats are not the next power of two between 2 and 16");

        for (int n = 2; n <= MOST_SEEDS; n++) {
            List<String> entrants = new ArrayList<>();
            for (int i = 0; i < n; i++) entrants.add("e" + i);
            List<String> board = board(entrants);
            if (board == null || board.size() != seats(n)) {
                complaints.add(n + " entrants got no board"); continue;
            }
            // Every entrant has a seat, and no pair is two byes.
            long placed = board.stream().filter(s -> !s.isEmpty()).count();
            if (placed != n) complaints.add(n + " entrants: only " + placed + " placed");
            for (int pair = 0; pair < board.size() / 2; pair++)
                if (board.get(pair * 2).isEmpty() && board.get(pair * 2 + 1).isEmpty())
                    complaints.add(n + " entrants: pair " + pair + " is two byes");
            // The first half of the entrants never meet each other in round one.
            int half = board.size() / 2;
            // half is the pair count. By the fill order, the first half of the entrants take one
            // seat in each pair.
            for (int pair = 0; pair < half; pair++) {
                int a = entrants.indexOf(board.get(pair * 2));
                int b = entrants.indexOf(board.get(pair * 2 + 1));
                // indexOf gives -1 for a bye, and a bye is not counted here.
                if (a >= 0 && b >= 0 && a < half && b < half)
                    complaints.add(n + " entrants: e" + a + " and e" + b
                            + " meet in round one");
            }
        }

        // Around centre 62, 234 with RING_HALF 6, x 68 is the edge and still in, while x 69 and z
        // 227 are one block past it.
        if (ringOut(62, 234, 62, 234, true) || ringOut(68, 240, 62, 234, true)
                || !ringOut(69, 234, 62, 234, true)
                || !ringOut(62, 227, 62, 234, true)
                || ringOut(80, 234, 62, 234, false))
            complaints.add("ring out is not 'standing outside the 13 x 13 square'");
        // Flying outside the square is not a ring out.
        if (ringOut(90, 234, 62, 234, false) || !ringOut(90, 234, 62, 234, true))
            complaints.add("flying outside the ring was judged like standing there");

        for (int i = 0; i < VENUES.length; i++) {
            if (!apart(VENUES[i], RING_HALF, DMZ_RING, DMZ_RING_RADIUS))
                complaints.add("venue " + (i + 1) + " overlaps DragonMineZ' Budokai ring");
            for (int j = i + 1; j < VENUES.length; j++) {
                if (!apart(VENUES[i], RING_HALF, VENUES[j], RING_HALF))
                    complaints.add("venues " + (i + 1) + " and " + (j + 1) + " overlap");
                // Lawn centres 33 or 37 apart clear the 19 + 12 = 31 that the ki reach needs.
                double dx = VENUES[i][0] - VENUES[j][0], dz = VENUES[i][2] - VENUES[j][2];
                // An area attack reaches from the edge of its ring, not from
                // its middle, and must stop short of the other ring's edge.
                if (Math.sqrt(dx * dx + dz * dz) < KI_REACH + 2 * RING_HALF)
                    complaints.add("a ki area attack from the edge of ring " + (i + 1)
                            + " reaches ring " + (j + 1));
            }
        }
        if (apart(new int[]{0, 0, 0}, RING_HALF, new int[]{20, 0, 0}, RING_HALF))
            complaints.add("planted: two rings 20 apart were taken as separate");

        if (venueOf("dmzsparking_cup_2") != 2 || venueOf("dmzsparking_cupnpc_4") != 4
                || venueOf("budokai") != 0
                || venueOf("dmzsparking_cup_10") != 10
                || venueOf("dmzsparking_cupnpc_10") != 10
                || venueOf("dmzsparking_cup_11") != 0
                || venueOf("dmzsparking_cup_01") != 0
                || venueOf("dmzsparking_cup_1x") != 0
                || venueOf("dmzsparking_cup_") != 0
                // There is no venue 0, so no id names it.
                || venueOf("dmzsparking_cup_0") != 0
                || venueOf("dmzsparking_cupnpc_9") != 9
                || venueOf("dmzsparking_cup_5") != 5
                || ours("cell") || !mixed("dmzsparking_cupnpc_1") || mixed(PURE + "1"))
            complaints.add("tournament ids are not read as ours and theirs");

        // The arenas live at venues 5 to 10, in the order of ARENAS.
        if (!lawn(4) || lawn(5) || lawn(0) || !"cell".equals(arenaOf(6))
                || !"void".equals(arenaOf(9)) || !"budokai".equals(arenaOf(2))
                || !"otherworld".equals(arenaOf(10)) || LAST_VENUE != 10)
            complaints.add("the arenas 5-10 are not told apart from the lawns 1-4");

        if (!finalsFit(0) || finalsFit(1) || !finalsFit(2)
                || !finalsFit(3) || finalsFit(4))
            complaints.add("finalists: not 0, 2 or 3 as DragonMineZ' title chain takes them");

        // The weakest takes seat 0, the strongest the top seat.
        if (!Arrays.equals(
                titleSeats(List.of(50.0, 10.0, 30.0)), new int[]{2, 0, 1})
                || !Arrays.equals(
                titleSeats(List.of(9.0, 1.0)), new int[]{2, 0}))
            complaints.add("finalists: the weakest is not the semifinalist and the strongest not the champion");

        // The draw: the same for any input order, different for other seeds.
        List<String> players = List.of("p:b", "p:a", "p:c");
        List<String> cpus = List.of("x", "z", "y", "w");
        List<String> once = draw(players, cpus, 7);
        if (!once.equals(draw(List.of("p:c", "p:a", "p:b"), List.of("w", "y", "z", "x"), 7))
                || once.size() != 8)
            complaints.add("the draw depends on the list order, so the preview is not the bracket");
        // Planted: some other seed must give another bracket.
        {
            boolean differs = false;
            // This tries seeds 8 to 39 and stops at the first bracket that differs from seed 7.
            for (long seed = 8; seed < 40 && !differs; seed++)
                differs = !once.equals(draw(players, cpus, seed));
            if (!differs) complaints.add("planted: thirty new draws all gave the same bracket");
        }
        // Three players in eight seats take seats 0, 4 and 2, so no pair holds two of them.
        for (int pair = 0; pair < once.size() / 2; pair++)
            if (once.get(pair * 2).startsWith("p:") && once.get(pair * 2 + 1).startsWith("p:"))
                complaints.add("the draw put two players together in round one before the computer fighters");

        return complaints;
    }
}
