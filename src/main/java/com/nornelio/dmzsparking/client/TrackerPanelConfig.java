/*
 * Keeps the story tracker panel's placement and look, plus the fight-offer plate toggle, in a
 * client-side Forge config. The static block builds one spec with a trackerPanel table and a
 * fightOffer table, and register() hands it to Forge under FILE. now() and offerPlate() read the
 * live values, and set() and setOfferPlate() write them back and save. Until Forge has loaded the
 * file, reads return the defaults and writes are dropped.
 */
package com.nornelio.dmzsparking.client;

import java.util.Arrays;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** Where the story tracker panel sits, and how big it is, on this machine, kept in
    tracker-client.toml. */
public final class TrackerPanelConfig {

    public static final String FILE = "dmzsparking/tracker-client.toml";
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.ConfigValue<String> CORNER;
    static final ForgeConfigSpec.IntValue OFFSET_X, OFFSET_Y, SIZE, OPACITY;
    static final ForgeConfigSpec.BooleanValue HIDE_IN_COMBAT;
    static final ForgeConfigSpec.BooleanValue OFFER_PLATE;

    static {
        var b = new ForgeConfigSpec.Builder();
        b.comment("Story tracker panel.").push("trackerPanel");
        // Only names of Corner are accepted, and Corner.named falls back to BOTTOM_RIGHT for
        // anything else as well.
        CORNER = b.comment("Screen corner of the panel.")
                .defineInList("corner", TrackerPanelLayout.Corner.BOTTOM_RIGHT.name(), cornerNames());
        // Range bounds come from TrackerPanelLayout, so the file accepts the same ranges that
        // Settings.clamped enforces.
        OFFSET_X = b.comment("GUI pixels from the side edge. 0 = default margin.")
                .defineInRange("offsetX", 0, 0, TrackerPanelLayout.MAX_OFFSET);
        OFFSET_Y = b.comment("GUI pixels from the top or bottom edge. 0 = default margin.")
                .defineInRange("offsetY", 0, 0, TrackerPanelLayout.MAX_OFFSET);
        SIZE = b.comment("Size in percent.")
                .defineInRange("size", 100, TrackerPanelLayout.MIN_SIZE, TrackerPanelLayout.MAX_SIZE);
        OPACITY = b.comment("Background opacity in percent. 0 = no background.")
                .defineInRange("opacity", TrackerPanelLayout.DEFAULT_OPACITY, 0, 100);
        HIDE_IN_COMBAT = b.comment(
                        "Hides panel and arrow during a fight. false = always shown.")
                .define("hideInCombat", false);
        // Popping closes trackerPanel, so the plate option sits in its own fightOffer table rather
        // than inside the panel's.
        b.pop();

        b.comment("Plate over a waiting story enemy.").push("fightOffer");
        OFFER_PLATE = b.comment(
                        "Shows a plate with name and strength over a waiting story enemy. false = no plate.")
                .define("plate", true);
        b.pop();
        // Built once in static init, so every ConfigValue field is assigned before any method can
        // touch it.
        SPEC = b.build();
    }

    private TrackerPanelConfig() {}

    private static List<String> cornerNames() {
        return Arrays.stream(TrackerPanelLayout.Corner.values()).map(TrackerPanelLayout.Corner::name).toList();
    }

    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    /** The panel as it stands right now, or the defaults while the config is not loaded. */
    public static TrackerPanelLayout.Settings now() {
        try {
            TrackerPanelLayout.Corner c = TrackerPanelLayout.Corner.named(CORNER.get());
            return new TrackerPanelLayout.Settings(c, OFFSET_X.get(), OFFSET_Y.get(),
                    SIZE.get(), OPACITY.get(), HIDE_IN_COMBAT.get());
        } catch (IllegalStateException notLoaded) {
            return TrackerPanelLayout.Settings.DEFAULT;
        }
    }

    /** Whether a story enemy waiting for the fight shows a plate; yes while the config is not loaded. */
    public static boolean offerPlate() {
        try {
            return OFFER_PLATE.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** Turns the plate over waiting enemies on or off and saves it. */
    public static void setOfferPlate(boolean on) {
        try {
            // Before loading, set throws and the toggle is silently lost, with nothing saved.
            OFFER_PLATE.set(on);
            SPEC.save();
        } catch (IllegalStateException ignored) {}
    }

    /** Writes a settings struct out and saves the file. */
    public static void set(TrackerPanelLayout.Settings s) {
        // All six values are set before a single save, so the file is written once per change; an
        // unloaded config drops the whole change.
        try {
            CORNER.set(s.corner().name());
            OFFSET_X.set(s.offsetX());
            OFFSET_Y.set(s.offsetY());
            SIZE.set(s.size());
            OPACITY.set(s.opacity());
            HIDE_IN_COMBAT.set(s.hideInCombat());
            SPEC.save();
        } catch (IllegalStateException ignored) {}
    }
}
