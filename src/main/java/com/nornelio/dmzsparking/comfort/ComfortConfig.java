/*
 * Builds one Forge config spec in the static block, grouping its values into four TOML tables:
 * classic_skip, ki_ward, transmission and tournament. Each value sits in a package-private field,
 * and callers reach it only through the public getters. Every getter goes through read(), so it
 * returns the default written in this class until the file has been loaded. ComfortClientConfig
 * reuses read() for its own values in the same way.
 */
package com.nornelio.dmzsparking.comfort;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Story comforts whose effects are rules: the shortcut past Classic, the ki
 * ward, the carrying transmission and the player-hosted tournaments.
 */
public final class ComfortConfig {

    public static final String FILE = "dmzsparking/comfort.toml";

    /**
     * Assigned only by build() at the end of the static block, so it contains exactly the values
     * defined before that call.
     */
    public static final ForgeConfigSpec SPEC;

    // --- Skipping Classic -------------------------------------------------
    static final ForgeConfigSpec.BooleanValue SKIP_OFFERED;
    static final ForgeConfigSpec.BooleanValue SKIP_UNLOCKS;

    // --- Ki ward block ----------------------------------------------------
    static final ForgeConfigSpec.BooleanValue WARD_ON;
    static final ForgeConfigSpec.IntValue WARD_RADIUS;

    // --- Transmission takes others along ----------------------------------
    static final ForgeConfigSpec.BooleanValue CARRY_ON;
    static final ForgeConfigSpec.IntValue CARRY_LEVELS;
    static final ForgeConfigSpec.IntValue CARRY_MAX;
    static final ForgeConfigSpec.IntValue CARRY_REACH;
    static final ForgeConfigSpec.IntValue CARRY_KI;

    // --- Player-hosted tournaments ----------------------------------------
    static final ForgeConfigSpec.DoubleValue CUP_WEIGHT;
    static final ForgeConfigSpec.BooleanValue CUP_STORY_GUESTS;
    /**
     * The two percentages are checked only against their own range, 1 to 1000, so the file may
     * hold a minimum above the maximum; cupRandomMax() repairs that when read.
     */
    static final ForgeConfigSpec.IntValue CUP_RANDOM_MIN;
    static final ForgeConfigSpec.IntValue CUP_RANDOM_MAX;
    static final ForgeConfigSpec.BooleanValue CUP_ARENAS;
    static final ForgeConfigSpec.BooleanValue CUP_HOST_WINDOW;
    static final ForgeConfigSpec.BooleanValue CUP_CROWD_DMZ;
    static final ForgeConfigSpec.BooleanValue CUP_BENCH;
    static final ForgeConfigSpec.IntValue CUP_FILL;

    static {
        // The builder is local and thrown away after build(); the spec alone carries the
        // definitions.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // push opens the classic_skip table. Every value defined until the matching pop is stored
        // under it, for example classic_skip.offerToPlayers.
        b.comment("Skipping Classic: a new character may start right before Raditz (Z). Operators always can, with /dmzsparking story skipclassic.")
                .push("classic_skip");

        SKIP_OFFERED = b.comment("true = the start screen offers the card 'Start at Z' to new characters. "
                        + "false = only operators can skip Classic.")
                .define("offerToPlayers", true);

        SKIP_UNLOCKS = b.comment("true = the skills, ki techniques and forms Classic rewards are still given, so nothing is lost for good. "
                        + "false = none. Attribute points, training points and items are always paid as if Classic was played, "
                        + "at the difficulty the player chooses.")
                .define("keepUnlocks", true);

        // Closing the table here is required; without it the next push would nest ki_ward inside
        // classic_skip and move every key after it.
        b.pop();

        b.comment("The ki ward block: shields the blocks around it from every ki blast (players, enemies, allies).")
                .push("ki_ward");

        WARD_ON = b.comment("true = placed ki wards protect. false = they are plain blocks.")
                .define("enabled", true);
        // The test in KiWards uses "at most radius" on each axis, so the default 16 shields a cube
        // 33 blocks on an edge, with the ward block at its centre.
        WARD_RADIUS = b.comment("Protected blocks in every direction around a ward (a cube), in blocks. "
                        + "0 = a ward protects nothing.")
                .defineInRange("radius", 16, 0, 64);

        b.pop();

        b.comment("Instant Transmission takes others along: party members standing close and your companions.")
                .push("transmission");

        CARRY_ON = b.comment("true = a travel by Instant Transmission (menu or to a player) takes others along. "
                        + "false = only the user goes.")
                .define("takeOthersAlong", true);
        CARRY_LEVELS = b.comment("Instant Transmission skill levels per carried passenger, in levels (level 5 with 2 = 2 passengers).")
                .defineInRange("levelsPerPassenger", 2, 1, 20);
        CARRY_MAX = b.comment("Most passengers in one jump, in fighters. 0 = nobody is carried.")
                .defineInRange("maxPassengers", 4, 0, 16);
        CARRY_REACH = b.comment("How close a party member must stand to be taken along, in blocks.")
                .defineInRange("reach", 4, 1, 16);
        CARRY_KI = b.comment("Extra ki per passenger, in percent of the user's maximum ki. 0 = passengers cost nothing.")
                .defineInRange("kiPercentPerPassenger", 5, 0, 100);

        b.pop();

        b.comment("Player-hosted tournaments (/dmzsparking tournament).")
                .push("tournament");

        // Both bounds are doubles, so Forge yields a DoubleValue and rejects fractions outside 0.0
        // to 4.0.
        CUP_WEIGHT = b.comment("How strongly strength decides a bout between two computer fighters (a power of the strength ratio). "
                        + "0 = a coin flip, as in DragonMineZ.")
                .defineInRange("strengthWeight", 1.0, 0.0, 4.0);
        CUP_STORY_GUESTS = b.comment("true = the host may invite every story character he has defeated in a finished quest. "
                        + "false = only DragonMineZ' tournament fighters.")
                .define("storyGuests", true);
        CUP_RANDOM_MIN = b.comment("Value mode 'random': lowest roll, in percent of the guest's DragonMineZ values.")
                .defineInRange("randomMinPercent", 50, 1, 1000);
        CUP_RANDOM_MAX = b.comment("Value mode 'random': highest roll, in percent of the guest's DragonMineZ values.")
                .defineInRange("randomMaxPercent", 150, 1, 1000);
        CUP_ARENAS = b.comment("true = tournaments can also be held at Baba's palace, the Cell Games, the Universe 6 arena, "
                        + "the Zeno Expo and the World of Void, and DragonMineZ' Other World grounds. false = the Budokai only.")
                .define("otherArenas", true);
        // comment(String...) writes each string as its own comment line in the TOML file; the text
        // is only split across the strings and reads as one sentence.
        CUP_HOST_WINDOW = b.comment("true = a right-click on one of DragonMineZ' tournament hosts (the announcer, Baba, Cell, "
                        + "the Other World announcer) opens the",
                "tournament window: DragonMineZ' own cup, a custom tournament, and Talk for DragonMineZ' dialogue unchanged. "
                        + "false = DragonMineZ' dialogue as without",
                "this mod; the custom tournament stays on /dmzsparking tournament.")
                .define("hostWindow", true);
        CUP_CROWD_DMZ = b.comment("true = DragonMineZ' own tournaments get the painted crowd around their ring too "
                        + "(drawing only, DragonMineZ' run is only read).")
                .define("crowdAtDmzCups", true);
        CUP_BENCH = b.comment("true = in a custom tournament the computer fighters who wait for their bout stand at the ring "
                        + "(at most 8). false = they appear for their bout only.")
                .define("benchFighters", true);
        CUP_FILL = b.comment("'Fill empty seats' in the tournament window fills the bracket up to this many seats "
                        + "with fighters you have met or beaten,",
                "nearest your strength first (a preview, nothing is taken without confirming). 0 = no such button.")
                .defineInRange("fillSeats", 8, 0, 16);

        b.pop();
        // Built after the last pop, so all four tables are closed when the spec is made.
        SPEC = b.build();
    }

    /**
     * Not instantiable; everything here is static.
     */
    private ComfortConfig() {}

    /** A config that is not loaded yet falls back to the written default. */
    static <T> T read(Supplier<T> value, T fallback) {
        // Forge's ConfigValue.get() throws IllegalStateException while its spec is not loaded, and
        // only that exception is caught here, so any other failure still propagates. For example,
        // wardRadius() called before loading returns 16.
        try {
            return value.get();
        } catch (IllegalStateException notLoaded) {
            return fallback;
        }
    }

    /**
     * Each fallback repeats the default passed to define or defineInRange above. A changed default
     * must be changed in both places, or the value seen before loading differs from the one in a
     * fresh file.
     */
    public static boolean skipOffered()       { return read(SKIP_OFFERED::get, true); }
    public static boolean skipUnlocks()       { return read(SKIP_UNLOCKS::get, true); }

    public static boolean wardOn()            { return read(WARD_ON::get, true); }
    /**
     * A radius of 0 is a legal setting; KiWards.covers then answers false for every block.
     */
    public static int wardRadius()            { return read(WARD_RADIUS::get, 16); }

    public static boolean carryOn()           { return read(CARRY_ON::get, true); }
    /**
     * The fallbacks lie inside each value's allowed range, so code using these getters sees the
     * same bounds whether or not the file is loaded.
     */
    public static int carryLevels()           { return read(CARRY_LEVELS::get, 2); }
    public static int carryMax()              { return read(CARRY_MAX::get, 4); }
    public static int carryReach()            { return read(CARRY_REACH::get, 4); }
    public static int carryKiPercent()        { return read(CARRY_KI::get, 5); }

    public static double cupWeight()          { return read(CUP_WEIGHT::get, 1.0); }
    public static boolean cupStoryGuests()    { return read(CUP_STORY_GUESTS::get, true); }
    /**
     * cupRandomMax() compares against this getter. With a minimum of 120 and a maximum of 80 in
     * the file, it returns 120, so every roll lands on exactly 120 percent.
     */
    public static int cupRandomMin()          { return read(CUP_RANDOM_MIN::get, 50); }
    /** Never below the minimum, so a misconfigured pair can not roll backwards. */
    public static int cupRandomMax()          { return Math.max(cupRandomMin(), read(CUP_RANDOM_MAX::get, 150)); }
    public static boolean cupArenas()         { return read(CUP_ARENAS::get, true); }
    public static boolean cupHostWindow()     { return read(CUP_HOST_WINDOW::get, true); }
    public static boolean cupCrowdAtDmz()     { return read(CUP_CROWD_DMZ::get, true); }
    public static boolean cupBench()          { return read(CUP_BENCH::get, true); }
    /**
     * No getter stores its result; each call asks the config value again.
     */
    public static int cupFill()               { return read(CUP_FILL::get, 8); }
}
