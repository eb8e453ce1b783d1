/*
 * Decides which race-specific god form a player may earn next through the godforms skill, shows
 * the requirements, and awards the form after a sparring trial. next picks the target from the
 * race's form group config at the godforms level one above the current one. ready checks divine
 * ki, fusion, race exceptions, alignment, native requisites and mastery, and view builds the name
 * and requirement text from the same checks. startTrial stores the target in the player's training
 * record before the sparring session runs. complete works the target out again and raises the
 * skill only if it still matches that record, so a change in level or config between the two calls
 * awards nothing.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.alignment.AlignmentBand;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.FormRequisites;
import com.nornelio.dmzsparking.mixin.GodKiMasteryAccess;
import com.nornelio.dmzsparking.sparring.SparringService;

import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class GodKiForms {
    /**
     * The next form to earn: its group key, its form name, the godforms level that unlocks it, and
     * its config entry.
     */
    private record Target(String group, String form, int level, FormConfig.FormData config) {}

    private GodKiForms() {}

    /**
     * These skills can only be earned, never bought, for every race; blocksTp rejects purchase and
     * upgrade of them.
     */
    public static boolean earnedOnlySkill(String skill) {
        return "divineki".equalsIgnoreCase(skill)
                || "godkienhancement".equalsIgnoreCase(skill)
                || "ultrainstinct".equalsIgnoreCase(skill)
                || "ultraego".equalsIgnoreCase(skill);
    }

    /**
     * True only for the godforms skill when the level after the current one is handled here; a
     * namekian at godforms level 3 targets level 4 and is managed, but at level 1 targets 2 and is
     * not.
     */
    public static boolean managesSkill(StatsData data, String skill) {
        return data != null
                && "godforms".equalsIgnoreCase(skill)
                && managesLevel(data.getCharacter().getRaceName(), data.getSkills().getSkillLevel("godforms") + 1);
    }

    /**
     * Race names are compared case-sensitively here, unlike skill names, and a target level of
     * zero or below is never managed.
     */
    public static boolean managesLevel(String race, int targetLevel) {
        return race != null && targetLevel > 0
                && (List.of("saiyan", "bioandroid", "human", "majin", "glind").contains(race)
                || "namekian".equals(race) && targetLevel == 4);
    }

    /**
     * Maps a race to the form group that holds its god forms; a null or unknown race gets an empty
     * key, which path checks before any config lookup.
     */
    static String godGroup(String race) {
        return switch (race == null ? "" : race) {
            case "saiyan" -> "godforms";
            case "namekian" -> "divineforms";
            case "bioandroid" -> "biogodforms";
            case "human" -> "godclass";
            case "majin" -> "supremekai";
            case "glind" -> "kaioshinforms";
            default -> "";
        };
    }

    /**
     * Returns a translation key explaining why this race and level cannot train with Whis, or null
     * when nothing blocks it; a glind gets the old-kai message at level 2 but null at level 3.
     */
    static String notWhis(StatsData data, int level) {
        if (data == null) return null;
        String race = data.getCharacter().getRaceName();
        if ("human".equals(race) && data.getStatus().isAndroidUpgraded()) {
            return "divine.training.android_no_god";
        }
        return "glind".equals(race) && level == 2 ? "divine.training.kibito_old_kai" : null;
    }

    /**
     * Only the purchase and upgrade actions are blocked; any other action on these skills passes.
     */
    public static boolean blocksTp(UpdateSkillC2S.SkillAction action, StatsData data, String skill) {
        return (action == UpdateSkillC2S.SkillAction.PURCHASE || action == UpdateSkillC2S.SkillAction.UPGRADE)
                && (earnedOnlySkill(skill) || managesSkill(data, skill));
    }

    /**
     * Unlike managesSkill, this takes an explicit target level, and earned-only skills count even
     * when data is null.
     */
    public static boolean managesTarget(StatsData data, String skill, int targetLevel) {
        return earnedOnlySkill(skill)
                || data != null && "godforms".equalsIgnoreCase(skill) && managesLevel(data.getCharacter().getRaceName(), targetLevel);
    }

    /**
     * Returns null when the race is not managed, its group is missing or is not of the godforms
     * type, or no form unlocks at the next level. Sorting by name keeps the choice deterministic
     * when several forms share a level, and namekians only ever target supernamekiangod.
     */
    private static Target next(StatsData data) {
        if (data == null || !managesSkill(data, "godforms")) return null;
        String race = data.getCharacter().getRaceName();
        String key = godGroup(race);
        FormConfig group = ConfigManager.getFormGroup(race, key);
        int level = data.getSkills().getSkillLevel("godforms") + 1;
        if (group == null || !"godforms".equals(group.getFormType())) return null;
        return group.getForms().values().stream()
                .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel() == level)
                .filter(f -> !"namekian".equals(race) || "supernamekiangod".equals(f.getName()))
                .sorted(Comparator.comparing(FormConfig.FormData::getName))
                .map(f -> new Target(key, f.getName(), level, f))
                .findFirst()
                .orElse(null);
    }

    /**
     * Evil alignment closes only the godforms group; the god groups of other races ignore
     * alignment.
     */
    public static boolean heartBlocks(String group, int alignment) {
        return "godforms".equals(group) && AlignmentBand.fromValue(alignment) == AlignmentBand.EVIL;
    }

    /**
     * If any of these checks fails the target is unavailable; the dmzsparking$mastery check has
     * the final say for the target's own config.
     */
    private static boolean ready(StatsData data, Target target) {
        if (target == null || !GodKiRules.learned(data)
                || data.getStatus().isFused() || data.getStatus().getFusionPartnerUUID() != null
                || notWhis(data, target.level()) != null
                || heartBlocks(target.group(), data.getResources().getAlignment())
                || FormRequisites.check(data, target.config(), false).isLocked()
                || !GodKiMasteryAccess.dmzsparking$mastery(data, target.group(), target.config())) {
            return false;
        }
        // After the first stage, at least one form in the same group that unlocks at the previous
        // level must have mastery of 50 or more; for example, target level 3 needs a level-2 form
        // at 50.
        if (target.level() > 1) {
            FormConfig group = ConfigManager.getFormGroup(data.getCharacter().getRaceName(), target.group());
            return group.getForms().values().stream()
                    .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel() == target.level() - 1)
                    .anyMatch(f -> data.getCharacter().getFormMasteries().getMastery(target.group(), f.getName()) >= 50.0);
        }
        // The first stage instead requires the active form to be one that GodKiRules accepts for
        // enhancement, with mastery of at least 50.
        return GodKiRules.eligible(data.getCharacter().getActiveFormGroup(), data.getCharacter().getActiveForm())
                && data.getCharacter().getFormMasteries().getMastery(data.getCharacter().getActiveFormGroup(), data.getCharacter().getActiveForm()) >= 50.0;
    }

    public record View(Component name, Component requirements, boolean ready) {}

    /**
     * With no target, the requirements show only the stage path. Otherwise the lines stack with
     * the Whis exception first, then the evil-heart notice with the current alignment, then the
     * native requisite reason, then the path.
     */
    static View view(StatsData data) {
        Target t = next(data);
        if (t == null) return new View(Component.m_237115_("divine.training.no_form"),
                Component.m_237115_("divine.training.no_form_detail").m_7220_(path(data)), false);
        Component name = Component.m_237115_("race.dragonminez." + data.getCharacter().getRaceName()
                + ".form." + t.group() + "." + t.form());
        FormRequisites.Lock nativeLock = FormRequisites.check(data, t.config(), false);
        // The native reason stays empty when the form's own requisites are met, so the requirement
        // text still renders.
        Component nativeReason = nativeLock.isLocked() ? FormRequisites.describeInline(nativeLock, false) : Component.m_237119_();
        Component requirement = Component.m_237110_("divine.training.form_requirements", nativeReason).m_7220_(path(data));
        int alignment = data.getResources().getAlignment();
        if (heartBlocks(t.group(), alignment)) requirement = Component.m_237110_("divine.training.god_heart", alignment)
                .m_130946_("\n").m_7220_(requirement);
        String elsewhere = notWhis(data, t.level());
        if (elsewhere != null) requirement = Component.m_237115_(elsewhere).m_130946_("\n").m_7220_(requirement);
        return new View(name, requirement, ready(data, t));
    }

    /**
     * Lists each stage of the race's god group with an unlock level above zero, in ascending
     * order; a stage is marked done when it is at or below the learned godforms level, so a
     * learned level of 1 marks the level-1 stage done and the level-2 stage locked.
     */
    private static Component path(StatsData data) {
        MutableComponent text = Component.m_237119_();
        if (data == null) return text;
        String race = data.getCharacter().getRaceName();
        String key = godGroup(race);
        FormConfig group = key.isEmpty() ? null : ConfigManager.getFormGroup(race, key);
        if (group == null) return text;
        int learned = data.getSkills().getSkillLevel("godforms");
        group.getForms().values().stream()
                .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel() > 0)
                .filter(f -> !"namekian".equals(race) || "supernamekiangod".equals(f.getName()))
                .sorted(Comparator.comparingInt(FormConfig.FormData::getUnlockOnSkillLevel))
                .forEach(f -> text.m_130946_("\n").m_7220_(Component.m_237110_(
                        f.getUnlockOnSkillLevel() <= learned ? "divine.training.stage_done" : "divine.training.stage_locked",
                        Component.m_237115_("race.dragonminez." + race + ".form." + key + "." + f.getName()))));
        return text;
    }

    /**
     * Returns null on success or a message on failure; when the player is not ready they see the
     * same requirement text as view.
     */
    static Component startTrial(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Target target = next(data);
        if (!ready(data, target)) return view(data).requirements();
        // The sparring session starts before anything is stored, so a refused start leaves the
        // training record untouched.
        Component why = SparringService.start(player, "whis", "saga_whis");
        if (why != null) return why;
        CompoundTag saved = GodKiTraining.record(player);
        // complete compares against these group, form and level entries, so the form awarded is
        // the one the trial began for.
        saved.m_128359_("formengruppe", target.group());
        saved.m_128359_("formenziel", target.form());
        saved.m_128405_("formenstufe", target.level());
        saved.m_128405_("pruefung", 4);
        SparringService.markGodKiTrial(player);
        return null;
    }

    /**
     * Does nothing and sends no message when readiness has lapsed or the target no longer matches
     * the recorded trial, for example when the godforms level changed after the trial began.
     */
    static void complete(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Target target = next(data);
        CompoundTag saved = GodKiTraining.record(player);
        if (target == null || !ready(data, target) || target.level() != saved.m_128451_("formenstufe")
                || !target.group().equals(saved.m_128461_("formengruppe"))
                || !target.form().equals(saved.m_128461_("formenziel"))) return;
        // Registers the skill at the target level when its maximum is below that level, before the
        // level is set.
        if (data.getSkills().getMaxSkillLevel("godforms") < target.level()) {
            data.getSkills().registerDefaultSkill("godforms", target.level());
        }
        data.getSkills().setSkillLevel("godforms", target.level());
        saved.m_128473_("formenstufe");
        saved.m_128473_("formengruppe");
        saved.m_128473_("formenziel");
        // Syncs the new progression to the player and to everyone tracking them before announcing
        // the earned form.
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        GodKiTraining.announce(player, "divine.training.form_earned");
    }
}
