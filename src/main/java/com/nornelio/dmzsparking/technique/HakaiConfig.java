/*
 * Declares the Hakai settings as a Forge config spec, built once in a static initializer with
 * every key under a "hakai" section. Each accessor returns the live value once the spec is loaded,
 * and its default before that, so callers always get a usable number. The ranges bound the values
 * the technique depends on, such as grip length and the release checks.
 */
package com.nornelio.dmzsparking.technique;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * {@code dmzsparking/hakai.toml}: settings for Hakai. Until the spec is loaded, the accessors return the
 * defaults.
 */
public final class HakaiConfig {

    public static final String FILE = "dmzsparking/hakai.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.IntValue GRIP_TICKS;
    static final ForgeConfigSpec.IntValue FACING_DEGREES;
    static final ForgeConfigSpec.DoubleValue RANGE;
    static final ForgeConfigSpec.DoubleValue ERASE_FACTOR;
    static final ForgeConfigSpec.ConfigValue<List<? extends String>> PROTECTED_NAMESPACES;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Hakai, the destroyer's technique.").push("hakai");

        ENABLED = b.comment("Appointed destroyers receive Hakai. false = nobody gets it anew (learned copies keep working).")
                .define("enabled", true);
        GRIP_TICKS = b.comment("Ticks the target is held before it crumbles.")
                .defineInRange("gripTicks", 20, 5, 100);
        RANGE = b.comment("Blocks the target may be away at release.")
                .defineInRange("range", 32.0, 4.0, 64.0);
        // Used as a cosine. The default 45 gives a minimum facing of about 0.707, so a target up
        // to 45 degrees off the view direction still counts.
        FACING_DEGREES = b.comment("Degrees the target may be off the caster's view at release.")
                .defineInRange("facingDegrees", 45, 10, 90);
        // The stored key is eraseHealthFactor. With the default 3 and a shot dealing 100 damage,
        // an unprotected target with 300 health or less is erased.
        ERASE_FACTOR = b.comment("A creature crumbles if its health is at most Hakai's damage times this. 0 = never crumbles.")
                .defineInRange("eraseHealthFactor", 3.0, 0.0, 100.0);
        // Each entry must be a non-blank string. It is matched against the namespace of the
        // target's entity type registry key.
        PROTECTED_NAMESPACES = b.comment("Mod ids whose creatures only take damage and never crumble.")
                .defineList("protectedNamespaces", List.of("dragonminez", "dmzsparking"),
                        o -> o instanceof String s && !s.isBlank());

        b.pop();
        SPEC = b.build();
    }

    private HakaiConfig() {}

    static boolean enabled() { return SPEC.isLoaded() ? ENABLED.get() : ENABLED.getDefault(); }
    static int gripTicks() { return SPEC.isLoaded() ? GRIP_TICKS.get() : GRIP_TICKS.getDefault(); }
    static int facingDegrees() { return SPEC.isLoaded() ? FACING_DEGREES.get() : FACING_DEGREES.getDefault(); }
    static double range() { return SPEC.isLoaded() ? RANGE.get() : RANGE.getDefault(); }
    static double eraseFactor() { return SPEC.isLoaded() ? ERASE_FACTOR.get() : ERASE_FACTOR.getDefault(); }
    static List<? extends String> protectedNamespaces() {
        return SPEC.isLoaded() ? PROTECTED_NAMESPACES.get() : PROTECTED_NAMESPACES.getDefault();
    }
}
