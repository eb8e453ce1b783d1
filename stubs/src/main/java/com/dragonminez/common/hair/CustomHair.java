// Stand-in for DragonMineZ's com.dragonminez.common.hair.CustomHair (DragonMineZ can't be had here).
package com.dragonminez.common.hair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** A custom hair: a name, a colour, and strands on each face of the head. */
public class CustomHair {
    public static final int STRANDS_PER_FACE = 16;

    /** A side of the head; strand ids run on across the faces. */
    public enum HairFace {
        FRONT, BACK, LEFT, RIGHT, TOP;

        /** The id of a strand of this face, counted over all faces. */
        public int strandId(int index) { return ordinal() * STRANDS_PER_FACE + index; }
    }

    /** One strand: shown or not, length, bend and colour (null for the hair colour). */
    public static class Strand {
        private boolean visible;
        private float length = 1.0F;
        private float curve;
        private String color;

        public boolean isVisible() { return visible; }
        public void setVisible(boolean v) { visible = v; }
        public float getLength() { return length; }
        public void setLength(float v) { length = v; }
        public float getCurve() { return curve; }
        public void setCurve(float v) { curve = v; }
        public String getColor() { return color; }
        public void setColor(String v) { color = v; }

        public Strand copy() {
            Strand s = new Strand();
            s.visible = visible; s.length = length; s.curve = curve; s.color = color;
            return s;
        }
    }

    private String name = "";
    private String globalColor = "#000000";
    private final Map<HairFace, List<Strand>> strands = new EnumMap<>(HairFace.class);

    public CustomHair() {
        for (HairFace f : HairFace.values()) {
            List<Strand> list = new ArrayList<>();
            for (int i = 0; i < STRANDS_PER_FACE; i++) list.add(new Strand());
            strands.put(f, list);
        }
    }

    public String getName() { return name; }
    public void setName(String v) { name = v == null ? "" : v; }
    public String getGlobalColor() { return globalColor; }
    public void setGlobalColor(String v) { globalColor = v; }
    public Strand getStrand(HairFace face, int index) { return strands.get(face).get(index); }
    public List<Strand> getStrands(HairFace face) { return strands.get(face); }

    public int getVisibleStrandCount() {
        int n = 0;
        for (List<Strand> list : strands.values()) for (Strand s : list) if (s.isVisible()) n++;
        return n;
    }

    public boolean isEmpty() { return getVisibleStrandCount() == 0; }

    public CustomHair copy() {
        CustomHair h = new CustomHair();
        h.name = name;
        h.globalColor = globalColor;
        for (HairFace f : HairFace.values()) {
            List<Strand> list = h.strands.get(f);
            for (int i = 0; i < STRANDS_PER_FACE; i++) list.set(i, strands.get(f).get(i).copy());
        }
        return h;
    }
}
