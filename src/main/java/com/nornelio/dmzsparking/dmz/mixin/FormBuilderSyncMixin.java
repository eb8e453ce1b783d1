/*
 * Connects the form builder to DMZ's config loading in two directions. Every JSON text that
 * ConfigManager.getSpecificConfigJson returns passes through FormBuilderStore.live().merge for its
 * path. The three loading entry points, initialize, reload and reloadSpecificConfig, each end by
 * calling FormBuilderStore.loaded().
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.ConfigManager;
import com.nornelio.dmzsparking.form.builder.FormBuilderStore;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Config JSON read through ConfigManager gets the builder's edits merged
 * in; a failing merge leaves the pack's text untouched. After every
 * initialize or reload the builder is told the configs were loaded.
 */
@Mixin(value = ConfigManager.class, remap = false)
public abstract class FormBuilderSyncMixin {

    @Inject(method = "getSpecificConfigJson", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void dmzsparking$builderLook(String configFilePath, CallbackInfoReturnable<String> cir) {
        String text = cir.getReturnValue();
        try {
            String merged = FormBuilderStore.live().merge(configFilePath, text);
            // The reference comparison means the result is replaced only when merge hands back a
            // different String object; returning the same instance leaves it untouched.
            if (merged != text) cir.setReturnValue(merged);
        } catch (Throwable ignored) {
        }
    }

    /**
     * TAIL runs only when the method completes normally, so loaded() is not called if initialize
     * throws.
     */
    @Inject(method = "initialize", at = @At("TAIL"), remap = false, require = 1)
    private static void dmzsparking$builderInit(CallbackInfo ci) {
        FormBuilderStore.loaded();
    }

    @Inject(method = "reload", at = @At("TAIL"), remap = false, require = 1)
    private static void dmzsparking$builderReload(CallbackInfo ci) {
        FormBuilderStore.loaded();
    }

    @Inject(method = "reloadSpecificConfig", at = @At("TAIL"), remap = false, require = 1)
    private static void dmzsparking$builderReloadOne(String configFilePath, CallbackInfo ci) {
        FormBuilderStore.loaded();
    }
}
