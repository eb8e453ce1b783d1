package com.nornelio.dmzsparking.warp;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** The client's own camera setting for the angel warp. */
public final class AngelWarpClientConfig {
    /**
     * This file is separate from AngelWarpConfig.FILE. Both have an angelWarp section with a
     * cameraFollows key, but they are different specs.
     */
    public static final String FILE = "dmzsparking/angel-warp-client.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue CAMERA;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Angel warp camera.").push("angelWarp");
        CAMERA = b.comment("The camera rises and follows the group during the warp. false = it stays at your eyes.")
                .define("cameraFollows", true);
        b.pop();
        SPEC = b.build();
    }

    private AngelWarpClientConfig() {
    }

    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    public static boolean follows() {
        // Reads through AngelWarpConfig.read, so a call before the client config is loaded returns
        // true instead of throwing.
        return AngelWarpConfig.read(CAMERA, true);
    }

    /** Flips and saves the setting. Does nothing before the spec is live. */
    public static void toggle() {
        try {
            // get and set throw IllegalStateException until the config is loaded. A toggle in that
            // window is dropped.
            CAMERA.set(!CAMERA.get());
            CAMERA.save();
        } catch (IllegalStateException tooEarly) {
            // No spec yet, nothing to save.
        }
    }
}
