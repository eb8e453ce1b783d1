package com.nornelio.dmzsparking.client.aura;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The player's choice of Ultra Instinct aura, kept in their own {@code config/dmzsparking/aura-client.toml}.
 *
 * <p>Holds the quality and a diagnostics switch.
 */
public final class SilhouetteAuraConfig {

    public static final String FILE = "dmzsparking/aura-client.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.ConfigValue<String> QUALITY;
    static final ForgeConfigSpec.BooleanValue DIAGNOSTICS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Ultra Instinct silhouette aura.").push("silhouetteAura");
        // defineInList makes Forge correct any value outside QUALITIES back to "high".
        QUALITY = b.comment("\"high\", \"low\" (for weak graphics) or \"off\" (DragonMineZ' aura)."
                        + " Off by itself with a shader pack.")
                .defineInList("quality", "high", SilhouetteRules.QUALITIES);
        DIAGNOSTICS = b.comment("Logs what the aura draws and checks for GL errors, for bug reports."
                        + " false = off.")
                .define("diagnostics", false);
        b.pop();
        SPEC = b.build();
    }

    private SilhouetteAuraConfig() {
    }

    /** Registers the client config file. */
    public static void register() {
        // CLIENT type: each player has their own file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    public static int quality() {
        try {
            // Index into QUALITIES; an unknown value gives -1, clamped to 0.
            return Math.max(0, SilhouetteRules.QUALITIES.indexOf(QUALITY.get()));
        } catch (IllegalStateException notLoaded) {
            // The config is read before Forge has loaded it.
            return 2;
        }
    }

    /** Whether diagnostic logging is on; false before the config is loaded. */
    static boolean diagnostics() {
        try {
            return DIAGNOSTICS.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }
}
