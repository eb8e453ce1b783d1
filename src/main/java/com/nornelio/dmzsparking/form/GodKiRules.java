/*
 * Decides whether the hidden God-Ki enhancement can be learned, listed and worn on top of a
 * player's current form. learned needs divine ki, from the skill or from glind divinity, and owns
 * and listed also require the enhancement skill itself. allowed combines learned control, fusion
 * state, base-form compatibility (through eligible or a GodKiCombos combination), stackability and
 * 25 mastery, and passes them through the pure qualifies rule. active also requires the
 * enhancement to be the worn stack form. check runs these rules on fixed cases and returns one
 * message per broken expectation, plus any from GodKiCombos.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.racial.impl.GlindDivinity;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Shared truth for the hidden God-Ki enhancement. */
public final class GodKiRules {
    /**
     * The enhancement's skill level is read under GROUP, which holds the same value as SKILL.
     */
    public static final String SKILL = "godkienhancement";
    public static final String GROUP = "godkienhancement";
    public static final String FORM = "controlled";
    public static final String DIVINE_SKILL = "divineki";
    /**
     * These are the ordinary transformation groups that can carry the enhancement; divine groups
     * such as godforms are not included, and check asserts that they are rejected.
     */
    private static final Set<String> MORTAL_GROUPS = Set.of("superforms", "supersaiyan", "ssgrades", "legendaryforms",
            "evolutionforms", "bioevolution", "pureforms", "androidforms", "beastforms", "majuubstyle");
    private GodKiRules() {}

    public static boolean learned(StatsData data) {
        return data != null && data.getSkills() != null
                && (data.getSkills().getSkillLevel(DIVINE_SKILL) > 0 || GlindDivinity.hasDivineKi(data));
    }

    /**
     * Blocked form names fail in any group; divineforms accepts only three named forms, oozaru
     * only the supersaiyan4 variants, and every other group must be in MORTAL_GROUPS. For example,
     * (divineforms, golden) passes and (oozaru, oozaru) fails.
     */
    public static boolean eligible(String group, String form) {
        if (group == null || form == null || form.isBlank()) return false;
        if (Set.of("transcended", "darkking", "timepower_darkking", "timepower_realmoflight").contains(form)) return false;
        if ("divineforms".equals(group)) return Set.of("potentialunleashed", "golden", "awakenedgoldengiant").contains(form);
        return MORTAL_GROUPS.contains(group)
                || "oozaru".equals(group) && Set.of("supersaiyan4", "supersaiyan4fp", "supersaiyan4lb").contains(form);
    }

    /**
     * The stack group must be the enhancement group, and the stack form either the plain
     * controlled form or a known combination, and the current base must still permit it.
     */
    public static boolean active(StatsData data) {
        return learned(data)
                && data.getCharacter() != null
                && GROUP.equals(data.getCharacter().getActiveStackFormGroup())
                && (FORM.equals(data.getCharacter().getActiveStackForm())
                || GodKiCombos.of(data.getCharacter().getActiveStackForm()) != null)
                && allowed(data);
    }

    public static boolean owns(StatsData data) {
        return data != null && data.getSkills() != null
                && listed(learned(data), data.getSkills().getSkillLevel(GROUP));
    }

    /**
     * Both learned control and at least level 1 of the enhancement skill are needed; level 0 keeps
     * it out of the list.
     */
    public static boolean listed(boolean learned, int level) {
        return learned && level >= 1;
    }

    /**
     * A combination stack is judged by how it fits the base form and whether it is visible,
     * instead of by the plain eligible list; mastery is always read for the base form, never for
     * the stack.
     */
    public static boolean allowed(StatsData data) {
        if (!learned(data) || data.getSkills().getSkillLevel(GROUP) < 1 || data.getCharacter() == null || data.getStatus() == null
                || data.getStatus().isFused() || data.getStatus().getFusionPartnerUUID() != null) {
            return false;
        }
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        FormConfig.FormData base = character.getActiveFormData();
        String combo = GROUP.equals(character.getActiveStackFormGroup())
                && GodKiCombos.of(character.getActiveStackForm()) != null ? character.getActiveStackForm() : null;
        boolean mortal = combo == null
                ? eligible(character.getActiveFormGroup(), character.getActiveForm())
                : GodKiCombos.fits(combo, character.getActiveFormGroup(), character.getActiveForm())
                && GodKiCombos.visible(data, combo);
        return qualifies(true, mortal, base != null && base.getFormStackable(),
                character.getFormMasteries().getMastery(character.getActiveFormGroup(), character.getActiveForm()),
                data.getStatus().isFused(), data.getStatus().getFusionPartnerUUID() != null);
    }

    /**
     * Mastery must be finite and at least 25, so 25.0 passes while 24.99 and NaN fail; any fusion
     * or fusion partner also fails.
     */
    public static boolean qualifies(boolean learned, boolean mortal, boolean stackable, double mastery,
                                    boolean fused, boolean partner) {
        return learned && mortal && stackable && Double.isFinite(mastery) && mastery >= 25.0 && !fused && !partner;
    }

    /**
     * Returns an empty list when every expectation holds; each failed group of cases adds one
     * message, and the loop adds one message per divine or unknown group that is accepted.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!qualifies(true, true, true, 25.0, false, false) || qualifies(true, true, true, 24.99, false, false)
                || qualifies(true, true, true, 100, true, false) || qualifies(true, true, true, 100, false, true)
                || qualifies(false, true, true, 100, false, false) || qualifies(true, false, true, 100, false, false)
                || qualifies(true, true, false, 100, false, false) || qualifies(true, true, true, Double.NaN, false, false)) {
            wrong.add("enhancement qualification ignores mastery, learned control, compatibility or fusion");
        }
        if (!eligible("legendaryforms", "supersaiyanlegendary") || !eligible("bioevolution", "perfect")
                || !eligible("evolutionforms", "final") || !eligible("oozaru", "supersaiyan4")
                || !eligible("divineforms", "potentialunleashed") || !eligible("divineforms", "golden")
                || !eligible("divineforms", "awakenedgoldengiant") || eligible("divineforms", "supernamekiangod")) {
            wrong.add("divine enhancement lost a supported mortal race/form");
        }
        for (String group : List.of("godforms", "biogodforms", "evildivineforms", "divineforms",
                "ultrainstinct", "ultraego", "dmzsparking_af", "unknown")) {
            if (eligible(group, "test")) wrong.add("divine enhancement accepts an already divine, AF or unknown group: " + group);
        }
        if (eligible("oozaru", "oozaru") || eligible(null, "x") || eligible("superforms", "")) {
            wrong.add("divine enhancement accepts a giant or missing base form");
        }
        if (!listed(true, 1) || listed(false, 1) || listed(true, 0)) wrong.add("X menu lists an unearned God-Ki stack");
        if (!eligible("majuubstyle", "awakened") || eligible("majuubstyle", "transcended")) wrong.add("the enhancement is not worn on Majuub, or on a Glind form");
        GodKiCombos.check().forEach(l -> wrong.add("hidden combination: " + l));
        return wrong;
    }
}
