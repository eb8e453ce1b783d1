/*
 * Exposes DMZ's private mastery requirement check on the transformation helper as a static method
 * the addon can call directly.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = TransformationsHelper.class, remap = false)
public interface GodKiMasteryAccess {

    /** Invokes DMZ's private mastery requirement check. */
    @Invoker(value = "meetsMasteryRequisite", remap = false)
    static boolean dmzsparking$mastery(StatsData data, String group, FormConfig.FormData form) {
        // Mixin replaces this body with the real call. Reaching the throw means the invoker was
        // never applied to this interface.
        throw new AssertionError("God-Ki mastery invoker was not applied");
    }
}
