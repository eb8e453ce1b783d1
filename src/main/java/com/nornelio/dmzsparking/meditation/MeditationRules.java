package com.nornelio.dmzsparking.meditation;

import com.nornelio.dmzsparking.galaxy.RecordClone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * Pure rules of meditation: stages, reward factors, group and place bonus,
 * form mastery, floating and the day- and session-budget of a player. They
 * need no world, so {@link #check()} can test them on their own.
 */
public final class MeditationRules {

    /** Ticks between sitting- and reward cycles. */
    public static final int CYCLE_TICKS = 100;

    /** Seconds per reward cycle — the unit in which stage thresholds step. */
    public static final int CYCLE_SECONDS = CYCLE_TICKS / 20;

    /** Minimum sitting seconds per stage; index = stage, rewards grow from here. */
    static final int[] STAGE_SECONDS = {0, 60, 180, 300, 600};
    /**
     * The names match STAGE_SECONDS by index, so both arrays must keep the same length.
     */
    static final String[] STAGE_NAMES = {"calm", "focused", "centered", "deep", "transcendent"};

    /** From here on, not only points: form mastery, floating. */
    public static final int DEEP = 3;

    /**
     * With five stages TOP is 4; factor() and mastery() use it to find the last stage.
     */
    public static final int TOP = STAGE_SECONDS.length - 1;

    /**
     * The budget keys live in a compound under this key, the way the relog and death checks store
     * it.
     */
    public static final String ROOT = "dmzsparking_meditation";

    static final String DAY = "tag";
    static final String TODAY = "heute";
    static final String SESSION = "sitzung";
    static final String LAST = "zuletzt";

    /** Key of the floating flag. */
    public static final String FLOATING = "schwebt";

    private MeditationRules() {}

    /** The deepest stage reached after the given sitting seconds. */
    public static int stage(int seconds) {
        // Every threshold is scanned and the last one met wins, so STAGE_SECONDS must stay
        // ascending. Negative seconds give stage 0. Example: 299 s is stage 2, 300 s is stage 3.
        int stage = 0;
        for (int i = 0; i < STAGE_SECONDS.length; i++) {
            if (seconds >= STAGE_SECONDS[i]) stage = i;
        }
        return stage;
    }

    /** Reward factor of a stage: 1 at the start up to topFactor at the last stage. */
    public static double factor(int stage, double top) {
        // Out-of-range stages are clamped, so stage 9 pays the top factor and stage −1 pays the
        // first.
        int s = Math.max(0, Math.min(TOP, stage));
        // The factor climbs in steps of (top − 1) / TOP: with top 3, stages 0..4 give 1, 1.5, 2,
        // 2.5, 3. A top below 1 counts as 1, which gives a flat factor.
        return 1.0D + s * (Math.max(1.0D, top) - 1.0D) / TOP;
    }

    /**
     * Group bonus of a sitting as the fraction of extra reward. One means no
     * neighbors — no bonus. Capped by maxPercent.
     */
    public static double groupBonus(int members, int perMemberPercent, int maxPercent) {
        // Zero members counts as nobody, not as a negative bonus.
        int others = Math.max(0, members - 1);
        // Example: 4 members at 10 % with a cap of 30 give 3 × 10 = 30 %, so 0.3; 12 members would
        // give 110 %, cut to 30 %.
        int percent = Math.min(Math.max(0, maxPercent),
            others * Math.max(0, perMemberPercent));
        return percent / 100.0D;
    }

    /**
     * Training points of one sitting cycle: sharePercent of a minute of
     * training, raised by stage and group factor, held over the cycle length.
     * At least 1 once anything is earned.
     */
    public static int points(double tpPerMinute, double sharePercent, int stage,
                             double top, double groupBonus) {
        // CYCLE_SECONDS comes from integer division of CYCLE_TICKS by 20. Example: 1000 points per
        // minute at 2 % is 20 per minute, so 20 × 5 / 60 ≈ 1.67 per cycle. Stage 0 rounds that to
        // 2; stage 4 (factor 3) gives 5.
        double perCycle = tpPerMinute * sharePercent / 100.0D * CYCLE_SECONDS / 60.0D;
        double points = perCycle * factor(stage, top) * (1.0D + Math.max(0.0D, groupBonus));
        // Written as !(points > 0) so that NaN is caught along with zero and negatives; the finite
        // check drops infinity.
        if (!(points > 0.0D) || !Double.isFinite(points)) return 0;
        // Any positive amount, however small, pays at least 1; the cap of 1073741823 keeps the
        // cast to int within range.
        return (int) Math.max(1L, Math.min(1073741823L, Math.round(points)));
    }

    /**
     * Training points after the status-point rule: each cycle adds its share
     * of the hourly credit at the player's own per-stat-point price. Stage,
     * group and place raise it; a place factor below 1 never lowers it.
     */
    public static int statPoints(double costPerPoint, double pointsPerHour, int stage,
                                 double top, double groupBonus, double place) {
        // Example: a price of 25016 at 3 points per hour gives 25016 × 3 × 5 / 3600 ≈ 104.2, so
        // 104. At the top stage × 3 ≈ 312.7 gives 313; with a place factor of 1.25, ≈ 130.3 gives
        // 130.
        double perCycle = costPerPoint * pointsPerHour * CYCLE_SECONDS / 3600.0D
            * factor(stage, top) * (1.0D + Math.max(0.0D, groupBonus)) * Math.max(1.0D, place);
        // The same guard as in points(): NaN, zero, negatives and infinity all pay nothing.
        if (!(perCycle > 0.0D) || !Double.isFinite(perCycle)) return 0;
        return (int) Math.max(1L, Math.min(1073741823L, Math.round(perCycle)));
    }

    /** A place that favours meditation. */
    public enum Place { NONE, LOOKOUT, OTHERWORLD, SACRED_KAI, BEERUS, SACRED_U10 }

    /**
     * Dimension id → meditation place; unlisted dimensions give no bonus. The
     * Lookout is handled separately.
     */
    static final Map<String, Place> PLACE_WORLDS = Map.of(
        "dragonminez:otherworld", Place.OTHERWORLD,
        "dragonminez:sacredkaiplanet", Place.SACRED_KAI,
        "dmzsparking:beerus_planet", Place.BEERUS,
        "dmzsparking:sacred_world_u10", Place.SACRED_U10);

    /** The meditation place of a dimension; the Lookout counts only in the overworld. */
    public static Place place(String dimension, boolean onLookout) {
        // The Lookout is checked first and only counts in the overworld; in a listed world,
        // onLookout is ignored and that world's place applies.
        if (onLookout && "minecraft:overworld".equals(dimension)) return Place.LOOKOUT;
        return PLACE_WORLDS.getOrDefault(dimension, Place.NONE);
    }

    /**
     * Whether a position lies on Kami's Lookout: within 32 blocks of its
     * centre (x and z are offsets from it) and no more than 4 blocks below
     * the platform.
     */
    public static boolean onLookout(double x, double z, double y, int platformY) {
        // Compares the squared distance with 32² = 1024, so no square root is needed; height has
        // no upper limit.
        return x * x + z * z <= 32.0D * 32.0D && y >= platformY - 4;
    }

    /** The place factor: extra reward at a place that favors you, 1 without one. */
    public static double placeFactor(Place place, int bonusPercent) {
        // A null place counts as no place.
        if (place == null || place == Place.NONE) return 1.0D;
        // A negative bonus counts as 0, so the factor never falls below 1; a bonus of 25 gives
        // 1.25.
        return 1.0D + Math.max(0, bonusPercent) / 100.0D;
    }

    /**
     * Ultra Instinct mastery of one meditation cycle for an <i>owned but not
     * worn</i> instinct, at Deep and above; raised by group and place. Zero
     * when worn, not owned or below Deep.
     */
    public static double uiMastery(int stage, double perMinute, double groupBonus,
                                   double placeBonus, boolean owned, boolean worn) {
        // placeBonus here is a factor like placeFactor's result, not a percent; values below 1
        // count as 1.
        if (!owned || worn || stage < DEEP) return 0.0D;
        // Example: 0.1 per minute gives 0.1 × 5 / 60 ≈ 0.0083 per cycle, before group and place.
        return Math.max(0.0D, perMinute) * CYCLE_SECONDS / 60.0D
            * (1.0D + Math.max(0.0D, groupBonus)) * Math.max(1.0D, placeBonus);
    }

    /**
     * Form mastery of one sitting cycle: from the Deep stage on, 0 before
     * that. The rate {@code topPerMinute} applies at the last stage.
     */
    public static double mastery(int stage, double perMinute, double topPerMinute,
                                 double groupBonus) {
        if (stage < DEEP) return 0.0D;
        // The last stage uses topPerMinute instead of perMinute, not on top of it; no place factor
        // enters this sum.
        double rate = stage >= TOP ? topPerMinute : perMinute;
        // Example: 0.15 per minute gives 0.0125 per cycle; a group bonus of 0.3 raises it to
        // 0.01625.
        return Math.max(0.0D, rate) * CYCLE_SECONDS / 60.0D * (1.0D + Math.max(0.0D, groupBonus));
    }

    /**
     * The budget of a meditating player: how many rewarded seconds went into
     * the current reward day and session. Kept in the player's record.
     */
    public static final class Budget {
        /**
         * Index of the reward day: game time floor-divided by the day length.
         */
        long day;
        int today;
        int session;
        /** Game time of the last rewarded second — anchor of the session break. */
        long last = Long.MIN_VALUE / 2;

        static Budget read(CompoundTag root) {
            Budget budget = new Budget();
            // A missing record gives a fresh, full budget.
            if (root == null) return budget;
            budget.day = root.m_128454_(DAY);
            // Negative stored counts are raised to 0.
            budget.today = Math.max(0, root.m_128451_(TODAY));
            budget.session = Math.max(0, root.m_128451_(SESSION));
            // Without a stored anchor the far-past default stays, so the first roll always starts
            // a new session. Long.MIN_VALUE / 2 leaves room for gameTime − last without overflow.
            if (root.m_128441_(LAST)) budget.last = root.m_128454_(LAST);
            return budget;
        }

        void write(CompoundTag root) {
            root.m_128356_(DAY, this.day);
            root.m_128405_(TODAY, this.today);
            root.m_128405_(SESSION, this.session);
            // The anchor is always written, so a budget that is read back keeps its session break.
            root.m_128356_(LAST, this.last);
        }

        /**
         * Carries the budget to the current time: starts a new day, and —
         * only after a break at least the session cooldown long — a new
         * session.
         */
        void roll(long gameTime, int dayTicks, int cooldownTicks) {
            // floorDiv puts negative times on earlier days; a day length below 1 counts as 1,
            // which avoids division by zero.
            long nowDay = Math.floorDiv(gameTime, Math.max(1, dayTicks));
            // A new day clears only the day's seconds; the session resets only if the break was
            // also long enough.
            if (nowDay != this.day) {
                this.day = nowDay;
                this.today = 0;
            }
            // last is not moved here; the caller sets it after rewarded seconds.
            if (gameTime - this.last >= cooldownTicks) {
                this.session = 0;
            }
        }

        /** Whether rewards still fall — both the day and the session must not be used up. */
        boolean rewards(int dailySeconds, int sessionSeconds) {
            // The comparison is strict, so a limit of 0 never rewards. It is checked before
            // spending, so a whole cycle may carry the day or session past its limit.
            return this.today < dailySeconds && this.session < sessionSeconds;
        }

        /** Spends rewarded seconds on both budgets. */
        void spend(int seconds) {
            this.today += seconds;
            this.session += seconds;
        }

        /** Rewarded seconds left today. */
        int todayLeft(int dailySeconds) {
            // Clamped at 0 because spending can pass the limit.
            return Math.max(0, dailySeconds - this.today);
        }

        /** Rewarded seconds left in the current session. */
        int sessionLeft(int sessionSeconds) {
            return Math.max(0, sessionSeconds - this.session);
        }
    }

    /** Checks the rules for flaws; an empty list means all clear. */
    public static List<String> check() {
        List<String> bad = new ArrayList<>();
        // 1. Stage thresholds run monotone.
        int[][] stages = {{0, 0}, {59, 0}, {60, 1}, {179, 1}, {180, 2},
            {299, 2}, {300, 3}, {599, 3}, {600, 4}, {100_000, 4}};
        for (int[] s : stages) {
            if (stage(s[0]) != s[1]) {
                bad.add("stage at " + s[0] + " s is " + stage(s[0]) + ", not " + s[1]);
            }
        }
        // 2. The factor climbs from 1 up to the configured top.
        double[] factors = {1.0D, 1.5D, 2.0D, 2.5D, 3.0D};
        for (int i = 0; i < factors.length; i++) {
            if (Math.abs(factor(i, 3.0D) - factors[i]) > 1.0E-9D) {
                bad.add("factor of stage " + i + " is " + factor(i, 3.0D));
            }
        }
        if (factor(9, 3.0D) > 3.0D || factor(-1, 3.0D) < 1.0D) {
            bad.add("a factor leaves 1..top outside the five stages");
        }
        // 3. Deeper stages and groups pay more; nothing pays nothing.
        if (points(1000, 2.0D, 4, 3.0D, 0.0D) <= points(1000, 2.0D, 0, 3.0D, 0.0D)) {
            bad.add("Transcendent earns no more than Calm");
        }
        if (points(1000, 2.0D, 0, 3.0D, 0.0D) != 2
            || points(1000, 2.0D, 4, 3.0D, 0.0D) != 5) {
            bad.add("points of a cycle are " + points(1000, 2.0D, 0, 3.0D, 0.0D) + "/"
                + points(1000, 2.0D, 4, 3.0D, 0.0D) + ", not 2/5");
        }
        if (points(0, 2.0D, 4, 3.0D, 0.3D) != 0
            || points(Double.NaN, 2.0D, 0, 3.0D, 0.0D) != 0) {
            bad.add("a cycle earns points from nothing");
        }
        if (groupBonus(1, 10, 30) != 0.0D
            || Math.abs(groupBonus(2, 10, 30) - 0.1D) > 1.0E-9D
            || Math.abs(groupBonus(4, 10, 30) - 0.3D) > 1.0E-9D) {
            bad.add("group bonus is not 0 / 10 % / 30 % for one, two and four");
        }
        if (groupBonus(12, 10, 30) > 0.3D + 1.0E-9D || groupBonus(0, 10, 30) != 0.0D) {
            bad.add("group bonus exceeds its cap or counts an empty group");
        }
        if (points(1200, 10.0D, 0, 3.0D, groupBonus(2, 10, 30))
            <= points(1200, 10.0D, 0, 3.0D, 0.0D)) {
            bad.add("a second member does not raise the rate");
        }
        // 4. Budgets: used up per day and per session, a pause of the
        //    cooldown starts a new session, and they survive relog and death.
        int daily = 1800;
        int session = 1200;
        int day = 24000;
        int cooldown = 6000;
        Budget budget = new Budget();
        // t = 5 × 24000 + 100 = 120100, which lies inside day 5.
        long t = 5L * day + 100;
        budget.roll(t, day, cooldown);
        // 20 minutes of sitting use up the session; 10 minutes of the day
        // remain.
        for (int i = 0; i < session / CYCLE_SECONDS; i++) {
            // 240 cycles × 5 s = 1200 s fill the session and leave 600 of the day's 1800 s.
            budget.spend(CYCLE_SECONDS);
            budget.last = t;
        }
        if (budget.rewards(daily, session)) {
            bad.add("20 minutes do not end a session's rewards");
        }
        if (budget.todayLeft(daily) != daily - session) {
            bad.add("after a 20-minute session " + budget.todayLeft(daily)
                + " s are left today, not " + (daily - session));
        }
        // Restart within the cooldown: same session, still no rewards.
        budget.roll(t + cooldown - 1, day, cooldown);
        // A restart one tick short of the cooldown after last keeps the used-up session.
        if (budget.rewards(daily, session)) {
            bad.add("a restart within the cooldown begins a new session");
        }
        // Pause of the cooldown: new session, new rewarded 20 minutes.
        budget.roll(t + cooldown, day, cooldown);
        if (!budget.rewards(daily, session)) {
            bad.add("a pause of the cooldown does not begin a new session");
        }
        // Another 10 minutes use up the day.
        for (int i = 0; i < 120; i++) budget.spend(CYCLE_SECONDS);
        // 120 more cycles × 5 s = 600 s bring the day to 1800.
        budget.last = t + cooldown;
        if (budget.rewards(daily, session) || budget.todayLeft(daily) != 0) {
            bad.add("30 minutes do not use up the day");
        }
        // Relog: the budget is saved and read back.
        CompoundTag saved = new CompoundTag();
        CompoundTag root = new CompoundTag();
        budget.write(root);
        saved.m_128365_(ROOT, root);
        Budget relog = Budget.read(saved.m_128469_(ROOT));
        // Still within the cooldown and on day 5, so neither budget resets.
        relog.roll(t + cooldown + 20, day, cooldown);
        if (relog.rewards(daily, session)) {
            bad.add("a relog brings rewards back on the same day");
        }
        // Death: the copied record carries the budget over.
        CompoundTag reborn = new CompoundTag();
        RecordClone.carry(saved, reborn);
        Budget dead = Budget.read(reborn.m_128469_(ROOT));
        dead.roll(t + cooldown + 40, day, cooldown);
        // The record must also keep its ROOT compound.
        if (dead.rewards(daily, session) || !reborn.m_128441_(ROOT)) {
            bad.add("a death brings rewards back on the same day");
        }
        // Next game day: the day's minutes come back.
        Budget morning = Budget.read(saved.m_128469_(ROOT));
        // 6 × 24000 + 10 lies in day 6 and 17910 ticks after last, past the cooldown, so both
        // budgets reset.
        morning.roll(6L * day + 10, day, cooldown);
        if (!morning.rewards(daily, session) || morning.todayLeft(daily) != daily) {
            bad.add("a new day does not give the day's minutes back");
        }
        // A player without a record begins with a full budget.
        Budget fresh = Budget.read(new CompoundTag());
        fresh.roll(t, day, cooldown);
        if (!fresh.rewards(daily, session) || fresh.session != 0 || fresh.today != 0) {
            bad.add("a player without a record does not start with a full budget");
        }
        // A used-up budget or a second way of training stops the reward;
        //    a fresh budget pays.
        if (pays(budget, daily, session, false) || pays(fresh, daily, session, true)
            || !pays(fresh, daily, session, false)) {
            bad.add("a used-up budget or a second training way still pays, or a fresh budget does not");
        }
        // 5. Floating needs Deep, the skill level and no high gravity.
        if (!mayFloat(DEEP, 2, 2, 1.0D)) {
            bad.add("Deep with skill 2 does not float");
        }
        if (mayFloat(DEEP - 1, 10, 2, 1.0D) || mayFloat(DEEP, 1, 2, 1.0D)
            || mayFloat(TOP, 10, 2, 2.0D)) {
            bad.add("floating below Deep, below skill 2 or under gravity");
        }
        // 6. Form mastery: nothing below Deep, more at the last stage, and
        //    only for fully named forms.
        if (mastery(2, 0.05D, 0.1D, 0.0D) != 0.0D
            || mastery(3, 0.05D, 0.1D, 0.0D) <= 0.0D
            || mastery(TOP, 0.05D, 0.1D, 0.0D) <= mastery(3, 0.05D, 0.1D, 0.0D)) {
            bad.add("mastery is not nothing below Deep and more at Transcendent");
        }
        if (!activeForms("", "", null, "").isEmpty()
            || !activeForms("saiyan", "", "", "kaioken").isEmpty()) {
            bad.add("the base form or a half-named form gets mastery");
        }
        if (activeForms("saiyan", "ssj1", "", "").size() != 1
            || activeForms("saiyan", "ssj1", "kaioken", "x2").size() != 2) {
            bad.add("the active form or stack form gets no mastery");
        }
        // 7. Status-point rule: at a price of 25016 and a top factor of 3 the
        //    first stage earns 104 a cycle, the last 313; a place raises the
        //    points but never lowers them, and no price or rate earns nothing.
        if (statPoints(25_016, 3.0D, 0, 3.0D, 0.0D, 1.0D) != 104
            || statPoints(25_016, 3.0D, TOP, 3.0D, 0.0D, 1.0D) != 313
            || statPoints(25_016, 3.0D, 0, 3.0D, 0.0D, 1.25D) != 130
            || statPoints(641, 3.0D, 0, 3.0D, 0.0D, 1.0D) != 3
            || statPoints(0, 3.0D, 0, 3.0D, 0.0D, 1.0D) != 0
            || statPoints(25_016, 0.0D, 0, 3.0D, 0.0D, 1.0D) != 0
            || statPoints(Double.NaN, 3.0D, 0, 3.0D, 0.0D, 1.0D) != 0
            || statPoints(25_016, 3.0D, 0, 3.0D, 0.0D, 0.5D) != 104) {
            // 641 × 3 × 5 / 3600 ≈ 2.67, which rounds to 3; a place factor of 0.5 counts as 1, so
            // 104 stays.
            bad.add("status-point points of a cycle are off, scale with no price, earn from nothing, or a place lowers them");
        }
        // 8. The meditation places open only in their worlds — the Lookout only
        //    in the overworld — and their factor never falls below 1, even
        //    with a negative bonus.
        if (place("minecraft:overworld", true) != Place.LOOKOUT
            || place("minecraft:overworld", false) != Place.NONE
            || place("dragonminez:otherworld", false) != Place.OTHERWORLD
            || place("dmzsparking:beerus_planet", true) != Place.BEERUS
            || place("minecraft:the_nether", true) != Place.NONE
            || place("dragonminez:time_chamber", false) != Place.NONE) {
            bad.add("a meditation place is not recognised, or the Lookout is found outside the overworld");
        }
        // The Lookout reaches 32 blocks around and 4 blocks below the platform.
        if (!onLookout(10.0D, 10.0D, 200.0D, 198)
            || onLookout(40.0D, 0.0D, 200.0D, 198)
            || onLookout(0.0D, 0.0D, 190.0D, 198)
            || placeFactor(Place.NONE, 25) != 1.0D
            || placeFactor(Place.LOOKOUT, 25) != 1.25D
            || placeFactor(Place.BEERUS, -5) != 1.0D) {
            bad.add("the Lookout's reach or the place factor is off");
        }
        // 9. Ultra Instinct grows only when owned, not worn and from Deep on,
        //    and a place raises it.
        if (uiMastery(DEEP, 0.1D, 0.0D, 1.0D, true, false) <= 0.0D
            || uiMastery(DEEP - 1, 0.1D, 0.0D, 1.0D, true, false) != 0.0D
            || uiMastery(TOP, 0.1D, 0.0D, 1.0D, false, false) != 0.0D
            || uiMastery(TOP, 0.1D, 0.0D, 1.0D, true, true) != 0.0D
            || uiMastery(TOP, 0.1D, 0.0D, 1.25D, true, false)
            <= uiMastery(TOP, 0.1D, 0.0D, 1.0D, true, false)) {
            bad.add("Ultra Instinct's mastery comes below Deep, without owning it, twice while worn, or a place adds nothing");
        }
        return bad;
    }

    /**
     * The form pieces a sitting's mastery is credited to: the worn form and
     * the stack form, each only when both its group and form are named — the
     * base form and empty strings get no mastery.
     */
    public static List<String[]> activeForms(String group, String form,
                                             String stackGroup, String stackForm) {
        // At most two entries: the worn form first, then the stack form.
        List<String[]> forms = new ArrayList<>(2);
        // Both strings must be non-null and non-empty, so the base form and half-named forms are
        // skipped.
        if (named(group) && named(form)) forms.add(new String[]{group, form});
        if (named(stackGroup) && named(stackForm)) forms.add(new String[]{stackGroup, stackForm});
        return forms;
    }

    private static boolean named(String s) { return s != null && !s.isEmpty(); }

    /**
     * Whether a sitting pays: not while the player trains another way, and
     * only while the budget still rewards.
     */
    public static boolean pays(Budget budget, int dailySeconds, int sessionSeconds,
                               boolean otherTraining) {
        // Training another way stops the reward even with budget left.
        return !otherTraining && budget.rewards(dailySeconds, sessionSeconds);
    }

    /**
     * Whether floating is allowed: from the Deep stage on, with at least the
     * needed skill level, and not in gravity above 1.
     */
    public static boolean mayFloat(int stage, int skillLevel, int neededLevel, double gravity) {
        // A gravity of exactly 1 still allows floating; a needed level of 0 lets any skill level
        // through.
        return stage >= DEEP && skillLevel >= neededLevel && !(gravity > 1.0D);
    }
}
