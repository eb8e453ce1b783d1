// Stand-in for DragonMineZ's com.dragonminez.common.util.FusionForms (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.Locale;

import com.dragonminez.common.stats.StatsData;

/**
 * Forms of fused players: a fused group is written "race@group"; its skills are the leader's.
 */
public final class FusionForms {
    /** Skill levels a fused player may use for a group. */
    public static final class FormSkills {
        private final StatsData data;

        FormSkills(StatsData data) { this.data = data; }

        public boolean isUnlockedAtLevel(String skill, int level) {
            return data != null && data.getSkills().getSkillLevel(skill) >= level;
        }
    }

    private FusionForms() {
    }

    /** "saiyan@godforms" gives "godforms"; other groups are returned as they are. */
    public static String baseGroup(String group) {
        if (group == null) return "";
        int at = group.indexOf('@');
        return at >= 0 ? group.substring(at + 1) : group;
    }

    /** Whether the group is a fused ("race@group") one. */
    public static boolean isQualified(String group) {
        return group != null && group.indexOf('@') > 0;
    }

    public static FormSkills formSkillsFor(StatsData data, String group) {
        return new FormSkills(data);
    }

    public static boolean hasAnyMutant(StatsData data) {
        return data != null && data.getSkills().getSkillLevel("mutant") > 0;
    }

    /** Translation key of a form: "race.dragonminez.&lt;race&gt;.group.&lt;group&gt;.form.&lt;form&gt;". */
    public static String formTranslationKey(String race, String group, String form) {
        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        int at = group == null ? -1 : group.indexOf('@');
        if (at > 0) r = group.substring(0, at).toLowerCase(Locale.ROOT);
        return "race.dragonminez." + r + ".group." + baseGroup(group).toLowerCase(Locale.ROOT) + ".form."
                + (form == null ? "" : form.toLowerCase(Locale.ROOT));
    }
}
