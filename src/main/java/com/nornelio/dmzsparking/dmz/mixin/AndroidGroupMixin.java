/*
 * Widens DMZ's form lookup in TransformationsHelper with android lines. Case-insensitive string
 * matches inside getUnlockedForms and getNextFormCandidate also accept pairs that
 * AndroidLines.dmzAndroidGroup links. Majincells results from both methods are then filtered by
 * AndroidLines.shown. Every hook uses require = 0, so a target that does not match is skipped
 * without failing the load.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.form.AndroidLines;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class AndroidGroupMixin {

    /**
     * Every equalsIgnoreCase call in both methods is redirected, not only the group comparisons;
     * the plain comparison runs first, so existing matches stay matches.
     */
    @Redirect(method = {"getUnlockedForms", "getNextFormCandidate"}, remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Ljava/lang/String;equalsIgnoreCase(Ljava/lang/String;)Z", remap = false))
    private static boolean dmzsparking$androidLines(String self, String other) {
        return self.equalsIgnoreCase(other) || AndroidLines.dmzAndroidGroup(self, other);
    }

    @Inject(method = "getUnlockedForms", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dmzsparking$ownHeart(StatsData data, String race, String group,
                                             CallbackInfoReturnable<List<FormConfig.FormData>> result) {
        // majincells forms are narrowed to the ones AndroidLines shows for this player
        if (!"majincells".equals(group) || result.getReturnValue() == null) return;
        List<FormConfig.FormData> shown = new ArrayList<>(result.getReturnValue());
        // The copy leaves the original list alone; null entries survive because only non-null
        // forms that AndroidLines hides are removed.
        shown.removeIf(f -> f != null && !AndroidLines.shown(data, group, f.getName()));
        result.setReturnValue(shown);
    }

    @Inject(method = "getNextFormCandidate", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void dmzsparking$onwardOwnHeart(StatsData data, CallbackInfoReturnable<FormConfig.FormData> result) {
        FormConfig.FormData next = result.getReturnValue();
        String group = TransformationsHelper.getTransformTargetGroup(data);
        if (next == null || !"majincells".equals(group) || AndroidLines.shown(data, group, next.getName())) return;
        FormConfig config = ConfigManager.getFormGroup(data.getCharacter().getRaceName(), group);
        if (config == null) return;
        // Searches the group's form names in config key order, using the player's evil flag, for
        // the next name AndroidLines shows after the hidden candidate; if none is found, the
        // result becomes null.
        String name = AndroidLines.nextShown(
                AndroidLines.evil(data), new ArrayList<>(config.getForms().keySet()), next.getName());
        result.setReturnValue(name == null ? null : config.getForm(name));
    }
}
