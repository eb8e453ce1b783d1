// Stand-in for DragonMineZ's com.dragonminez.client.util.ColorUtils (DragonMineZ can't be had here).
package com.dragonminez.client.util;

/** Colour conversions between "#RRGGBB" strings, packed ints, RGB floats and HSV (h 0..360, s/v 0..100). */
public class ColorUtils {
    public static int hexToInt(String hex) {
        if (hex == null) return 0xFFFFFF;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        try {
            return (int) (Long.parseLong(s, 16) & 0xFFFFFFFFL);
        } catch (NumberFormatException bad) {
            return 0xFFFFFF;
        }
    }

    /** RGB as three floats 0..1. */
    public static float[] hexToRgb(String hex) {
        int c = hexToInt(hex);
        return new float[]{((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    public static String intToHex(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    public static String hsvToHex(float hue, float saturation, float value) {
        float h = ((hue % 360f) + 360f) % 360f / 60f;
        float s = Math.max(0f, Math.min(100f, saturation)) / 100f;
        float v = Math.max(0f, Math.min(100f, value)) / 100f;
        float c = v * s;
        float x = c * (1 - Math.abs(h % 2 - 1));
        float m = v - c;
        float r, g, b;
        switch ((int) h) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        int ri = Math.round((r + m) * 255), gi = Math.round((g + m) * 255), bi = Math.round((b + m) * 255);
        return intToHex((ri << 16) | (gi << 8) | bi);
    }

    /** HSV of 0..255 channels: hue 0..360, saturation and value 0..100. */
    public static float[] rgbToHsv(int red, int green, int blue) {
        float r = red / 255f, g = green / 255f, b = blue / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        if (d == 0) h = 0;
        else if (max == r) h = 60 * (((g - b) / d) % 6);
        else if (max == g) h = 60 * (((b - r) / d) + 2);
        else h = 60 * (((r - g) / d) + 4);
        if (h < 0) h += 360;
        float s = max == 0 ? 0 : d / max;
        return new float[]{h, s * 100f, max * 100f};
    }
}
