/*
 * Builds a Forge client config with four options in a "people" section and offers each through a
 * static getter. The static block builds the spec once, and register() hands it to Forge under
 * FILE. Until Forge has loaded that file, every getter returns the option's default instead of the
 * stored value.
 */
package com.nornelio.dmzsparking.client;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Client options for how fighters and companions show to the player
 * (dmzsparking/people-client.toml): badges, bubbles, bubblesInChat,
 * bubbleSizePercent.
 */
public final class PersonOptions {

    private PersonOptions() {}

    public static final String FILE = "dmzsparking/people-client.toml";

    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue BADGES;
    static final ForgeConfigSpec.BooleanValue BUBBLES;
    static final ForgeConfigSpec.BooleanValue BUBBLES_IN_CHAT;
    static final ForgeConfigSpec.IntValue BUBBLE_SIZE;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("How fighters and companions show to you.").push("people");
        BADGES = b.comment("The standing's badge (ally, friendly, neutral, wary, hostile) "
                + "before a fighter's name over the head and in the menu. false = none.")
                .define("badges", true);
        BUBBLES = b.comment("Speech bubbles over the heads of fighters and residents. "
                + "false = none.")
                .define("bubbles", true);
        // The 24 blocks named here match HEARD in PersonBadges, the radius that onTick searches
        // for speakers.
        BUBBLES_IN_CHAT = b.comment("Each line a bubble shows within 24 blocks also in the chat. "
                + "false = only the bubble.").define("bubblesInChat", false);
        // defineInRange bounds the stored value to 50..200, so bubbleScale normally yields a
        // factor between 0.5 and 2.0.
        BUBBLE_SIZE = b.comment("Size of the speech bubbles in percent of the normal size. "
                + "100 = normal.").defineInRange("bubbleSizePercent", 100, 50, 200);
        // pop closes the "people" section before build, so all four keys sit under people in the
        // file.
        b.pop();
        SPEC = b.build();
    }

    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    public static boolean badges() { return on(BADGES); }

    public static boolean bubbles() { return on(BUBBLES); }

    public static boolean bubblesInChat() { return on(BUBBLES_IN_CHAT); }

    /** The bubble size as a factor (100 = 1.0). */
    public static float bubbleScale() {
        // A stored 150 gives 150 / 100f = 1.5; before loading, the default 100 gives 1.0.
        int pct = SPEC.isLoaded() ? BUBBLE_SIZE.get() : BUBBLE_SIZE.getDefault();
        return pct / 100f;
    }

    /**
     * Shared by the three boolean getters, so each one falls back to its default in the same way
     * while the file is unloaded.
     */
    private static boolean on(ForgeConfigSpec.BooleanValue v) {
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }
}
