// Stand-in for DragonMineZ's com.dragonminez.common.hair.HairCodec (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

import java.util.Base64;

/**
 * Hair codes: Base64 of "name;color;" then one entry per strand "v,length,curve" (v 0/1), strands
 * separated by '|', faces in HairFace order.
 */
public final class HairCodec {
    private HairCodec() {
    }

    public static String toCode(CustomHair hair) {
        StringBuilder b = new StringBuilder(hair.getName()).append(';').append(hair.getGlobalColor()).append(';');
        boolean first = true;
        for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
            for (CustomHair.Strand s : hair.getStrands(f)) {
                if (!first) b.append('|');
                first = false;
                b.append(s.isVisible() ? 1 : 0).append(',').append(s.getLength()).append(',').append(s.getCurve());
            }
        }
        return Base64.getEncoder().encodeToString(b.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The hair of a code, or null when the code is unreadable. */
    public static CustomHair fromCode(String code) {
        if (code == null || code.isEmpty()) return null;
        try {
            String text = new String(Base64.getDecoder().decode(code), java.nio.charset.StandardCharsets.UTF_8);
            String[] parts = text.split(";", 3);
            if (parts.length < 3) return null;
            CustomHair hair = new CustomHair();
            hair.setName(parts[0]);
            hair.setGlobalColor(parts[1]);
            String[] strands = parts[2].isEmpty() ? new String[0] : parts[2].split("\\|");
            int i = 0;
            for (CustomHair.HairFace f : CustomHair.HairFace.values()) {
                for (CustomHair.Strand s : hair.getStrands(f)) {
                    if (i >= strands.length) return hair;
                    String[] v = strands[i++].split(",");
                    s.setVisible("1".equals(v[0]));
                    if (v.length > 1) s.setLength(Float.parseFloat(v[1]));
                    if (v.length > 2) s.setCurve(Float.parseFloat(v[2]));
                }
            }
            return hair;
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException bad) {
            return null;
        }
    }
}
