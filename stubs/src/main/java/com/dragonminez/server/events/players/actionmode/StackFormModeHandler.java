// Stand-in for DragonMineZ's com.dragonminez.server.events.players.actionmode.StackFormModeHandler (DragonMineZ can't be had here).
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stack mode's charged action: the next stack form of the stack group. A stack form joins the worn form when both
 * stack, fit together and each is mastered to its stackOnMastery (none: no bar); without a worn form it stands alone.
 */
public class StackFormModeHandler {
    /** The charge is full: into the next stack form, or he is told it is not stackable; true when he stacks. */
    public static boolean attemptTransform(ServerPlayer player, StatsData data) {
        FormConfig.FormData stack = TransformationsHelper.getNextAvailableStackForm(data);
        if (stack == null) return false;
        String group = stackGroup(data.getCharacter());
        if (!canStack(data, stack, group)) {
            player.m_5661_(Component.m_237115_("message.dragonminez.form.not_stackable"), true);
            return false;
        }
        data.getCharacter().setActiveStackForm(group, stack.getName());
        return true;
    }

    /** The stack group a stack transformation works in: the active one, else the selected one. */
    public static String stackGroup(Character c) {
        return c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup();
    }

    /** Whether the stack form may join the worn form. */
    public static boolean canStack(StatsData data, FormConfig.FormData stack, String stackGroup) {
        Character c = data.getCharacter();
        FormConfig.FormData base = c.getActiveFormData();
        if (base == null) return true;
        return Boolean.TRUE.equals(base.getFormStackable()) && Boolean.TRUE.equals(stack.getFormStackable())
                && TransformationsHelper.areFormsCompatible(base, c.getActiveFormGroup(), stack, stackGroup)
                && mastered(c.getFormMasteries().getMastery(c.getActiveFormGroup(), base.getName()), base.getStackOnMastery())
                && mastered(c.getStackFormMasteries().getMastery(stackGroup, stack.getName()), stack.getStackOnMastery());
    }

    private static boolean mastered(double mastery, Double needed) {
        return needed == null || mastery >= needed;
    }
}
