package com.nornelio.dmzsparking.fighter;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.AndroidLines;
import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * How a fighter's forms happen: the DragonMineZ forms of a race in order, weakest to strongest, each waiting
 * for the breakthrough its {@link Gate} asks for.
 */
public final class FormLadder {

    /** The kind of breakthrough that opens a form. */
    public enum Gate { ANY, DEFEAT, TRAINING, LONG, MOON, RITUAL, GOD }

    /** What a breakthrough comes from: a defeat or training. */
    public enum Cause { DEFEAT, TRAINING }

    /**
     * One rung of a ladder: id is "<group>.<form>", skill and level are the skill level the form needs, factor is
     * its DragonMineZ strength factor, stack marks stack forms, shown whether the form is ever shown.
     */
    public record Rung(String id, String group, String form, boolean stack, String skill,
                       int level, double factor, Gate gate, boolean shown) {}

    /** The fighter's situation at a breakthrough: its cause, the moon, the days since the last form, the mastery
     *  days, whether God Ki is held, and the donors available against the donors needed. */
    public record Moment(Cause cause, boolean fullMoon, long daysSinceLastForm, int masteryDays,
                         boolean godHeld, java.util.function.IntSupplier donors, int donorsNeeded) {}

    /** race -> its ladder, built once. */
    private static final java.util.Map<String, List<Rung>> LADDERS = new java.util.concurrent.ConcurrentHashMap<>();
    /** "<race>|<group>.<form>" -> the form's saga requisite ("" for none). */
    private static final java.util.Map<String, String> REQUISITES = new java.util.concurrent.ConcurrentHashMap<>();

    private FormLadder() {}

    /** The gate of a form, from the base of its group (a fused group counts as its base group). */
    static Gate gate(String group, String form) {
        // A null group falls to the default ANY. The fused-group prefix is stripped and the case
        // folded with Locale.ROOT, so "saiyan@godforms" and "GodForms" both get RITUAL.
        final String g = group == null ? "" : FusionForms.baseGroup(group).toLowerCase(java.util.Locale.ROOT);
        return switch (g) {
            // only the golden Oozaru waits for the full moon
            case "oozaru" -> "goldenoozaru".equals(form) ? Gate.MOON : Gate.ANY;
            case "legendaryforms", "beastforms", "divineforms", "ultimate" -> Gate.DEFEAT;
            case "kaioken", "frostgodforms", "majuubstyle" -> Gate.TRAINING;
            case "ultrainstinct", "ultraego", "biogodforms" -> Gate.LONG;
            case "godforms" -> Gate.RITUAL;
            case "evildivineforms", "godkienhancement" -> Gate.GOD;
            default -> Gate.ANY;
        };
    }

    /**
     * Whether a gate opens at this moment. A long time is four times the mastery days (at least one) since the last
     * form; LONG needs it in training, GOD needs training with God Ki held or a long time, RITUAL enough donors.
     */
    static boolean open(Gate g, Moment m) {
        // The long time is measured in mastery lengths with at least one day each. With 3 mastery
        // days it is 12 days. With 0 mastery days it is 4 days. At four mastery lengths,
        // mastery(...) reaches 100 %.
        final boolean longTime = m.daysSinceLastForm() >= 4L * Math.max(1, m.masteryDays());
        return switch (g) {
            case ANY -> true;
            case DEFEAT -> m.cause() == Cause.DEFEAT;
            case TRAINING -> m.cause() == Cause.TRAINING;
            case LONG -> m.cause() == Cause.TRAINING && longTime;
            case MOON -> m.fullMoon();
            // With no donor supplier the ritual stays closed. A need of 0 or less still asks for
            // one donor. The supplier is only called when the gate is RITUAL.
            case RITUAL -> m.donors() != null && m.donors().getAsInt() >= Math.max(1, m.donorsNeeded());
            case GOD -> m.cause() == Cause.TRAINING && (m.godHeld() || longTime);
        };
    }

    /**
     * Whether the mastery days have passed since the newest form was gained. Without a form, or with 0 mastery days,
     * nothing waits.
     */
    static boolean rested(java.util.Collection<Long> since, long today, int masteryDays) {
        // The max() result is read only when since is non-empty, because || short-circuits. A
        // negative mastery length counts as 0. With the newest form on day 5 and 2 mastery days,
        // the fighter is rested from day 7.
        return since.isEmpty()
                || today - since.stream().mapToLong(Long::longValue).max().getAsLong() >= Math.max(0, masteryDays);
    }

    /** Mastery percent after that many days in a form: 25 per mastery length, between 0 and most;
     *  most when the mastery length is 0 or less. */
    static double mastery(long days, int masteryDays, double most) {
        // Example: 3 days with 3 mastery days gives 25. 12 days gives 100. 99 days is held at the
        // most. Negative days count as 0, so a form first held in the future has no mastery.
        return masteryDays <= 0 ? most
                : Math.max(0, Math.min(most, MASTERY_STEP * Math.max(0, days) / (double) masteryDays));
    }
    static final double MASTERY_STEP = 25; // percent per mastery step
    static final int LONG_STEPS = 4;

    /** The ladder in the order it is broken through: by factor, then by level, then by id. */
    static List<Rung> sorted(List<Rung> rungs) {
        // The ladder is sorted on a copy, so an unmodifiable input such as List.of(...) works and
        // the caller's list keeps its order.
        List<Rung> out = new ArrayList<>(rungs);
        // Level and then id break ties between equal factors, so the order does not depend on the
        // order in which the configs list their forms.
        out.sort(Comparator.comparingDouble(Rung::factor)
                .thenComparingInt(Rung::level)
                .thenComparing(Rung::id));
        return out;
    }

    /** The factor of the highest allowed form (id in any case); unlimited without one. */
    static double cap(List<Rung> ladder, String top) {
        // A null or blank top form means no cap.
        if (top == null || top.isBlank()) return Double.POSITIVE_INFINITY;
        for (Rung r : ladder) {
            // The top form is trimmed and compared ignoring case. The first rung with that id
            // gives the cap.
            if (r.id().equalsIgnoreCase(top.trim())) return r.factor();
        }
        return Double.POSITIVE_INFINITY; // an unknown form does not block anything
    }

    /**
     * The next breakthrough: the weakest form in order which is not yet held, not above the cap, open at this moment
     * and accepted by unlocks; null if there is none.
     */
    static Rung next(List<Rung> ladder, Set<String> held, double cap, Moment m,
                     java.util.function.Predicate<Rung> unlocks) {
        for (Rung r : ladder) {
            if (held.contains(r.id())) continue;
            // The 1e-9 lets the capped form itself through despite floating-point noise. The
            // ladder must be sorted weakest first for the first match to be the weakest.
            // unlocks.test runs last because in peek(...) it builds a whole stat sheet.
            if (r.factor() > cap + 1e-9 || !open(r.gate(), m) || !unlocks.test(r)) continue;
            return r;
        }
        return null;
    }

    /**
     * The form which is shown: the strongest held base form, then "+" and the strongest held stack form that fits
     * it (any stack form without a base form). Forms not shown are skipped.
     */
    static String shown(List<Rung> ladder, Set<String> held, java.util.function.BiPredicate<Rung, Rung> fits) {
        // The ladder is ascending, so the last match in each loop is the strongest. The base must
        // be settled before the stack loop, because a stack form has to fit the final base, not an
        // earlier one.
        Rung base = null, stack = null;
        for (Rung r : ladder)
            if (r.shown() && held.contains(r.id())) if (!r.stack()) base = r;
        for (Rung r : ladder)
            if (r.shown() && held.contains(r.id())) if (r.stack()
                    && (base == null || fits.test(base, r))) stack = r;
        // With only a stack form held the result is "+id". With nothing held it is "".
        return (base == null ? "" : base.id()) + (stack == null ? "" : "+" + stack.id());
    }

    /** Empties the cached ladders and requisites, so they are built again from the current config. */
    static void reset() { LADDERS.clear(); REQUISITES.clear(); }

    /** The saga requisite of a form of the race's ladder, or "" if it has none or it is unknown. */
    public static String requisite(String race, String id) {
        // The race key is lowercased the same way as in ladder(...), so both maps share keys. The
        // id is matched with its case unchanged.
        ladder(race); // building the ladder fills REQUISITES through rung(...)
        return REQUISITES.getOrDefault((race == null ? "human" : race.toLowerCase(java.util.Locale.ROOT))
                + "|" + id, "");
    }

    /** The ladder entry of a form, or null. */
    static Rung rung(String race, String id) {
        for (Rung r : ladder(race)) if (r.id().equals(id)) return r;
        return null;
    }

    /** The ladder of a race (human for null), built once from DragonMineZ' form configs and cached. */
    public static List<Rung> ladder(String race) {
        // The cached ladder is built inside ConcurrentHashMap.computeIfAbsent, so build(...) must
        // never write to LADDERS, which the map forbids from within its own mapping function.
        // Writing to REQUISITES from there is allowed, since it is a separate map.
        return LADDERS.computeIfAbsent(race == null ? "human" : race.toLowerCase(java.util.Locale.ROOT), FormLadder::build);
    }

    private static List<Rung> build(String race) {
        List<Rung> rungs = new ArrayList<>();
        try {
            // Every factor of a race is computed on the same fixed reference stats, so the forms
            // of a race compare with each other independently of any one fighter.
            int[] ref = DmzStats.migrate(race, FighterRules.Style.COMPETITIVE, 6000L); // reference stats for the factors
            for (java.util.Map.Entry<String, FormConfig> e : ConfigManager.getAllFormsForRace(race).entrySet()) {
                FormConfig cfg = e.getValue();
                String group = e.getKey();
                // scripted forms, the android forms and lines, "god" forms and fused groups are not broken through
                if (cfg != null && cfg.getFormType() != null
                        && !TransformationsHelper.isScriptedFormType(cfg.getFormType())
                        && !"androidforms".equalsIgnoreCase(group)
                        && !"god".equalsIgnoreCase(cfg.getFormType())
                        && !AndroidLines.isLine(group)
                        && !FusionForms.isQualified(group)) {
                    // the skill whose level unlocks the group's forms
                    String skill = TransformationsHelper.getSkillNameForType(cfg.getFormType());
                    for (FormConfig.FormData f : cfg.getForms().values()) {
                        if (f == null) continue;
                        rungs.add(rung(race, ref, group, f, false, skill));
                    }
                }
            }
            // stack forms: their formType names the skill; skills that are not stack skills or not allowed for the
            // race are left out
            SkillsConfig skills = ConfigManager.getSkillsConfig();
            for (java.util.Map.Entry<String, FormConfig> e : ConfigManager.getAllStackForms().entrySet()) {
                FormConfig cfg = e.getValue();
                if (cfg == null || cfg.getFormType() == null || cfg.getFormType().isEmpty()) continue;
                String skill = cfg.getFormType().toLowerCase(java.util.Locale.ROOT);
                // Without a skills config every stack form with a formType is kept.
                if (skills != null
                        && (!skills.getStackSkills().contains(skill) || !skills.isSkillAllowedForRace(skill, race))) continue;
                if ("overclock".equals(skill)) continue;
                for (FormConfig.FormData f : cfg.getForms().values()) {
                    if (f == null) continue;
                    rungs.add(rung(race, ref, e.getKey(), f, true, skill));
                }
            }
        } catch (RuntimeException notAnswerable) {
            // the race then has no ladder instead of an exception
            DMZSparking.LOGGER.warn("[Fighters] DragonMineZ could not list the {} form ladder: {}",
                    race, notAnswerable.toString());
            // The empty list is stored in LADDERS like any other result, so the race keeps no
            // ladder until reset() runs, even if DragonMineZ could answer later.
            return List.of();
        }
        // The cached ladder is an unmodifiable copy, because the same list is handed to every
        // caller.
        return List.copyOf(sorted(rungs));
    }

    private static Rung rung(String race, int[] ref, String group, FormConfig.FormData f,
                             boolean stack, String skill) {
        String id = group + "." + f.getName();
        // FormData.getSagaRequisite() may be missing in an older DragonMineZ
        String req = null;
        try {
            req = f.getSagaRequisite();
        } catch (RuntimeException | LinkageError older) { /* older DragonMineZ: no requisite */ }
        // A missing requisite and a requisite from an older DragonMineZ without the method, which
        // throws a LinkageError, both become "".
        REQUISITES.put(race + "|" + id, req == null ? "" : req.trim());
        // the skill level the form needs to unlock
        Integer level = f.getUnlockOnSkillLevel();
        // Stack forms are asked for by their id with a leading "+", the same notation shown(...)
        // uses.
        double factor = DmzStats.formFactor(race, ref, stack ? "+" + id : id);
        // the Oozaru forms are never shown
        boolean shown = !"oozaru".equals(f.getName()) && !"goldenoozaru".equals(f.getName());
        // A missing or negative unlock level becomes 0, which learn(...) treats as nothing to
        // teach.
        return new Rung(id, group, f.getName(), stack, skill, level == null ? 0 : Math.max(0, level),
                factor, gate(group, f.getName()), shown);
    }

    /** Mastery percent (0-100) per held form, from the day it was first held and the mastery length. */
    static java.util.Map<String, Double> masteries(FighterRecord r, long today, int days) {
        java.util.Map<String, Double> out = new java.util.LinkedHashMap<>();
        // The days count from the day each form was first held. Forms outside the ladder are
        // included too.
        r.formSince.forEach((id, since) -> out.put(id, mastery(today - since, days, 100.0)));
        return out;
    }

    /** The ladder forms DragonMineZ unlocks for these stats. */
    static Set<String> held(String race, StatsData sd) {
        Set<String> out = new LinkedHashSet<>();
        java.util.Map<String, Set<String>> asked = new java.util.LinkedHashMap<>();
        for (Rung r : ladder(race)) {
            // each group is asked once; stack groups are keyed with a leading "+"
            Set<String> names = asked.computeIfAbsent((r.stack() ? "+" : "") + r.group(), g -> {
                Set<String> n = new java.util.HashSet<>();
                for (FormConfig.FormData d : r.stack() ? TransformationsHelper.getUnlockedStackForms(sd, r.group())
                        : TransformationsHelper.getUnlockedForms(sd, race, r.group())) n.add(d.getName());
                return n;
            });
            if (names.contains(r.form())) out.add(r.id());
        }
        return out;
    }

    /** The ladder forms the fighter holds today, with the configured mastery days. */
    public static java.util.Set<String> held(FighterRecord r, long today) {
        return held(r, today, FighterConfig.masteryDays());
    }

    static Set<String> held(FighterRecord r, long today, int days) {
        // A fighter without a record or stats holds nothing.
        if (r == null || r.stats == null) return java.util.Set.of();
        try {
            return held(r.race, DmzStats.sheet(r.race, r.stats, r.formSkills, masteries(r, today, days)));
        } catch (RuntimeException notAnswerable) {
            DMZSparking.LOGGER.warn("[Fighters] DragonMineZ could not list a {} fighter's forms: {}",
                    r.race, notAnswerable.toString());
            return java.util.Set.of();
        }
    }

    /** The held forms which are shown, in ladder order. */
    public static java.util.List<String> drawn(FighterRecord r, long today) {
        java.util.Set<String> held = held(r, today);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Rung x : ladder(r == null ? null : r.race))
            if (x.shown() && held.contains(x.id())) out.add(x.id());
        return out;
    }

    /** Records today for every newly held form; whether anything was added. */
    static boolean count(FighterRecord r, Set<String> held, long today) {
        boolean changed = false;
        // Only forms not yet recorded get a day, so the first day a form was held is never
        // overwritten.
        for (String id : held)
            if (!r.formSince.containsKey(id)) {
                r.formSince.put(id, today);
                changed = true;
            }
        return changed;
    }

    /**
     * One breakthrough: takes the next rung up to the cap, learns the skill levels it needs and records the newly
     * held forms today. Returns the rung taken, or null if none is open.
     */
    static Rung step(FighterRecord r, long today, Moment m, String top) {
        return step(r, today, m, top, rung -> true);
    }

    /** Like {@link #step(FighterRecord, long, Moment, String)}, taking only rungs allowed accepts. */
    static Rung step(FighterRecord r, long today, Moment m, String top,
                     java.util.function.Predicate<Rung> allowed) {
        Rung next = peek(r, today, m, top, allowed);
        if (next == null) return null;
        learn(r.formSkills, next);
        // The forms are counted again after learning, so the form just broken through is recorded
        // with today as its first day.
        count(r, held(r, today, m.masteryDays()), today);
        return next;
    }

    /**
     * The next rung without learning it: a rung counts only if DragonMineZ would unlock it once its skill levels
     * are learned.
     */
    static Rung peek(FighterRecord r, long today, Moment m, String top,
                     java.util.function.Predicate<Rung> allowed) {
        List<Rung> ladder = ladder(r.race);
        Set<String> held = held(r, today, m.masteryDays());
        // Peeking is not free of effects: any form the fighter already holds but has not yet
        // recorded gets today in formSince here. Because masteries are read after this, such a
        // form starts at 0 %.
        count(r, held, today);
        java.util.Map<String, Double> mastered = masteries(r, today, m.masteryDays());
        return next(ladder, held, cap(ladder, top), m, rung -> {
            if (!allowed.test(rung)) return false;
            // try the rung on a copy of the skills, as learn(...) would leave them
            java.util.Map<String, Integer> trial = new java.util.LinkedHashMap<>(r.formSkills);
            learn(trial, rung);
            return held(r.race, DmzStats.sheet(r.race, r.stats, trial, mastered)).contains(rung.id());
        });
    }

    /** Learns the skill level the rung needs, never lowering a skill. God Ki enhancement also teaches
     *  "divineki" level 1. */
    static void learn(java.util.Map<String, Integer> skills, Rung rung) {
        // merge with max never lowers a skill, and learning the same rung twice changes nothing.
        if (rung.level() > 0) skills.merge(rung.skill(), rung.level(), Math::max);
        if ("godkienhancement".equals(rung.group())) skills.merge("divineki", 1, Math::max);
    }

    /** Whether the stack form fits the base form, by DragonMineZ' compatibility check. */
    static boolean fits(String race, Rung base, Rung stack) {
        FormConfig.FormData b = ConfigManager.getForm(race, base.group(), base.form());
        FormConfig.FormData s = ConfigManager.getStackForm(stack.group(), stack.form());
        return TransformationsHelper.areFormsCompatible(b, base.group(), s, stack.group());
    }

    /** The fighter's shown form, or "" without one. */
    static String shown(FighterRecord r, long today) {
        return shown(r, today, id -> true);
    }

    /** The fighter's shown form among the held forms usable accepts, or "" without one. */
    static String shown(FighterRecord r, long today, java.util.function.Predicate<String> usable) {
        // The held set is copied first because held(...) may return an unmodifiable Set.of(),
        // which removeIf cannot change.
        Set<String> held = new LinkedHashSet<>(held(r, today));
        held.removeIf(id -> !usable.test(id));
        return held.isEmpty() ? "" : shown(ladder(r.race), held, (b, s) -> fits(r.race, b, s));
    }

    /**
     * Self-check of the ladder rules: gates, mastery, rest, order, next breakthrough, shown form, cap and learning;
     * with DragonMineZ' data loaded also every loaded race's ladder. Returns what is wrong.
     */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Moment defeat = new Moment(Cause.DEFEAT, false, 0, 3, false, () -> 0, 5);
        Moment drill = new Moment(Cause.TRAINING, false, 0, 3, false, () -> 0, 5);
        // Twelve days is exactly four mastery lengths of 3, and 5 donors meet the 5 needed, so
        // every gate opens here. In the two moments above, LONG, RITUAL, MOON and GOD all stay
        // shut.
        Moment longDrill = new Moment(Cause.TRAINING, true, 12, 3, false, () -> 5, 5);
        if (!open(Gate.DEFEAT, defeat) || open(Gate.DEFEAT, drill)
                || !open(Gate.TRAINING, drill)
                || open(Gate.LONG, drill) || !open(Gate.LONG, longDrill)
                || open(Gate.RITUAL, drill) || !open(Gate.RITUAL, longDrill)
                || open(Gate.MOON, drill) || !open(Gate.MOON, longDrill)
                || open(Gate.GOD, drill) || !open(Gate.GOD, longDrill)
                || !open(Gate.ANY, defeat))
            wrong.add("a form counterpart opens on the wrong breakthrough "
                    + "(defeat, training, long time, moon, ritual, God Ki)");
        if (gate("ssgrades", "supersaiyan") != Gate.ANY
                || gate("oozaru", "goldenoozaru") != Gate.MOON
                || gate("godforms", "supersaiyangod") != Gate.RITUAL
                || gate("legendaryforms", "ikari") != Gate.DEFEAT
                || gate("ultrainstinct", "sign") != Gate.LONG
                || gate("saiyan@godforms", "x") != Gate.RITUAL)
            wrong.add("a form group's counterpart is not the one of the table "
                    + "(Super Saiyan, Golden Oozaru, God, Legendary, Ultra Instinct)");
        if (mastery(3, 3, 100) != 25 || mastery(0, 3, 100) != 0
                || mastery(99, 3, 100) != 100 || mastery(0, 0, 100) != 100
                || mastery(-5, 3, 100) != 0)
            wrong.add("the days in a form do not give DragonMineZ' 25 % per mastery step, "
                    + "or more than the most");
        if (!rested(java.util.List.of(), 5, 2)
                || rested(java.util.List.of(5L), 5, 2)
                || rested(java.util.List.of(3L, 5L), 6, 2)   // newest form 5 + 2 days -> day 7
                || !rested(java.util.List.of(3L, 5L), 7, 2)
                || !rested(java.util.List.of(5L), 5, 0)      // 0 mastery days: no rest
                || !rested(java.util.List.of(1L), 40, 2))
            wrong.add("a breakthrough does not wait the mastery days after "
                    + "the newest form (or waits without a form, or with 0 days)");
        // ordering: by factor first
        Rung a = new Rung("g.a", "g", "a", false, "s", 1, 1.5, Gate.ANY, true);
        Rung b = new Rung("g.b", "g", "b", false, "s", 2, 2.0, Gate.DEFEAT, true);
        Rung c = new Rung("k.x", "k", "x", true, "k", 1, 1.8, Gate.ANY, true);
        List<Rung> lad = sorted(List.of(b, c, a));
        if (!lad.get(0).equals(a) || !lad.get(1).equals(c) || !lad.get(2).equals(b))
            wrong.add("the form ladder is not ordered by DragonMineZ' strength");
        // next breakthrough: first open and unlocked, never held again, never above the cap
        if (next(lad, Set.of(), Double.POSITIVE_INFINITY, drill, x -> true) != a
                || next(lad, Set.of("g.a", "k.x"), Double.POSITIVE_INFINITY, drill, x -> true) != null
                || next(lad, Set.of("g.a", "k.x"), Double.POSITIVE_INFINITY, defeat, x -> true) != b
                || next(lad, Set.of("g.a", "k.x"), cap(lad, "k.x"), defeat, x -> true) != null
                || next(lad, Set.of(), 9, drill, x -> x != a) != c)
            wrong.add("a breakthrough does not take the weakest open form DragonMineZ "
                    + "unlocks, or passes the planet's highest form");
        // shown: strongest held base form + its strongest fitting stack form
        if (!"g.b+k.x".equals(shown(lad, Set.of("g.a", "g.b", "k.x"), (x, y) -> true))
                || !"g.a".equals(shown(lad, Set.of("g.a", "k.x"), (x, y) -> false))
                || !"+k.x".equals(shown(lad, Set.of("k.x"), (x, y) -> false))
                || !"".equals(shown(lad, Set.of(), (x, y) -> true)))
            wrong.add("the form shown is not the strongest held base form with "
                    + "the strongest stack form that fits it");
        // the cap: none = unlimited, unknown = unlimited, any case
        if (cap(lad, "") != Double.POSITIVE_INFINITY || cap(lad, "nowhere.x")
                != Double.POSITIVE_INFINITY || cap(lad, "G.B") != 2.0)
            wrong.add("a planet's highest form is read wrong (none, unknown or another case)");
        // God Ki enhancement teaches "divineki", another form does not
        Map<String, Integer> god = new java.util.LinkedHashMap<>(), plain = new java.util.LinkedHashMap<>();
        learn(god, new Rung("godkienhancement.controlled", "godkienhancement", "controlled",
                true, "godkienhancement", 1, 1.1, Gate.GOD, true));
        learn(plain, b);
        if (!Map.of("godkienhancement", 1, "divineki", 1).equals(god)
                || !Map.of("s", 2).equals(plain))
            wrong.add("a breakthrough to God Ki enhancement does not teach "
                    + "divine control, or another form teaches it");
        // the races' ladders only with DragonMineZ' data loaded
        List<String> races;
        try {
            races = ConfigManager.getLoadedRaces();
            // Without DragonMineZ' data only the rule checks are returned. Throwable is caught
            // because reading an unloaded config may fail in any way.
            if (races == null || races.isEmpty() || ConfigManager.getAllFormsForRace("saiyan").isEmpty()) return wrong;
        } catch (Throwable notLoaded) {
            return wrong;
        }
        for (String race : races) wrong.addAll(checkRace(race));
        return wrong;
    }

    /**
     * Checks a race's ladder: it holds every form of the race's groups, it is ordered by factor, a fighter climbs to
     * every reachable form, and under a cap nothing above it is taken. Logs a summary.
     */
    static List<String> checkRace(String race) {
        List<String> wrong = new ArrayList<>();
        List<Rung> lad = ladder(race);
        // the same groups as in build
        int expected = 0;
        for (java.util.Map.Entry<String, FormConfig> e : ConfigManager.getAllFormsForRace(race).entrySet()) {
            FormConfig cfg = e.getValue();
            if (cfg == null || cfg.getFormType() == null
                    || TransformationsHelper.isScriptedFormType(cfg.getFormType())
                    || "androidforms".equalsIgnoreCase(e.getKey())
                    || "god".equalsIgnoreCase(cfg.getFormType())
                    || AndroidLines.isLine(e.getKey())
                    || FusionForms.isQualified(e.getKey())) continue;
            for (FormConfig.FormData f : cfg.getForms().values()) {
                if (f == null) continue;
                // Only base rungs count, so a stack form with the same id does not stand in for a
                // missing base form.
                if (lad.stream().noneMatch(r -> !r.stack() && r.id().equals(e.getKey() + "." + f.getName())))
                    wrong.add("the " + race + " form ladder misses "
                            + e.getKey() + "." + f.getName());
                expected++;
            }
        }
        for (int i = 1; i < lad.size(); i++)
            if (lad.get(i).factor() < lad.get(i - 1).factor())
                wrong.add("the " + race + " form ladder is not ordered by DragonMineZ' strength at "
                        + lad.get(i).id());
        // progression: a fighter without a cap climbs to every reachable form
        FighterRecord r = FighterRecord.born(race, FighterRules.Style.COMPETITIVE, Era.PROLOGUE, 0);
        r.stats = DmzStats.migrate(race, FighterRules.Style.COMPETITIVE, 6000L);
        if (r.stats == null) return wrong;
        // every gate open: training first, then defeat
        Moment all = new Moment(Cause.TRAINING, true, Long.MAX_VALUE / 4, 0, true, () -> Integer.MAX_VALUE, 1),
               rage = new Moment(Cause.DEFEAT, true, Long.MAX_VALUE / 4, 0, true, () -> Integer.MAX_VALUE, 1);
        List<String> climbed = new ArrayList<>();
        // The guard ends the climb even if steps kept coming. Twice the ladder size plus four
        // leaves room for every rung.
        for (int guard = 0; guard < lad.size() * 2 + 4; guard++) {
            // Training is tried first and defeat only when training opens nothing, because DEFEAT
            // gates never open in training.
            Rung s = step(r, 0, all, "");
            if (s == null) s = step(r, 0, rage, "");
            if (s == null) break;
            climbed.add(s.id());
        }
        // Mastery days of 0 give every form full mastery when asking what is held.
        Set<String> held = held(r, 0, 0);
        List<String> missed = new ArrayList<>();
        // A form counts as missed only if its skill level is within the race's ceiling.
        for (Rung x : lad) if (!held.contains(x.id()) && reachable(race, x)) missed.add(x.id());
        if (!missed.isEmpty())
            wrong.add("a " + race + " fighter does not reach " + missed
                    + " although DragonMineZ' config lets a player reach them");
        // cap: under the middle form of the ladder nothing stronger is taken
        if (lad.size() > 2) {
            // The middle is taken by position in factor order, so on a ladder of 5 the third rung
            // caps it.
            Rung mid = lad.get(lad.size() / 2);
            FighterRecord capped = FighterRecord.born(race, FighterRules.Style.COMPETITIVE, Era.PROLOGUE, 0);
            // The capped fighter starts from the same stats but with no skills learned.
            capped.stats = r.stats.clone();
            for (int guard = 0; guard < lad.size() * 2 + 4; guard++) {
                Rung s = step(capped, 0, all, mid.id());
                s = s != null ? s : step(capped, 0, rage, mid.id());
                if (s == null) break;
                // This uses the same 1e-9 tolerance as next(...), so the cap form itself is not
                // reported.
                if (s.factor() > mid.factor() + 1e-9)
                    wrong.add("a " + race + " fighter under the highest form " + mid.id()
                            + " still breaks through to " + s.id());
            }
        }
        DMZSparking.LOGGER.info("[Fighters] form ladder of {}: {} forms ({} in the race's groups), climbed {}{}.", race,
                lad.size(), expected, climbed.size(),
                lad.isEmpty() ? "" : String.format(
                        java.util.Locale.ROOT, ", top %s x%.2f", lad.get(lad.size() - 1).id(), lad.get(lad.size() - 1).factor()));
        return wrong;
    }

    /** Whether the skill level the rung needs is within what DragonMineZ lets the race reach. */
    static boolean reachable(String race, Rung r) {
        return r.level() <= DmzStats.ceiling(race, r.skill());
    }
}
