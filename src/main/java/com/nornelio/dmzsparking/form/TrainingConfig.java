/*
 * Declares the Forge configuration for the training lessons, trials and form tuning, and gives its
 * values to the rest of the package. A static initializer builds one ForgeConfigSpec. It groups
 * the keys into TOML sections such as training, ultraInstinct and whisStaff, each key with a
 * comment, a default and an allowed range or element check. Code outside the package reads these
 * only through the public static getters, and every getter falls back to the declared default
 * while the spec is not loaded. Some getters also convert units on the way out, turning percent
 * settings into fractions and seconds into ticks, and pack them into InstinctRules.Dodge or
 * InstinctEgoStack.Tune.
 */
package com.nornelio.dmzsparking.form;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only static state: the private constructor blocks instances, and the spec is built once,
 * when the class is first initialized.
 */
public final class TrainingConfig {
    /**
     * Relative name for the spec's TOML file, placing it in a dmzsparking subfolder.
     */
    public static final String FILE = "dmzsparking/training.toml";

    /**
     * The finished spec; its isLoaded state decides, for every getter below, whether the file's
     * value or the default is returned.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Handles to each setting, assigned once in the static block and read through the getters;
     * they are package-private, so other packages reach them only via the public methods.
     */
    static final ForgeConfigSpec.DoubleValue STAFF_TP;
    static final ForgeConfigSpec.DoubleValue RUN_GRAVITY;
    static final ForgeConfigSpec.DoubleValue BEERUS_FACTOR;
    static final ForgeConfigSpec.DoubleValue MAJUUB_MASTERY;
    static final ForgeConfigSpec.DoubleValue STAFF_MULTIPLIER;
    static final ForgeConfigSpec.DoubleValue A21_MASTERY;
    static final ForgeConfigSpec.DoubleValue SUPER17_MASTERY;
    static final ForgeConfigSpec.DoubleValue ABSORBER_BONUS;
    static final ForgeConfigSpec.DoubleValue DATA_PER_FOE;
    static final ForgeConfigSpec.DoubleValue DATA_CAP;
    static final ForgeConfigSpec.DoubleValue MIMICRY_RANGE;
    static final ForgeConfigSpec.BooleanValue STAFF_ENABLED;
    static final ForgeConfigSpec.IntValue STAFF_CEILING;
    static final ForgeConfigSpec.IntValue STAFF_HOLD;
    static final ForgeConfigSpec.IntValue STAFF_MINUTES;
    /**
     * Per-stage gravity list; only its elements are checked, not its length, which is why
     * meditationGravity copes with an empty or short list.
     */
    static final ForgeConfigSpec.ConfigValue<java.util.List<? extends Double>> MEDITATION_GRAVITY;
    static final ForgeConfigSpec.IntValue MEDITATION_SECONDS;
    static final ForgeConfigSpec.IntValue GRAVITY_MEDITATION_SECONDS;
    static final ForgeConfigSpec.IntValue SIGNAL_FIRST;
    static final ForgeConfigSpec.IntValue SIGNAL_LAST;
    static final ForgeConfigSpec.IntValue WINDUP_FIRST;
    static final ForgeConfigSpec.IntValue WINDUP_LAST;
    static final ForgeConfigSpec.IntValue SECTION_ERRORS;
    static final ForgeConfigSpec.IntValue MISSION_RADIUS;
    static final ForgeConfigSpec.IntValue RAIDERS;
    static final ForgeConfigSpec.IntValue MAJUUB_LEVEL;
    static final ForgeConfigSpec.IntValue RELEASE_TOLERANCE;
    static final ForgeConfigSpec.IntValue RELEASE_REACTION;
    static final ForgeConfigSpec.IntValue RELEASE_GRACE;
    static final ForgeConfigSpec.IntValue RELEASE_HOLD;
    static final ForgeConfigSpec.IntValue YARDRAT_REST;
    static final ForgeConfigSpec.IntValue UI_STREAK_TICKS;
    static final ForgeConfigSpec.IntValue UI_COOLDOWN;
    static final ForgeConfigSpec.IntValue UE_SIGN;
    static final ForgeConfigSpec.IntValue UE_MASTERED;
    static final ForgeConfigSpec.IntValue UE_FIGHT;
    static final ForgeConfigSpec.IntValue LB_DONORS;
    static final ForgeConfigSpec.IntValue BLADE_BONUS;
    static final ForgeConfigSpec.IntValue MIMICRY_SECONDS;
    static final ForgeConfigSpec.IntValue OVERCLOCK_SECONDS;
    static final ForgeConfigSpec.IntValue AFTERMATH_SECONDS;
    static final ForgeConfigSpec.DoubleValue UI_SIGN_MIN;
    static final ForgeConfigSpec.DoubleValue UI_SIGN_MAX;
    static final ForgeConfigSpec.DoubleValue UI_MASTERED_MIN;
    static final ForgeConfigSpec.DoubleValue UI_MASTERED_MAX;
    static final ForgeConfigSpec.DoubleValue UI_WHIS;
    static final ForgeConfigSpec.DoubleValue UI_PVP;
    static final ForgeConfigSpec.DoubleValue UI_SIGN_STREAK;
    static final ForgeConfigSpec.DoubleValue UI_MASTERED_STREAK;
    static final ForgeConfigSpec.DoubleValue UI_SIGN_KI;
    static final ForgeConfigSpec.DoubleValue UI_MASTERED_KI;
    static final ForgeConfigSpec.DoubleValue UE_FILL;
    static final ForgeConfigSpec.BooleanValue UI_DODGE;
    static final ForgeConfigSpec.BooleanValue UI_KI_BLASTS;
    static final ForgeConfigSpec.BooleanValue UE_METER;
    /**
     * Form ids written as group.form; the element check only demands a String containing a dot.
     */
    static final ForgeConfigSpec.ConfigValue<java.util.List<? extends String>> LB_FORMS;
    /**
     * Quest a Limit Breaker ritual needs first; lbStory hands the text on unchanged, and per its
     * comment an empty string means none.
     */
    static final ForgeConfigSpec.ConfigValue<String> LB_STORY;
    static final ForgeConfigSpec.IntValue UI_FADE_SECONDS;
    static final ForgeConfigSpec.IntValue UE_COUNTER_SECONDS;
    static final ForgeConfigSpec.DoubleValue UI_FADE_FLOOR;
    static final ForgeConfigSpec.DoubleValue UI_HARDEN;
    static final ForgeConfigSpec.DoubleValue UI_GLIDE_KI;
    static final ForgeConfigSpec.DoubleValue UE_COUNTER_REDUCE;
    static final ForgeConfigSpec.DoubleValue UE_COUNTER_BONUS;
    static final ForgeConfigSpec.BooleanValue UI_GLIDE;
    static final ForgeConfigSpec.BooleanValue UE_AURA;

    static {
        // Builder calls depend on order: each push opens a TOML section and every define until the
        // matching pop lands in it, so moving a key across a pop changes its path in the file.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Whis and Beerus training.").push("training");

        RUN_GRAVITY = b.comment("Gravity during Whis' run under load.")
                .defineInRange("runGravity", 3.0, 1.0, 100.0);
        // The check accepts only Double instances from 1 to 100 for each entry.
        MEDITATION_GRAVITY = b.comment("Gravity of the three gravity meditation stages, in order.")
                .defineList("meditationGravity", java.util.List.of(2.0, 5.0, 10.0),
                        o -> o instanceof Double d && d >= 1 && d <= 100);
        MEDITATION_SECONDS = b.comment("Seconds of the first meditation lesson.")
                .defineInRange("meditationSeconds", 120, 30, 1800);
        GRAVITY_MEDITATION_SECONDS = b.comment("Seconds of the gravity meditation.")
                .defineInRange("gravityMeditationSeconds", 300, 60, 1800);
        // The lower bound equals the default, so the tolerance can only be widened, up to 25
        // points.
        RELEASE_TOLERANCE = b.comment("Allowed deviation from the release target, in percent points.")
                .defineInRange("releaseTolerance", 6, 6, 25);
        RELEASE_REACTION = b.comment("Ticks to react to a new release target. 0 = only the travel time.")
                .defineInRange("releaseReactionTicks", 30, 0, 200);
        RELEASE_GRACE = b.comment("Ticks the release may stay off target before it counts as a mistake.")
                .defineInRange("releaseGraceTicks", 40, 10, 200);
        RELEASE_HOLD = b.comment("Ticks each release target must be held.")
                .defineInRange("releaseHoldTicks", 60, 20, 400);

        // Signal windows and wind-ups each come as a first and a last value, for Whis' first and
        // fastest steps; the ranges start at 6 ticks.
        SIGNAL_FIRST = b.comment("Ticks to react to Whis' first signal. Never less than 30 (1.5 s); a late answer costs only that signal.")
                .defineInRange("signalWindowFirstTicks", 40, 6, 200);
        SIGNAL_LAST = b.comment("Ticks to react to his last signal. Never less than 30 (1.5 s).")
                .defineInRange("signalWindowLastTicks", 30, 6, 200);
        WINDUP_FIRST = b.comment("Wind-up ticks of Whis' first attacks. Never less than 30 (1.5 s).")
                .defineInRange("windupFirstTicks", 40, 6, 100);
        WINDUP_LAST = b.comment("Wind-up ticks of his fastest attacks. Never less than 30 (1.5 s).")
                .defineInRange("windupLastTicks", 30, 6, 100);
        SECTION_ERRORS = b.comment("No longer read: since 1.5.1 a hit only goes uncounted and never ends the Sign or Mastered test.")
                .defineInRange("sectionErrors", 2, 0, 20);
        MISSION_RADIUS = b.comment("Protected radius in blocks around the settlement in Beerus' mission.")
                .defineInRange("missionRadius", 40, 16, 128);
        RAIDERS = b.comment("Raiders in Beerus' mission.").defineInRange("raiders", 4, 1, 12);
        // One factor scales all three of Jiren's stats; the floor of 0.1 keeps it above zero.
        BEERUS_FACTOR = b.comment("Beerus' final fight: multiple of Jiren's health, melee and ki.")
                .defineInRange("beerusFactor", 1.5, 0.1, 20.0);
        b.pop();

        // Every later section follows the same push, defines, pop pattern.
        b.comment("Uub's trial for the human Majuub form.").push("uubTrial");
        MAJUUB_LEVEL = b.comment("Required level of the human super form.")
                .defineInRange("superLevel", 3, 1, 10);
        MAJUUB_MASTERY = b.comment("Required mastery of that form in percent. 0 = none.")
                .defineInRange("mastery", 50.0, 0.0, 100.0);
        b.pop();

        b.comment("Pybara's Instant Transmission trial on Yardrat.").push("yardratTrial");
        YARDRAT_REST = b.comment("Minutes of rest after a passed trial before the next level can be tried. 0 = no rest.")
                .defineInRange("restMinutes", 20, 0, 100000);
        b.pop();

        b.comment("Ultra Instinct's own dodge while the form is active.").push("ultraInstinct");
        UI_DODGE = b.comment("Ultra Instinct dodges by itself. false = DragonMineZ' normal speed dodge.")
                .define("dodge", true);
        UI_KI_BLASTS = b.comment("It also dodges ki blasts (never beams or supers).")
                .define("kiBlasts", true);
        // Sign and Mastered chances are stored as percent pairs for mastery 0 and 100; dodge()
        // divides each by 100, so the defaults 20 and 40 become 0.2 and 0.4.
        UI_SIGN_MIN = b.comment("Sign: dodge chance at mastery 0, in percent.")
                .defineInRange("signChanceMin", 20.0, 0.0, 100.0);
        UI_SIGN_MAX = b.comment("Sign: dodge chance at mastery 100, in percent.")
                .defineInRange("signChanceMax", 40.0, 0.0, 100.0);
        UI_MASTERED_MIN = b.comment("Mastered: dodge chance at mastery 0, in percent.")
                .defineInRange("masteredChanceMin", 40.0, 0.0, 100.0);
        UI_MASTERED_MAX = b.comment("Mastered: dodge chance at mastery 100, in percent.")
                .defineInRange("masteredChanceMax", 65.0, 0.0, 100.0);
        UI_WHIS = b.comment("Percent added per lesson passed with Whis (three lessons). 0 = none.")
                .defineInRange("whisLessonBonus", 2.0, 0.0, 20.0);
        // Unlike the percent settings, pvpFactor and the two streak multipliers are already
        // fractions from 0 to 1, so dodge() passes them on without dividing.
        UI_PVP = b.comment("Chance against players, as a share of the chance against mobs.")
                .defineInRange("pvpFactor", 0.7, 0.0, 1.0);
        UI_SIGN_STREAK = b.comment("Sign: each dodge in a row multiplies the next chance by this. 1 = no penalty.")
                .defineInRange("signStreak", 0.75, 0.0, 1.0);
        UI_MASTERED_STREAK = b.comment("Mastered: the same for Mastered. 1 = no penalty.")
                .defineInRange("masteredStreak", 0.85, 0.0, 1.0);
        UI_STREAK_TICKS = b.comment("Ticks without a dodge after which the row starts again.")
                .defineInRange("streakResetTicks", 60, 1, 1200);
        UI_SIGN_KI = b.comment("Sign: ki per dodge, in percent of max ki. 0 = free.")
                .defineInRange("signKiCost", 5.0, 0.0, 100.0);
        UI_MASTERED_KI = b.comment("Mastered: ki per dodge, in percent of max ki. 0 = free.")
                .defineInRange("masteredKiCost", 2.5, 0.0, 100.0);
        UI_COOLDOWN = b.comment("Ticks between two dodges.").defineInRange("cooldownTicks", 10, 0, 200);
        UI_FADE_SECONDS = b.comment("Seconds in Ultra Instinct until its dodge chance has fallen to the floor below; reverting starts again. 0 = never falls.")
                .defineInRange("dodgeFadeSeconds", 180, 0, 3600);
        UI_FADE_FLOOR = b.comment("Share of the dodge chance left once it has fallen, in percent. 100 = it does not fall.")
                .defineInRange("dodgeFadeFloor", 50.0, 0.0, 100.0);
        // Capped at 90; stackTune hands it on as a fraction of at most 0.9.
        UI_HARDEN = b.comment("Mastered: a hit that lands anyway does this much less damage, in percent. 0 = none.")
                .defineInRange("masteredHarden", 25.0, 0.0, 90.0);
        UI_GLIDE = b.comment("With the Divine Kamehameha learned, Ultra Instinct also slides past beams. false = beams always hit.")
                .define("glide", true);
        UI_GLIDE_KI = b.comment("Ki per glide past a beam, in percent of max ki. 0 = free.")
                .defineInRange("glideKiCost", 10.0, 0.0, 100.0);
        b.pop();

        b.comment("Ultra Ego's meter: fills with damage taken, raises damage dealt.").push("ultraEgo");
        UE_METER = b.comment("Ultra Ego has its meter.").define("meter", true);
        UE_SIGN = b.comment("Sign: extra damage at a full meter, in percent.")
                .defineInRange("signBonus", 5, 0, 100);
        UE_MASTERED = b.comment("Mastered: extra damage at a full meter, in percent.")
                .defineInRange("masteredBonus", 10, 0, 100);
        UE_FILL = b.comment("Meter percent per percent of max health lost.")
                .defineInRange("fillPerHealth", 1.0, 0.01, 100.0);
        UE_FIGHT = b.comment("Ticks without a hit taken or given after which the fight is over and the meter empties.")
                .defineInRange("fightEndTicks", 200, 20, 12000);
        UE_AURA = b.comment("The aura destroys plain ki blasts on contact (never beams or supers). false = they hit.")
                .define("auraBreaksBlasts", true);
        UE_COUNTER_REDUCE = b.comment("A hit blocked with DragonMineZ' block loses this much more damage, in percent. 0 = DragonMineZ' block only.")
                .defineInRange("counterReduce", 60.0, 0.0, 100.0);
        UE_COUNTER_BONUS = b.comment("Extra damage dealt after such a block, in percent. 0 = none.")
                .defineInRange("counterBonus", 15.0, 0.0, 200.0);
        // Kept in seconds here; stackTune multiplies by 20, so the default 3 becomes 60 ticks and
        // the range 2 to 30 becomes 40 to 600.
        UE_COUNTER_SECONDS = b.comment("Seconds that extra damage lasts.")
                .defineInRange("counterSeconds", 3, 2, 30);
        b.pop();

        b.comment("The Limit Breaker ritual in Goku's menu.").push("limitBreaker");
        LB_DONORS = b.comment("Donors needed: players or your own companions.")
                .defineInRange("donors", 4, 1, 12);
        // The default list names four forms from the godforms group, each in the group.form shape
        // the check requires.
        LB_FORMS = b.comment("Forms a donor must be in, as group.form.")
                .defineList("donorForms", java.util.List.of(
                        "godforms.supersaiyangod", "godforms.supersaiyanblue",
                        "godforms.supersaiyanblueevolved", "godforms.supersaiyanblueperfected"),
                        o -> o instanceof String s && s.contains("."));
        LB_STORY = b.comment("Quest that must be done first. Empty = none.")
                .define("afterQuest", "dmzsparking_s5_top:35");
        b.pop();

        b.comment("Zamasu's lesson in the Sacred World of Universe 10.").push("zamasuBlade");
        BLADE_BONUS = b.comment("Extra melee damage of a drawn Ki Blade or Ki Scythe once learned, in percent. 0 = no bonus.")
                .defineInRange("bladeBonusPercent", 25, 0, 500);
        b.pop();

        b.comment("Inside Whis' staff: Whis takes a pupil with Divine Ki into the world inside his staff.").push("whisStaff");
        STAFF_ENABLED = b.comment("true = Whis offers the staff in his menu. false = no staff.")
                .define("enabled", true);
        STAFF_MULTIPLIER = b.comment("Form mastery inside, as a multiple of DragonMineZ' passive gain of the worn form and stack. 1 = no extra.")
                .defineInRange("masteryMultiplier", 12.0, 1.0, 100.0);
        // releaseCeiling is a whole percent from 0 to 100, and holdTicks counts ticks at 20 per
        // second, so the default 100 is five seconds.
        STAFF_CEILING = b.comment("Power release in percent the pupil must stay at or below to move against the godly ki. 100 = no pressure.")
                .defineInRange("releaseCeiling", 30, 0, 100);
        STAFF_HOLD = b.comment("Ticks the release must stay at or below that ceiling before the body moves (20 ticks = 1 second). 0 = at once.")
                .defineInRange("holdTicks", 100, 0, 2400);
        STAFF_MINUTES = b.comment("Minutes of one visit before Whis brings the pupil back. 0 = no limit.")
                .defineInRange("visitMinutes", 30, 0, 100000);
        // Two strings are given to comment, so the key gets two comment lines in the file.
        STAFF_TP = b.comment("TP inside while the ki is held down, as a multiple of DragonMineZ' Time Chamber extra (HTCTpMultiplier - 1).",
                        "1 = as in the Time Chamber, 0 = no TP extra inside. Leaking ki pays no extra at all.")
                .defineInRange("tpMultiplier", 1.5, 0.0, 20.0);
        b.pop();

        b.comment("The new forms of humans, Majin, Glind and rebuilt humans.").push("newForms");
        SUPER17_MASTERY = b.comment("Fused Android mastery in percent before Gero offers the merge with Hell Fighter 17.")
                .defineInRange("super17Mastery", 50.0, 0.0, 100.0);
        A21_MASTERY = b.comment("Not read since 1.5.1's two android lines: Majin Cells opens at Fused Android mastery 50 (see the handbook, Android lines).")
                .defineInRange("android21Mastery", 50.0, 0.0, 100.0);
        ABSORBER_BONUS = b.comment("Absorber+ (Hell Fusion; twice from Further Evolution): extra share of the Ki DragonMineZ' Android barrier converts. 0 = off.")
                .defineInRange("absorberBonus", 0.5, 0.0, 5.0);
        // Per-foe gain and cap are already fractions: if the gain adds up once per beaten foe as
        // described, 0.002 per foe reaches the 0.10 cap after 50 foes of one kind.
        DATA_PER_FOE = b.comment("Combat data of rebuilt humans: extra damage per beaten foe of the same kind. 0 = off.")
                .defineInRange("combatDataPerFoe", 0.002, 0.0, 0.1);
        DATA_CAP = b.comment("Combat data: highest extra damage against one kind of foe (0.10 = +10%).")
                .defineInRange("combatDataCap", 0.1, 0.0, 1.0);
        MIMICRY_RANGE = b.comment("Duu's mimicry: blocks within which a transformed fighter must be seen when it starts.")
                .defineInRange("mimicryRange", 24.0, 4.0, 128.0);
        MIMICRY_SECONDS = b.comment("Seconds Duu's mimicry lasts. 0 = until DragonMineZ ends it.")
                .defineInRange("mimicrySeconds", 30, 0, 3600);
        OVERCLOCK_SECONDS = b.comment("Seconds the overclock core runs before it overheats. 0 = until DragonMineZ ends it.")
                .defineInRange("overclockSeconds", 45, 0, 3600);
        AFTERMATH_SECONDS = b.comment("Seconds of exhaustion (slowness, weakness) after mimicry or overclock ran out. 0 = none.")
                .defineInRange("aftermathSeconds", 20, 0, 600);
        b.pop();

        // Finishes the spec from everything defined above; this must come after the last pop so
        // that every section is closed.
        SPEC = b.build();
    }

    private TrainingConfig() {}

    /**
     * Returns the file value once the spec is loaded and the declared default before that, so
     * early callers get a usable number whatever the load order; the double and boolean overloads
     * below follow the same rule.
     */
    static int get(ForgeConfigSpec.IntValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    static double get(ForgeConfigSpec.DoubleValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    static boolean get(ForgeConfigSpec.BooleanValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /**
     * Packs the ultraInstinct settings into a Dodge in the constructor's parameter order. Percent
     * settings are divided by 100, so masteredChanceMax 65 becomes 0.65 and masteredKiCost 2.5
     * becomes 0.025, while pvpFactor and the two streak multipliers pass through as they are. A
     * new Dodge is built on each call, so a changed value shows up at the next call.
     */
    public static InstinctRules.Dodge dodge() {
        return new InstinctRules.Dodge(get(UI_SIGN_MIN) / 100, get(UI_SIGN_MAX) / 100,
                get(UI_MASTERED_MIN) / 100, get(UI_MASTERED_MAX) / 100,
                get(UI_WHIS) / 100, get(UI_PVP),
                get(UI_SIGN_STREAK), get(UI_MASTERED_STREAK),
                get(UI_SIGN_KI) / 100, get(UI_MASTERED_KI) / 100);
    }

    /**
     * Plain read: whether the form's own dodge is on at all.
     */
    public static boolean uiDodge() {
        return get(UI_DODGE);
    }

    public static boolean uiKiBlasts() {
        return get(UI_KI_BLASTS);
    }

    /**
     * Both this and uiCooldown return raw tick counts, with no conversion.
     */
    public static int uiStreakTicks() {
        return get(UI_STREAK_TICKS);
    }

    public static int uiCooldown() {
        return get(UI_COOLDOWN);
    }

    public static boolean ueMeter() {
        return get(UE_METER);
    }

    /**
     * Mixes settings from two sections, ultraInstinct and ultraEgo, into one Tune. The fade floor,
     * harden, glide ki and both counter values go from percent to fractions. The fade stays in
     * seconds, and the counter duration becomes ticks at 20 per second.
     */
    public static InstinctEgoStack.Tune stackTune() {
        return new InstinctEgoStack.Tune(get(UI_FADE_SECONDS), get(UI_FADE_FLOOR) / 100,
                get(UI_HARDEN) / 100, get(UI_GLIDE), get(UI_GLIDE_KI) / 100, get(UE_AURA),
                get(UE_COUNTER_REDUCE) / 100, get(UE_COUNTER_BONUS) / 100,
                get(UE_COUNTER_SECONDS) * 20);
    }

    /**
     * Maps a form level to its Ultra Ego bonus: 2 or more gives masteredBonus, exactly 1 gives
     * signBonus, and 0 or a negative level gives 0. With the defaults, level 1 yields 5 and level
     * 3 yields 10, still in whole percent.
     */
    public static int ueBonus(int level) {
        return level >= 2 ? get(UE_MASTERED) : level == 1 ? get(UE_SIGN) : 0;
    }

    /**
     * Returned as it is: meter percent per percent of health lost, never below 0.01 by its range.
     */
    public static double ueFill() {
        return get(UE_FILL);
    }

    public static int ueFightTicks() {
        return get(UE_FIGHT);
    }

    /**
     * Between 1 and 12 by the spec's range.
     */
    public static int lbDonors() {
        return get(LB_DONORS);
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the list the config holds.
     */
    public static java.util.List<String> lbForms() {
        return java.util.List.copyOf(SPEC.isLoaded() ? LB_FORMS.get() : LB_FORMS.getDefault());
    }

    /**
     * The numeric get overloads do not cover a String value, so the loaded-or-default rule is
     * written out here.
     */
    public static String lbStory() {
        return SPEC.isLoaded() ? LB_STORY.get() : LB_STORY.getDefault();
    }

    /**
     * In percent points from 6 to 25, not converted to a fraction.
     */
    static int releaseTolerance() {
        return get(RELEASE_TOLERANCE);
    }

    public static int yardratRestMinutes() {
        return get(YARDRAT_REST);
    }

    static int bladeBonusPercent() {
        return get(BLADE_BONUS);
    }

    /**
     * Same loaded-or-default rule as get, written out for this boolean.
     */
    static boolean staffEnabled() {
        return SPEC.isLoaded() ? STAFF_ENABLED.get() : STAFF_ENABLED.getDefault();
    }

    static double staffMultiplier() {
        return get(STAFF_MULTIPLIER);
    }

    static int staffReleaseCeiling() {
        return get(STAFF_CEILING);
    }

    static int staffHoldTicks() {
        return get(STAFF_HOLD);
    }

    static int staffMinutes() {
        return get(STAFF_MINUTES);
    }

    /**
     * A multiple of the Time Chamber extra, from 0 to 20, returned unconverted.
     */
    static double staffTpMultiplier() {
        return get(STAFF_TP);
    }

    static int releaseReaction() {
        return get(RELEASE_REACTION);
    }

    static int releaseGrace() {
        return get(RELEASE_GRACE);
    }

    static int releaseHold() {
        return get(RELEASE_HOLD);
    }

    /**
     * Picks the gravity for a meditation stage by clamping the index into the list. With the
     * default list 2, 5, 10, stage 0 gives 2.0 and stage 2 gives 10.0. Stage 7 is clamped to the
     * last entry and also gives 10.0, and a negative stage gives the first entry, 2.0.
     */
    static double meditationGravity(int stage) {
        java.util.List<? extends Double> list = SPEC.isLoaded() ? MEDITATION_GRAVITY.get() : MEDITATION_GRAVITY.getDefault();
        // For an empty list, size() - 1 would be -1, the index would clamp to 0, and get would
        // throw, so 1.0 is returned for it instead.
        return list.isEmpty() ? 1.0 : list.get(Math.max(0, Math.min(list.size() - 1, stage)));
    }
}
