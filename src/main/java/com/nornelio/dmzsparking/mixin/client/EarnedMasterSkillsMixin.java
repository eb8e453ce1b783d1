package com.nornelio.dmzsparking.mixin.client;

import com.dragonminez.client.gui.MastersSkillsScreen;
import com.nornelio.dmzsparking.form.GodKiForms;

import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps earned-only skills out of the masters' skill list, so they cannot be bought there.
 */
@Mixin(value = MastersSkillsScreen.class, remap = false)
public abstract class EarnedMasterSkillsMixin {

    /** Removes every skill {@link GodKiForms#earnedOnlySkill} reports from the returned list. */
    @Inject(method = "getMasterSkills", at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$earnedSkillsNotForSale(CallbackInfoReturnable<List<String>> cir) {
        List<String> skills = cir.getReturnValue();
        // When nothing needs removing, the original list is returned as is and no copy is made.
        if (skills == null || skills.stream().noneMatch(GodKiForms::earnedOnlySkill)) {
            return;
        }
        // Filtering a copy never alters the list the original method returned.
        List<String> filtered = new ArrayList<>(skills);
        filtered.removeIf(GodKiForms::earnedOnlySkill);
        cir.setReturnValue(filtered);
    }
}
