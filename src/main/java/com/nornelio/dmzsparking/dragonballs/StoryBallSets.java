package com.nornelio.dmzsparking.dragonballs;

import com.dragonminez.common.dragonball.DragonBallPackManager;
import com.dragonminez.common.dragonball.DragonBallSetAssetDefinition;
import com.dragonminez.common.dragonball.DragonBallSetDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.Level;

/**
 * The two story ball sets, Black Star and Corrupted, added to DragonMineZ' ball definitions.
 */
public final class StoryBallSets {

    private StoryBallSets() {}

    /**
     * Block and item model names derive from these ids, e.g. "sparking_black_star_dball4".
     * Renaming them changes every such path, including those matched in glowItemModel and check.
     */
    public static final String BLACK_STAR = "sparking_black_star";
    public static final String CORRUPTED = "sparking_corrupted";

    /** The story ball set of a personal ball. */
    public static String set(PersonalBalls.Kind kind) {
        // Any kind other than BLACK_STAR maps to the corrupted set.
        return kind == PersonalBalls.Kind.BLACK_STAR ? BLACK_STAR : CORRUPTED;
    }

    /** The block a ball is placed as, at this star rating. */
    public static String block(PersonalBalls.Kind kind, int star) {
        // e.g. CORRUPTED at 7 stars gives "sparking_corrupted_dball7".
        return set(kind) + "_dball" + star;
    }

    // -- the assets ------------------------------------------------------------------------

    /** The asset definition of a set: its block, item textures, model, animation and block texture. */
    static DragonBallSetAssetDefinition asset(PersonalBalls.Kind kind) {
        // Texture names use the short look, "black_star" or "corrupted", not the set id.
        String look = kind == PersonalBalls.Kind.BLACK_STAR ? "black_star" : "corrupted";
        String ns = "dmzsparking:";
        // glowItemModel fills the %d with the star, e.g. 7 gives
        // "dmzsparking:item/corrupted_dball7".
        return new DragonBallSetAssetDefinition(
                set(kind) + "_ballset",
                ns + "block/" + look + "_dballblock",
                ns + "item/" + look + "_dball%d",
                // DragonMineZ' own ball model and animation
                "dragonminez:geo/block/dball.geo.json",
                "dragonminez:animations/block/dball.animation.json",
                ns + "textures/block/" + look + "_dballblock",
                null, null);
    }

    static DragonBallSetDefinition definition(PersonalBalls.Kind kind) {
        Map<Integer, String> blocks = new LinkedHashMap<>();
        // Stars 1 to 7 in order; the LinkedHashMap keeps that order.
        for (int star = 1; star <= 7; star++) {
            blocks.put(star, block(kind, star));
        }
        // The asset id passed here, set id plus "_ballset", must equal the id that asset() builds,
        // or the set finds no assets.
        return new DragonBallSetDefinition(set(kind),
                Set.of(Level.f_46428_.m_135782_()),
                () -> 1, () -> 1, 5,
                blocks,
                set(kind) + "_ballset",
                name(kind),
                false);
    }

    static String name(PersonalBalls.Kind kind) {
        return kind == PersonalBalls.Kind.BLACK_STAR ? "Black Star" : "Corrupted";
    }

    // -- naming and glow -------------------------------------------------------------------

    /**
     * A story ball's display name, or null for any other set: DragonMineZ' own balls keep their
     * own names.
     */
    public static String ballName(String setId, int star) {
        for (PersonalBalls.Kind kind : PersonalBalls.Kind.values()) {
            if (set(kind).equals(setId)) {
                // §9 colours the set name blue and §r resets it before "Dragon Ball". Without the
                // codes the name reads e.g. "Black Star Dragon Ball (4 Star)".
                return "\u00a79" + name(kind) + " \u00a7rDragon Ball (" + star + " Star)";
            }
        }
        return null;
    }

    /** Whether the balls of a set glow; only the corrupted set does. */
    public static boolean glows(String setId) {
        return CORRUPTED.equals(setId);
    }

    /** The glow colour as red, green, blue. */
    public static final float[] GLOW = {0.25f, 0.55f, 1.0f};

    /**
     * The full-bright item model of a corrupted ball, for its item model path; null for
     * everything else.
     */
    public static String glowItemModel(String path) {
        // Only the exact item model paths of the seven corrupted balls match. Block model paths
        // and every other set give null.
        for (int star = 1; star <= 7; star++) {
            if (path.equals("models/item/" + block(PersonalBalls.Kind.CORRUPTED, star) + ".json")) {
                // The forge item_layers loader with block and sky light at 15 draws the layer
                // full-bright whatever the world light. orElseThrow cannot fail, since asset()
                // always sets the format.
                return "{\"parent\":\"forge:item/default\",\"loader\":\"forge:item_layers\","
                        + "\"textures\":{\"layer0\":\""
                        + String.format(asset(PersonalBalls.Kind.CORRUPTED)
                                .getInventoryTextureFormat().orElseThrow(), star) + "\"},"
                        + "\"forge_data\":{\"layers\":{\"0\":{\"block_light\":15,\"sky_light\":15}}}}";
            }
        }
        return null;
    }

    /** Verifies the names and the glow. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // String.valueOf turns a null name into "null", so a missing name fails the comparison
        // instead of throwing. The regex strips the § codes.
        String plain = String.valueOf(ballName("sparking_black_star", 4)).replaceAll("\u00a7.", "");
        if (!plain.equals("Black Star Dragon Ball (4 Star)")) {
            wrong.add("Black Star name reads \"" + plain + "\"");
        }
        if (ballName("earth", 4) != null || ballName("demon", 1) != null) {
            wrong.add("DragonMineZ' own balls renamed");
        }
        if (!glows("sparking_corrupted") || glows("sparking_black_star") || glows("earth")
                || glows("namek") || glows("demon")) {
            wrong.add("wrong set glows");
        }
        String model = glowItemModel("models/item/sparking_corrupted_dball7.json");
        if (model == null || !model.contains("dmzsparking:item/corrupted_dball7")
                || !model.contains("\"block_light\":15")) {
            wrong.add("corrupted 7 star item model: " + model);
        }
        if (glowItemModel("models/item/sparking_black_star_dball7.json") != null
                || glowItemModel("models/item/dball7.json") != null
                || glowItemModel("models/block/sparking_corrupted_dball7.json") != null) {
            wrong.add("item model replaced outside the blue set");
        }
        return wrong;
    }

    /** Adds both sets unless already defined; existing definitions stay untouched. */
    public static void addMissing(DragonBallPackManager.LoadedDefinitions loaded) {
        for (PersonalBalls.Kind kind : PersonalBalls.Kind.values()) {
            DragonBallSetAssetDefinition asset = asset(kind);
            // putIfAbsent lets a pack's own definition with the same id win; nothing already
            // loaded is replaced.
            loaded.ballSetAssets.putIfAbsent(asset.getId(), asset);
            loaded.ballSets.putIfAbsent(set(kind), definition(kind));
        }
    }
}
