// Stand-in for DragonMineZ's com.dragonminez.common.util.GodRitualHelper (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.List;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsData;

/** The Super Saiyan God ritual: its config, the god form, and who may take part. */
public final class GodRitualHelper {
    private GodRitualHelper() {
    }

    public static GeneralServerConfig.GodRitualConfig config() {
        return ConfigManager.getServerConfig().getGodRitual();
    }

    /** The form the ritual grants, from the saiyan forms. */
    public static FormConfig.FormData formData() {
        return ConfigManager.getForm("saiyan", config().getGroupName(), config().getFormName());
    }

    public static boolean isSaiyan(StatsData data) {
        return data != null && "saiyan".equals(data.getCharacter().getRaceName());
    }

    public static boolean isPureHeart(StatsData data) {
        return data != null && data.getResources().getAlignment() >= config().getPureGoodMinAlignment();
    }

    public static boolean isActiveForm(StatsData data) {
        return data != null && config().getGroupName().equals(data.getCharacter().getActiveFormGroup())
                && config().getFormName().equalsIgnoreCase(data.getCharacter().getActiveForm());
    }

    /** In none of the listed forms counts as base; "base" in the list matches no active form. */
    public static boolean isInAnyForm(StatsData data, List<String> forms) {
        if (data == null || forms == null || forms.isEmpty()) return true;
        var c = data.getCharacter();
        if (!c.hasActiveForm()) return forms.contains("base");
        return forms.contains(c.getActiveFormGroup() + "." + c.getActiveForm()) || forms.contains(c.getActiveForm());
    }
}
