package com.nornelio.dmzsparking.meditation;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The settings of meditation, kept in {@link #FILE}: reward rule and rates,
 * stage factor, group and place bonus, daily and session caps, form mastery
 * and the skill level needed to float.
 */
public final class MeditationConfig {

    public static final String FILE = "dmzsparking/meditation.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue ENABLED;

    static final ForgeConfigSpec.DoubleValue TP_SHARE;
    static final ForgeConfigSpec.DoubleValue TOP_FACTOR;
    /** Which rule governs how training points are earned: "minigame" = the by-minute DragonMineZ rule, "statpoints" = status points per hour (see STAT_POINTS). */
    static final ForgeConfigSpec.ConfigValue<String> REWARD_RULE;
    /**
     * Status points' worth of training points per hour at the first stage,
     * at the player's own price per status point, scaled by the stage factor
     * (up to TOP_FACTOR at the last stage); 0 = no points.
     */
    static final ForgeConfigSpec.DoubleValue STAT_POINTS;
    /** Form mastery per minute from the Deep stage on; 0 = none. */
    static final ForgeConfigSpec.DoubleValue MASTERY_DEEP;
    static final ForgeConfigSpec.DoubleValue MASTERY_TRANSCENDENT;
    /** Rewarded minutes per player and day; 0 = no meditation rewards for anyone. */
    static final ForgeConfigSpec.IntValue DAILY_MINUTES;
    /** Rewarded minutes per session; 0 = no meditation rewards for anyone. */
    static final ForgeConfigSpec.IntValue SESSION_MINUTES;
    /** Minutes; only after this long without sitting does a new sitting mean a new session. */
    static final ForgeConfigSpec.IntValue SESSION_COOLDOWN_MINUTES;
    /** Length of a reward day in ticks (24000 = the in-game day). */
    static final ForgeConfigSpec.IntValue DAY_TICKS;
    /** Bonus in percent on points and mastery at Kami's Lookout, in the Other World, the sacred worlds or Beerus' planet. */
    static final ForgeConfigSpec.IntValue PLACE_BONUS;
    /**
     * Ultra Instinct mastery per minute from the Deep stage on for players
     * who own it but do not wear it. 0 = none.
     */
    static final ForgeConfigSpec.DoubleValue UI_MASTERY;
    static final ForgeConfigSpec.IntValue GROUP_PER_MEMBER;
    static final ForgeConfigSpec.IntValue GROUP_MAX;
    static final ForgeConfigSpec.IntValue GROUP_RADIUS;
    /** Skill level needed to float; 0 = everyone. */
    static final ForgeConfigSpec.IntValue LEVITATION_SKILL;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Keys sit in the "meditation" section of the file; the pop below closes that section
        // before the spec is built.
        b.comment("Meditation.").push("meditation");
        ENABLED = b.comment("Players can meditate. false = off.").define("enabled", true);
        // The validator lets only "statpoints" and "minigame" through, so no other rule name can
        // be stored.
        REWARD_RULE = b.comment("How training points are reckoned: \"statpoints\" = statPointsPerHour at the player's own price per stat point; \"minigame\" = tpSharePercent of DragonMineZ' minigame minute (before 1.5.1).")
            .define("rewardRule", "statpoints", v -> "statpoints".equals(v) || "minigame".equals(v));
        STAT_POINTS = b.comment("Status points' worth of training points per hour at the first stage (rule statpoints). 0 = no points.")
            .defineInRange("statPointsPerHour", 3.0D, 0.0D, 1000.0D);
        TP_SHARE = b.comment("Training points per minute at the first stage, in percent of a minute of training (rule minigame). 0 = none.")
            .defineInRange("tpSharePercent", 2.0D, 0.0D, 100.0D);
        // The lower bound of 1 keeps deeper stages from paying less than the first; factor() also
        // treats any lower top as 1.
        TOP_FACTOR = b.comment("Reward factor of the highest stage.").defineInRange("topStageFactor", 3.0D, 1.0D, 10.0D);
        // With the defaults 10 and 30, the cap is reached at three further players (3 × 10 % = 30
        // %), and a fourth adds nothing.
        GROUP_PER_MEMBER = b.comment("Extra reward in percent per further player meditating nearby. 0 = none.")
            .defineInRange("groupBonusPercentPerMember", 10, 0, 100);
        GROUP_MAX = b.comment("Most extra reward from a group in percent. 0 = none.")
            .defineInRange("groupBonusMaxPercent", 30, 0, 300);
        // The radius runs from 1 to 32 blocks.
        GROUP_RADIUS = b.comment("Blocks within which players meditate together.").defineInRange("groupRadius", 8, 1, 32);
        DAILY_MINUTES = b.comment("Rewarded minutes per player and day. 0 = no rewards.")
            .defineInRange("dailyRewardMinutes", 30, 0, 1440);
        SESSION_MINUTES = b.comment("Rewarded minutes per session. 0 = no rewards.")
            .defineInRange("sessionRewardMinutes", 20, 0, 1440);
        // With 0, every roll of the budget finds the break long enough, so each sitting restarts
        // the session.
        SESSION_COOLDOWN_MINUTES = b.comment("Minutes without meditating before a new session starts. 0 = every start is new.")
            .defineInRange("sessionCooldownMinutes", 5, 0, 1440);
        // The lower bound keeps a reward day at least 1200 ticks long; roll() also turns a zero
        // day length into 1.
        DAY_TICKS = b.comment("Length of a reward day in ticks (24000 = one Minecraft day).")
            .defineInRange("rewardDayTicks", 24000, 1200, 720000);
        MASTERY_DEEP = b.comment("Form mastery per minute from the Deep stage on, for the worn form and stack. 0 = none.")
            .defineInRange("masteryDeepPerMinute", 0.15D, 0.0D, 100.0D);
        MASTERY_TRANSCENDENT = b.comment("Form mastery per minute at the Transcendent stage. 0 = none.")
            .defineInRange("masteryTranscendentPerMinute", 0.3D, 0.0D, 100.0D);
        UI_MASTERY = b.comment("Ultra Instinct mastery per minute from the Deep stage on for its owners who do not wear it. 0 = none.")
            .defineInRange("ultraInstinctPerMinute", 0.1D, 0.0D, 100.0D);
        PLACE_BONUS = b.comment("Extra mastery and points in percent at Kami's Lookout, the Other World, the Sacred Worlds and Beerus' planet. 0 = none.")
            .defineInRange("placeBonusPercent", 25, 0, 300);
        LEVITATION_SKILL = b.comment("Meditation skill level needed to float. 0 = everyone.")
            .defineInRange("levitationSkillLevel", 2, 0, 100);
        b.pop();
        // SPEC is built once, here; every value above belongs to it and stays final.
        SPEC = b.build();
    }

    private MeditationConfig() {}

    /**
     * Until the spec is loaded, these helpers return the defined defaults, so the rules can be
     * read before the file is.
     */
    static boolean enabled() { return SPEC.isLoaded() ? ENABLED.get() : ENABLED.getDefault(); }

    static int get(ForgeConfigSpec.IntValue value) { return SPEC.isLoaded() ? value.get() : value.getDefault(); }

    static double get(ForgeConfigSpec.DoubleValue value) { return SPEC.isLoaded() ? value.get() : value.getDefault(); }

    /** Whether the "statpoints" reward rule is chosen instead of the by-minute rule. */
    static boolean statPointRule() {
        // Any value other than "statpoints" selects the by-minute rule.
        return "statpoints".equals(SPEC.isLoaded() ? REWARD_RULE.get() : REWARD_RULE.getDefault());
    }
}
