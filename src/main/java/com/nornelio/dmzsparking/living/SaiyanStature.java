package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Grösse einer Bewohnerin: Skalierung, Box, Augenhöhe und die Zahl der
 * Felder, die ein Pfad für ihre Höhe braucht -- samt einer Selbstprobe.
 */
public final class SaiyanStature {

    /** Breite der Basisbox in Blöcken. */
    public static final float BASE_WIDTH = 0.6f;

    /** Höhe der Basisbox in Blöcken. */
    public static final float BASE_HEIGHT = 1.95f;

    /** Augenhöhe in Anteilen der Box. */
    public static final float EYE_SHARE = 0.85f;

    /** Kleinste Skalierung. */
    public static final float MIN_SCALE = 0.5f;

    /** Grösste Skalierung. */
    public static final float MAX_SCALE = 1.5f;

    /** Oberkante des gezeichneten Kopfes in Modellpixeln. */
    static final float MODEL_CROWN_PX = 32f;
    /** Augenhöhe des Modells in Modellpixeln. */
    static final float MODEL_EYES_PX = 28f;
    /** Unterkante des gezeichneten Kopfes in Modellpixeln. */
    static final float MODEL_HEAD_BASE_PX = 24f;
    /** Grundskalierung des gezeichneten Saiyajin-Modells. */
    static final float DMZ_SAIYAN_SCALE = 0.9375f;

    private SaiyanStature() {}

    /** Zwischen MIN_SCALE und MAX_SCALE gedeckelt; eine kaputte Grösse gibt 1. */
    public static float scale(float size) { return REAL.scale(size); }

    public static float width(float size) { return BASE_WIDTH * scale(size); }

    public static float height(float size) { return REAL.height(size); }

    /** Wo ihr Blick liegt: 1,6575 bei Grösse 1. */
    public static float eyeHeight(float size) { return REAL.eyeHeight(size); }

    interface Rules {
        float scale(float size);
        float height(float size);
        float eyeHeight(float size);
        int pathCells(float height);
    }

    static final Rules REAL = new Rules() {
        @Override public float scale(float size) {
            // NaN, infinity, 0 and negative sizes give 1. Otherwise the size is clamped: 3.0 gives
            // 1.5 and 0.1 gives 0.5.
            if (!Float.isFinite(size) || size <= 0) return 1.0f;
            return Math.max(MIN_SCALE, Math.min(MAX_SCALE, size));
        }
        @Override public float height(float size) { return BASE_HEIGHT * scale(size); }
        @Override public float eyeHeight(float size) { return height(size) * EYE_SHARE; }
        // eine Höhe genau auf einer Blockkante braucht schon das nächste Feld
        @Override public int pathCells(float height) { return (int) Math.floor(height + 1.0f); }
    };

    /** Ob sie unter eine freie Höhe von {@code clearance} Blöcken passt. */
    public static boolean fitsUnder(float size, double clearance) { return height(size) <= clearance + 1e-6; }

    /** Ob ein Pfad mit ihrer Box durch so viele freie Felder plant. */
    public static boolean plansThrough(float size, int freeCells) {
        return REAL.pathCells(REAL.height(size)) <= freeCells;
    }

    /** Die grösste Grösse (in Hundertsteln), die noch durch so viele freie Felder plant; 0, wenn keine. */
    public static float largestFor(int freeCells) { return largestFor(REAL, freeCells); }

    private static float largestFor(Rules r, int freeCells) {
        // Scans from 150 down to 50 in hundredths, so the first fit is the largest. For 2 cells,
        // 1.02 gives a height of 1.989 (2 cells) while 1.03 gives 2.0085 (3 cells). Size 0.5 still
        // needs 1 cell, so 0 comes back only for 0 or fewer free cells.
        for (int h = Math.round(MAX_SCALE * 100); h >= Math.round(MIN_SCALE * 100); h--) {
            float size = h / 100.0f;
            if (r.pathCells(r.height(size)) <= freeCells) return size;
        }
        return 0;
    }

    /**
     * Prüft die echten Regeln und ob jede absichtlich kaputte Variante von der
     * Probe erkannt wird. Gibt die Fehler zurück.
     */
    public static List<String> check() {
        // Empty means the real rules pass. Each broken variant below must then fail at least one
        // check.
        List<String> wrong = check(REAL);

        // Jeder eingebaute Fehler unten MUSS auffallen, sonst beweist die Probe nichts.
        for (int fault = 1; fault <= BROKEN_FAULTS; fault++) {
            List<String> slipped = check(broken(fault));
            if (slipped.isEmpty())
                wrong.add("fault " + fault + " of a broken rule set is not caught (" + FAULTS[fault - 1] + ")");
        }
        return wrong;
    }

    /**
     * Entry n describes fault n in broken(). Adding a fault means extending both.
     */
    private static final String[] FAULTS = {
            "the box stays at size 1",
            "the path cells are rounded up from the height",
            "a missing or broken size is taken as it is",
            "the eyes stay at size 1"
    };
    private static final int BROKEN_FAULTS = FAULTS.length;

    static Rules broken(int fault) {
        return new Rules() {
            @Override public float scale(float size) { return fault == 3 ? size : REAL.scale(size); }
            @Override public float height(float size) { return fault == 1 ? BASE_HEIGHT : BASE_HEIGHT * scale(size); }
            @Override public float eyeHeight(float size) { return fault == 4 ? 1.6575f : height(size) * EYE_SHARE; }
            @Override public int pathCells(float h) { return fault == 2 ? (int) Math.ceil(h) : REAL.pathCells(h); }
        };
    }

    static List<String> check(Rules r) {
        List<String> wrong = new ArrayList<>();
        if (r.height(1.00f) != BASE_HEIGHT || Math.abs(r.eyeHeight(1.00f) - 1.6575f) > 1e-4f)
            wrong.add("size 1 gives height " + r.height(1.00f) + " and eyes " + r.eyeHeight(1.00f) + ", not 1.95 and 1.6575");

        if (Math.abs(r.height(1.06f) - 2.067f) > 1e-4f || Math.abs(r.height(0.95f) - 1.8525f) > 1e-4f)
            wrong.add("sizes 0.95 and 1.06 give heights " + r.height(0.95f) + " and " + r.height(1.06f)
                    + ", not 1.8525 and 2.067");

        // Zwischen 0,85 und 1,15 müssen die Augen im gezeichneten Kopf liegen
        // und die Box darf nicht unter der gezeichneten Krone enden.
        for (int h = 85; h <= 115; h++) {
            float size = h / 100.0f;
            float eye = r.eyeHeight(size);
            float model = DMZ_SAIYAN_SCALE * r.scale(size);
            float crown = MODEL_CROWN_PX * model / 16.0f;
            float under = MODEL_HEAD_BASE_PX * model / 16.0f;
            if (Math.abs(eye - r.height(size) * EYE_SHARE) > 1e-5f || eye < under || eye > crown) {
                wrong.add("size " + size + ": eyes at " + eye + " are not " + EYE_SHARE
                        + " of the box inside the head (" + under + " to " + crown + ")");
                break;
            }
            if (r.height(size) < crown) {
                wrong.add("size " + size + ": box " + r.height(size) + " below the drawn crown " + crown);
                break;
            }
        }

        if (r.pathCells(BASE_HEIGHT) != 2 || r.pathCells(1.9999f) != 2 || r.pathCells(2.0f) != 3 || r.pathCells(2.067f) != 3)
            wrong.add("path cells for 1.95/1.9999/2.0/2.067 are "
                    + r.pathCells(BASE_HEIGHT) + "/" + r.pathCells(1.9999f) + "/" + r.pathCells(2.0f) + "/" + r.pathCells(2.067f)
                    + ", not 2/2/3/3");

        // Eine zwei Blöcke hohe Tür: 1,02 plant noch hindurch, 1,03 nicht mehr.
        if (r.pathCells(r.height(1.02f)) > 2 || r.pathCells(r.height(1.03f)) <= 2 || r.height(1.03f) <= 2.0f)
            wrong.add("a two-high door: 1.02 plans " + (r.pathCells(r.height(1.02f)) <= 2) + ", 1.03 plans "
                    + (r.pathCells(r.height(1.03f)) <= 2) + " with height " + r.height(1.03f));

        if (Math.abs(largestFor(r, 2) - 1.02f) > 1e-6f || Math.abs(largestFor(r, 3) - 1.5f) > 1e-6f)
            wrong.add("largest size for two cells " + largestFor(r, 2) + " (not 1.02), for three " + largestFor(r, 3));

        // Eine kaputte Grösse skaliert mit 1, zu grosse und zu kleine werden gedeckelt.
        for (float bad : new float[]{0, -1, Float.NaN, Float.POSITIVE_INFINITY}) {
            if (r.scale(bad) != 1.0f) { wrong.add("a broken size " + bad + " scales by " + r.scale(bad) + ", not 1"); break; }
        }
        if (r.scale(3.0f) != MAX_SCALE || r.scale(0.1f) != MIN_SCALE)
            wrong.add("sizes 3.0 and 0.1 scale by " + r.scale(3.0f) + " and " + r.scale(0.1f) + ", not clamped");
        return wrong;
    }

}
