/*
 * Builds one Forge config spec with two sections, the rampage's rest days and reward and the
 * beasts' strength shares and caps, and exposes each entry to the package. life and melee turn a
 * beast kind into absolute numbers by multiplying Paragus' film-fight figures by the fight scale
 * from OverhaulQuests and by the configured share. The read helpers return a caller-supplied
 * fallback when a value is fetched before the config has loaded, so callers pass the same defaults
 * the spec declares.
 */
package com.nornelio.dmzsparking.vampa;

import com.nornelio.dmzsparking.story.OverhaulQuests;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The settings of Vampa in one file.
 *
 * Broly's rampage and the beasts' strength (as shares of Paragus' film
 * fight) are configured here. Without a loaded config the design values
 * apply, so no early call needs the file to exist.
 */
public final class VampaConfig {
    private VampaConfig() {
    }

    public static final String FILE = "dmzsparking/vampa.toml";

    /**
     * Every value field is assigned in the static block, between a push and its pop, so its key in
     * the file is section plus name, for example beasts.goliamitesPerPlayer.
     */
    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.IntValue REST_DAYS;
    static final ForgeConfigSpec.IntValue CALLED_OFF_REST_DAYS;
    static final ForgeConfigSpec.IntValue REWARD_TP;
    static final ForgeConfigSpec.DoubleValue GOLIAMITE_LIFE;
    static final ForgeConfigSpec.DoubleValue GOLIAMITE_MELEE;
    static final ForgeConfigSpec.DoubleValue BEAST_LIFE;
    static final ForgeConfigSpec.DoubleValue BEAST_MELEE;
    static final ForgeConfigSpec.IntValue GOLIAMITES_PER_PLAYER;
    static final ForgeConfigSpec.IntValue GOLIAMITES_LOCAL;
    static final ForgeConfigSpec.IntValue BEAST_AWAY_DAYS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // Every define until the matching pop lands in the brolyRampage section, so moving a
        // define across a pop moves its key into another section of the file.
        b.comment("Broly's rampage on Vampa.").push("brolyRampage");
        REST_DAYS = b.comment("Minecraft days before a player can start a rampage again. 0 = no rest.")
                .defineInRange("restDays", 3, 0, 60);
        CALLED_OFF_REST_DAYS = b.comment("Minecraft days of rest after a called-off rampage. 0 = no rest.")
                .defineInRange("calledOffRestDays", 1, 0, 60);
        REWARD_TP = b.comment("Training points per fighter when Broly is calmed. 0 = none.")
                .defineInRange("rewardTp", 120_000, 0, 100_000_000);
        b.pop();

        b.comment("Vampa's beasts, as shares of Paragus' film fight.").push("beasts");
        // The health shares have a lower bound just above zero, while the melee shares allow 0, so
        // a beast always gets some health even when its damage is switched off.
        GOLIAMITE_LIFE = b.comment("A goliamite's health as a share of Paragus'.")
                .defineInRange("goliamiteLifeOfParagus", 0.025D, 0.000001D, 10D);
        GOLIAMITE_MELEE = b.comment("A goliamite's melee as a share of Paragus'. 0 = no damage.")
                .defineInRange("goliamiteMeleeOfParagus", 0.25D, 0D, 10D);
        BEAST_LIFE = b.comment("A great beast's health as a share of Paragus'.")
                .defineInRange("beastLifeOfParagus", 1D, 0.000001D, 10D);
        BEAST_MELEE = b.comment("A great beast's bite as a share of Paragus' melee. 0 = no damage.")
                .defineInRange("beastMeleeOfParagus", 1D, 0D, 10D);
        // Both caps are compared with a strict less-than before a pack is brought, so 0 stops new
        // goliamites entirely; the bringing code falls back to 16 and 24, matching these defaults.
        GOLIAMITES_PER_PLAYER = b.comment("Goliamites at most within 64 blocks of a player. 0 = none.")
                .defineInRange("goliamitesPerPlayer", 16, 0, 64);
        GOLIAMITES_LOCAL = b.comment("Goliamites at most within 64 blocks of a place. 0 = none.")
                .defineInRange("goliamitesLocal", 24, 0, 128);
        BEAST_AWAY_DAYS = b.comment("Minecraft days a great beast stays away after it died. 0 = back at once.")
                .defineInRange("beastAwayDays", 3, 0, 60);
        b.pop();
        SPEC = b.build();
    }

    /** Paragus' health in his film fight. */
    static final double PARAGUS_LIFE = 4_108_821;
    /** Paragus' melee damage in his film fight. */
    static final double PARAGUS_MELEE = 55_342.7;

    /** A beast's full health: Paragus' health times the fight's health
     *  scale times the configured share. */
    static double life(VampaBeast.Kind kind) {
        // When films() returns null the scale is 1.0, so with no fights and the config unloaded a
        // great beast gets 4,108,821 health and a goliamite 4,108,821 × 0.025 ≈ 102,720.5.
        var fights = OverhaulQuests.films();
        double fightScale = fights == null ? 1.0 : fights.health();
        double share = read(kind.great() ? BEAST_LIFE : GOLIAMITE_LIFE, kind.great() ? 1.0 : 0.025);
        return PARAGUS_LIFE * fightScale * share;
    }

    /** A beast's melee: Paragus' melee times the fight's melee scale
     *  times the configured share. */
    static double melee(VampaBeast.Kind kind) {
        var fights = OverhaulQuests.films();
        double fightScale = fights == null ? 1.0 : fights.melee();
        // With default share 0.25 and scale 1.0, a goliamite deals 55,342.7 × 0.25 ≈ 13,835.7,
        // while a great beast deals the full 55,342.7.
        double share = read(kind.great() ? BEAST_MELEE : GOLIAMITE_MELEE, kind.great() ? 1.0 : 0.25);
        return PARAGUS_MELEE * fightScale * share;
    }

    /**
     * Forge's get throws IllegalStateException while the config is not yet loaded; only that
     * exception is caught, so any other failure still propagates to the caller.
     */
    static double read(ForgeConfigSpec.DoubleValue v, double otherwise) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return otherwise;
        }
    }

    /**
     * The int overload mirrors the double one, so integer entries such as the goliamite caps and
     * away days get an int fallback without casting.
     */
    static int read(ForgeConfigSpec.IntValue v, int otherwise) {
        try {
            return v.get();
        } catch (IllegalStateException notLoaded) {
            return otherwise;
        }
    }
}
