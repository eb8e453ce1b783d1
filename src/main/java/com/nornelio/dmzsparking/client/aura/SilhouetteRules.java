package com.nornelio.dmzsparking.client.aura;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The decisions of {@link SilhouetteCapture}, held apart from anything that needs the renderer so
 * that {@link #check} can verify them.
 */
public final class SilhouetteRules {

    /** DragonMineZ' hair texture. */
    static final String HAIR_TEXTURE = "dragonminez:textures/entity/races/hair.png";

    /** Render type names containing any of these are effects, not the figure. */
    private static final List<String> NOT_FIGURE = List.of(
            "aura", "lightning", "afterimage", "ki_", "_ki", "flash", "ritual_shell",
            "goo_blob", "smoke", "transformation_mask", "entity_mask", "scouter_lens",
            "assimilation", "eyes", "energy_swirl", "glint", "shadow", "text", "line",
            "emissive", "beam", "trail", "spark", "leash", "beacon",
            "crumbling", "end_portal", "end_gateway", "water_mask", "debug"
    );

    /** The quality settings, lowest first. */
    public static final List<String> QUALITIES = List.of("off", "low", "high");

    /** Target strength while not charging. */
    public static final float STANDING = 0.6f;

    /** Time constant of {@link #follow}. */
    public static final float FOLLOW_MS = 260f;

    /** How long after being drawn a player still counts as replaced. */
    public static final long TICK_GRACE_MS = 120L;

    private SilhouetteRules() {
    }

    /** A draw call's texture, and whether it is the hair. */
    public record Taken(String texture, boolean hair) {
    }

    /** The usual shape:
     *  {@code RenderType[layer:CompositeState[[texture[Optional[namespace:path.png](blur=false, mipmap=false)]]]]}.
     *  Effect layers, types without a texture and anything not of this shape are refused. */
    public static Taken take(String described) {
        // 11 is the length of "RenderType["; the name runs from there to the first colon, e.g.
        // entity_cutout_no_cull.
        if (described == null || !described.startsWith("RenderType[")) return null;
        int colon = described.indexOf(':', 11);
        if (colon < 0) return null;
        String name = described.substring(11, colon).toLowerCase(Locale.ROOT);
        // This is a substring match on the lower-cased name: entity_translucent_emissive is
        // refused through "emissive", dmz_white_flash through "flash".
        if (NOT_FIGURE.stream().anyMatch(name::contains)) return null;
        int at = described.indexOf("texture[Optional[");
        if (at < 0) return null;
        at += "texture[Optional[".length();
        // The texture ends at the first ']'; an empty texture (end == at) is refused.
        int end = described.indexOf(']', at);
        if (end <= at) return null;
        String texture = described.substring(at, end);
        // Only the exact HAIR_TEXTURE string counts as hair.
        return new Taken(texture, texture.equals(HAIR_TEXTURE));
    }

    /** Colours (RGB, 0..1) and parameters of one aura palette. */
    public record Palette(float[] deep, float[] veil, float[] tongue, float[] thread,
                          float[] sheen,
                          float[] hair, float intensity, float speed,
                          float turbulence, float sparkle, float reach, float hairGlow) {
    }

    /**
     * Reads the {@code palettes} object of a palette file. Keys are lower-cased; a palette with a
     * colour that is not {@code #RRGGBB} or a number out of range is left out and named in
     * {@code problems}.
     */
    public static Map<String, Palette> readPalettes(String json, List<String> problems) {
        Map<String, Palette> out = new HashMap<>();
        JsonObject root;
        try {
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException broken) {
            problems.add("palette file is not a JSON object: " + broken.getMessage());
            return out;
        }
        if (!root.has("palettes") || !root.get("palettes").isJsonObject()) {
            problems.add("palette file has no \"palettes\" object");
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("palettes").entrySet()) {
            // Keys that differ only in case share one entry; the later one read replaces the
            // earlier.
            String key = entry.getKey().toLowerCase(Locale.ROOT);
            // Any RuntimeException here, including one from a missing field or a value that is not
            // an object, leaves out only this palette.
            try {
                JsonObject p = entry.getValue().getAsJsonObject();
                out.put(key, new Palette(
                        colour(p, "deep"), colour(p, "veil"), colour(p, "tongue"),
                        colour(p, "thread"), colour(p, "sheen"),
                        colour(p, "hair"),
                        number(p, "intensity", 0f, 3f),
                        number(p, "speed", 0f, 4f),
                        number(p, "turbulence", 0f, 3f),
                        number(p, "sparkle", 0f, 3f),
                        number(p, "reach", 0.2f, 3f),
                        number(p, "hairGlow", 0f, 2f)));
            } catch (RuntimeException broken) {
                problems.add("palette " + key + " left out: " + broken.getMessage());
            }
        }
        return out;
    }

    /** A strict {@code #RRGGBB}; anything else is refused. */
    private static float[] colour(JsonObject p, String name) {
        String hex = p.get(name).getAsString();
        if (!hex.matches("#[0-9a-fA-F]{6}"))
            throw new IllegalArgumentException(name + " is not #RRGGBB: " + hex);
        // Example: #808080 gives 128/255 ≈ 0.502 for each channel.
        int rgb = Integer.parseInt(hex.substring(1), 16);
        return new float[]{(rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f, (rgb & 0xff) / 255f};
    }

    /** A number within {@code min..max}; anything else is refused. */
    private static float number(JsonObject p, String name, float min, float max) {
        float v = p.get(name).getAsFloat();
        // Written negated so that NaN, which fails both comparisons, is refused too.
        if (!(v >= min && v <= max))
            throw new IllegalArgumentException(name + " outside " + min + ".." + max + ": " + v);
        return v;
    }

    /**
     * Screen-space box {@code {x, y, width, height}} around {@code count} points (x, y pairs) plus
     * a margin, clipped to {@code width} by {@code height}; null when nothing is left.
     */
    public static int[] cutOut(float[] points, int count, float margin, int width, int height) {
        // points must hold at least 2 × count floats.
        if (count <= 0) return null;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            x0 = Math.min(x0, points[2 * i]);
            x1 = Math.max(x1, points[2 * i]);
            y0 = Math.min(y0, points[2 * i + 1]);
            y1 = Math.max(y1, points[2 * i + 1]);
        }
        // Floor and ceil round outward, then the box is clamped to the screen. Example: points
        // (10,20) and (30,5) with margin 4 give x 6..34 and y 1..24, so {6, 1, 28, 23}.
        int ix0 = Math.max(0, (int) Math.floor(x0 - margin));
        int iy0 = Math.max(0, (int) Math.floor(y0 - margin));
        int ix1 = Math.min(width, (int) Math.ceil(x1 + margin));
        int iy1 = Math.min(height, (int) Math.ceil(y1 + margin));
        // A box wholly off screen ends with ix1 <= ix0 or iy1 <= iy0 and yields null.
        return ix1 > ix0 && iy1 > iy0 ? new int[]{ix0, iy0, ix1 - ix0, iy1 - iy0} : null;
    }

    /** Target strength: full while charging, {@link #STANDING} otherwise. */
    public static float target(boolean charging) {
        return charging ? 1f : STANDING;
    }

    /**
     * Eases {@code now} toward {@code target} exponentially with the time constant
     * {@link #FOLLOW_MS}; the elapsed time is clamped to 0..1000 ms.
     */
    public static float follow(float now, float target, float elapsedMs) {
        // Negative elapsed time changes nothing. More than 1000 ms acts as 1000, which still
        // leaves about 2% of the gap (e^(−1000/260) ≈ 0.021).
        float dt = Math.max(0f, Math.min(1000f, elapsedMs));
        // Example: 0.6 toward 1 over 16 ms closes about 6% of the gap, giving ≈ 0.624.
        return now + (target - now) * (1f - (float) Math.exp(-dt / FOLLOW_MS));
    }

    /**
     * Whether a player is planned this frame, or was drawn in this or the last frame or within
     * {@link #TICK_GRACE_MS}.
     */
    public static boolean replaced(boolean planned, long drawnFrame, long frame, long drawnAtMs, long nowMs) {
        if (planned) return true;
        // A negative drawnFrame means never drawn and always answers false. Otherwise a frame gap
        // of at most 1, or at most TICK_GRACE_MS since drawing, is enough.
        return drawnFrame >= 0
                && (frame - drawnFrame <= 1 || nowMs - drawnAtMs <= TICK_GRACE_MS);
    }

    /** Rec. 709 luminance, 0..1. */
    public static float brightness(int r, int g, int b) {
        // Each channel is 0..255, so white gives 1.
        return (0.2126f * r + 0.7152f * g + 0.0722f * b) / 255f;
    }

    /** Whether a brightness went from lit to nearly black. */
    public static boolean wentDark(float before, float after) {
        // Both bounds are strict: exactly 0.06 before, or exactly 0.012 after, does not count.
        return before > 0.06f && after < 0.012f;
    }

    /** Self-check of these rules. Returns the failures, empty when all hold. */
    public static List<String> check() {
        List<String> bad = new ArrayList<>();

        String tex = "texture[Optional[%s](blur=false, mipmap=false)]";
        String skin = "RenderType[entity_cutout_no_cull:CompositeState[["
                + tex.formatted("minecraft:textures/entity/steve.png") + "]]]";
        String hair = "RenderType[entity_translucent:CompositeState[["
                + tex.formatted(HAIR_TEXTURE) + "]]]";
        String overlay = "RenderType[dmz_skin_overlay_layering:CompositeState[["
                + tex.formatted("dragonminez:textures/x.png") + "]]]";
        Taken s = take(skin);
        if (s == null || s.hair() || !s.texture().equals("minecraft:textures/entity/steve.png"))
            bad.add("the skin is not taken with its texture");
        Taken h = take(hair);
        if (h == null || !h.hair()) bad.add("DragonMineZ' hair is not taken as hair");
        if (take(overlay) == null) bad.add("an unknown DragonMineZ body type is not taken");
        // Each of these names must be refused through one of the NOT_FIGURE pieces.
        for (String effect : List.of("dragonminez_custom_aura", "energy_swirl",
                "eyes", "dragonminez_custom_lightning",
                "dmz_afterimage_skin_overlay", "entity_shadow",
                "entity_glint", "entity_translucent_emissive",
                "glow_ki", "transformation_mask_tex",
                "dmz_white_flash", "text"))
            if (take("RenderType[" + effect + ":CompositeState[[" + tex.formatted("a:b.png") + "]]]") != null)
                bad.add(effect + " taken as figure");
        if (take("RenderType[entity_cutout:CompositeState[[texture[NO_TEXTURE]]]]") != null)
            bad.add("a type without a texture is taken");
        if (take("entity_cutout") != null || take(null) != null
                || take("RenderType[entity_cutout") != null)
            bad.add("a type that is not a composite render type is taken");

        List<String> problems = new ArrayList<>();
        String good = "{\"deep\":\"#000000\",\"veil\":\"#FFFFFF\",\"tongue\":\"#FF0000\","
                + "\"thread\":\"#00FF00\",\"sheen\":\"#0000FF\",\"hair\":\"#808080\","
                + "\"intensity\":1,\"speed\":1,\"turbulence\":1,\"sparkle\":1,\"reach\":1,\"hairGlow\":1}";
        // "UltraInstinct.Sign" must come back as "ultrainstinct.sign", and each broken palette
        // must add exactly one problem.
        Map<String, Palette> read = readPalettes("{\"palettes\":{"
                + "\"UltraInstinct.Sign\":" + good + ","
                + "\"x.bad\":" + good.replace("#FF0000", "red") + ","
                + "\"x.far\":" + good.replace("\"speed\":1", "\"speed\":9") + "}}", problems);
        Palette sign = read.get("ultrainstinct.sign");
        if (sign == null || sign.tongue()[0] != 1f || sign.tongue()[1] != 0f
                || sign.hair()[0] != (128 / 255f))
            bad.add("a sound palette is not read back as written");
        if (read.containsKey("x.bad") || read.containsKey("x.far") || problems.size() != 2)
            bad.add("a broken colour or an out-of-range number is not left out and named");
        problems.clear();
        if (!readPalettes("[]", problems).isEmpty() || problems.size() != 1)
            bad.add("a file that is no object is not refused");

        int[] r = cutOut(new float[]{10f, 20f, 30f, 5f}, 2, 4f, 100, 100);
        if (r == null || r[0] != 6 || r[1] != 1 || r[2] != 28 || r[3] != 23)
            bad.add("the cut-out does not hold its points plus margin");
        // (-50,-50) and (2,2) with margin 1: the low side clamps to 0 and the high side is ceil(3)
        // = 3, so {0, 0, 3, 3}.
        int[] edge = cutOut(new float[]{-50f, -50f, 2f, 2f}, 2, 1f, 100, 100);
        if (edge == null || edge[0] != 0 || edge[1] != 0 || edge[2] != 3 || edge[3] != 3)
            bad.add("the cut-out is not clipped at the screen's edge");
        if (cutOut(new float[]{-50f, -50f, -20f, -20f}, 2, 1f, 100, 100) != null
                || cutOut(new float[0], 0, 1f, 100, 100) != null)
            bad.add("a cut-out wholly off screen is not empty");

        if (target(true) != 1f || !(target(false) > 0f) || !(target(false) < 1f))
            bad.add("standing is not calmer than charging, or invisible");
        float up = follow(0.6f, 1f, 16f);
        // From 0, 1000 ms reaches about 0.979, hence the 0.97 bound; 5000 ms equals 1000 ms
        // through the clamp.
        if (!(up > 0.6f) || !(up < 1f) || follow(0.6f, 1f, 100000f) > 1f
                || follow(1f, 0.6f, 16f) >= 1f
                || follow(0.3f, 1f, -5f) != 0.3f
                || follow(0f, 1f, 5000f) != follow(0f, 1f, 1000f)
                || follow(0f, 1f, 1000f) < 0.97f)
            bad.add("the strength does not follow its target smoothly and within bounds");
        if (!replaced(true, -1, 10, 0, 0))
            bad.add("a wearer planned in this frame is not replaced");
        if (!replaced(false, 9, 10, 0, 10000))
            bad.add("a wearer drawn in the last frame is not replaced (one frame's grace)");
        if (replaced(false, 8, 10, 0, 10000))
            bad.add("a wearer not drawn for two frames is still replaced");
        // 120 ms after drawing is exactly TICK_GRACE_MS, which still counts.
        if (!replaced(false, 5, 10, 1000, 1120))
            bad.add("a tick-driven ask right after drawing is not replaced");
        if (replaced(false, -1, 10, 0, 0))
            bad.add("a player never drawn is replaced");

        if (!wentDark(0.4f, 0f) || wentDark(0.01f, 0f)
                || wentDark(0.4f, 0.3f) || brightness(255, 255, 255) < 0.999f)
            bad.add("the dark check misreads lit and black");

        return bad;
    }
}
