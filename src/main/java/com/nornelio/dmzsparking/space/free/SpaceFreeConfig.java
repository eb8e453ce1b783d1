/*
 * Declares and builds a Forge config spec for free flight in space, in three sections: who may
 * float (breath), how a floater rises into space and is set down again (route), and the wrecks and
 * pirates a free flier may meet (encounters). The static block defines every value on one builder
 * in section order and only then builds SPEC. The package-private values are meant to be read
 * through the read overloads, which return the declared default when a value cannot be read yet.
 */
package com.nornelio.dmzsparking.space.free;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The floater config: who may float in space, the way into space and back, and the wrecks a free flier may meet.
 */
public final class SpaceFreeConfig {

    public static final String FILE = "dmzsparking/space-free.toml";

    /**
     * Assigned last in the static block, after all three sections are pushed and popped, so the
     * built spec holds every value defined above it.
     */
    public static final ForgeConfigSpec SPEC;

    /** Who may float in space without a pod or a ship. */
    static final ForgeConfigSpec.BooleanValue SUIT;
    static final ForgeConfigSpec.BooleanValue WISH;
    static final ForgeConfigSpec.BooleanValue RACE;
    /**
     * List of race ids, defaulting to frostdemon and majin; an empty list is allowed, and the
     * validator accepts only String entries.
     */
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> RACES;
    static final ForgeConfigSpec.BooleanValue CREATIVE;

    /** Rising above a planet's build top into space, and being set down on a planet's ground again. */
    static final ForgeConfigSpec.BooleanValue RISE;
    /**
     * Range 0 to 512, default 32.
     */
    static final ForgeConfigSpec.IntValue RISE_ABOVE;
    /**
     * Range 0 to 4096, default 700.
     */
    static final ForgeConfigSpec.IntValue RISE_AT_LEAST;
    static final ForgeConfigSpec.BooleanValue ENTER;

    /** The encounters a free flier can come across in space: a wreck, maybe guarded by pirates. */
    static final ForgeConfigSpec.BooleanValue ENCOUNTERS;
    /**
     * Percent from 0 to 100, default 10.
     */
    static final ForgeConfigSpec.IntValue CHANCE;
    static final ForgeConfigSpec.IntValue PIRATE_CHANCE;
    static final ForgeConfigSpec.IntValue PIRATES;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> PIRATE_TYPES;
    /**
     * Range 16 to 128 blocks, default 48.
     */
    static final ForgeConfigSpec.IntValue DISTANCE;
    /**
     * Range 1 to 240 minutes, so a wreck can never be kept without limit through this value;
     * default 15.
     */
    static final ForgeConfigSpec.IntValue LIFETIME_MINUTES;
    /**
     * Range 32 to 1024 blocks, default 192.
     */
    static final ForgeConfigSpec.IntValue REACH;
    static final ForgeConfigSpec.IntValue PER_PLAYER;
    /**
     * Range 0 to 64, default 6; PER_PLAYER above allows 0 to 8, default 1.
     */
    static final ForgeConfigSpec.IntValue SERVER_MAX;
    /**
     * Kept as a plain string; nothing here checks that it names an existing loot table.
     */
    static final ForgeConfigSpec.ConfigValue<String> LOOT_TABLE;

    static {
        // Each push opens a section that the matching pop closes, so the keys end up under breath,
        // route and encounters; every push needs its pop before build.
        ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();

        // ---- breathing in space ----
        B.comment("Who may float in space without a pod or ship. Anyone else is set down safely, as before.")
                .push("breath");
        SUIT = B.comment(
                        "true = wearing the space helmet and the space suit (chest) lets a player float in space; leggings and boots are not needed. false = the suit does nothing.")
                .define("suit", true);
        WISH = B.comment(
                        "true = a player granted the wish (/dmzsparking space breath grant) may float. false = the wish does nothing.")
                .define("wish", true);
        RACE = B.comment(
                        "true = the races listed below may float without a suit. false = no race may.")
                .define("race", true);
        // The path List.of("races") sits inside the breath section opened above, so the key is
        // breath.races.
        RACES = B.comment(
                        "DragonMineZ race ids that survive in space (Frieza, Kid Buu). Empty = none.")
                .defineListAllowEmpty(List.of("races"),
                        () -> List.of("frostdemon", "majin"), o -> o instanceof String);
        CREATIVE = B.comment(
                        "true = creative and spectator players count as floaters (zero gravity, way back into a planet). false = they do not; they are still never set down.")
                .define("creative", true);
        B.pop();

        // ---- entering and leaving space ----
        B.comment("The way into space and back without a pod.").push("route");
        RISE = B.comment(
                        "true = a floater flying above a planet's build top comes out in space above that planet. false = never.")
                .define("rise", true);
        RISE_ABOVE = B.comment(
                        "Blocks above the world's build top at which the rise into space happens. 0 = at the build top itself.")
                .defineInRange("riseAboveBuildTop", 32, 0, 512);
        RISE_AT_LEAST = B.comment(
                        "The rise into space never happens below this height, whatever the world's build top. 0 = only the line above counts.")
                .defineInRange("riseAtLeastY", 700, 0, 4096);
        ENTER = B.comment(
                        "true = a floater flying into a landable planet's shell is set down on its ground. false = never.")
                .define("enter", true);
        B.pop();

        // ---- wrecks and pirates ----
        B.comment("Wrecks (and pirates) a free flier may come across in space.").push("encounters");
        // The key is "enabled", which becomes encounters.enabled because of the push just above.
        ENCOUNTERS = B.comment("true = encounters happen. false = never.").define("enabled", true);
        CHANCE = B.comment(
                        "Chance in percent per minute and free flier that a wreck appears. 0 = never.")
                .defineInRange("chancePercent", 10, 0, 100);
        PIRATE_CHANCE = B.comment(
                        "Chance in percent that a wreck is guarded by pirates. 0 = never.")
                .defineInRange("pirateChancePercent", 35, 0, 100);
        PIRATES = B.comment("Pirates guarding a wreck. 0 = none.")
                .defineInRange("pirates", 3, 0, 12);
        PIRATE_TYPES = B.comment(
                        "Entity ids of the pirates (DragonMineZ' Frieza soldiers by default). Empty = no pirates.")
                .defineListAllowEmpty(List.of("pirateTypes"),
                        () -> List.of("dragonminez:saga_friezasoldier01",
                                "dragonminez:saga_friezasoldier02",
                                "dragonminez:saga_friezasoldier03"),
                        o -> o instanceof String);
        DISTANCE = B.comment("Blocks from the free flier at which a wreck appears.").defineInRange("distance", 48, 16, 128);
        LIFETIME_MINUTES = B.comment("Minutes until a wreck and its pirates are cleared away.").defineInRange("lifetimeMinutes", 15, 1, 240);
        REACH = B.comment("Blocks: a wreck with no player this near is cleared away at once.").defineInRange("reach", 192, 32, 1024);
        PER_PLAYER = B.comment("Most wrecks at once per player. 0 = none.").defineInRange("perPlayer", 1, 0, 8);
        SERVER_MAX = B.comment("Most wrecks at once on the server. 0 = none.").defineInRange("serverMax", 6, 0, 64);
        LOOT_TABLE = B.comment(
                        "Loot table of the wreck's chest (a data pack may replace it).")
                .define("lootTable", "minecraft:chests/shipwreck_treasure");
        B.pop();

        SPEC = B.build();
    }

    private SpaceFreeConfig()
    {
    }

    /**
     * Tries get and, if it throws a RuntimeException (for instance before the config file is
     * loaded), returns the declared default instead, so callers always get a value.
     */
    static int read(ForgeConfigSpec.IntValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /**
     * Same fallback for booleans, returning the primitive directly.
     */
    static boolean read(ForgeConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /**
     * Covers lists and strings; an IntValue still resolves to the more specific int overload
     * above, so it comes back unboxed.
     */
    static <T> T read(ForgeConfigSpec.ConfigValue<T> value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }
}
