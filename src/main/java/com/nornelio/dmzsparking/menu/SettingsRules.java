package com.nornelio.dmzsparking.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The numbers, steps and behaviours behind the Settings menu. Pure java: nothing here touches the
 * game, so {@link #selfTest()} checks it without a client.
 *
 * <p>All sizes are in GUI pixels.
 */
public final class SettingsRules {
    /** The file list's widest width. */
    public static final int WIDE = 236;
    /** The file editor's widest width. */
    public static final int EDITOR = 250;
    /** The camera control's size, and the free middle left beside the file list. */
    public static final int CAMERA_WIDTH = 150;
    public static final int CAMERA_HEIGHT = 172;
    public static final int FREE = 150;

    private SettingsRules() {}

    /**
     * The file list: the left plate, at most {@link #WIDE} wide and always leaving a free middle
     * of 150 pixels.
     */
    public static FrameRules.Box wide(final int uiWidth, final int uiHeight) {
        FrameRules.Box side = FrameRules.plates(uiWidth, uiHeight).left();
        // The 16 and 150 keep two 8-pixel margins plus the camera's width free. At 480 wide that
        // is min(236, 314) = 236; at 380 wide it drops to 214.
        int width = Math.min(WIDE, uiWidth - 16 - SettingsRules.CAMERA_WIDTH);
        return new FrameRules.Box(side.x(), side.y(), width, side.h());
    }

    /**
     * The file editor, at the right edge. It is never wider than the space left beside the list,
     * so it cannot overflow the edge on a small screen.
     */
    public static FrameRules.Box editor(final int uiWidth, final int uiHeight) {
        FrameRules.Box list = FrameRules.plates(uiWidth, uiHeight).left();
        // The space is measured from the plates' left box plus an 8-pixel gap, not from wide(). At
        // 480 wide the mockup gives 250, so the editor lands at x = 222.
        int width = Math.min(EDITOR, uiWidth - 8 - (list.right() + 8));
        // The editor is flush to an 8-pixel inset from the right edge, whatever its width.
        return new FrameRules.Box(uiWidth - 8 - width, list.y(), width, list.h());
    }

    /**
     * The floating camera control, a small window centred on the list's height, at the left or the
     * right shoulder.
     */
    public static FrameRules.Box camera(final int uiWidth, final int uiHeight, final boolean leftShoulder) {
        FrameRules.Box side = FrameRules.plates(uiWidth, uiHeight).left();
        // The height is capped by the list's height, so a short screen shrinks the control instead
        // of letting it overrun. For a 200-high list it is 172, placed 14 below the list's top.
        int height = Math.min(CAMERA_HEIGHT, side.h());
        int y = side.y() + (side.h() - height) / 2;
        int width = CAMERA_WIDTH;
        // The control sits 8 pixels in from either edge. It does not depend on the list's
        // position.
        int x = leftShoulder ? 8 : uiWidth - 8 - width;
        return new FrameRules.Box(x, y, width, height);
    }

    // --- the file list's rows --------------------------------------------------------------------

    /** What a setting's value is, which is all its steps and its display depend on. */
    public enum Kind { INT, FLOAT, BOOLEAN, ACTION }

    /**
     * One Left/Right press changing a value: booleans flip, ints step by 1 (5 with shift), floats
     * step, clamp and round to the hundredth, actions stay as they are.
     */
    public static float step(Kind kind, float value, int direction, boolean keyed, boolean wide,
            float min, float max) {
        return switch (kind) {
            // Any positive value counts as on. The direction is ignored, so Left and Right both
            // flip.
            case BOOLEAN -> value > 0f ? 0f : 1f;
            // This does not round, so it stays whole only if the value and the bounds are whole.
            // For example, 98 stepped by 5 with shift is clamped to 100.
            case INT -> clamp(value + direction * (wide ? 5 : 1), min, max);
            case FLOAT -> {
                // The keyed pair gives 0.05 and 0.25 with shift; otherwise the steps are 0.1 and
                // 1.
                float step = keyed ? (wide ? 0.25f : 0.05f) : (wide ? 1f : 0.1f);
                // Round to the hundredth so a float steps cleanly instead of to 0.30000000596.
                yield Math.round(clamp(value + direction * step, min, max) * 100f) / 100f;
            }
            // An action has no value to change, so it comes back untouched.
            case ACTION -> value;
        };
    }

    private static float clamp(float v, float min, float max) {
        // When min exceeds max, anything below min returns min, even though min is above max.
        return v < min ? min : Math.min(v, max);
    }

    /** The filter: the query is trimmed and lowercased, the empty filter shows everything. */
    public static boolean matches(final String query, final String name, final String category) {
        // The query may be null, but name and category must not be, since they are lowercased
        // directly.
        String q = normal(query);
        return q.isEmpty()
                || name.toLowerCase(Locale.ROOT).contains(q)
                || category.toLowerCase(Locale.ROOT).contains(q);
    }

    public static String normal(final String query) {
        // A null query becomes empty and so matches everything.
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * How a typed value becomes the JSON its file held. A boolean is true only for the text "true";
     * a number is parsed as JSON and falls back to the initial text; otherwise "true"/"false" become
     * booleans, number-shaped text becomes its number, and anything else stays a string.
     */
    public static JsonElement coerce(final String value, final String initial,
            final boolean wasBoolean, final boolean wasNumber) {
        if (wasBoolean) {
            // Only "true" counts as true, in any case, with the text trimmed. Any other text, such
            // as "yes", gives false.
            return new JsonPrimitive("true".equalsIgnoreCase(value.trim()));
        }
        if (wasNumber) {
            try {
                // The trimmed text is parsed as JSON, so "2.5" becomes the number 2.5.
                JsonElement parsed = JsonParser.parseString(value.trim());
                if (parsed.isJsonPrimitive() && parsed.getAsJsonPrimitive().isNumber()) {
                    return parsed;
                }
                return new JsonPrimitive(initial);
            } catch (Exception notNumber) {
                // Not parseable, so the value falls back to the initial text as a string.
                return new JsonPrimitive(initial);
            }
        }
        // Only the literals "true"/"false" become booleans, and a number-shaped string becomes its
        // number. A bare string stays a string.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return new JsonPrimitive(Boolean.parseBoolean(value.toLowerCase(Locale.ROOT)));
        }
        try {
            // Double.parseDouble only gates the conversion; the JSON parse then supplies the
            // element.
            Double.parseDouble(value.trim());
            return JsonParser.parseString(value.trim());
        } catch (Exception notNumber) {
            return new JsonPrimitive(value);
        }
    }

    /** Whether the editor is read-only: a server file that is not client-only. */
    public static boolean readOnly(final boolean viewingServer, final boolean clientOnly) {
        return viewingServer && !clientOnly;
    }

    /** Checks every rule above, returning the parts that fail. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        for (int[] size : MenuSizes.all()) {
            int w = size[0];
            int h = size[1];
            String at = w + "x" + h + ": ";
            FrameRules.Box list = FrameRules.plates(w, h).left();
            FrameRules.Box wide = wide(w, h);
            FrameRules.Box editor = editor(w, h);
            // The list must leave at least CAMERA_WIDTH to its right and be at least 200 wide, on
            // every listed size.
            if (wide.right() > w - CAMERA_WIDTH || wide.w() < 200) {
                out.add(at + "wide plate leaves no free middle or is too narrow " + wide);
            }
            if (editor.overlaps(list) || editor.x() < 0 || editor.right() > w
                    || editor.w() < 200) {
                out.add(at + "file editor overlaps the list or leaves the screen " + editor);
            }
            for (boolean shoulder : new boolean[] {false, true}) {
                FrameRules.Box camera = camera(w, h, shoulder);
                if (camera.x() < 0 || camera.right() > w || camera.bottom() > list.bottom()
                        || camera.y() < list.y() || camera.h() < 150) {
                    out.add(at + "camera plate does not fit " + camera);
                }
            }
        }
        // The smallest screen against the approved mockup.
        if (!wide(480, 270).equals(new FrameRules.Box(8, 8, WIDE, 200))
                || !editor(480, 270).equals(new FrameRules.Box(222, 8, EDITOR, 200))) {
            out.add("480x270 is not the approved mockup: "
                    + wide(480, 270) + " " + editor(480, 270));
        }
        // The steps: clamp and round to the hundredth, shift coarse.
        if (step(Kind.FLOAT, 0.75f, 1, true, false, 0.5f, 2.5f) != 0.8f
                || step(Kind.FLOAT, 2.4f, 1, true, true, 0.5f, 2.5f) != 2.5f
                || step(Kind.FLOAT, 0.75f, -1, false, false, 0.2f, 2.0f) != 0.65f
                || step(Kind.INT, 98f, 1, false, true, 0f, 100f) != 100f
                || step(Kind.INT, 0f, -1, false, false, 0f, 2f) != 0f
                || step(Kind.BOOLEAN, 1f, 1, false, false, 0f, 1f) != 0f) {
            out.add("a value does not step as DragonMineZ' settings step it");
        }
        // The filter: case-blind over the name and over the category, whitespace trimmed.
        if (!matches("  AURA ", "My Aura - 3D Style", "Visuals")
                || !matches("vis", "Tutorials", "Visuals") || matches("zzz", "Tutorials", "Interface")
                || !matches("", "x", "y")) {
            out.add("the search does not find as DragonMineZ' does");
        }
        // Booleans as booleans in every case, numbers as numbers, a bad number falls back, strings
        // stay strings.
        if (!coerce("TRUE ", "false", true, false).getAsBoolean()
                || coerce("{", "3", false, true).getAsInt() != 3
                || coerce("2.5", "1", false, true).getAsDouble() != 2.5
                || !coerce("false", "x", false, false).isJsonPrimitive()
                || coerce("false", "x", false, false).getAsBoolean()
                || !coerce("7", "x", false, false).getAsJsonPrimitive().isNumber()
                || !"sparking".equals(coerce("sparking", "smooth", false, false).getAsString())) {
            out.add("a typed config value does not come back as DragonMineZ' editor writes it");
        }
        // Read-only is a server file that is not client-only, and only that.
        if (!readOnly(true, false) || readOnly(true, true) || readOnly(false, false)) {
            out.add("a server file is writable, or a client file is not");
        }
        // SettingsFit's failures are appended to the same list, so one call reports both.
        out.addAll(SettingsFit.selfTest());
        return out;
    }
}
