package com.nornelio.dmzsparking.client.wish;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Whose wish screen opens when the dragon is used.
 *
 * <p>One client switch in {@code dmzsparking/client.toml}.</p>
 */
public final class WishScreenConfig {

    public static final String FILE = "dmzsparking/client.toml";

    /** The names of the choices as they stand in the file and as they are compared. */
    public static final String OURS = "sparking";
    public static final String DMZ = "dmz";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.ConfigValue<String> SCREEN;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("The dragon's wish screen.").push("wishes");
        SCREEN = builder
                .comment("\"sparking\" = this mod's wish screen with confirmations. \"dmz\" = DragonMineZ' own.")
                .defineInList("screen", OURS, List.of(OURS, DMZ));
        builder.pop();
        SPEC = builder.build();
    }

    private WishScreenConfig() {
    }

    public static void register() {
        // A CLIENT config, so each player keeps his own choice in his own file.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    /** Our screen or DragonMineZ' own? Anything but the exact name gives ours back. */
    public static boolean useOurs() {
        try {
            // The comparison is exact and case-sensitive: "DMZ" or "dmz " opens ours.
            return !DMZ.equals(SCREEN.get());
        } catch (IllegalStateException notLoaded) {
            // The config is not loaded yet: ours opens by default.
            return true;
        }
    }
}
