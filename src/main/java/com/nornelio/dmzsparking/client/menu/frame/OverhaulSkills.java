package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.nornelio.dmzsparking.client.menu.MenuPaint;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The skills-side seams of the frame: the class passive and its description,
 * the racial skills, the technique category, and the custom strike creator.
 * Same rule as {@code OverhaulStats}: the Overhaul's classes are read by name.
 *
 * @see OverhaulStats
 */
final class OverhaulSkills {
    private static final String CLASS_SKILLS =
            "com.dmzrevamp.revamp.classes.skills.ClassSkillHelper";
    private static final String CLASSES =
            "com.dmzrevamp.revamp.classes.DmzClassConfigManager";
    private static final String RACIALS =
            "com.dmzrevamp.racial.CustomRacialSkillRegistry";
    private static final String RACIAL =
            "com.dmzrevamp.racial.CustomRacialSkill";
    private static final String KI_RULES =
            "com.dmzrevamp.revamp.ki.KiAttackCategoryRules";
    private static final String STRIKE_RULES =
            "com.dmzrevamp.revamp.strike.StrikeAttackCategoryRules";
    private static final String STRIKE =
            "com.dmzrevamp.revamp.strike.RevampStrikeAttackData";
    private static final String CREATOR_MODE =
            "com.dmzrevamp.client.ClientStrikeCreatorMode";

    /**
     * Parameter-type arrays for the reflective lookups. Their length is part of the cache key in
     * OverhaulStats.callOn, so each one fixes the arity of a seam.
     */
    private static final Class<?>[] DATA = {StatsData.class};
    private static final Class<?>[] TEXT = {String.class};
    private static final Class<?>[] NONE = new Class<?>[0];

    private OverhaulSkills() {
    }

    static boolean on() {
        return OverhaulStats.on();
    }

    // ---- Classes -------------------------------------------------------

    /**
     * Whether this id is a skill handed out by the character's class.
     */
    static boolean classSkill(String id) {
        // A null or non-Boolean answer reads as false, so an absent Overhaul never marks a skill
        // as a class skill.
        return on() && OverhaulStats.call(CLASS_SKILLS, "isClassSkill",
                TEXT, id) instanceof Boolean b && b;
    }

    /**
     * The level of a class skill as the Overhaul reports it; any other id, or
     * no answer, keeps the skill's own level.
     */
    static int level(StatsData d, String id, Skill own) {
        // Also covers the Overhaul being off, because classSkill is false then.
        if (!classSkill(id)) return own.getLevel();
        return OverhaulStats.call(CLASS_SKILLS, "level",
                new Class<?>[]{StatsData.class, String.class}, d, id)
                instanceof Integer live ? live : own.getLevel();
    }

    /**
     * The class passive's title, capitalised, or null when there is none.
     */
    static String classPassiveTitle(StatsData d) {
        if (!on()) return null;
        if (!(OverhaulStats.call(CLASSES, "getDisplayName", TEXT,
                d.getCharacter().getCharacterClass()) instanceof String name)) return null;
        return ChatFormatting.m_126649_(name + " "
                + Component.m_237115_("class.dragonminez.passive").getString());
    }

    /**
     * What the class passive does, or null when it has no description.
     */
    static Component classPassiveDescription(StatsData d) {
        if (!on()) return null;
        if (!(OverhaulStats.call(CLASS_SKILLS, "getSkillForCurrentClass",
                DATA, d) instanceof String id)) return null;
        Object text = OverhaulStats.call(CLASS_SKILLS, "getDescription",
                new Class<?>[]{StatsData.class, String.class}, d, id);
        // An empty description counts as none, so the caller shows nothing rather than a blank
        // line.
        return text instanceof String s && !s.isEmpty() ? MenuPaint.lit(s) : null;
    }

    // ---- Racials -------------------------------------------------------

    /**
     * A racial skill's own title and description. Null for anything else, so a
     * plain entry keeps the translations the menu already has.
     */
    static Component[] racial(StatsData d, String key) {
        // Only keys with the "racial_" prefix are looked up. The prefix is stripped first, so
        // "racial_x" asks the registry for "x".
        if (!on() || key == null || !key.startsWith("racial_")) return null;
        Object skill = OverhaulStats.call(RACIALS, "get", TEXT,
                key.substring("racial_".length()));
        if (skill == null) return null;
        Object title = OverhaulStats.callOn(RACIAL, "getSkillTitle", NONE, skill);
        Object desc = OverhaulStats.callOn(RACIAL, "getSkillDescription", DATA, skill, d);
        // Both parts must be Components. If either is missing, both are dropped so the menu never
        // pairs an Overhaul title with its own description.
        return title instanceof Component t && desc instanceof Component x
                ? new Component[]{t, x} : null;
    }

    // ---- Techniques ----------------------------------------------------

    /**
     * The technique's category label (Basic, Advanced or Ultimate), or null
     * when the Overhaul gives none.
     *
     * Not a switch over the enum: its constant names are read by name too.
     */
    static Component category(TechniqueData tech) {
        if (!on()) return null;
        // Ki and strike data each go to their own rules class with their own parameter type. Any
        // other technique gets no band and so no label.
        Object band = tech instanceof KiAttackData k
                ? OverhaulStats.call(KI_RULES, "classify",
                new Class<?>[]{KiAttackData.class}, k)
                : tech instanceof StrikeAttackData s
                ? OverhaulStats.call(STRIKE_RULES, "classify",
                new Class<?>[]{StrikeAttackData.class}, s) : null;
        if (!(band instanceof Enum<?> e)) return null;
        // Any constant other than ADVANCED or ULTIMATE, BASIC included, falls through to Basic.
        return switch (e.name()) {
            case "ADVANCED" -> label("Advanced", 0xFFD35A);
            case "ULTIMATE" -> label("Ultimate", 0xD58CFF);
            default -> label("Basic", 0x55D6FF);
        };
    }

    private static Component label(String text, int rgb) {
        return MenuPaint.lit(text).m_130938_(s -> s.m_178520_(rgb));
    }

    /**
     * A strike that belongs to a race rather than to the player's choices.
     */
    static boolean raceStrike(TechniqueData tech) {
        return on() && tech instanceof StrikeAttackData
                && ("android_absorption".equals(tech.getId())
                || "namekian_regeneration".equals(tech.getId()));
    }

    /**
     * A strike made with the custom creator rather than one that shipped.
     */
    static boolean customStrike(TechniqueData tech) {
        // The revamp check has to come before callOn. Invoking the method on a plain
        // StrikeAttackData would throw, and that would mark the seam missing for every later call.
        return on() && tech instanceof StrikeAttackData && !raceStrike(tech)
                && revamp(tech)
                && OverhaulStats.callOn(STRIKE, "dmzrevamp$isCustomStrike",
                NONE, tech) instanceof Boolean b && b;
    }

    /**
     * The strike's dash speed multiplier; 1 when it has none.
     */
    static float dashSpeed(TechniqueData tech) {
        // A non-Float answer, null included, reads as a multiplier of 1.
        Object value = OverhaulStats.callOn(STRIKE, "dmzrevamp$getDashSpeedMultiplier", NONE, tech);
        return value instanceof Float f ? f : 1f;
    }

    /**
     * The strike's armor penetration; 0 when it has none.
     */
    static int armorPen(TechniqueData tech) {
        Object value = OverhaulStats.callOn(STRIKE, "dmzrevamp$getArmorPenetration", NONE, tech);
        return value instanceof Integer i ? i : 0;
    }

    /**
     * Whether this technique is an instance of the Overhaul's strike data class.
     */
    private static boolean revamp(TechniqueData tech) {
        try {
            // Initialisation is false, so only the type is tested and no static setup of that
            // class runs. The lookup is repeated on every call.
            Class<?> marker = Class.forName(STRIKE, false, OverhaulSkills.class.getClassLoader());
            return marker.isInstance(tech);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    // ---- The creator ---------------------------------------------------

    /**
     * Tell the Overhaul that the next creator it opens is for a strike.
     */
    static void markStrikeCreator() {
        // Not gated by on(). Without the Overhaul the call just returns null and logs one warning.
        OverhaulStats.call(CREATOR_MODE, "markNextCreatorAsStrike", NONE);
    }

    /**
     * Whether the skills menu should reopen on strikes; reading it spends it.
     */
    static boolean consumeStrikeReturn() {
        return on() && OverhaulStats.call(CREATOR_MODE,
                "consumeNextSkillsMenuIsStrike", NONE) instanceof Boolean b && b;
    }
}
