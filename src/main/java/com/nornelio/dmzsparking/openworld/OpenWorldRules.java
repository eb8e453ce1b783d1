package com.nornelio.dmzsparking.openworld;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure rules for the open world: which enemy appears next, what an encounter
 * pays, and whether an outpost stands. Decided from counts and ticks and
 * chosen foes - never from the registry or a player - so a test can hold
 * them to account without a running server.
 */
public final class OpenWorldRules {

    private OpenWorldRules() {
    }

    /** What an encounter faces: a spawn chain, a single named beast, or one of the rarer engagements. */
    public enum Kind { GRUNTS, VILLAIN, SUPER_VILLAIN, OUTPOST, BOUNTY, REMATCH }

    /** What the next engagement is. A villain every {@code gap} clears, every {@code superEvery}th a super villain. */
    public static Kind next(int clearedSinceVillain, int villainsBeaten, int gap, int superEvery, int villainsToday, int perDay) {
        // && binds tighter than ||, so the daily limit applies only when perDay > 0; perDay 0
        // means no limit. A gap of 0 or less turns villains off.
        if (gap <= 0 || clearedSinceVillain < gap || perDay > 0 && villainsToday >= perDay) {
            return Kind.GRUNTS;
        }
        // villainsBeaten + 1 numbers the villain about to appear. With superEvery 3 and two
        // beaten, the third is a super villain. A superEvery of 0 or less never gives one.
        return superEvery > 0 && (villainsBeaten + 1) % superEvery == 0 ? Kind.SUPER_VILLAIN : Kind.VILLAIN;
    }

    /** How many times an outpost has been taken and rebuilt. */
    public static long cycle(long takenAt, long cycleBefore, long now, long rebuildTicks) {
        // Counts up only when the outpost was taken and has since stood again. takenAt 1000,
        // rebuild 100, now 1100 gives cycleBefore + 1.
        return takenAt >= 0 && standing(takenAt, now, rebuildTicks) ? cycleBefore + 1 : cycleBefore;
    }

    /** Whether an outpost stands: never taken, or rebuilt since it was taken. */
    public static boolean standing(long takenAt, long nowTicks, long rebuildTicks) {
        // A negative takenAt means never taken. A negative rebuild time counts as 0. takenAt 1000,
        // rebuild 100 stands again from tick 1100 on.
        return takenAt < 0 || nowTicks - takenAt >= Math.max(0, rebuildTicks);
    }

    /** The spot an outpost stands on inside cell (cx,cz) - the same cell always gives the same spot. */
    public static long[] site(int cx, int cz, long seed, int cellBlocks) {
        // cx and cz are widened to long before the multiply, so no int overflow enters the hash.
        long h = mix(seed ^ cx * 0x9E3779B97F4A7C15L ^ cz * 0xC2B2AE3D27D4EB4FL);
        // Kept at least 1 so floorMod never divides by zero for cells under 2 blocks.
        int spread = Math.max(1, cellBlocks / 2);
        // floorMod stays non-negative for a negative hash. With 768-block cells, spread is 384 and
        // dx lies in [-192, 191], so x lies in [cx*768+192, cx*768+575], inside the cell.
        long dx = Math.floorMod(h, spread) - spread / 2;
        // The unsigned shift takes the high half of the hash, so z does not mirror x.
        long dz = Math.floorMod(h >>> 32, spread) - spread / 2;
        return new long[]{
                (long) cx * cellBlocks + cellBlocks / 2 + dx,
                (long) cz * cellBlocks + cellBlocks / 2 + dz};
    }

    /**
     * No state, so the same seed and cell give the same spot after every restart.
     */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** The health share of an engagement: grunts a flat share, villains rising along the chain up to its cap. */
    public static double health(Kind kind, int chain, double gruntShare, double stepShare, int maxSteps,
                                double superFactor) {
        // The chain is clamped to [0, maxSteps]; a negative chain counts as step 0.
        int step = Math.max(0, Math.min(chain, maxSteps));
        return switch (kind) {
            // OUTPOST is scaled like grunts; BOUNTY and REMATCH are scaled like a plain villain.
            case GRUNTS, OUTPOST -> gruntShare;
            case VILLAIN, BOUNTY, REMATCH -> 1 + stepShare * step;
            case SUPER_VILLAIN -> (1 + stepShare * step) * superFactor;
        };
    }

    /** The wage of an engagement: grunts per foe, villains rising along the chain up to its cap. */
    public static double minutes(Kind kind, int foes, int chain, double perFoe, double villain, double stepBonus,
                                 int maxSteps, double superFactor) {
        int step = Math.max(0, Math.min(chain, maxSteps));
        return switch (kind) {
            // A negative foe count pays 0.
            case GRUNTS, OUTPOST -> perFoe * Math.max(0, foes);
            // With RULES (villain 4, step 0.25, cap 8): chain 4 pays 4 * 2 = 8, chain 40 is capped
            // to 8 and pays 4 * 3 = 12, and a super villain at chain 4 pays 16.
            case VILLAIN, BOUNTY, REMATCH -> villain * (1 + stepBonus * step);
            case SUPER_VILLAIN -> villain * (1 + stepBonus * step) * superFactor;
        };
    }

    /** The rules every pure check runs against; {@link #check()} swaps single rules out to prove the check bites. */
    interface Rules {
        Kind next(int c, int b, int g, int s, int t, int p);

        double minutes(Kind kind, int foes, int chain);

        boolean standing(long t, long n, long r);

        boolean due(LocalDateTime slot, long f, LocalDateTime n, int g);

        List<String> earners(Map<String, Integer> deeds, int progress, int target, int min);
    }

    /**
     * One single-method interface per rule, so wrap() can swap one rule for a lambda.
     */
    interface Next {
        Kind next(int c, int b, int g, int s, int t, int p);
    }

    interface Minutes {
        double minutes(Kind k, int foes, int chain);
    }

    interface Standing {
        boolean standing(long t, long n, long r);
    }

    interface Due {
        boolean due(LocalDateTime slot, long f, LocalDateTime n, int g);
    }

    interface Earners {
        List<String> earners(Map<String, Integer> deeds, int progress, int target, int min);
    }

    /**
     * Fixes the wage at perFoe 1, villain 4, step 0.25, cap 8, super x2; the numbers in verify
     * assume exactly these.
     */
    static final Rules RULES = new Rules() {
        @Override public Kind next(int c, int b, int g, int s, int t, int p) {
            return OpenWorldRules.next(c, b, g, s, t, p);
        }
        @Override public double minutes(Kind k, int f, int m) { return OpenWorldRules.minutes(k, f, m, 1, 4, 0.25, 8, 2); }
        @Override public boolean standing(long t, long n, long r) { return OpenWorldRules.standing(t, n, r); }
        @Override public boolean due(LocalDateTime s, long f, LocalDateTime n, int g) { return OpenWorldRules.due(s, f, n, g); }
        @Override public List<String> earners(Map<String, Integer> d, int p, int t, int m) { return OpenWorldRules.earners(d, p, t, m); }
    };

    /** Runs a rule set against the wanted behaviour and returns what is violated. Names no mod id. */
    static List<String> verify(Rules r) {
        List<String> out = new ArrayList<>();
        // gap 5, superEvery 3: four clears give grunts, five a villain, the third villain (two
        // beaten) a super one, the fourth a plain one again.
        if (r.next(4, 0, 5, 3, 0, 0) != Kind.GRUNTS
                || r.next(5, 0, 5, 3, 0, 0) != Kind.VILLAIN
                || r.next(5, 2, 5, 3, 0, 0) != Kind.SUPER_VILLAIN
                || r.next(5, 3, 5, 3, 0, 0) != Kind.VILLAIN) {
            out.add("the villainous chain: grunts before the fifth group, a villain then, every third a super villain");
        }
        if (r.next(9, 0, 5, 3, 2, 2) != Kind.GRUNTS || r.next(9, 0, 5, 3, 1, 0) != Kind.VILLAIN) {
            out.add("the daily villain limit: reached = grunts, 0 = no limit");
        }
        // Chain 0 is the bare wage; each stop raises it up to the cap, the super doubles the same
        // wage, and a group pays per foe.
        if (Math.abs(r.minutes(Kind.GRUNTS, 3, 5) - 3.0) > 1e-9
                || Math.abs(r.minutes(Kind.VILLAIN, 1, 0) - 4.0) > 1e-9
                || Math.abs(r.minutes(Kind.VILLAIN, 1, 4) - 8.0) > 1e-9
                || Math.abs(r.minutes(Kind.VILLAIN, 1, 40) - 12.0) > 1e-9
                || Math.abs(r.minutes(Kind.SUPER_VILLAIN, 1, 4) - 16.0) > 1e-9) {
            out.add("the wage: grunts per foe, villains rising along the chain up to its cap, super villains doubled");
        }
        if (!r.standing(-1, 0, 100) || r.standing(1000, 1050, 100) || !r.standing(1000, 1100, 100)) {
            out.add("an outpost stands until taken and again once rebuilt");
        }
        LocalDateTime sat = LocalDateTime.of(2026, 11, 14, 20, 0);
        // Fires 3 minutes late, not again in the minute already fired, not 31 minutes late with a
        // 30-minute grace, and never for a null slot.
        if (!r.due(sat, 0, sat.plusMinutes(3), 30)
                || r.due(sat, epochMinute(sat), sat.plusMinutes(3), 30)
                || r.due(sat, 0, sat.plusMinutes(31), 30)
                || r.due(null, 0, sat, 30)) {
            out.add("a scheduled start fires once, only while fresh");
        }
        Map<String, Integer> deeds = new LinkedHashMap<>();
        deeds.put("a", 10);
        deeds.put("b", 2);
        // Progress 99 of 100 pays nobody; at 100 only "a" (10 deeds) reaches the minimum of 3.
        if (!r.earners(deeds, 99, 100, 3).isEmpty()
                || !r.earners(deeds, 100, 100, 3).equals(List.of("a"))) {
            out.add("the weekly goal pays only when reached, and only who did enough");
        }
        return out;
    }

    /** Every consequence of a chosen behaviour, tried - the schedule, the weeks, a site, and a proof that a broken rule is caught. */
    public static List<String> check() {
        List<String> out = new ArrayList<>(verify(RULES));

        // ---- A zone is RESOLVED from the authored lines, not hardcoded -----
        Zone a = zone("earth_wastes|minecraft:overworld|#dragonminez:is_desertlike,minecraft:badlands|dragonminez:bandit|dragonminez:saga_general_blue");
        Zone star = zone("namek|dragonminez:namek|*|dragonminez:saga_friezasoldier01|");
        if (a == null || star == null
                || zone("broken") != null
                || zone("x|minecraft:overworld|*||") != null       // no foes
                || !star.bosses().isEmpty()) {
            out.add("zone lines are not read as written");
        } else {
            List<Zone> zones = List.of(a, star);
            if (zoneAt(zones, "minecraft:overworld", "minecraft:desert", t -> t.equals("dragonminez:is_desertlike")) != a
                    || zoneAt(zones, "minecraft:overworld", "minecraft:badlands", t -> false) != a   // exact biome id
                    || zoneAt(zones, "minecraft:overworld", "minecraft:plains", t -> false) != null
                    || zoneAt(zones, "dragonminez:namek", "dragonminez:ajissa_plains", t -> false) != star) {   // wildcard
                out.add("a spot is not found in its zone");
            }
        }

        // ---- The SCHEDULE is read as written ----
        LocalDateTime wed = LocalDateTime.of(2026, 11, 18, 12, 0);
        if (!LocalDateTime.of(2026, 11, 14, 20, 0).equals(last(List.of("SAT 20:00"), wed))
                || !LocalDateTime.of(2026, 11, 21, 20, 0).equals(next(List.of("SAT 20:00"), wed))
                || !LocalDateTime.of(2026, 11, 18, 9, 30).equals(last(List.of("DAILY 9:30", "broken"), wed))
                || last(List.of(), wed) != null
                || slot("SAT 25:00") != null) {
            out.add("the schedule does not read SAT 20:00 / DAILY 9:30 as written");
        }

        // ---- The week turns on MONDAY, the goals take turns ----
        if (week(LocalDateTime.of(2026, 11, 16, 0, 0)) != week(LocalDateTime.of(2026, 11, 22, 23, 59))
                || week(LocalDateTime.of(2026, 11, 22, 23, 59)) + 1 != week(LocalDateTime.of(2026, 11, 23, 0, 0))
                || goal(3, List.of("encounters=200", "villains=25"))[0]
                        .equals(goal(4, List.of("encounters=200", "villains=25"))[0])
                || goal(0, List.of("nonsense")) != null) {
            out.add("weeks do not start on Monday, or the goals do not take turns");
        }

        // ---- A SPOT is deterministic and inside its cell -------
        long[] s1 = site(3, -2, 42L, 768);
        long[] s2 = site(3, -2, 42L, 768);
        if (s1[0] != s2[0] || s1[1] != s2[1]
                || s1[0] < 3 * 768 || s1[0] >= 4 * 768 || s1[1] < -2 * 768 || s1[1] >= -1 * 768) {
            out.add("an outpost's site moves between restarts or leaves its cell");
        }

        // ---- Deliberately broken rules are caught, one at a time ------------
        Map<String, Rules> mutants = new LinkedHashMap<>();
        mutants.put("a villain at once", wrap(RULES,
                (c, b, g, s, t, p) -> Kind.VILLAIN, null, null, null, null));
        mutants.put("no super villain", wrap(RULES,
                (c, b, g, s, t, p) -> next(c, b, g, 0, t, p), null, null, null, null));
        mutants.put("chain without cap", wrap(RULES, null,
                (k, f, m) -> minutes(k, f, m, 1, 4, 0.25, 1000, 2), null, null, null));
        mutants.put("outposts never rebuilt", wrap(RULES, null, null,
                (t, n, rb) -> t < 0, null, null));
        mutants.put("a slot fires every tick", wrap(RULES, null, null, null,
                (s, f, n, g) -> s != null, null));
        mutants.put("the weekly goal pays everybody", wrap(RULES, null, null, null, null,
                (d, p, t, m) -> new ArrayList<>(d.keySet())));
        // Each mutant must make verify report something; one that passes means the checks cannot
        // see that rule.
        mutants.forEach((name, rules) -> {
            if (verify(rules).isEmpty()) {
                out.add("the broken rule \"" + name + "\" passes every expectation - the check is blind to it");
            }
        });
        return out;
    }

    /**
     * A null rule keeps base's behaviour.
     */
    static Rules wrap(Rules base, Next n, Minutes m, Standing s, Due d, Earners e) {
        return new Rules() {
            @Override public Kind next(int c, int b, int g, int sv, int t, int p) {
                return n != null ? n.next(c, b, g, sv, t, p) : base.next(c, b, g, sv, t, p);
            }
            @Override public double minutes(Kind k, int f, int mo) {
                return m != null ? m.minutes(k, f, mo) : base.minutes(k, f, mo);
            }
            @Override public boolean standing(long t, long nw, long r) {
                return s != null ? s.standing(t, nw, r) : base.standing(t, nw, r);
            }
            @Override public boolean due(LocalDateTime sl, long f, LocalDateTime nw, int g) {
                return d != null ? d.due(sl, f, nw, g) : base.due(sl, f, nw, g);
            }
            @Override public List<String> earners(Map<String, Integer> ds, int p, int t, int mi) {
                return e != null ? e.earners(ds, p, t, mi) : base.earners(ds, p, t, mi);
            }
        };
    }

    /** One authored stretch of world. Biome tokens are exact ids or {@code *}; {@code #tag} tokens are
     *  resolved by the caller because a tag is data, not code. */
    public record Zone(String id, String dimension, java.util.List<String> biomes,
                       java.util.List<String> foes, java.util.List<String> bosses) {
    }

    /**
     * One zone line: {@code id|dimension|biomes|foes|bosses}. Empty fields are skipped, a line with no
     * foes or not exactly five fields resolves to nothing.
     */
    public static Zone zone(String line) {
        // The -1 limit keeps trailing empty fields, so "id|dim|*|foe|" still has five; without it
        // a line with no bosses would be rejected.
        String[] p = line == null ? new String[0] : line.split("\\|", -1);
        // The id is not trimmed, so surrounding spaces reject the line.
        if (p.length != 5 || !p[0].matches("[a-z0-9_]+") || !p[1].contains(":")) return null;
        java.util.List<String> foes = list(p[3]);
        if (foes.isEmpty()) return null;
        return new Zone(p[0], p[1].trim(), list(p[2]), foes, list(p[4]));
    }

    static java.util.List<String> list(String s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Blank parts are dropped: "a,,b" gives [a, b] and an empty field gives an empty list.
        for (String part : s.split(",")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    /** The first zone that contains a spot - earlier lines win, tag lookup is the caller's. */
    public static Zone zoneAt(java.util.List<Zone> zones, String dimension, String biome,
                              java.util.function.Predicate<String> inTag) {
        // Zones are tried in list order and the first match wins.
        for (Zone z : zones) {
            if (!z.dimension().equals(dimension)) continue;
            for (String b : z.biomes()) {
                // The tag name is passed to inTag without its '#'.
                if (b.equals("*") || b.equals(biome)
                        || b.startsWith("#") && inTag.test(b.substring(1))) return z;
            }
        }
        return null;
    }

    /**
     * One scheduled start, "DAY HH:MM". {@code null} when the entry is no
     * schedule, so a typo in the config drops one slot instead of every slot.
     */
    public static int[] slot(String entry) {
        // Case-insensitive, exactly one space; the pattern lets 25:00 or 9:99 through, so the
        // range is checked below.
        if (entry == null || !entry.trim().matches("(?i)(MON|TUE|WED|THU|FRI|SAT|SUN|DAILY) \\d{1,2}:\\d{2}")) return null;
        // Locale.ROOT keeps the day names matching whatever the default locale. Splitting on space
        // or colon gives [day, hour, minute].
        String[] p = entry.trim().toUpperCase(java.util.Locale.ROOT).split("[ :]");
        int h = Integer.parseInt(p[1]), m = Integer.parseInt(p[2]);
        if (h > 23 || m > 59) return null;
        // 1 to 7 match DayOfWeek.of (Monday = 1); 0 marks a daily slot.
        int day = switch (p[0]) {
            case "MON" -> 1; case "TUE" -> 2; case "WED" -> 3; case "THU" -> 4;
            case "FRI" -> 5; case "SAT" -> 6; case "SUN" -> 7;
            default -> 0; // DAILY
        };
        return new int[]{day, h, m};
    }

    /** The latest firing among the slots that is not in the future, searching back one week. */
    public static LocalDateTime last(java.util.List<? extends String> schedule, LocalDateTime now) {
        LocalDateTime best = null;
        for (String e : schedule) {
            int[] s = slot(e);
            if (s == null) continue;
            // Eight days, 0 through 7: on a Saturday before 20:00, "SAT 20:00" is found only a
            // full week back. Days run backwards, so the first one not in the future is this
            // entry's latest.
            for (int back = 0; back <= 7; back++) {
                LocalDateTime day = now.minusDays(back).truncatedTo(java.time.temporal.ChronoUnit.DAYS);
                if (s[0] != 0 && day.getDayOfWeek() != java.time.DayOfWeek.of(s[0])) continue;
                LocalDateTime at = day.withHour(s[1]).withMinute(s[2]);
                if (!at.isAfter(now)) {
                    best = best == null || at.isAfter(best) ? at : best;
                    break;
                }
            }
        }
        return best;
    }

    /** The earliest firing among the slots that is still ahead, searching one week. */
    public static LocalDateTime next(java.util.List<? extends String> schedule, LocalDateTime now) {
        LocalDateTime best = null;
        for (String e : schedule) {
            int[] s = slot(e);
            if (s == null) continue;
            // Up to seven days ahead, so a weekly slot already past today is found next week.
            // Wednesday noon gives the following Saturday 20:00.
            for (int ahead = 0; ahead <= 7; ahead++) {
                LocalDateTime day = now.plusDays(ahead).truncatedTo(java.time.temporal.ChronoUnit.DAYS);
                if (s[0] != 0 && day.getDayOfWeek() != java.time.DayOfWeek.of(s[0])) continue;
                LocalDateTime at = day.withHour(s[1]).withMinute(s[2]);
                // Strictly after: a slot at exactly now belongs to last(), not next().
                if (at.isAfter(now)) {
                    best = best == null || at.isBefore(best) ? at : best;
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Fire a slot once when its minute comes within the grace window. {@code firedMinute} is the epoch
     * minute it last fired, so the same minute fires nothing twice, and a slot older than the grace
     * window never fires.
     */
    public static boolean due(LocalDateTime slot, long firedMinute, LocalDateTime now, int graceMinutes) {
        if (slot == null) return false;
        // A slot at or before the recorded minute has already fired.
        if (epochMinute(slot) <= firedMinute) return false;
        // The grace is inclusive: 30 minutes late still fires with a grace of 30, 31 does not.
        return java.time.temporal.ChronoUnit.MINUTES.between(slot, now) <= graceMinutes;
    }

    /** A wall-clock minute as one number, so "already fired in this minute" needs no timezone maths. */
    public static long epochMinute(LocalDateTime t) {
        // The offset only numbers the minutes; the same wall-clock time always gives the same
        // number.
        return t.toEpochSecond(java.time.ZoneOffset.UTC) / 60;
    }

    /** The week a date falls in, counting from the first Monday after the epoch. */
    public static long week(LocalDateTime now) {
        // 1970-01-05 is a Monday. floorDiv keeps earlier weeks counting down correctly. Monday 16
        // Nov through Sunday 22 Nov share one week, and Monday 23 Nov starts the next.
        LocalDateTime monday = now.truncatedTo(java.time.temporal.ChronoUnit.DAYS)
                .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY));
        return Math.floorDiv(java.time.temporal.ChronoUnit.DAYS.between(
                LocalDateTime.of(1970, 1, 5, 0, 0), monday), 7);
    }

    /**
     * The weekly goal, by name, for a week - the valid entries take turns. Returns
     * {name, amount}; an unparsable list names none.
     */
    public static String[] goal(long week, java.util.List<? extends String> goals) {
        java.util.List<String[]> valid = new java.util.ArrayList<>();
        for (String g : goals) {
            String[] p = g == null ? null : g.split("=");
            // "name=amount" with a lowercase name and a positive whole amount; "a=1=2" splits into
            // three parts and is skipped.
            if (p != null && p.length == 2 && p[0].matches("[a-z_]+") && p[1].matches("\\d+")
                    && Integer.parseInt(p[1]) > 0) valid.add(p);
        }
        // floorMod keeps the index in range for any week. With two goals, consecutive weeks
        // alternate.
        return valid.isEmpty() ? null : valid.get(Math.floorMod(week, valid.size()));
    }

    /**
     * Who the weekly goal pays, when it is met. Pure so {@link #check} can prove the two things that
     * matter: it pays nobody while standing short, and only those with at least {@code minShare} deeds.
     */
    public static java.util.List<String> earners(Map<String, Integer> deeds, int progress, int target,
                                                 int minShare) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A target of 0 or less also pays nobody.
        if (target <= 0 || progress < target) return out; // not reached - nobody is owed anything
        deeds.forEach((who, n) -> {
            // A minimum below 1 is raised to 1, so nobody with no deeds is paid. Names come out in
            // the map's iteration order.
            if (n >= Math.max(1, minShare)) out.add(who);
        });
        return out;
    }
}
