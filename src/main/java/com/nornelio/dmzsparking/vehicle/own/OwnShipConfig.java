/*
 * Defines the ownShips section of its own config file and gives the package typed reads of its
 * values. The static block defines each value inside the pushed section, pops the section and only
 * then builds SPEC. Each read overload returns the value's default when reading throws, so code
 * that runs before the config is loaded still gets a usable number. limits bundles the block and
 * edge caps for OwnShipRules.
 */
package com.nornelio.dmzsparking.vehicle.own;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Config section "ownShips" for player-built ships.
 */
public final class OwnShipConfig {
    public static final String FILE = "dmzsparking/own-ships.toml";
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.IntValue MAX_BLOCKS;
    static final ForgeConfigSpec.IntValue MAX_EDGE;
    static final ForgeConfigSpec.IntValue BUILD_PER_TICK;
    static final ForgeConfigSpec.IntValue MAX_CREW;
    static final ForgeConfigSpec.IntValue MAX_DRAWN;
    static final ForgeConfigSpec.IntValue MAX_TIER;
    static final ForgeConfigSpec.DoubleValue TIER_STEP;
    static final ForgeConfigSpec.ConfigValue<String> UPGRADE_ITEM;
    static final ForgeConfigSpec.IntValue UPGRADE_COUNT;
    static final ForgeConfigSpec.BooleanValue PAINT_NEEDS_DYE;
    static final ForgeConfigSpec.IntValue UNEVEN;
    static final ForgeConfigSpec.BooleanValue GT_SHIP;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // push opens the ownShips section, and every define up to pop is placed inside it.
        b.comment("Ships built by players from a ship core and ship blocks.").push("ownShips");
        ENABLED = b.comment("true = a ship core can take off, pack and repaint. false = the core only shows its values.")
                .define("enabled", true);
        // defineInRange takes the default, the minimum and the maximum; maxBlocks, for example,
        // defaults to 2048 and stays within 16 to 8192.
        MAX_BLOCKS = b.comment("Most blocks one ship may have, hull and contents together (blocks).")
                .defineInRange("maxBlocks", 2048, 16, 8192);
        MAX_EDGE = b.comment("Longest edge of a ship's box (blocks).").defineInRange("maxEdge", 48, 4, 96);
        BUILD_PER_TICK = b.comment("Blocks set per server tick while a ship lands or is set down (blocks per tick).")
                .defineInRange("buildPerTick", 256, 16, 4096);
        MAX_CREW = b.comment("Most players flying in one ship, the pilot included (players).")
                .defineInRange("maxCrew", 8, 1, 32);
        // The range starts at 0 because 0 has its own meaning here, drawing only the crew.
        MAX_DRAWN = b.comment("Most blocks a flying ship shows on a client (blocks). 0 = only its crew is drawn.")
                .defineInRange("maxDrawnBlocks", 4096, 0, 8192);
        MAX_TIER = b.comment("Highest engine tier (tiers). 0 = engines cannot be upgraded.")
                .defineInRange("maxTier", 4, 0, 10);
        TIER_STEP = b.comment("Speed gained per engine tier, as a multiple of the pod's speed (3.0 total at most). 0 = tiers do not change speed.")
                .defineInRange("tierStep", 0.25, 0D, 1D);
        UPGRADE_ITEM = b.comment("Item an engine upgrade costs (item id).")
                .define("upgradeItem", "dragonminez:vehicle_engine");
        // By the description above, the default of 1 makes reaching tier 3 cost 3 items, and 0
        // makes every upgrade free.
        UPGRADE_COUNT = b.comment("Items per upgrade, times the new tier (items). 0 = upgrades are free.")
                .defineInRange("upgradeCount", 1, 0, 64);
        PAINT_NEEDS_DYE = b.comment("true = repainting takes one dye of the new colour from the inventory. false = free.")
                .define("paintNeedsDye", true);
        UNEVEN = b.comment("Most height difference of the ground under a landing ship (blocks). 0 = only flat ground.")
                .defineInRange("landingUnevenness", 4, 0, 16);
        GT_SHIP = b.comment("true = every player gets the Capsule Corp. ship once after DragonMineZ' gt_saga:2. false = never.")
                .define("gtShip", true);
        // The section is popped before build, so SPEC is built with the section closed.
        b.pop();
        SPEC = b.build();
    }

    private OwnShipConfig() {
    }

    // Before the config is loaded, reading a value fails; the default is used then.

    static int read(ForgeConfigSpec.IntValue value) {
        // A RuntimeException is taken to mean the config is not loaded yet, and the default stands
        // in until it is.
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

    static boolean read(ForgeConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    static String read(ForgeConfigSpec.ConfigValue<String> value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /**
     * The public getters serve code outside this package; code inside it reads the values through
     * read and limits.
     */
    public static boolean gtShip() {
        return read(GT_SHIP);
    }

    public static int maxTier() {
        return read(MAX_TIER);
    }

    public static double tierStep() {
        return read(TIER_STEP);
    }

    public static String upgradeItem() {
        return read(UPGRADE_ITEM);
    }

    public static int upgradeCount() {
        return read(UPGRADE_COUNT);
    }

    /**
     * Both caps are read again on every call, so a changed config value shows at the next call.
     */
    static OwnShipRules.Limits limits() {
        return new OwnShipRules.Limits(read(MAX_BLOCKS), read(MAX_EDGE));
    }
}
