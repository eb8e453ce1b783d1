/*
 * Builds a Forge config spec once, in a static block, with four bounded integer settings inside a
 * princessBulma section. read lets callers get a setting's default while the config is not loaded
 * yet.
 */
package com.nornelio.dmzsparking.cruise;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Settings of Bulma's cruise ship: birthday parties, the anchorage search
 * and the departure notice.
 */
public final class CruiseConfig {
    public static final String FILE = "dmzsparking/cruise.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.IntValue BIRTHDAY_EVERY_DAYS;
    static final ForgeConfigSpec.IntValue BIRTHDAY_LENGTH_DAYS;
    static final ForgeConfigSpec.IntValue SEARCH_RADIUS;
    static final ForgeConfigSpec.IntValue DEPART_NOTICE_MINUTES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Bulma's cruise ship, the Princess Bulma.")
                .push("princessBulma");
        // The spec holds this value between 0 and 100000; the default gives a party every 96 days,
        // while the party length below starts at 1.
        BIRTHDAY_EVERY_DAYS = b.comment(
                        "Minecraft days between two birthday parties on the"
                                + " ship. 0 = never.")
                .defineInRange("birthdayEveryDays", 96, 0, 100_000);
        BIRTHDAY_LENGTH_DAYS = b.comment(
                        "Minecraft days a birthday party lasts.")
                .defineInRange("birthdayLengthDays", 1, 1, 30);
        SEARCH_RADIUS = b.comment(
                        "Blocks from world spawn searched for the ship's"
                                + " anchorage. When the story calls the ship"
                                + " and this holds no open sea, its search"
                                + " goes on further out, up to 8192 (this"
                                + " value is kept).")
                .defineInRange("searchRadius", 2048, 256, 30_000);
        DEPART_NOTICE_MINUTES = b.comment(
                        "Minutes between the departure notice and leaving"
                                + " (repeated while players are aboard).")
                .defineInRange("departNoticeMinutes", 5, 1, 60);
        // Closes the section opened by push; the spec is built only after every setting is
        // defined.
        b.pop();
        SPEC = b.build();
    }

    private CruiseConfig() {
    }

    /** Live value, or the default while the config is not loaded yet. */
    static int read(ForgeConfigSpec.IntValue value) {
        try {
            // Reading a value before its config file is loaded throws, which the catch below
            // handles.
            return value.get();
        } catch (RuntimeException notLoaded) {
            // Falls back to the default given in defineInRange, for example 2048 for searchRadius.
            return value.getDefault();
        }
    }
}
