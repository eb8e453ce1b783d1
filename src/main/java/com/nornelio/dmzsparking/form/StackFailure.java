/*
 * Turns DragonMineZ' generic not-stackable chat message into a specific one by re-running the
 * stack checks against the player's stats. explain reads the capability data, finds the next
 * available stack form and the active base form. It then tests stackability, compatibility and
 * both mastery thresholds in a fixed order, and the first failing test picks the message. Missing
 * data, or every test passing, returns the original component unchanged.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

/**
 * Replaces DragonMineZ' generic "not stackable" message with the actual reason a stack form
 * cannot be used.
 */
public final class StackFailure {

    /**
     * DragonMineZ' generic message key for a refused stack form.
     */
    private static final String GENERIC = "message.dragonminez.form.not_stackable";

    private StackFailure() {
    }

    /**
     * The more precise message, or the original when no reason can be named.
     */
    public static Component explain(ServerPlayer player, Component original) {
        // Null inputs pass straight through, so callers can hand over whatever they were about to
        // send.
        if (player == null || original == null) {
            return original;
        }
        // Only DragonMineZ' generic message is replaced.
        if (!(original.m_214077_() instanceof TranslatableContents contents)
                || !GENERIC.equals(contents.m_237508_())) {
            return original;
        }

        // Without the stats capability or a character, no reason can be worked out.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        if (data == null || data.getCharacter() == null) {
            return original;
        }
        com.dragonminez.common.stats.character.Character character = data.getCharacter();

        // The stack form the player would move to next; without one there is nothing to name.
        FormConfig.FormData stack = TransformationsHelper.getNextAvailableStackForm(data);
        if (stack == null) {
            return original;
        }
        // The active stack group if one is worn, otherwise the selected one.
        String stackGroup = character.hasActiveStackForm()
                ? character.getActiveStackFormGroup() : character.getSelectedStackFormGroup();
        Component stackName = Component.m_237115_("race.dragonminez.stack.form."
                + stackGroup + "." + stack.getName());

        // Every specific reason compares the stack against an active base form, so without one the
        // generic message stays.
        if (!character.hasActiveForm()) {
            return original;
        }

        FormConfig.FormData base = character.getActiveFormData();
        String baseGroup = character.getActiveFormGroup();
        if (base == null) {
            return original;
        }
        // The base name key depends on race, group and form and is built by FusionForms, unlike
        // the fixed-prefix stack key above.
        Component baseName = Component.m_237115_(FusionForms.formTranslationKey(
                character.getRaceName(), baseGroup, base.getName()));

        // Order matters: base stackability is reported before the stack's own, then compatibility,
        // then the two masteries, and only the first failure is shown.
        if (!base.getFormStackable()) {
            return Component.m_237110_("message.dmzsparking.stack.base_not_stackable", new Object[]{baseName});
        }
        if (!stack.getFormStackable()) {
            return Component.m_237110_("message.dmzsparking.stack.form_not_stackable", new Object[]{stackName});
        }
        if (!TransformationsHelper.areFormsCompatible(base, baseGroup, stack, stackGroup)) {
            return Component.m_237110_("message.dmzsparking.stack.incompatible", new Object[]{stackName, baseName});
        }

        // Example: a base stackOnMastery of 50 with a mastery of 32.4 yields a message carrying 50
        // and 32. The stack form's mastery is checked only once the base passes.
        double baseMastery = character.getFormMasteries().getMastery(baseGroup, base.getName());
        if (baseMastery < base.getStackOnMastery()) {
            return Component.m_237110_("message.dmzsparking.stack.needs_base_mastery",
                    new Object[]{baseName, percent(base.getStackOnMastery()), percent(baseMastery)});
        }
        double stackMastery = character.getStackFormMasteries().getMastery(stackGroup, stack.getName());
        if (stackMastery < stack.getStackOnMastery()) {
            return Component.m_237110_("message.dmzsparking.stack.needs_stack_mastery",
                    new Object[]{stackName, percent(stack.getStackOnMastery()), percent(stackMastery)});
        }

        return original;
    }

    /**
     * Examples: 32.4 gives 32 and 4 gives 4.0.
     */
    private static String percent(double value) {
        // Whole numbers from 10 up, one decimal below.
        return String.format(Locale.ROOT, value >= 10 ? "%.0f" : "%.1f", value);
    }
}
