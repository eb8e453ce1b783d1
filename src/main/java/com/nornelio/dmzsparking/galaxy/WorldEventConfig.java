/*
 * Builds a single Forge config spec for the world events file, with one table for the planet
 * attack event and one for planet destruction, and exposes each entry as a static value. The
 * static block creates every entry on the same builder and builds SPEC only at the end. Code in
 * the package reads entries through the read overloads, which return the declared default when the
 * config is not loaded. settings() bundles the attack entries into the rules' settings record and
 * turns the minute durations into ticks.
 */
package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.openworld.OpenWorldRules;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The world events: Frieza's attack on Planet Vegeta, when a server starts
 * one by itself, and planet destruction outside the event.
 */
public final class WorldEventConfig {

    /**
     * File path that goes with SPEC; both are public, while the individual entries are
     * package-private and are read through the helpers below.
     */
    public static final String FILE = "dmzsparking/world-events.toml";

    /**
     * Assigned once at the end of the static block, after every entry has been defined on the same
     * builder.
     */
    public static final ForgeConfigSpec SPEC;

    // ---- Frieza's attack on Planet Vegeta --------------------------------

    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.BooleanValue AUTO_START;
    static final ForgeConfigSpec.IntValue AUTO_INTERVAL_MINUTES;
    static final ForgeConfigSpec.IntValue MAX_RUNS;
    static final ForgeConfigSpec.IntValue WARNING_MINUTES;
    static final ForgeConfigSpec.IntValue BATTLE_MINUTES;
    static final ForgeConfigSpec.IntValue BASE_CHANCE;
    static final ForgeConfigSpec.IntValue MAX_CHANCE;
    static final ForgeConfigSpec.IntValue POST_WEIGHT;
    static final ForgeConfigSpec.IntValue WAVE_WEIGHT;
    static final ForgeConfigSpec.IntValue EVACUEE_WEIGHT;
    static final ForgeConfigSpec.IntValue EVACUEE_CAP;
    static final ForgeConfigSpec.IntValue WAVES;
    static final ForgeConfigSpec.IntValue SOLDIERS_PER_POST;
    static final ForgeConfigSpec.IntValue SOLDIERS_PER_WAVE;
    static final ForgeConfigSpec.IntValue EXTRA_PARTICIPANT_PERCENT;
    static final ForgeConfigSpec.IntValue MAX_GROUP;
    static final ForgeConfigSpec.IntValue TP_PER_POINT;
    static final ForgeConfigSpec.IntValue TP_CAP;
    /**
     * Raw schedule strings as written in the file; the validator in the static block decides which
     * ones are accepted.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> SCHEDULE;
    static final ForgeConfigSpec.IntValue ANNOUNCE_MINUTES;
    static final ForgeConfigSpec.IntValue SCHEDULE_GRACE;
    /**
     * One of two double entries in this class (with MINUTES_CAP); the rest are whole numbers or
     * switches.
     */
    static final ForgeConfigSpec.DoubleValue MINUTES_PER_POINT;
    static final ForgeConfigSpec.DoubleValue MINUTES_CAP;
    static final ForgeConfigSpec.BooleanValue TEST_ROLL;

    // ---- Planet destruction (server-wide) --------------------------------

    static final ForgeConfigSpec.BooleanValue DESTRUCTION;
    static final ForgeConfigSpec.IntValue DESTRUCTION_COUNTDOWN;

    static {
        // One builder serves both tables: each push opens a TOML table and its pop closes it, so
        // every define in between lands in that table.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Frieza's attack on Planet Vegeta (world event; also needs "
                        + "/dmzsparking world rule friezaAttack true).")
                .push("friezaAttack");
        // Defaults to false, like autoStart and allowTestRoll below, so a freshly generated file
        // starts with the event switched off.
        ENABLED = b.comment("Allows the event on this server. false = never runs.")
                .define("enabled", false);
        AUTO_START = b
                .comment("true = the server starts it by itself every autoIntervalMinutes. "
                        + "false = only an operator starts it.")
                .define("autoStart", false);
        AUTO_INTERVAL_MINUTES = b
                .comment("Minutes of server play between two automatic starts. 0 = never automatic.")
                .defineInRange("autoIntervalMinutes", 0, 0, 100000);
        // The lower bound of 1 means this entry cannot be set to zero runs; switching the event
        // off is done through enabled.
        MAX_RUNS = b
                .comment("How often the event can run per world.")
                .defineInRange("maxRuns", 1, 1, 100);
        WARNING_MINUTES = b
                .comment("Minutes of warning before the attack (server running time).")
                .defineInRange("warningMinutes", 10, 1, 120);
        BATTLE_MINUTES = b
                .comment("Longest duration of the attack in minutes (server running time).")
                .defineInRange("battleMinutes", 25, 2, 240);
        BASE_CHANCE = b
                .comment("Success chance in percent without any help (also the minimum).")
                .defineInRange("baseChance", 10, 0, 100);
        MAX_CHANCE = b
                .comment("Highest success chance in percent.")
                .defineInRange("maxChance", 85, 0, 100);
        POST_WEIGHT = b
                .comment("Success chance in percent per freed attack post.")
                .defineInRange("postWeight", 10, 0, 100);
        WAVE_WEIGHT = b
                .comment("Success chance in percent per repelled wave.")
                .defineInRange("waveWeight", 5, 0, 100);
        EVACUEE_WEIGHT = b
                .comment("Success chance in percent per evacuated resident.")
                .defineInRange("evacueeWeight", 1, 0, 100);
        EVACUEE_CAP = b
                .comment("Evacuated residents counted at most. 0 = evacuations do not count.")
                .defineInRange("evacueeCap", 15, 0, 100);
        WAVES = b
                .comment("Enemy waves during the attack. 0 = none.")
                .defineInRange("waves", 4, 0, 12);
        SOLDIERS_PER_POST = b
                .comment("Soldiers per attack post for one player.")
                .defineInRange("soldiersPerPost", 4, 1, 32);
        SOLDIERS_PER_WAVE = b
                .comment("Soldiers per wave for one player.")
                .defineInRange("soldiersPerWave", 5, 1, 32);
        // With the defaults, each further player adds half of the one-player number (2.5 on top of
        // 5 soldiers per wave), and maxGroup then limits one group to 16.
        EXTRA_PARTICIPANT_PERCENT = b
                .comment("Extra soldiers per further player, in percent of the one-player number. "
                        + "0 = no extra.")
                .defineInRange("extraParticipantPercent", 50, 0, 400);
        MAX_GROUP = b
                .comment("Most soldiers in one post or wave.")
                .defineInRange("maxGroup", 16, 1, 64);
        // Per their own descriptions, tpPerPoint and tpCap only apply while minutesPerPoint is 0,
        // and that entry defaults to 0.5, so with defaults they are inactive; settings() still
        // passes both on.
        TP_PER_POINT = b
                .comment("Training points per contribution point, only while minutesPerPoint = 0. "
                        + "0 = no training points.")
                .defineInRange("tpPerPoint", 150, 0, 100000);
        TP_CAP = b
                .comment("Most training points per player and run, only while minutesPerPoint = 0. "
                        + "0 = none.")
                .defineInRange("tpCap", 15000, 0, 10000000);
        // Not passed into settings(), unlike the whole-number attack entries, and neither is
        // minutesCap.
        MINUTES_PER_POINT = b
                .comment("Open world wage per contribution point, in effort minutes at the "
                        + "player's current stat price (openworld.toml rate). 0 = the fixed "
                        + "training points above instead.")
                .defineInRange("minutesPerPoint", 0.5, 0.0, 600.0);
        MINUTES_CAP = b
                .comment("Most effort minutes per player and run. 0 = no cap.")
                .defineInRange("minutesCap", 30.0, 0.0, 6000.0);
        // defineListAllowEmpty accepts an empty list, and the default supplier List::of gives one.
        // An element is kept only if it is a String for which OpenWorldRules.slot returns
        // non-null, so schedule entries share their slot syntax with the open world rules.
        SCHEDULE = b
                .comment("Fixed starts in the server's local time while autoStart is true, "
                        + "e.g. \"SAT 20:00\" or \"DAILY 19:30\". Empty = none.")
                .defineListAllowEmpty(List.of("schedule"), List::of,
                        o -> o instanceof String s && OpenWorldRules.slot(s) != null);
        ANNOUNCE_MINUTES = b
                .comment("Minutes before a scheduled start that everybody is told. 0 = no "
                        + "announcement.")
                .defineInRange("announceMinutes", 30, 0, 24 * 60);
        // Both this range and announceMinutes stop at 24 * 60 = 1440 minutes, one day.
        SCHEDULE_GRACE = b
                .comment("Minutes after a scheduled time it may still start "
                        + "(a server that was down longer skips it).")
                .defineInRange("scheduleGraceMinutes", 30, 0, 24 * 60);
        TEST_ROLL = b
                .comment("Test worlds only: lets operators fix the outcome with "
                        + "/dmzsparking event testroll. false = off.")
                .define("allowTestRoll", false);
        // Closes the attack table. The destruction table below reuses the key enabled, which does
        // not clash because it sits in its own table.
        b.pop();

        b.comment("Destroying planets outside the event.").push("planetDestruction");
        DESTRUCTION = b
                .comment("true = players with the power can destroy a planet. "
                        + "false = only operators can.")
                .define("enabled", false);
        // Range is 10 to 3600 seconds; the default of 60 is one minute.
        DESTRUCTION_COUNTDOWN = b
                .comment("Seconds of countdown before a planet is destroyed.")
                .defineInRange("countdownSeconds", 60, 10, 3600);
        b.pop();

        // Built only after both pops, so the spec already holds every entry by the time any field
        // is read.
        SPEC = b.build();
    }

    /**
     * No instances; all state is static and set by the static block.
     */
    private WorldEventConfig() {}

    // ---- defensive readers -----------------------------------------------
    // A config value read while the config is not loaded throws; read then
    // falls back to the default.

    static int read(ForgeConfigSpec.IntValue value) {
        // Any RuntimeException from get() is treated as a config that is not loaded, and the
        // default declared in the static block is returned instead.
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    static double read(ForgeConfigSpec.DoubleValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /**
     * For SCHEDULE the default is the empty list from List::of, so while the config is not loaded
     * there are no fixed starts.
     */
    static List<? extends String> read(ForgeConfigSpec.ConfigValue<List<? extends String>> value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    static boolean read(ForgeConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /** The Frieza attack config as the rules' settings record (durations in ticks). */
    static InvasionRules.Settings settings() {
        // Arguments are positional, so their order must match the record's components; swapping
        // two int entries would still compile but would mix up the settings. The post count comes
        // from InvasionRules.POSTS, not from the config. Minutes become ticks at 60 seconds times
        // 20 ticks: the default warning of 10 minutes gives 10 * 60 * 20 = 12000 ticks, and the
        // battle default of 25 gives 30000. The long literals make the product a long.
        return new InvasionRules.Settings(
                read(BASE_CHANCE),
                read(MAX_CHANCE),
                read(POST_WEIGHT),
                read(WAVE_WEIGHT),
                read(EVACUEE_WEIGHT),
                read(EVACUEE_CAP),
                InvasionRules.POSTS.size(),
                read(WAVES),
                read(WARNING_MINUTES) * 60L * 20L,
                read(BATTLE_MINUTES) * 60L * 20L,
                read(SOLDIERS_PER_POST),
                read(SOLDIERS_PER_WAVE),
                read(EXTRA_PARTICIPANT_PERCENT),
                read(MAX_GROUP),
                read(TP_PER_POINT),
                read(TP_CAP));
    }
}
