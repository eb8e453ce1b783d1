package com.nornelio.dmzsparking.form;

import java.util.ArrayList;
import java.util.List;

/**
 * Which tab and group each master row is shown under.
 */
public final class MasterTabs {

    public static final int FORMS = 0;
    public static final int TRAINING = 1;
    public static final int ERRANDS = 2;
    public static final int MISSIONS = 3;

    /**
     * Each master's tabs are listed in display order.
     */
    public static final int[] WHIS = {FORMS, TRAINING, ERRANDS};
    public static final int[] BEERUS = {FORMS, MISSIONS};

    /** Rows from here on are Ultra Instinct rows, under Whis's forms tab. */
    public static final int INSTINCT_ROW = 100;
    /** The Rose row, under Whis's forms tab. */
    public static final int ROSE_ROW = 200;

    private static final String GROUP = "gui.dmzsparking.master.group.";

    private MasterTabs() {
    }

    public static String key(int tab) {
        // Any value other than the first three gives the missions key.
        return "gui.dmzsparking.master.tab." + (tab == FORMS ? "forms" : tab == TRAINING ? "training"
            : tab == ERRANDS ? "errands" : "missions");
    }

    public static int whis(int lesson) {
        // Rows at INSTINCT_ROW and above, ROSE_ROW included, go to forms before the switch is
        // reached.
        return lesson >= INSTINCT_ROW ? FORMS : switch (lesson) {
            case 3, 4, 5 -> FORMS;
            case 10, 11 -> ERRANDS;
            default -> TRAINING;
        };
    }

    public static int beerus(int row) {
        // Only rows 0 to 2 are forms. Negative rows fall under missions.
        return row >= 0 && row <= 2 ? FORMS : MISSIONS;
    }

    /** The group heading a Whis row is shown under, or null for none. */
    public static String whisGroup(int row) {
        // ROSE_ROW must be tested first: 200 is also at least INSTINCT_ROW and would otherwise
        // head ultra_instinct.
        return row == ROSE_ROW ? GROUP + "rose" : row >= INSTINCT_ROW ? GROUP + "ultra_instinct"
            : row == 3 ? GROUP + "divine_ki"
            : (row == 4 || row == 5) ? GROUP + "god_forms" : null;
    }

    /** Ultra Ego for the forms-tab rows, Final for row 6, career for the rest. */
    public static String beerusGroup(int row) {
        // Rows 0 to 2 go under Ultra Ego. Row 6 is Final, and every other row is career.
        return beerus(row) == FORMS ? GROUP + "ultra_ego"
            : row == 6 ? GROUP + "final" : GROUP + "career";
    }

    /** Checks a few rows against their expected tab and group. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (whis(3) != FORMS || whis(0) != TRAINING
            || whis(9) != TRAINING || whis(10) != ERRANDS
            || beerus(2) != FORMS || beerus(3) != MISSIONS
            || beerus(100) != MISSIONS || whis(102) != FORMS
            || whisGroup(100) == null || whisGroup(0) != null
            || whis(ROSE_ROW) != FORMS || !whisGroup(ROSE_ROW).endsWith("rose")
            || whisGroup(102).endsWith("rose")) {
            out.add("master tabs: a lesson sits under the wrong tab");
        }
        return out;
    }
}
