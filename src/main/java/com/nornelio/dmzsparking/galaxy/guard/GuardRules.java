package com.nornelio.dmzsparking.galaxy.guard;

import java.util.List;
import java.util.Set;

/**
 * Pure rules of the Galaxy Guard, without Minecraft types, so they can be
 * checked by {@link #selfTest()}.
 */
public final class GuardRules {

    private GuardRules() {}

    /** Range of the guard tiers. */
    public static final int MIN_TIER = 1;
    public static final int MAX_TIER = 5;

    public static int tier(int raw) {
        // Clamps out-of-range tiers, e.g. 0 becomes 1 and 9 becomes 5.
        return Math.max(MIN_TIER, Math.min(MAX_TIER, raw));
    }

    /**
     * One value per guard tier: a tier without its own value repeats the
     * last one. A missing or empty list means the fallback.
     */
    public static int perTier(List<? extends Number> table, int tier, int fallback) {
        if (table == null || table.isEmpty()) return fallback;
        // Example: with table [2, 3, 4], tier 5 gives index min(3, 5) - 1 = 2, so the value is 4.
        // Tier 0 is clamped to 1 first, so it gives index 0.
        int i = Math.min(table.size(), tier(tier)) - 1;
        return table.get(i).intValue();
    }

    /** Same for a decimal value. */
    public static double perTierDouble(List<? extends Number> table, int tier, double fallback) {
        if (table == null || table.isEmpty()) return fallback;
        return table.get(Math.min(table.size(), tier(tier)) - 1).doubleValue();
    }

    /** A run is at least one wave long. */
    public static int waves(int configured) {
        return Math.max(1, configured);
    }

    /**
     * Size of one guard wave. {@code base} is the size for one player; every
     * player beside the first adds {@code extraPercent} % of it, rounded up,
     * capped at {@code max}, never below 1.
     */
    public static int waveSize(int base, int players, int extraPercent, int max) {
        int b = Math.max(1, base);
        // Rounded up per wave. Example: base 5, 3 players, 50 % gives ceil(5 * 50 * 2 / 100) = 5,
        // so the wave is 10. Base 3 with 2 players gives 1.5, which rounds up to 2.
        int extra = (int) Math.ceil(b * Math.max(0, extraPercent)
                * Math.max(0, players - 1) / 100.0);
        // A cap of 0 or less still allows a wave of 1.
        return Math.max(1, Math.min(Math.max(1, max), b + extra));
    }

    /**
     * Which state a planet is in.
     * <ul>
     *   <li><b>OCCUPIED</b>: mutants rule; a run can liberate it.</li>
     *   <li><b>LIBERATING</b>: a run to free it is under way.</li>
     *   <li><b>LIBERATED</b>: freed; its protectors hold it.</li>
     *   <li><b>DEFENDING</b>: freed, and a guard wave comes down on it now.</li>
     *   <li><b>FREE</b>: not held by the mutants; a landing can come for it.</li>
     *   <li><b>SUBJUGATING</b>: a landing is taking it.</li>
     *   <li><b>REPELLING</b>: the players fight back the landing.</li>
     * </ul>
     */
    public enum Status {
        OCCUPIED, LIBERATING, LIBERATED, DEFENDING, FREE, SUBJUGATING, REPELLING;

        /** Whether a planet may go from this state straight to {@code next}. */
        public boolean mayBecome(Status next) {
            // The switch has no default, so a new constant does not compile until it gets a case
            // here. The roads in checkRoads must then be updated too. No state ever returns to
            // FREE, and LIBERATED is left only through DEFENDING.
            return switch (this) {
                case OCCUPIED -> next == LIBERATING;
                case LIBERATING -> next == LIBERATED || next == OCCUPIED;
                case LIBERATED -> next == DEFENDING;
                case DEFENDING -> next == LIBERATED || next == OCCUPIED;
                case FREE -> next == SUBJUGATING;
                case SUBJUGATING -> next == OCCUPIED || next == REPELLING;
                case REPELLING -> next == LIBERATED || next == SUBJUGATING;
            };
        }
    }

    /**
     * The world's era in Frieza's story: his empire, its remnants once he
     * fell, and his return.
     */
    public enum Era {
        EMPIRE, REMNANTS, RETURN;

        /** The era of a world in which these things happened; the resurrection wins over the fall. */
        public static Era of(boolean friezaFell, boolean resurrection) {
            // A resurrection without a fall is still RETURN.
            return resurrection ? RETURN : friezaFell ? REMNANTS : EMPIRE;
        }

        /** The later of two eras. */
        public Era atLeast(Era other) {
            // Compares by ordinal, so the constant order is the story order. atLeast never moves
            // an era back.
            return other.ordinal() > ordinal() ? other : this;
        }

        /** From a saved ordinal, clamped to the known eras. */
        public static Era ofSaved(int ordinal) {
            // Saved values are ordinals, so reordering or inserting constants changes what old
            // saves mean. Example: 9 reads as RETURN and -1 as EMPIRE.
            return values()[Math.max(0, Math.min(values().length - 1, ordinal))];
        }
    }

    // ------------------------------------------------------------ dry run

    interface WaveSize { int size(int base, int players, int perExtraPercent, int max); }
    /**
     * These shapes let selfTest run each check against a deliberately broken rule as well as the
     * real one.
     */
    interface Owed { Tribute owed(long paidAt, long now, long dayTicks, int capDays); }
    interface Target { String pick(List<String> candidates, Set<String> fighting, int heldAndLanding, int cap, int roll); }
    interface TakeOver { boolean now(long deadline, long gameTime, boolean fighting); }

    static List<String> checkTarget(Target rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        var c = List.of("imecka", "yardrat", "vampa");
        // Nobody is ever landed on where somebody fights ...
        for (int roll = 0; roll < 6; roll++) {
            if ("yardrat".equals(rule.pick(c, Set.of("yardrat"), 0, 3, roll))) {
                out.add("planetguard: a landing comes down where somebody fights (roll " + roll + ")");
                break;
            }
        }
        // ... and never beyond the cap, free planets or not.
        if (rule.pick(c, Set.of(), 3, 3, 0) != null || rule.pick(c, Set.of(), 5, 3, 1) != null) {
            out.add("planetguard: a landing goes beyond the cap of planets held");
        }
        if (rule.pick(c, Set.of(), 2, 3, 0) == null || rule.pick(List.of("imecka"), Set.of("imecka"), 0, 3, 0) != null
                || rule.pick(List.of(), Set.of(), 0, 3, 0) != null) {
            out.add("planetguard: a landing is refused below the cap, or comes without a planet to land on");
        }
        // The roll reaches every free planet.
        var hit = new java.util.HashSet<String>();
        for (int roll = 0; roll < 6; roll++) hit.add(rule.pick(c, Set.of(), 0, 3, roll));
        if (!hit.equals(Set.copyOf(c))) out.add("planetguard: the roll does not reach every free planet");
        return out;
    }

    static List<String> checkTakeOver(TakeOver rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // The deadline itself counts: tick 99 must not take the planet, tick 100 must.
        if (rule.now(100, 99, false) || !rule.now(100, 100, false) || !rule.now(100, 5000, false)) {
            out.add("planetguard: a landing takes its planet before its time, or not after it");
        }
        // Never while somebody fights there.
        if (rule.now(100, 5000, true)) out.add("planetguard: a landing takes its planet while somebody fights there");
        return out;
    }

    static List<String> checkEra(java.util.function.BiFunction<Boolean, Boolean, Era> rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (rule.apply(false, false) != Era.EMPIRE || rule.apply(true, false) != Era.REMNANTS
                || rule.apply(true, true) != Era.RETURN || rule.apply(false, true) != Era.RETURN) {
            out.add("planetguard: the story thresholds of Frieza's empire are misread");
        }
        return out;
    }

    static List<String> checkRoads(java.util.function.BiPredicate<Status, Status> road) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Only these eleven roads are allowed.
        String[] allowed = {"OCCUPIED>LIBERATING", "LIBERATING>LIBERATED", "LIBERATING>OCCUPIED",
                "LIBERATED>DEFENDING", "DEFENDING>LIBERATED", "DEFENDING>OCCUPIED",
                "FREE>SUBJUGATING", "SUBJUGATING>OCCUPIED", "SUBJUGATING>REPELLING",
                "REPELLING>LIBERATED", "REPELLING>SUBJUGATING"};
        for (Status a : Status.values()) {
            for (Status b : Status.values()) {
                boolean want = java.util.List.of(allowed).contains(a + ">" + b);
                if (road.test(a, b) != want) out.add("planetguard: road " + a + " -> " + b
                        + (want ? " refused" : " allowed"));
            }
        }
        return out;
    }

    static List<String> checkWaveSize(WaveSize rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // One player gets the base wave ...
        if (rule.size(5, 1, 50, 16) != 5) {
            out.add("planetguard: one player does not get the base wave");
        }
        // ... each further player adds 50 % ...
        if (rule.size(5, 3, 50, 16) != 10) {
            out.add("planetguard: two more players do not add 50 % each");
        }
        // ... and the wave stays within its cap.
        if (rule.size(10, 8, 50, 16) != 16) {
            out.add("planetguard: a wave is not capped");
        }
        if (rule.size(0, 1, 0, 16) != 1 || rule.size(5, 4, 0, 16) != 5) {
            out.add("planetguard: an empty base or 0 % extra is misread");
        }
        return out;
    }

    static List<String> checkTribute(Owed rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        long day = 24000;
        // Due is counted in full days since paying, the running day is not owed.
        if (!rule.owed(0, day * 3 + 500, day, 7).equals(new Tribute(3, day * 3))) {
            out.add("planetguard: three days are not three days, or the running day's remainder is lost");
        }
        // Kept away for too long, the debt stops at the cap.
        if (!rule.owed(0, day * 20, day, 7).equals(new Tribute(7, day * 20))) {
            out.add("planetguard: the stored days are not capped");
        }
        if (!rule.owed(0, day * 20, day, 0).equals(new Tribute(20, day * 20))) {
            out.add("planetguard: cap 0 does not mean no cap");
        }
        // Tribute switched off: never, regardless of the time passed.
        if (!rule.owed(100, day * 20, 0, 7).equals(new Tribute(0, 100))) {
            out.add("planetguard: day length 0 does not mean no tribute");
        }
        // Part of a day never pays.
        if (!rule.owed(day * 5, day * 5 + 10, day, 7).equals(new Tribute(0, day * 5))) {
            out.add("planetguard: part of a day already pays");
        }
        return out;
    }

    static List<String> checkAttack(java.util.function.BiPredicate<Integer, Integer> rule) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Odds 0 leaves every planet in peace, 100 attacks every time.
        for (int roll = 0; roll < 100; roll++) {
            if (rule.test(roll, 0)) { out.add("planetguard: chance 0 attacks (roll " + roll + ")"); break; }
            if (!rule.test(roll, 100)) { out.add("planetguard: chance 100 does not always attack (roll " + roll + ")"); break; }
        }
        // 15 of the 100 rolls attack at 15 %.
        int hits = 0;
        for (int roll = 0; roll < 100; roll++) if (rule.test(roll, 15)) hits++;
        if (hits != 15) out.add("planetguard: chance 15 hits " + hits + " of 100 rolls");
        return out;
    }

    /** What a start is refused with; {@code null} means the run may start. */
    public static String startRefusal(boolean enabled, boolean knownPlanet, Status status,
                                      boolean runHere, boolean inRunElsewhere) {
        // The order decides which refusal is reported when several apply; a running run here is
        // named before a busy player or the planet's state.
        if (!enabled) return "disabled";
        if (!knownPlanet) return "not_here";
        if (runHere) return "running";
        if (inRunElsewhere) return "busy";
        if (status == Status.LIBERATED || status == Status.DEFENDING) return "protected";
        if (status == Status.FREE) return "free";
        // A run starts only where a liberation or a repelling can begin.
        if (!status.mayBecome(Status.LIBERATING) && !status.mayBecome(Status.REPELLING)) return "not_occupied";
        return null;
    }

    /**
     * Checks the rules against known cases, and that each check catches a
     * deliberately broken rule. An empty list means all is right.
     */
    public static List<String> selfTest() {
        java.util.List<String> out = new java.util.ArrayList<>();
        out.addAll(checkRoads(Status::mayBecome));
        out.addAll(checkWaveSize(GuardRules::waveSize));
        out.addAll(checkTribute(GuardRules::owed));
        out.addAll(checkAttack(GuardRules::attack));
        if (perTier(List.of(2, 3, 4), 5, 9) != 4 || perTier(List.of(), 3, 9) != 9
                || perTier(List.of(2, 3), 0, 9) != 2) {
            out.add("planetguard: a per-tier table does not repeat its last value or ignores its fallback");
        }
        if (waves(0) != 1 || waves(4) != 4) out.add("planetguard: a run can have no wave");
        // rollsDue(3, 120010, 24000): 120010 / 24000 = 5, minus day 3 gives 2. A last day ahead of
        // now gives 0, not a negative count.
        if (rollsDue(3, 120_010, 24_000) != 2 || rollsDue(3, 120_000, 0) != 0
                || rollsDue(9, 24_000, 24_000) != 0) {
            out.add("planetguard: due rolls are miscounted");
        }
        if (startRefusal(true, true, Status.OCCUPIED, false, false) != null
                || !"running".equals(startRefusal(true, true, Status.OCCUPIED, true, false))
                || !"busy".equals(startRefusal(true, true, Status.OCCUPIED, false, true))
                || !"protected".equals(startRefusal(true, true, Status.LIBERATED, false, false))
                || !"not_here".equals(startRefusal(true, false, Status.OCCUPIED, false, false))
                || !"disabled".equals(startRefusal(false, true, Status.OCCUPIED, false, false))
                || startRefusal(true, true, Status.SUBJUGATING, false, false) != null
                || !"free".equals(startRefusal(true, true, Status.FREE, false, false))) {
            out.add("planetguard: the start refusal lets a wrong start through or refuses a right one");
        }
        out.addAll(checkTarget(GuardRules::subjugationTarget));
        out.addAll(checkTakeOver(GuardRules::takeOver));
        out.addAll(checkEra(Era::of));
        if (subjugationDue(Long.MIN_VALUE, 99_999, 10) || subjugationDue(0, 99_999, 0)
                || !subjugationDue(100, 110, 10) || subjugationDue(100, 109, 10)) {
            out.add("planetguard: a landing comes without its interval, or the first look already lands");
        }
        if (Era.REMNANTS.atLeast(Era.EMPIRE) != Era.REMNANTS || Era.EMPIRE.atLeast(Era.RETURN) != Era.RETURN
                || Era.ofSaved(9) != Era.RETURN || Era.ofSaved(-1) != Era.EMPIRE) {
            out.add("planetguard: the world's era goes back or reads a saved value wrong");
        }
        // Each check below must catch a deliberately broken rule.
        if (checkTarget((c, f, n, cap, roll) -> !c.isEmpty() && n < cap ? c.get(Math.floorMod(roll, c.size())) : null).isEmpty()) {
            out.add("planetguard: a mutant landing on a planet being fought on was not caught");
        }
        if (checkTarget((c, f, n, cap, roll) -> subjugationTarget(c, f, 0, cap, roll)).isEmpty()) {
            out.add("planetguard: a mutant landing beyond the cap was not caught");
        }
        if (checkTakeOver((deadline, now, fighting) -> now >= deadline).isEmpty()) {
            out.add("planetguard: a mutant take-over during a fight was not caught");
        }
        if (checkEra((fell, rof) -> fell ? Era.REMNANTS : rof ? Era.RETURN : Era.EMPIRE).isEmpty()) {
            out.add("planetguard: a mutant era (Resurrection F read as remnants) was not caught");
        }
        if (checkEra((fell, rof) -> rof ? Era.RETURN : Era.EMPIRE).isEmpty()) {
            out.add("planetguard: a mutant era (Frieza's fall ignored) was not caught");
        }
        if (checkRoads((a, b) -> a.mayBecome(b) || (a == Status.LIBERATED && b == Status.OCCUPIED)).isEmpty()) {
            out.add("planetguard: a mutant road (liberated straight back to occupied) was not caught");
        }
        if (checkRoads((a, b) -> a.mayBecome(b) || (a == Status.FREE && b == Status.OCCUPIED)).isEmpty()) {
            out.add("planetguard: a mutant road (free straight to occupied, no landing to fight) was not caught");
        }
        if (checkRoads((a, b) -> a.mayBecome(b) || (a == Status.OCCUPIED && b == Status.LIBERATED)).isEmpty()) {
            out.add("planetguard: a mutant road (occupied straight to liberated) was not caught");
        }
        if (checkWaveSize((base, players, extra, max) -> base + base * extra * (players - 1) / 100).isEmpty()) {
            out.add("planetguard: a mutant wave size without cap was not caught");
        }
        if (checkTribute((paid, now, day, cap) -> day <= 0 ? new Tribute(0, paid)
                : new Tribute((int) ((now - paid) / day), now)).isEmpty()) {
            out.add("planetguard: a mutant tribute without cap and remainder was not caught");
        }
        if (checkAttack((roll, chance) -> roll <= chance).isEmpty()) {
            out.add("planetguard: a mutant attack roll (0 % still hits) was not caught");
        }
        return out;
    }

    /**
     * Tribute owed for a held planet: the full days since the last payment,
     * up to {@code capDays} (0 means no cap). The remainder of the running
     * day is not owed yet; when the cap is hit, counting restarts at now.
     */
    public static Tribute owed(long paidAt, long now, long dayTicks, int capDays) {
        // A clock at or before the last payment owes nothing and keeps paidAt unchanged.
        if (dayTicks <= 0 || now <= paidAt) return new Tribute(0, paidAt);
        long days = (now - paidAt) / dayTicks;
        // At the cap, the remainder of the running day is dropped along with the excess days.
        if (capDays > 0 && days > capDays) return new Tribute(capDays, now);
        // Clamped only matters when there is no cap. paidAt moves by whole days so the partial day
        // keeps counting.
        return new Tribute((int) Math.min(Integer.MAX_VALUE, days), paidAt + days * dayTicks);
    }

    /** How many days are owed, and from which game time the next count starts. */
    public record Tribute(int days, long paidAt) {}

    /**
     * Whether one attack roll hits a freed planet: odds 0 never attack,
     * odds 100 attack every time, otherwise a roll below the odds hits.
     */
    public static boolean attack(int roll, int chancePercent) {
        // At 100 or more every roll hits, even rolls beyond 99.
        return chancePercent > 0 && (chancePercent >= 100 || roll < chancePercent);
    }

    /**
     * Day rolls due: the whole days of {@code dayTicks} reached by
     * {@code now} beyond {@code lastRolledDay}. A day length of 0 or less
     * means none.
     */
    public static long rollsDue(long lastRolledDay, long now, long dayTicks) {
        if (dayTicks <= 0) return 0;
        // lastRolledDay is a day index, not a tick.
        return Math.max(0, now / dayTicks - lastRolledDay);
    }

    /**
     * Whether mutants land again: the interval has passed since
     * {@code lastAt}. An interval of 0 or less, or {@code Long.MIN_VALUE}
     * as {@code lastAt}, means no landing.
     */
    public static boolean subjugationDue(long lastAt, long now, long intervalTicks) {
        // Long.MIN_VALUE is tested before the subtraction, which also keeps now - lastAt from
        // overflowing for that value. Example: lastAt 100 with interval 10 is due at 110, not at
        // 109.
        return intervalTicks > 0 && lastAt != Long.MIN_VALUE && now - lastAt >= intervalTicks;
    }

    /**
     * Which planet a landing comes down on: a candidate nobody fights on,
     * picked by {@code roll}; {@code null} when the cap of planets held and
     * landing is reached or no candidate is open.
     */
    public static String subjugationTarget(List<String> candidates, Set<String> fighting,
                                           int heldAndLanding, int cap, int roll) {
        // The cap is checked before the candidates are filtered, so a full cap refuses even when
        // open planets remain.
        if (heldAndLanding >= cap) return null;
        List<String> open = new java.util.ArrayList<>();
        for (String c : candidates) if (!fighting.contains(c)) open.add(c);
        // floorMod keeps negative rolls in range. The roll indexes the open list, so the planet a
        // roll picks shifts whenever a candidate is being fought on.
        return open.isEmpty() ? null : open.get(Math.floorMod(roll, open.size()));
    }

    /**
     * Whether a landing takes its planet: its deadline has come, and nobody
     * fights there at that moment.
     */
    public static boolean takeOver(long deadline, long now, boolean fighting) {
        return now >= deadline && !fighting;
    }
}
