// Stand-in for DragonMineZ's com.dragonminez.client.gui.radial.ModelFormPreview (DragonMineZ can't be had here).
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;

/** The form preview on the radial menu's model: shows a form group/form on the client copy of the stats. */
public class ModelFormPreview {
    private String shownGroup = "";
    private String shownForm = "";

    /** Puts the form on the stats' character while it is previewed; the same group again keeps it. */
    public static void applyPreview(StatsData stats, String group, String form) {
        if (stats == null) return;
        String current = stats.getCharacter().getActiveFormGroup();
        if (group != null && group.equals(current) && form != null && form.equals(stats.getCharacter().getActiveForm())) return;
        stats.getCharacter().setActiveForm(group, form);
    }

    public void show(StatsData stats, String group, String form) {
        shownGroup = group == null ? "" : group;
        shownForm = form == null ? "" : form;
        applyPreview(stats, shownGroup, shownForm);
    }

    public String shownGroup() { return shownGroup; }

    public String shownForm() { return shownForm; }
}
