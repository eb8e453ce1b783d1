/*
 * Defines the planet guard config file as one Forge spec with three tables: the liberation fights,
 * the protection tribute and counter-attacks, and the empire's landings. The static block creates
 * every entry on a single builder and builds SPEC last. Code in the package reads entries through
 * read overloads that return the declared default when the config is not loaded. planets() turns
 * the name=tier lines into an ordered map from lowercase name to tier.
 */
package com.nornelio.dmzsparking.galaxy.guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The planet protection: which planets Frieza's troops hold, how many
 * waves come over them, and what protecting a planet is worth.
 */
public final class GuardConfig {

    /**
     * File path that goes with SPEC; the entries themselves are package-private and are read
     * through the helpers below.
     */
    public static final String FILE = "dmzsparking/planet-guard.toml";

    public static final ForgeConfigSpec SPEC;

    /**
     * Defaults to true, unlike the switches in the world events file, which start false.
     */
    static final ForgeConfigSpec.BooleanValue ENABLED;
    /**
     * Raw name=tier strings; planets() is the parsed map built from them.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> PLANETS;
    /**
     * The per-tier list defaults have five elements, one per tier, but each validator checks
     * single elements only, never the length of the list.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> WAVES;
    static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> SOLDIERS;
    static final ForgeConfigSpec.IntValue EXTRA_PLAYER_PERCENT;
    static final ForgeConfigSpec.IntValue MAX_GROUP;
    static final ForgeConfigSpec.IntValue WAVE_PAUSE_SECONDS;
    static final ForgeConfigSpec.ConfigValue<List<? extends Double>> HEALTH;
    static final ForgeConfigSpec.ConfigValue<List<? extends Double>> MELEE;
    static final ForgeConfigSpec.ConfigValue<List<? extends Double>> KI;

    /**
     * DAY_TICKS, MAX_DAYS, TRIBUTE_ITEMS, ATTACK_CHANCE and LOGOUT_GRACE_SECONDS make up the
     * protection table.
     */
    static final ForgeConfigSpec.IntValue DAY_TICKS;
    static final ForgeConfigSpec.IntValue MAX_DAYS;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> TRIBUTE_ITEMS;
    static final ForgeConfigSpec.IntValue ATTACK_CHANCE;
    static final ForgeConfigSpec.IntValue LOGOUT_GRACE_SECONDS;

    /**
     * Plain planet names without a tier. The validator accepts any lowercase name, so a name that
     * is missing from PLANETS also passes.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> START_OCCUPIED;
    static final ForgeConfigSpec.BooleanValue SUBJUGATION;
    static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> INTERVAL_MINUTES;
    static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> MAX_HELD;
    static final ForgeConfigSpec.IntValue WARNING_MINUTES;

    static {
        // push and pop pairs below place each entry in the planetGuard, protection or empire table
        // of the TOML file.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Planet protection: free occupied planets from Frieza's soldiers, then "
                        + "guard them and receive tribute.")
                .push("planetGuard");
        ENABLED = b
                .comment("Allows liberations and counter-attacks. false = none start; "
                        + "protectors keep their planets.")
                .define("enabled", true);
        // Validator: lowercase letters, digits or underscores, then '=', then one digit from 1 to
        // 5. 'm2=4' passes, while 'M2=4' or 'm2=6' is rejected; planets() relies on this shape.
        PLANETS = b
                .comment("Planets that can be freed, as name=tier (tier 1-5). Names: "
                        + "imecka, beehay, luud, m2, tuffle, yardrat, vampa, zuno, "
                        + "new_vegeta, ... Empty = none.")
                .defineList("planets", List.of(
                                "imecka=1", "beehay=2", "luud=3", "m2=4",
                                "tuffle=5", "yardrat=1", "vampa=2"),
                        o -> o instanceof String s && s.matches("[a-z0-9_]+=[1-5]"));
        // Each element must be an Integer from 1 to 20; a value of 0 or below is rejected.
        WAVES = b
                .comment("Waves per tier 1-5 (one entry per tier; a short list repeats "
                        + "its last value). At least 1 wave is fought.")
                .defineList("wavesPerTier", List.of(2, 3, 3, 4, 5),
                        o -> o instanceof Integer i && i >= 1 && i <= 20);
        SOLDIERS = b
                .comment("Soldiers per wave for one player, per tier 1-5.")
                .defineList("soldiersPerTier", List.of(4, 5, 6, 7, 8),
                        o -> o instanceof Integer i && i >= 1 && i <= 64);
        EXTRA_PLAYER_PERCENT = b
                .comment("Extra soldiers per further player, in percent of the "
                        + "one-player number. 0 = no extra.")
                .defineInRange("extraPlayerPercent", 50, 0, 400);
        MAX_GROUP = b
                .comment("Most soldiers in one wave.")
                .defineInRange("maxGroup", 16, 1, 64);
        WAVE_PAUSE_SECONDS = b
                .comment("Seconds between two waves. 0 = the next wave comes at once.")
                .defineInRange("wavePauseSeconds", 8, 0, 300);
        // Every element must be a Double: health must be at least 1, and melee and ki damage at
        // least 0.
        HEALTH = b
                .comment("Life of one soldier per tier 1-5 (DragonMineZ' scale; with the "
                        + "Overhaul multiplied by its scale).")
                .defineList("healthPerTier", List.of(40_000.0, 60_000.0, 85_000.0, 120_000.0, 160_000.0),
                        o -> o instanceof Double d && d >= 1);
        MELEE = b
                .comment("Melee damage of one soldier per tier 1-5.")
                .defineList("meleePerTier", List.of(1_700.0, 2_500.0, 3_600.0, 5_000.0, 6_700.0),
                        o -> o instanceof Double d && d >= 0);
        KI = b
                .comment("Ki blast damage of one soldier per tier 1-5.")
                .defineList("kiPerTier", List.of(1_500.0, 2_300.0, 3_200.0, 4_500.0, 6_000.0),
                        o -> o instanceof Double d && d >= 0);
        b.pop();

        b.comment("What a freed planet gives and asks.").push("protection");
        // 24000 ticks is one in-game day; the range allows up to 10,000,000.
        DAY_TICKS = b
                .comment("Ticks of one tribute day (24000 = one Minecraft day). 0 = no "
                        + "tribute and no counter-attacks.")
                .defineInRange("dayTicks", 24_000, 0, 10_000_000);
        MAX_DAYS = b
                .comment("Tribute days stored at most until collected. 0 = no limit.")
                .defineInRange("maxStoredDays", 7, 0, 3650);
        // Validator: a namespaced id, a single space, then a count of one to four digits, as in
        // 'minecraft:emerald 1'. A missing namespace, two spaces or a five-digit count is
        // rejected.
        TRIBUTE_ITEMS = b
                .comment("Tribute per day as 'item_id count'; the count is multiplied by "
                        + "the planet's tier. Empty = no item tribute.")
                .defineList("tributeItems", List.of("minecraft:emerald 1"),
                        o -> o instanceof String s && s.matches(
                                "[a-z0-9_.-]+:[a-z0-9_./-]+ [0-9]{1,4}"));
        ATTACK_CHANCE = b
                .comment("Chance in percent per day that a freed planet is attacked "
                        + "again. 0 = never.")
                .defineInRange("counterAttackChance", 15, 0, 100);
        LOGOUT_GRACE_SECONDS = b
                .comment("Seconds a protector may be logged out during a counter-attack "
                        + "before the planet is lost. 0 = lost at once.")
                .defineInRange("logoutGraceSeconds", 120, 0, 3600);
        b.pop();

        // comment takes several strings here; each one becomes its own comment line above the
        // empire table.
        b.comment("Frieza's empire grows: his army takes free planets now and then, by "
                        + "the world's story (the furthest any player has come):",
                "before Frieza falls on Namek (frieza_saga:16), his remnants after it, "
                        + "his return from Resurrection F on.")
                .push("empire");
        START_OCCUPIED = b
                .comment("Planets of the list above that belong to Frieza's empire when "
                                + "a world first meets it; the others start free.",
                        "Read once per world. A planet added to the list later starts "
                                + "occupied.")
                .defineList("startOccupied", List.of("imecka", "luud", "m2", "tuffle"),
                        o -> o instanceof String s && s.matches("[a-z0-9_]+"));
        // Defaults to true, like enabled at the top of the file.
        SUBJUGATION = b
                .comment("Lets Frieza's army land on free planets (a world event, "
                                + "announced to everyone); whoever beats a landing off "
                                + "becomes the planet's protector.",
                        "On by default (Rowan 16.11.2026: Frieza's empire grows). "
                                + "false = no landings.")
                .define("subjugation", true);
        // Defaults have three elements in era order, empire, remnants and return: 90, 360 and 120
        // minutes.
        INTERVAL_MINUTES = b
                .comment("Minutes between two landings, for the eras empire, remnants, "
                                + "return (a short list repeats its last value). 0 = none "
                                + "in that era.",
                        "The clock runs while players are online.")
                .defineList("intervalMinutesPerEra", List.of(90, 360, 120),
                        o -> o instanceof Integer i && i >= 0 && i <= 100_000);
        // Each era's limit may be from 0 to 64; the defaults are 5, 2 and 4 in era order.
        MAX_HELD = b
                .comment("Most planets Frieza's army holds and lands on together, per era "
                        + "(empire, remnants, return). A landing never goes beyond it.")
                .defineList("maxHeldPerEra", List.of(5, 2, 4),
                        o -> o instanceof Integer i && i >= 0 && i <= 64);
        // Range runs from 1 minute up to 24 * 60 = 1440, one day.
        WARNING_MINUTES = b
                .comment("Minutes from the announcement of a landing until the planet is "
                        + "taken - the time to come and fight it off.")
                .defineInRange("warningMinutes", 10, 1, 24 * 60);
        b.pop();

        SPEC = b.build();
    }

    /**
     * No instances; all state is static and set by the static block.
     */
    private GuardConfig() {}

    // ---- defensive readers (default when not loaded) ---------------------

    static int read(ForgeConfigSpec.IntValue value) {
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

    /**
     * Generic, so one reader serves the String, Integer and Double lists; T is inferred from the
     * field passed in.
     */
    static <T> List<? extends T> read(ForgeConfigSpec.ConfigValue<List<? extends T>> value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /** The protectable planets, parsed from name=tier lines; the first line per name wins. */
    static Map<String, Integer> planets() {
        // LinkedHashMap keeps the names in the order of the config lines.
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String line : read(PLANETS)) {
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' (indexOf gives -1) and lines that start with '=' (0),
            // which would leave an empty name.
            if (eq > 0) {
                // Names are lowercased with Locale.ROOT so the result does not depend on the
                // server's locale. putIfAbsent keeps the first tier when a name repeats: 'luud=3'
                // followed by 'luud=1' leaves luud at GuardRules.tier(3). parseInt reads the text
                // after '=', which the list validator limits to a single digit from 1 to 5.
                out.putIfAbsent(line.substring(0, eq).toLowerCase(Locale.ROOT),
                        GuardRules.tier(Integer.parseInt(line.substring(eq + 1))));
            }
        }
        // An empty planets list gives an empty map.
        return out;
    }
}
