/*
 * Adds a second client message after DMZ's mastery-blocked notice, telling a tailless player that
 * the next form needs a Saiyan tail. The next form candidate is looked up with the tail rule
 * suspended, so the rule's own blocking cannot hide it. The message is sent only when that
 * candidate belongs to Ssj4TailRule and would be available or mastery-blocked without the rule.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.FusionForms;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.Ssj4TailRule;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After DMZ's "mastery blocked" notice, tells a player without a Saiyan tail that the
 * next form (one of ours) needs the tail - but only if, leaving the tail rule aside,
 * that form would be available or blocked by mastery.
 */
@Mixin(value = ClientStatsEvents.class, remap = false)
public abstract class Ssj4TailMessageMixin {

    /**
     * At TAIL, this runs after DMZ's own notice has been handled.
     */
    @Inject(method = "notifyMasteryBlocked", at = @At("TAIL"), remap = false, require = 1)
    private static void dmzsparking$nameTheTail(StatsData d, com.dragonminez.common.stats.character.Character c,
                                                LocalPlayer player, CallbackInfo back) {
        // Players with a tail, or with no form action selected, get no extra message.
        if (d.getStatus().getSelectedAction() != ActionMode.FORM || c.isHasSaiyanTail())
            return;

        FormConfig.FormData ssj4 = Ssj4TailRule.withoutRule(() -> TransformationsHelper.getNextFormCandidate(d));
        boolean ours = ssj4 != null && Ssj4TailRule.isOurs(ssj4.getName());
        // The lookup runs only when the candidate is ours, again with the rule suspended.
        boolean nextIsSSJ4 = ours && Ssj4TailRule.withoutRule(() -> TransformationsHelper.getNextAvailableForm(d) != null
                || TransformationsHelper.isNextFormMasteryBlocked(d));

        if (!ours || !nextIsSSJ4)
            return;

        // The active form group comes first, so the name matches the group the player is in now.
        String group = c.hasActiveForm() ? c.getActiveFormGroup() : c.getSelectedFormGroup();
        Component form = Component.m_237115_(FusionForms.formTranslationKey(c.getRaceName(), group, ssj4.getName()));

        // The true flag shows the message on the action bar instead of in chat.
        player.m_5661_(Component.m_237110_("message.dmzsparking.form.ssj4_needs_tail", form), true);
    }
}
