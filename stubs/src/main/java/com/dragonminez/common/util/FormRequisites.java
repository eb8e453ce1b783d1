// Stand-in for DragonMineZ's com.dragonminez.common.util.FormRequisites (DragonMineZ can't be had here).
package com.dragonminez.common.util;

import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import net.minecraft.network.chat.Component;

/**
 * What a form needs besides its skill level: a required form (formRequisite "group.form", mastered
 * at least to 50 when formRequisiteType is "mastery", else used once) and a saga quest (sagaRequisite,
 * a quest key that must be completed).
 */
public final class FormRequisites {
    /** The reasons a form is still locked; none means it is open. */
    public static class Lock {
        private final List<Component> reasons = new ArrayList<>();

        public boolean isLocked() { return !reasons.isEmpty(); }
        public List<Component> getReasons() { return reasons; }
        void add(Component reason) { reasons.add(reason); }
    }

    private FormRequisites() {
    }

    public static Lock check(StatsData data, FormConfig.FormData form, boolean forPurchase) {
        Lock lock = new Lock();
        if (data == null || form == null) return lock;
        String req = form.getFormRequisite();
        if (req != null && !req.isEmpty()) {
            int dot = req.indexOf('.');
            String group = dot > 0 ? req.substring(0, dot) : req;
            String name = dot > 0 ? req.substring(dot + 1) : "";
            boolean mastery = "mastery".equalsIgnoreCase(form.getFormRequisiteType());
            boolean met = mastery
                    ? data.getCharacter().getFormMasteries().getMastery(group, name) >= 50.0
                    : data.getCharacter().getFormsUsedBefore().getFormGroup(group).contains(name);
            if (!met) lock.add(Component.m_237110_("gui.dragonminez.form_requisite." + (mastery ? "mastery" : "form"), new Object[]{req}));
        }
        String saga = form.getSagaRequisite();
        if (saga != null && !saga.isEmpty() && !data.getPlayerQuestData().isQuestCompleted(saga)) {
            lock.add(Component.m_237110_("gui.dragonminez.form_requisite.saga", new Object[]{saga}));
        }
        return lock;
    }

    /**
     * What reaching the level of a skill needs: the requisites of the forms that level unlocks in
     * the form group of that name (the player's race's, else the stack group); none for other skills.
     */
    public static Lock checkSkillLevel(StatsData data, String skill, int level, boolean forPurchase) {
        Lock lock = new Lock();
        if (data == null || skill == null) return lock;
        FormConfig group = ConfigManager.getFormGroup(data.getCharacter().getRaceName(), skill);
        if (group == null) group = ConfigManager.getStackFormGroup(skill);
        if (group == null) return lock;
        for (FormConfig.FormData form : group.getForms().values()) {
            if (Integer.valueOf(level).equals(form.getUnlockOnSkillLevel())) lock.getReasons().addAll(check(data, form, forPurchase).getReasons());
        }
        return lock;
    }

    public static List<Component> describe(Lock lock, boolean detailed) {
        return lock == null ? List.of() : new ArrayList<>(lock.getReasons());
    }

    public static Component describeInline(Lock lock, boolean detailed) {
        if (lock == null || !lock.isLocked()) return Component.m_237119_();
        var out = Component.m_237119_();
        for (int i = 0; i < lock.getReasons().size(); i++) {
            if (i > 0) out.m_130946_(", ");
            out.m_7220_(lock.getReasons().get(i));
        }
        return out;
    }
}
