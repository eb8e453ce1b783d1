package com.nornelio.dmzsparking.comfort;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Story comforts the player chooses for himself: how the dialogue boxes are
 * painted, whether the pending rewards hint is shown and how many painted
 * spectators stand around the ring.
 *
 * <p>The rules are {@link ComfortConfig}.
 */
public final class ComfortClientConfig {

    /**
     * Relative to the config folder, so this file sits in the dmzsparking subfolder beside
     * comfort.toml.
     */
    public static final String FILE = "dmzsparking/comfort-client.toml";

    /** The mod's own night-blue-and-gold box for every conversation. */
    public static final String ALL = "sparking";
    /** Night blue and gold in the story's conversations, the box as before elsewhere. */
    public static final String STORY = "story";
    /** The dialogue box as DragonMineZ paints it, in green. */
    public static final String DMZ = "dmz";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.ConfigValue<String> DIALOGUE;
    static final ForgeConfigSpec.BooleanValue REWARD_HINT;
    static final ForgeConfigSpec.IntValue CROWD;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Story comforts you see.").push("comfort");

        // The three constants are the values written to the file; renaming one leaves existing
        // files holding a value outside the list, which defineInList then rejects.
        DIALOGUE = b.comment("Dialogue boxes: \"sparking\" = night blue and gold for every conversation, "
                        + "\"story\" = only for this mod's story, \"dmz\" = DragonMineZ' green.")
                .defineInList("dialogueLook", ALL, List.of(ALL, STORY, DMZ));
        REWARD_HINT = b.comment("true = a small line above the hotbar while story rewards wait to be claimed. "
                        + "false = only the menu says it.")
                .define("rewardHint", true);
        // 200 is the largest crowd CrowdNet.check places and tests.
        CROWD = b.comment("Painted spectators around the ring at the story's tournaments, in figures. "
                        + "0 = no crowd.")
                .defineInRange("crowd", 64, 0, 200);

        b.pop();
        SPEC = b.build();
    }

    private ComfortClientConfig() {}

    /** Registers the file as a client config. */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, FILE);
    }

    /**
     * Each fallback equals the default defined above, so the answer is the same before and after
     * the file loads; change both together.
     */
    public static String dialogueLook() { return ComfortConfig.read(DIALOGUE::get, ALL); }
    public static boolean rewardHint()  { return ComfortConfig.read(REWARD_HINT::get, true); }
    /** Painted spectators around the ring, in figures; 0 turns the crowd off. */
    public static int crowd() { return ComfortConfig.read(CROWD::get, 64); }
}
