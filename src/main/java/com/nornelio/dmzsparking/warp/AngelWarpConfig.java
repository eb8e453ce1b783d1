/*
 * Holds the server-side settings for the angel warp in one ForgeConfigSpec under the section
 * "angelWarp". The spec and every value handle are built once in the static block. It covers the
 * travel ring and group size, answer time, flight timings, how long the destination stay lasts,
 * two colours checked by the colour predicate, three sound ids and a camera switch. Callers read
 * values through read, which returns a fallback while the spec is not loaded. raiseOldTimings
 * works on the raw text of the file on disk. It backs the file up, checks the copy, then replaces
 * the file through a temp file and an atomic move, and logs the outcome.
 */
package com.nornelio.dmzsparking.warp;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Tuning for the angel warp, in one file anyone can retune. The colours are checked through
 * {@link AngelWarpRules#rgb} so a typo in the file is not accepted.
 */
public final class AngelWarpConfig {
    /**
     * A path relative to the config root, subdirectory included; raiseOldTimings resolves it
     * against the root it is given.
     */
    public static final String FILE = "dmzsparking/angel-warp.toml";

    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue RING;
    static final ForgeConfigSpec.IntValue GROUP;
    static final ForgeConfigSpec.IntValue ASK_SECONDS;
    static final ForgeConfigSpec.IntValue DEPART_TICKS;
    static final ForgeConfigSpec.IntValue WARP_TICKS;
    static final ForgeConfigSpec.IntValue WHIS_SECONDS;

    public static final ForgeConfigSpec.ConfigValue<String> RING_COLOUR;
    public static final ForgeConfigSpec.ConfigValue<String> BAND_COLOUR;
    static final ForgeConfigSpec.ConfigValue<String> STAFF_SOUND;
    static final ForgeConfigSpec.ConfigValue<String> RISE_SOUND;
    static final ForgeConfigSpec.ConfigValue<String> FALL_SOUND;

    public static final ForgeConfigSpec.BooleanValue CAMERA;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Angel warp: Whis' and Zeno's ferry with departure, flight and arrival.").push("angelWarp");
        ENABLED = b.comment("Shows the angel warp and takes the party along. false = instant teleport of the player alone.")
                .define("enabled", true);
        RING = b.comment("Blocks around Whis within which party members are asked to come along.")
                .defineInRange("ringRadius", 5, 1, 16);
        // The default equals the upper bound, so this setting can only be lowered.
        GROUP = b.comment("Players travelling together at most.")
                .defineInRange("maxTravellers", 6, 1, 6);
        ASK_SECONDS = b.comment("Seconds a party member has to answer.")
                .defineInRange("askSeconds", 10, 3, 60);
        // The log in raiseOldTimings names 12, 56 and 30 / 50 as literals. They do not follow
        // these defaults if those change.
        DEPART_TICKS = b.comment("Ticks of the departure.")
                .defineInRange("departTicks", 12, 10, 200);
        // Its default of 56 is also the literal 56 in the raiseOldTimings log line.
        WARP_TICKS = b.comment("Ticks from the light column to the arrival.")
                .defineInRange("warpTicks", 56, 10, 400);
        // The range starts at 0 so that 0 can mean the stay is skipped.
        WHIS_SECONDS = b.comment("Seconds Whis stays at the destination. 0 = leaves at once.")
                .defineInRange("whisStaySeconds", 5, 0, 60);
        // The colour predicate accepts only a String that AngelWarpRules.rgb maps to 0 or more.
        // Anything else fails the check.
        RING_COLOUR = b.comment("Colour of the light's rim, #RRGGBB.")
                .define("ringColour", "#E8FFFF", AngelWarpConfig::colour);
        BAND_COLOUR = b.comment("Colour of the light's outer edge and streaks, #RRGGBB.")
                .define("bandColour", "#7FE8E0", AngelWarpConfig::colour);
        STAFF_SOUND = b.comment("Sound when Whis strikes his staff.")
                .define("staffSound", "dragonminez:staff_slam");
        RISE_SOUND = b.comment("Sound when the light closes.")
                .define("riseSound", "minecraft:block.beacon.activate");
        FALL_SOUND = b.comment("Sound at the arrival.")
                .define("fallSound", "minecraft:block.beacon.deactivate");
        // AngelWarpFx reads this server switch into every picture it sends. AngelWarpClientConfig
        // holds each client's own camera setting under the same key.
        CAMERA = b.comment("true = players may let the camera follow the flight. false = every camera stays at the eyes.")
                .define("cameraFollows", true);
        b.pop();
        // Built only after every define call, so all the handle fields are assigned once class
        // initialisation ends.
        SPEC = b.build();
    }

    private AngelWarpConfig() {
    }

    /** Raises the old flight timings to the approved {@code 12 / 56} where they are at the old defaults. */
    public static void raiseOldTimings(Path configRoot) {
        Path file = configRoot.resolve(FILE);
        try {
            // With NOFOLLOW_LINKS, a missing file or a symbolic link both count as not a regular
            // file. The method then returns without touching anything.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            String before = Files.readString(file);
            String after = AngelWarpRules.raisedTimings(before);
            // A null from raisedTimings means the text needs no change, so no backup is made and
            // nothing is written.
            if (after == null) {
                return;
            }
            // The backup is named after the file plus ".bak-" and the current LocalDate. If that
            // name exists, ".1", ".2" and so on are tried until a free one is found, so an older
            // backup is never overwritten.
            Path copy = file.resolveSibling(file.getFileName() + ".bak-" + LocalDate.now());
            for (int n = 1; Files.exists(copy, LinkOption.NOFOLLOW_LINKS); n++) {
                copy = file.resolveSibling(file.getFileName() + ".bak-" + LocalDate.now() + "." + n);
            }
            // Without REPLACE_EXISTING, the copy fails if the name appeared after the loop. That
            // failure is an IOException and goes to the warning below.
            Files.copy(file, copy);
            // -1 means the two files are identical. Any other result stops the method before the
            // original is touched.
            if (Files.mismatch(file, copy) != -1L) {
                throw new IOException("the copy differs from " + file);
            }
            // The temp file sits in the target's own directory, because ATOMIC_MOVE cannot cross
            // file stores.
            Path stage = Files.createTempFile(file.getParent(), ".angel-warp-", ".tmp");
            try {
                Files.writeString(stage, after);
                // If the move fails, including when ATOMIC_MOVE is unsupported, the original file
                // is left as it was and the staged file is deleted below.
                Files.move(stage, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException staging) {
                try {
                    Files.deleteIfExists(stage);
                } catch (IOException cleanup) {
                    // A failed delete is attached as suppressed, so the staging error is still the
                    // one reported.
                    staging.addSuppressed(cleanup);
                }
                throw staging;
            }
            DMZSparking.LOGGER.info(
                    "[Config] {}: R1 timings still at 30 / 50 ticks raised to the approved {} / {} where unchanged; the file as it was is saved as {}; every other setting kept.",
                    FILE, 12, 56, copy.getFileName());
        } catch (IOException failure) {
            // The original file is intact in every failure path, since the move is the last step,
            // but a backup made before the failure may remain.
            DMZSparking.LOGGER.warn("[Config] {}: R1 timings not raised, the file is unchanged - {}", FILE, failure.toString());
        }
    }

    private static boolean colour(Object value) {
        return value instanceof String text && AngelWarpRules.rgb(text) >= 0;
    }

    /** Returns the fallback while the spec is not loaded yet. */
    public static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // value.get throws IllegalStateException before the spec is loaded. Callers such as
        // AngelWarpFx pass true as the fallback in that case.
        try {
            return value.get();
        } catch (IllegalStateException tooEarly) {
            return fallback;
        }
    }
}
