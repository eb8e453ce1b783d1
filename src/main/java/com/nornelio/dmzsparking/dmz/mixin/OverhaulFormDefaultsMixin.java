/*
 * Both hooks sit at RETURN of DefaultFormsFactory's creation methods: one runs per race and one
 * for stack forms. OverhaulForms therefore always receives the forms map after the default entries
 * have been created. Neither hook cancels, so the factory's own flow is otherwise unchanged.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.DefaultFormsFactory;
import com.dragonminez.common.config.FormConfig;
import com.nornelio.dmzsparking.compat.OverhaulForms;

import java.nio.file.Path;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Retunes the preset forms after the default race and stack forms have
 * been created.
 */
@Mixin(value = DefaultFormsFactory.class, remap = false)
public abstract class OverhaulFormDefaultsMixin {

    /**
     * Passes the race key and the forms map to OverhaulForms.applyRace; formsPath is not used by
     * this hook.
     */
    @Inject(method = "createDefaultFormsForRace",
            at = @At("RETURN"), remap = false, require = 1)
    private void dmzsparking$overhaulRaceDefaults(String race, Path formsPath,
            Map<String, FormConfig> forms, CallbackInfo ci) {
        OverhaulForms.applyRace(race, forms);
    }

    /**
     * Stack forms have no race, so only the map goes to applyStack.
     */
    @Inject(method = "createDefaultStackForms",
            at = @At("RETURN"), remap = false, require = 1)
    private void dmzsparking$overhaulStackDefaults(Path formsPath,
            Map<String, FormConfig> forms, CallbackInfo ci) {
        OverhaulForms.applyStack(forms);
    }
}
