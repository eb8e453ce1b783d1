// Stand-in for DragonMineZ's com.dragonminez.common.util.TransformationsHelper (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import net.minecraft.server.level.ServerPlayer;

/**
 * Form rules: which forms of a group a player has unlocked (skill level of the group's skill at least
 * the form's unlockOnSkillLevel, and the previous form mastered to its unlockOnMastery), the next form
 * a transform goes to, and going back to base.
 */
public final class TransformationsHelper {
    /** One form of a race, with its group and the group's form type. */
    public static class OrderedFormEntry {
        private final String groupName;
        private final String formType;
        private final FormConfig.FormData formData;

        public OrderedFormEntry(String groupName, String formType, FormConfig.FormData formData) {
            this.groupName = groupName;
            this.formType = formType;
            this.formData = formData;
        }

        public String getGroupName() { return groupName; }
        public String getFormType() { return formType; }
        public FormConfig.FormData getFormData() { return formData; }
    }

    private static final List<String> SCRIPTED = List.of("oozaru", "scripted");

    private TransformationsHelper() {
    }

    /** The skill that unlocks forms of a type; the type name itself, lower case. */
    public static String getSkillNameForType(String formType) {
        return formType == null ? "" : formType.toLowerCase(Locale.ROOT);
    }

    public static boolean isScriptedFormType(String formType) {
        return formType != null && SCRIPTED.contains(formType.toLowerCase(Locale.ROOT));
    }

    public static boolean isGodRitualGroup(String race, String group) {
        return group != null && group.equalsIgnoreCase(ConfigManager.getServerConfig().getGodRitual().getGroupName());
    }

    /** The form type whose skill unlocks the group's forms: its own, else the group's name. */
    private static String typeOf(FormConfig group, String groupName) {
        String type = group == null ? null : group.getFormType();
        return type == null || type.isEmpty() ? groupName : type;
    }

    private static List<FormConfig.FormData> unlocked(StatsData data, FormConfig group, String groupName) {
        List<FormConfig.FormData> out = new ArrayList<>();
        if (data == null || group == null) return out;
        for (FormConfig.FormData f : group.getForms().values()) {
            int need = f.getUnlockOnSkillLevel() == null ? 1 : f.getUnlockOnSkillLevel();
            if (!hasFormSkillAccess(data, groupName, typeOf(group, groupName), need)) break;
            if (!meetsMasteryRequisite(data, groupName, f)) break;
            out.add(f);
        }
        return out;
    }

    /**
     * Whether the player may use the forms of a group at a skill level of its type: by his own form skills (a
     * fused player's are the leader's), or, as a mutant, in a legendary group he has access to.
     */
    public static boolean hasFormSkillAccess(StatsData data, String group, String type, int level) {
        if (hasMutantLegendaryAccess(data, group)) return true;
        return FusionForms.formSkillsFor(data, group).isUnlockedAtLevel(getSkillNameForType(type), level);
    }

    /**
     * A form's unlockOnMastery: the form before it in its group is mastered that far (a stack group's in the
     * stack masteries). A form without one, or the first of its group, meets it.
     */
    private static boolean meetsMasteryRequisite(StatsData data, String group, FormConfig.FormData form) {
        if (form == null || form.getUnlockOnMastery() == null) return true;
        Character c = data.getCharacter();
        FormConfig forms = ConfigManager.getFormGroup(c.getRaceName(), group);
        boolean stack = forms == null;
        if (stack) forms = ConfigManager.getStackFormGroup(group);
        if (forms == null) return true;
        FormConfig.FormData previous = null;
        for (FormConfig.FormData f : forms.getForms().values()) {
            if (f.getName().equalsIgnoreCase(form.getName())) break;
            previous = f;
        }
        if (previous == null) return true;
        var masteries = stack ? c.getStackFormMasteries() : c.getFormMasteries();
        return masteries.getMastery(group, previous.getName()) >= form.getUnlockOnMastery();
    }

    public static List<FormConfig.FormData> getUnlockedForms(StatsData data, String race, String group) {
        return unlocked(data, ConfigManager.getFormGroup(race, group), group);
    }

    public static List<FormConfig.FormData> getUnlockedStackForms(StatsData data, String group) {
        return unlocked(data, ConfigManager.getStackFormGroup(group), group);
    }

    public static List<String> getSelectableFormNames(StatsData data, String race, String group) {
        List<String> out = new ArrayList<>();
        for (FormConfig.FormData f : getUnlockedForms(data, race, group)) out.add(f.getName());
        return out;
    }

    /** Every form of the race: groups of the given types first (in that order), then the rest. */
    public static List<OrderedFormEntry> getOrderedFormsForRace(String race, List<String> typeOrder) {
        List<OrderedFormEntry> out = new ArrayList<>();
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        List<Map.Entry<String, FormConfig>> sorted = new ArrayList<>(groups.entrySet());
        sorted.sort((a, b) -> Integer.compare(rank(a.getValue(), typeOrder), rank(b.getValue(), typeOrder)));
        for (Map.Entry<String, FormConfig> e : sorted) {
            for (FormConfig.FormData f : e.getValue().getForms().values()) {
                out.add(new OrderedFormEntry(e.getKey(), e.getValue().getFormType(), f));
            }
        }
        return out;
    }

    private static int rank(FormConfig g, List<String> order) {
        int i = order == null || g.getFormType() == null ? -1 : order.indexOf(g.getFormType());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /** The group a transform works in: the active group, else the selected one. */
    public static String getTransformTargetGroup(StatsData data) {
        Character c = data.getCharacter();
        return c.hasActiveForm() ? c.getActiveFormGroup() : c.getSelectedFormGroup();
    }

    public static boolean isCrossGroupTransform(StatsData data) {
        Character c = data.getCharacter();
        return c.hasActiveForm() && !c.getSelectedFormGroup().isEmpty() && !c.getSelectedFormGroup().equals(c.getActiveFormGroup());
    }

    /** The form after the active one in the target group (or its first form), unlocked or not. */
    public static FormConfig.FormData getNextFormCandidate(StatsData data) {
        Character c = data.getCharacter();
        FormConfig group = ConfigManager.getFormGroup(c.getRaceName(), getTransformTargetGroup(data));
        if (group == null) return null;
        boolean found = !c.hasActiveForm() || isCrossGroupTransform(data);
        for (FormConfig.FormData f : group.getForms().values()) {
            if (found) return isTailOnlyOozaruForm(f.getName()) && !c.isHasSaiyanTail() ? null : f;
            if (f.getName().equalsIgnoreCase(c.getActiveForm())) found = true;
        }
        return null;
    }

    /** Oozaru and Golden Oozaru need a tail; no other form does. */
    private static boolean isTailOnlyOozaruForm(String form) {
        return form != null && TAIL_ONLY.contains(form.toLowerCase(Locale.ROOT));
    }

    private static final List<String> TAIL_ONLY = List.of("oozaru", "goldenoozaru");

    public static FormConfig.FormData getNextAvailableForm(StatsData data) {
        FormConfig.FormData next = getNextFormCandidate(data);
        if (next == null) return null;
        return getUnlockedForms(data, data.getCharacter().getRaceName(), getTransformTargetGroup(data)).contains(next) ? next : null;
    }

    /** The next form exists and its skill level is met, but the current form is not mastered enough. */
    public static boolean isNextFormMasteryBlocked(StatsData data) {
        FormConfig.FormData next = getNextFormCandidate(data);
        if (next == null || getNextAvailableForm(data) != null) return false;
        Character c = data.getCharacter();
        String groupName = getTransformTargetGroup(data);
        FormConfig group = ConfigManager.getFormGroup(c.getRaceName(), groupName);
        int need = next.getUnlockOnSkillLevel() == null ? 1 : next.getUnlockOnSkillLevel();
        return hasFormSkillAccess(data, groupName, typeOf(group, groupName), need);
    }

    public static FormConfig.FormData getNextAvailableStackForm(StatsData data) {
        Character c = data.getCharacter();
        String group = c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
        List<FormConfig.FormData> open = getUnlockedStackForms(data, group);
        if (!c.hasActiveStackForm()) return open.isEmpty() ? null : open.get(0);
        for (int i = 0; i < open.size() - 1; i++) {
            if (open.get(i).getName().equalsIgnoreCase(c.getActiveStackForm())) return open.get(i + 1);
        }
        return null;
    }

    /** The stack form before the active one among the unlocked ones of its group; none on the first or without one. */
    public static FormConfig.FormData getPreviousStackForm(StatsData data) {
        Character c = data.getCharacter();
        if (!c.hasActiveStackForm()) return null;
        List<FormConfig.FormData> open = getUnlockedStackForms(data, c.getActiveStackFormGroup());
        for (int i = 1; i < open.size(); i++) {
            if (open.get(i).getName().equalsIgnoreCase(c.getActiveStackForm())) return open.get(i - 1);
        }
        return null;
    }

    /** The player holds God Ki while he wears a form of a god group (form type godforms). */
    public static boolean hasGodKi(StatsData data) {
        if (data == null || !data.getCharacter().hasActiveForm()) return false;
        Character c = data.getCharacter();
        FormConfig group = ConfigManager.getFormGroup(c.getRaceName(), c.getActiveFormGroup());
        return group != null && GOD_TYPE.equalsIgnoreCase(group.getFormType());
    }

    private static final String GOD_TYPE = "godforms";

    /** A stack form may join a base form when both say they stack. */
    public static boolean areFormsCompatible(FormConfig.FormData base, String baseGroup, FormConfig.FormData stack, String stackGroup) {
        if (base == null || stack == null) return true;
        return Boolean.TRUE.equals(base.getFormStackable()) && Boolean.TRUE.equals(stack.getFormStackable());
    }

    public static boolean hasMutantLegendaryAccess(StatsData data, String group) {
        return data != null && data.getSkills().getSkillLevel("mutant") > 0 && group != null && group.toLowerCase(Locale.ROOT).contains("legendary");
    }

    /** Selects the first group and form the player has, when none is selected. */
    public static void ensureSelectedFormDefault(StatsData data) {
        Character c = data.getCharacter();
        if (!c.getSelectedFormGroup().isEmpty()) return;
        for (String group : ConfigManager.getAllFormsForRace(c.getRaceName()).keySet()) {
            List<FormConfig.FormData> open = getUnlockedForms(data, c.getRaceName(), group);
            if (!open.isEmpty()) {
                c.setSelectedFormGroup(group);
                c.setSelectedForm(open.get(0).getName());
                return;
            }
        }
    }

    /** Leaves every form (Character.clearActiveForm posts the FormChangeEvent). */
    public static void revertToBaseForm(ServerPlayer player, StatsData data) {
        Character c = data.getCharacter();
        c.clearActiveStackForm(player);
        c.clearActiveForm(player);
    }
}
