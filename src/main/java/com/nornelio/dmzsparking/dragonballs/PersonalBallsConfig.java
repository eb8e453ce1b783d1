package com.nornelio.dmzsparking.dragonballs;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Config for the personal dragon balls: whether the story hands them out and where a completed
 * quest lays the Black Star ball.
 */
public final class PersonalBallsConfig {

    public static final String FILE = "dmzsparking/dragon-balls.toml";
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.BooleanValue ON_PLANETS;
    static final ForgeConfigSpec.IntValue MIN_DISTANCE;
    static final ForgeConfigSpec.IntValue MAX_DISTANCE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every key below sits under the personalDragonBalls table until the pop, which must stay
        // paired with this push.
        b.comment("Black Star and corrupted Dragon Balls of the GT story.").push("personalDragonBalls");
        ENABLED = b.comment("The story hands out these balls. false = none are handed out (balls already owned stay).")
                .define("enabled", true);
        ON_PLANETS = b.comment("A completed GT quest lays its Black Star ball on the quest's planet "
                        + "near the player instead of handing it over. false = handed over as before.")
                .define("blackStarOnPlanets", true);
        MIN_DISTANCE = b.comment("Closest a laid Black Star ball lies to the player, in blocks. "
                        + "0 = it may lie at his feet.")
                .defineInRange("blackStarMinDistance", 24, 0, 128);
        MAX_DISTANCE = b.comment("Farthest a laid Black Star ball lies from the player, in blocks "
                        + "(below the minimum it counts as the minimum).")
                .defineInRange("blackStarMaxDistance", 64, 0, 128);
        b.pop();
        SPEC = b.build();
    }

    private PersonalBallsConfig() {}

    /** true while the story may hand out the balls. */
    public static boolean on() {
        // Reading a value before the spec is loaded throws IllegalStateException; the fallback of
        // true matches the defined default.
        try {
            return ENABLED.get();
        } catch (IllegalStateException tooEarly) {
            return true; // the spec is not loaded yet
        }
    }

    /** true while a completed quest lays the Black Star ball on its planet. */
    public static boolean onPlanets() {
        return read(ON_PLANETS, true);
    }

    /** Closest a laid Black Star ball lies to the player, in blocks. */
    public static int minDistance() {
        // The fallbacks 24 and 64 must match the defineInRange defaults, or early reads and a
        // fresh config disagree.
        return read(MIN_DISTANCE, 24);
    }

    /** Farthest a laid Black Star ball lies from the player, in blocks. */
    public static int maxDistance() {
        return read(MAX_DISTANCE, 64);
    }

    /** A config value only after the spec is loaded — before that, the default. */
    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        try {
            return value.get();
        } catch (IllegalStateException tooEarly) {
            return fallback; // the spec is not loaded yet
        }
    }
}
