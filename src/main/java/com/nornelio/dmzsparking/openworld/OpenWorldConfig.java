/*
 * Builds one Forge config spec for the open world features and keeps a handle to every setting in
 * a static field that other classes of the package read through get. The static block creates a
 * single builder, then for each feature pushes a section, defines its values with a comment, a
 * default and an allowed range or an element check, and pops the section again. The sections are
 * wage, dailyOrders, exploration, meals, zones, villains, outposts, training, bounties and
 * weeklyGoal. SPEC is built only after the last pop, and get falls back to each handle's default
 * until the spec is loaded.
 */
package com.nornelio.dmzsparking.openworld;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class OpenWorldConfig {

    public static final String FILE = "dmzsparking/openworld.toml";

    /**
     * Public and assigned once, at the end of the static block after every value is defined; the
     * handles below are package-private, so settings are read only from within this package.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is assigned exactly once in the static block; reading one through get gives its
     * default until SPEC is loaded.
     */
    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.DoubleValue RATE;
    static final ForgeConfigSpec.DoubleValue BUDGET;
    static final ForgeConfigSpec.DoubleValue AFTER_BUDGET;
    static final ForgeConfigSpec.BooleanValue STORY_CAP;
    static final ForgeConfigSpec.DoubleValue STORY_CAP_PERCENT;
    /**
     * Holds Strings only after each element has passed the pattern check given in the static
     * block.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> STORY_CAP_LEVELS;
    static final ForgeConfigSpec.IntValue PARTY_RADIUS;
    static final ForgeConfigSpec.IntValue ACTIVE_SECONDS;

    static final ForgeConfigSpec.BooleanValue DAILY;
    static final ForgeConfigSpec.IntValue DAILY_COUNT;
    static final ForgeConfigSpec.DoubleValue DAILY_MINUTES;

    static final ForgeConfigSpec.BooleanValue EXPLORATION;
    static final ForgeConfigSpec.DoubleValue DISCOVERY_MINUTES;
    /**
     * Element check: Integer objects above 0.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> MILESTONES;
    static final ForgeConfigSpec.DoubleValue MILESTONE_MINUTES;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> NAMESPACES;

    static final ForgeConfigSpec.BooleanValue MEALS;
    static final ForgeConfigSpec.IntValue MEAL_SECONDS;

    static final ForgeConfigSpec.IntValue ZONE_NAME_MINUTES;
    static final ForgeConfigSpec.IntValue ZONE_NAME_GAP;
    static final ForgeConfigSpec.BooleanValue ZONE_NAME_BIG;
    static final ForgeConfigSpec.BooleanValue ZONES_ON;

    static final ForgeConfigSpec.BooleanValue OUTPOSTS_ON;
    static final ForgeConfigSpec.BooleanValue TRAINING_ON;
    static final ForgeConfigSpec.BooleanValue BOUNTIES_ON;
    static final ForgeConfigSpec.BooleanValue WEEKLY_ON;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> ZONES;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> OUTPOSTS;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> TRAINING;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> WEEKLY_GOALS;
    static final ForgeConfigSpec.IntValue ENCOUNTER_SECONDS;
    static final ForgeConfigSpec.IntValue ENCOUNTER_CHANCE;
    static final ForgeConfigSpec.IntValue GROUP_MIN;
    static final ForgeConfigSpec.IntValue GROUP_MAX;
    static final ForgeConfigSpec.IntValue LEASH;
    static final ForgeConfigSpec.IntValue LIFETIME;

    static final ForgeConfigSpec.IntValue VILLAIN_AFTER;
    static final ForgeConfigSpec.IntValue SUPER_EVERY;
    static final ForgeConfigSpec.IntValue VILLAINS_PER_DAY;
    static final ForgeConfigSpec.IntValue CHAIN_MAX;
    static final ForgeConfigSpec.IntValue OUTPOST_CELL;
    static final ForgeConfigSpec.IntValue GARRISON;
    static final ForgeConfigSpec.IntValue TRAINING_ACTIONS;
    static final ForgeConfigSpec.IntValue SESSION_ACTIONS;
    static final ForgeConfigSpec.IntValue POSTERS;
    static final ForgeConfigSpec.IntValue REMATCHES_PER_DAY;
    static final ForgeConfigSpec.IntValue WEEKLY_SHARE;
    static final ForgeConfigSpec.DoubleValue GRUNT_HEALTH;
    static final ForgeConfigSpec.DoubleValue GRUNT_DAMAGE;
    static final ForgeConfigSpec.DoubleValue PER_FOE;
    static final ForgeConfigSpec.DoubleValue VILLAIN_MINUTES;
    static final ForgeConfigSpec.DoubleValue CHAIN_STEP;
    static final ForgeConfigSpec.DoubleValue SUPER_FACTOR;
    static final ForgeConfigSpec.DoubleValue REBUILD_HOURS;
    static final ForgeConfigSpec.DoubleValue OUTPOST_MINUTES;
    static final ForgeConfigSpec.DoubleValue SESSION_MINUTES;
    static final ForgeConfigSpec.DoubleValue BOUNTY_MINUTES;
    static final ForgeConfigSpec.DoubleValue REMATCH_MINUTES;
    static final ForgeConfigSpec.DoubleValue WEEKLY_MINUTES;

    static {
        // Sections nest by push, so every push must be matched by a pop before the next section
        // starts, or the later keys would end up nested inside the earlier section.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Keys such as enabled, perDay and minutes repeat across sections; they stay apart because
        // each sits under its own section path, so wage.enabled and meals.enabled are two
        // different settings.
        b.comment("Open world wages.").push("wage");
        ENABLED = b.comment("Open world activities pay training points. false = none.")
                .define("enabled", true);
        // Stored as a double from 0 to 5; at the default 0.85, ten effort minutes pay what 8.5
        // minutes of training pay, by the definition in the setting's own comment.
        RATE = b.comment("Wage per minute of effort, in minutes of DragonMineZ minigame training at the player's current stat price.")
                .defineInRange("rate", 0.85d, 0.0d, 5.0d);
        // The default 0 switches the budget off, so afterBudgetPercent has no effect until a
        // budget above 0 is set.
        BUDGET = b.comment("Stat points' worth per player and day paid in full; above it the wage is cut. 0 = no daily budget.")
                .defineInRange("dailyBudgetPoints", 0.0d, 0.0d, 1.0E6d);
        AFTER_BUDGET = b.comment("Percent of the wage still paid once the daily budget is spent.")
                .defineInRange("afterBudgetPercent", 25.0d, 0.0d, 100.0d);
        STORY_CAP = b.comment("Cut the wage of players above the level storyCapLevels sets for their saga progress. false = no cap.")
                .define("storyCap", false);
        STORY_CAP_PERCENT = b.comment("Percent of the wage still paid above that level.")
                .defineInRange("storyCapPercent", 50.0d, 0.0d, 100.0d);
        // String.matches needs the whole entry to fit: a lowercase id, a colon, digits, an equals
        // sign and digits. "saiyan_saga:16=400" passes, while "Saiyan_saga:16=400" or one with a
        // trailing space fails. The default is an empty list.
        STORY_CAP_LEVELS = b.comment("Saga progress and highest full-wage level, e.g. \"saiyan_saga:16=400\"; the furthest completed entry counts.")
                .defineListAllowEmpty(List.of("storyCapLevels"), () -> List.of(),
                        o -> o instanceof String s && s.matches("[a-z0-9_]+:\\d+=\\d+"));
        PARTY_RADIUS = b.comment("Blocks within which an active party member is paid as a fellow fighter.")
                .defineInRange("partyRadius", 64, 0, 512);
        ACTIVE_SECONDS = b.comment("Seconds a player counts as active after moving or fighting; idle players are paid nothing.")
                .defineInRange("activeSeconds", 60, 5, 3600);
        b.pop();

        b.comment("Daily orders: repeatable DragonMineZ side quests, a few per player and day.").push("dailyOrders");
        DAILY = b.comment("Daily orders are offered. false = none.")
                .define("enabled", true);
        // The upper bound is the size of DailyOrders.KINDS when this class initializes, so perDay
        // can never exceed the number of order kinds, and that list must already hold its kinds
        // when this static block runs.
        DAILY_COUNT = b.comment("Orders per player and day, drawn from the pool of the player's saga progress.")
                .defineInRange("perDay", 3, 1, DailyOrders.KINDS.size());
        DAILY_MINUTES = b.comment("Effort minutes one finished order is worth.")
                .defineInRange("minutes", 8.0d, 0.0d, 600.0d);
        b.pop();

        b.comment("Exploration: the first visit of a landmark or a world.").push("exploration");
        EXPLORATION = b.comment("First visits show their name. false = none.")
                .define("enabled", true);
        DISCOVERY_MINUTES = b.comment("Unused since 1.5.1: discoveries pay no TP.")
                .defineInRange("minutes", 3.0d, 0.0d, 600.0d);
        // Only Integer elements above 0 pass; the defaults 10, 25 and 50 all do, while 0 or a
        // negative number is rejected.
        MILESTONES = b.comment("Numbers of places found that are milestones.")
                .defineListAllowEmpty(List.of("milestones"), () -> List.of(10, 25, 50), o -> o instanceof Integer i && i > 0);
        MILESTONE_MINUTES = b.comment("Unused since 1.5.1: milestones pay no TP.")
                .defineInRange("milestoneMinutes", 15.0d, 0.0d, 600.0d);
        // Any String is accepted here, with no format check on the namespace names.
        NAMESPACES = b.comment("Mods whose structures count as places.")
                .defineListAllowEmpty(List.of("namespaces"), () -> List.of("dragonminez", "dmzsparking"), o -> o instanceof String);
        b.pop();

        b.comment("Meals: dishes that give DragonMineZ' own TP gain effect.").push("meals");
        MEALS = b.comment("Meals give the effect. false = plain food.")
                .define("enabled", true);
        // The meal item multiplies this by 20 to get the effect length in ticks, so the default
        // 600 gives 12000 ticks and the maximum 86400 gives 1728000, well inside int range.
        MEAL_SECONDS = b.comment("Seconds the effect of a meal lasts.")
                .defineInRange("seconds", 600, 1, 86400);
        b.pop();

        b.comment("Combat zones: named areas whose foes meet each player at his own level (OW-4).").push("zones");
        ZONES_ON = b.comment("Zones show their name and send encounters. false = no zones, no encounters, no villains.")
                .define("enabled", true);
        // An entry is valid only when OpenWorldRules.zone parses it to a non-null result, so the
        // same parser that reads zones decides what the file may hold; the default list comes from
        // Zones.defaults.
        ZONES = b.comment("One zone per line: id|dimension|biomes|foes|bosses. Biomes: ids, #tags or * for all; foes and bosses: entity ids, comma-separated. The first matching line wins; a spot in no line has no encounters.")
                .defineListAllowEmpty(List.of("list"), Zones::defaults,
                        o -> o instanceof String s && OpenWorldRules.zone(s) != null);
        ZONE_NAME_MINUTES = b.comment("Minutes before the same zone shows its name again for a player. 0 = every time it is entered.")
                .defineInRange("nameAgainMinutes", 10, 0, 1440);
        ZONE_NAME_GAP = b.comment("Seconds between two zone names for a player, whichever zones. 0 = no gap.")
                .defineInRange("nameGapSeconds", 60, 0, 3600);
        ZONE_NAME_BIG = b.comment("Show a zone's name as a big title in the middle of the screen. false = one short line above the hotbar.")
                .define("nameAsTitle", false);
        // 0 turns encounters off; the range caps the gap between checks at one hour.
        ENCOUNTER_SECONDS = b.comment("Seconds between two encounter checks per player. 0 = no encounters.")
                .defineInRange("encounterSeconds", 45, 0, 3600);
        ENCOUNTER_CHANCE = b.comment("Percent chance per check that a group of foes appears.")
                .defineInRange("encounterChance", 35, 0, 100);
        GROUP_MIN = b.comment("Fewest foes in a group.").defineInRange("groupMin", 2, 1, 8);
        GROUP_MAX = b.comment("Most foes in a group.").defineInRange("groupMax", 3, 1, 8);
        // Both grunt percentages start at 1, so a grunt is never given zero health or zero damage
        // by this setting.
        GRUNT_HEALTH = b.comment("Health of a grunt in percent of a matched foe (100 = about 25 of the player's hardest hits).")
                .defineInRange("gruntHealthPercent", 40.0d, 1.0d, 1000.0d);
        GRUNT_DAMAGE = b.comment("Damage of a grunt in percent of a matched foe (100 = about 20 hits to bring the player down).")
                .defineInRange("gruntDamagePercent", 60.0d, 1.0d, 1000.0d);
        PER_FOE = b.comment("Effort minutes per grunt of a cleared group.")
                .defineInRange("minutesPerFoe", 1.0d, 0.0d, 600.0d);
        LEASH = b.comment("Blocks between the player and his foes at which they give up and leave.")
                .defineInRange("leashBlocks", 96, 24, 512);
        LIFETIME = b.comment("Minutes an encounter may last before its foes leave.")
                .defineInRange("lifetimeMinutes", 15, 1, 240);
        b.pop();

        b.comment("Villains: after a few cleared groups a villain with DragonMineZ' red aura comes; each win calls a stronger one.").push("villains");
        // The status command shows this value next to the player's cleared count.
        VILLAIN_AFTER = b.comment("Cleared groups before a villain comes. 0 = no villains.")
                .defineInRange("after", 5, 0, 100);
        SUPER_EVERY = b.comment("Every n-th villain is a super villain (a boss of the zone). 0 = none.")
                .defineInRange("superEvery", 3, 0, 100);
        VILLAINS_PER_DAY = b.comment("Villains per player and day. 0 = no limit.")
                .defineInRange("perDay", 0, 0, 1000);
        VILLAIN_MINUTES = b.comment("Effort minutes a villain pays at the start of the chain.")
                .defineInRange("minutes", 4.0d, 0.0d, 600.0d);
        CHAIN_STEP = b.comment("Per villain beaten: extra health and wage, in percent of the first villain's.")
                .defineInRange("stepPercent", 15.0d, 0.0d, 1000.0d);
        CHAIN_MAX = b.comment("Villains beaten after which the chain stops growing.")
                .defineInRange("maxSteps", 10, 0, 1000);
        // The range starts at 1, so by the definition in its comment a super villain is never
        // weaker than a villain in health or wage.
        SUPER_FACTOR = b.comment("Health and wage of a super villain, times a villain's.")
                .defineInRange("superFactor", 2.0d, 1.0d, 100.0d);
        b.pop();

        b.comment("Outposts: Red Ribbon remnants and Frieza posts with a garrison; taken, they come back after a while (OW-5).").push("outposts");
        OUTPOSTS_ON = b.comment("Outposts stand in their zones. false = none.")
                .define("enabled", true);
        // Each entry must be zoneId=namespace:path, with lowercase letters, digits and underscores
        // only, plus slashes in the path: "namek=dragonminez:saga_cui" passes, while an uppercase
        // id or a missing namespace fails.
        OUTPOSTS = b.comment("Zones with outposts: zoneId=commander, the commander's entity id. The garrison is the zone's foes.")
                .defineListAllowEmpty(List.of("zones"), () -> List.of(
                        "earth_wasteland=dragonminez:red_ribbon_commander",
                        "earth_mountains=dragonminez:red_ribbon_commander",
                        "namek=dragonminez:saga_cui"),
                        o -> o instanceof String s && s.matches("[a-z0-9_]+=[a-z0-9_]+:[a-z0-9_/]+"));
        // The outpost command divides block coordinates by this with floorDiv; the minimum of 128
        // keeps the divisor above zero, and the default 768 allows at most one site per 768 by 768
        // block square.
        OUTPOST_CELL = b.comment("Blocks of the grid one outpost stands in (one per cell, where the cell's middle lies in its zone).")
                .defineInRange("cellBlocks", 768, 128, 100000);
        GARRISON = b.comment("Soldiers of an outpost besides the commander.")
                .defineInRange("garrison", 5, 1, 16);
        REBUILD_HOURS = b.comment("Hours of server time until a taken outpost is manned again. 0 = at once.")
                .defineInRange("rebuildHours", 6.0d, 0.0d, 10000.0d);
        OUTPOST_MINUTES = b.comment("Effort minutes taking an outpost pays, once per rebuild and player.")
                .defineInRange("minutes", 10.0d, 0.0d, 600.0d);
        b.pop();

        b.comment("Training grounds: Korin's Tower, King Kai's Planet, Snake Way and waterfalls (OW-6).").push("training");
        TRAINING_ON = b.comment("Training grounds pay for training done there. false = none.")
                .define("enabled", true);
        // Only the four listed ids pass, each followed by a bar and one to four digits, so a bonus
        // runs from 0 to 9999 percent; "korin|25" passes, while "korin|25%" or "korin 25" fail.
        TRAINING = b.comment("One ground per line: id|bonusPercent. Ids: korin, kai, snake_way, waterfall.")
                .defineListAllowEmpty(List.of("grounds"), () -> List.of(
                        "korin|25", "kai|25", "snake_way|15", "waterfall|10"),
                        o -> o instanceof String s && s.matches("(korin|kai|snake_way|waterfall)\\|\\d{1,4}"));
        // With the default 40, by the setting's own definition, 120 training actions make three
        // effort minutes; the minimum of 1 keeps the count above zero.
        TRAINING_ACTIONS = b.comment("Training actions (ki attacks, strike attacks, dashes) that make one effort minute.")
                .defineInRange("actionsPerMinute", 40, 1, 10000);
        SESSION_ACTIONS = b.comment("Training actions at one ground for its daily session goal. 0 = no session goal.")
                .defineInRange("sessionActions", 150, 0, 100000);
        SESSION_MINUTES = b.comment("Effort minutes the daily session goal of a ground pays.")
                .defineInRange("sessionMinutes", 5.0d, 0.0d, 600.0d);
        b.pop();

        b.comment("The bounty board and rematches (OW-7).").push("bounties");
        BOUNTIES_ON = b.comment("The board offers wanted posters and rematches. false = an empty board.")
                .define("enabled", true);
        // Capped at 10 per player and day; 0 is allowed.
        POSTERS = b.comment("Wanted posters per player and day.")
                .defineInRange("perDay", 3, 0, 10);
        BOUNTY_MINUTES = b.comment("Effort minutes a bounty pays.")
                .defineInRange("minutes", 6.0d, 0.0d, 600.0d);
        REMATCH_MINUTES = b.comment("Effort minutes a rematch pays.")
                .defineInRange("rematchMinutes", 6.0d, 0.0d, 600.0d);
        REMATCHES_PER_DAY = b.comment("Rematches per player and day. 0 = no rematches.")
                .defineInRange("rematchesPerDay", 3, 0, 100);
        b.pop();

        b.comment("The server's weekly goal: all players together (OW-8).").push("weeklyGoal");
        WEEKLY_ON = b.comment("A weekly goal runs. false = none.")
                .define("enabled", true);
        // Each entry is one of the four kinds, an equals sign and a whole number; the pattern also
        // lets through a target of 0 and leading zeros such as "villains=007".
        WEEKLY_GOALS = b.comment("Goals taking turns week by week, kind=target. Kinds: encounters, villains, outposts, bounties.")
                .defineListAllowEmpty(List.of("goals"), () -> List.of(
                        "encounters=200", "villains=30", "outposts=12", "bounties=40"),
                        o -> o instanceof String s && s.matches("(encounters|villains|outposts|bounties)=\\d+"));
        WEEKLY_SHARE = b.comment("Deeds a player needs to share in the weekly reward.")
                .defineInRange("minShare", 3, 1, 100000);
        WEEKLY_MINUTES = b.comment("Effort minutes the reached weekly goal pays each sharer.")
                .defineInRange("minutes", 30.0d, 0.0d, 6000.0d);
        b.pop();

        // Only defines made before this call are part of SPEC; a define placed after this line
        // would be left out of it.
        SPEC = b.build();
    }

    /**
     * The private constructor keeps the class from being instantiated; all its members are static.
     */
    private OpenWorldConfig() {
    }

    /** The configured value once the file is loaded, its default before. */
    static <T> T get(ForgeConfigSpec.ConfigValue<T> v) {
        // isLoaded guards the read, so before the file is loaded each handle answers with its own
        // default, the same value a newly written file would hold.
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }
}
